/*
 * Checks how studies are grouped into patients. A study joins a patient only when its name,
 * number, issuing authority (or institution), birth date and sex agree after normalising, and any
 * blank, partial or conflicting part leaves it alone. The second test adds a MergeState event
 * whose confirmed sources bind study UIDs. It checks which studies the merged patient then holds,
 * which it marks unchecked or takes out, and which numbers it answers to. Fx builds the studies
 * and finds a study's group.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class PatientGrouperTest {

  /**
   * Compares the groups by reference, so both UIDs must land in the very same PatientGroup object.
   */
  private static boolean together(List<PatientGrouper.PatientGroup> groups, String a, String b) {
    return Fx.groupOf(groups, a) == Fx.groupOf(groups, b);
  }

  /**
   * Copies the study's own identity into a confirmed source, with the given UIDs as its bound
   * studies.
   */
  private static MergeState.Source source(StudyEntry s, String... bound) {
    return new MergeState.Source(SourceKey.of(s), s.patientName(), s.patientId(), s.issuer(), s.institution(),
        s.birthDate(), s.sex(), Set.of(bound));
  }

  @Test
  void studiesOfOneTrustedIdentityFormOnePatientNewestFirst() {
    // a1 to a3 differ only in accent, case, caret versus spaces and doubled spaces, so they must
    // share one group. The two issuer variants must each stay apart.
    List<StudyEntry> studies = new ArrayList<>(List.of(
        Fx.s("a1").name("Müller^Hans").date("20230101").get(),
        Fx.s("a2").name("MULLER  HANS").date("20240101").get(),
        Fx.s("a3").name("muller^hans").date("").get(),
        Fx.s("issuer").name("muller^hans").issuer("Other").get(),
        Fx.s("issuerCase").name("muller^hans").issuer("h").get(),
        Fx.s("h1").issuer(" ").inst("Saint Clinic").get(),
        Fx.s("h2").issuer("").inst("SAINT  CLINIC ").get()));
    List<String> alone = new ArrayList<>(List.of("issuer", "issuerCase"));
    // Any missing or doubtful part: a patient of its own, even beside an exact twin.
    for (String t : List.of("1", "2")) {
      // Every doubtful case is added twice with identical data, so a pass shows that an exact twin
      // does not pull it into a group. "1970" is a year without month and day, and "^" leaves an
      // empty name.
      studies.addAll(List.of(Fx.s("noBirth" + t).born("").get(), Fx.s("badBirth" + t).born("1970").get(),
          Fx.s("noMrn" + t).mrn(" ").get(), Fx.s("noName" + t).name("^").get(), Fx.s("conflict" + t).conflict().get(),
          Fx.s("noIssuer" + t).issuer(null).inst("Clinic").get()));
      alone.addAll(List.of("noBirth" + t, "badBirth" + t, "noMrn" + t, "noName" + t, "conflict" + t, "noIssuer" + t));
    }
    List<PatientGrouper.PatientGroup> groups = PatientGrouper.group(studies, MergeState.EMPTY);
    PatientGrouper.PatientGroup hans = Fx.groupOf(groups, "a1");
    // Newest study first: a2 from 2024, then a1 from 2023, with the undated a3 last.
    assertEquals(List.of("a2", "a1", "a3"), hans.studies().stream().map(StudyEntry::studyUid).toList());
    assertEquals("20240101", hans.newestDate());
    assertFalse(hans.isMerged());
    // A blank issuer falls back to the institution, normalised.
    assertTrue(together(groups, "h1", "h2"));
    // Another or differently written authority is another patient.
    for (String uid : alone) {
      assertEquals(1, Fx.groupOf(groups, uid).studyCount(), uid);
    }
    // One group per lone study (2 issuer cases plus 6 cases twice, so 14), plus the Hans group and
    // the h1/h2 group: 16.
    assertEquals(alone.size() + 2, groups.size());
    assertTrue(Fx.groupOf(groups, "conflict1").hasConflict());
  }

  @Test
  void aMergedPatientHoldsItsBoundStudiesTakesOutContradictedOnesAndAnswersToItsNumbers() {
    StudyEntry a = Fx.s("a").get();
    StudyEntry b = Fx.s("b").name("DOE^JON").mrn("77").get();
    StudyEntry sameAsA = Fx.s("newA").date("20250101").get();
    StudyEntry renamed = Fx.s("renamed").name("ROE^JOHN").get();
    StudyEntry otherHospital = Fx.s("hosp").inst("Far").get();
    StudyEntry conflicted = Fx.s("conf").conflict().get();
    // Confirmed demographics for a's source. The data must equal the fixture defaults, since newA,
    // built with those defaults, joins through this identity. It binds a and three UIDs whose data
    // now differs.
    MergeState.Source sa = new MergeState.Source(SourceKey.of(a), "DOE^JOHN", "12", "H", "Near", "19700101", "M",
        Set.of("a", "renamed", "hosp", "conf"));
    // A single MERGE event giving the patient the number M1, with a's source and b's source (whose
    // name and number differ from a's).
    MergeState state = new MergeState(List.of(new MergeState.Event(1, "", "", "", MergeState.Type.MERGE, "P", "M1",
        "", List.of(sa, source(b, "b")))));
    List<PatientGrouper.PatientGroup> groups =
        PatientGrouper.group(List.of(a, b, sameAsA, renamed, otherHospital, conflicted), state);
    PatientGrouper.PatientGroup p = Fx.groupOf(groups, "a");
    assertTrue(p.isMerged());
    assertEquals("M1", p.mrn());
    // The merged patient {a, b, newA} plus renamed, hosp and conf, each standing alone.
    assertEquals(4, groups.size());
    assertTrue(together(groups, "a", "b") && together(groups, "a", "newA"));
    // Joined through its identity only: shown, yet not checked.
    assertEquals(Set.of("newA"), p.sources().getFirst().unchecked());
    assertTrue(p.hasUnchecked());
    // Bound UIDs whose data now contradicts the confirmed source stand alone, with the reason.
    assertEquals(List.of(PatientGrouper.Why.IDENTITY, PatientGrouper.Why.HOSPITAL, PatientGrouper.Why.CONFLICT),
        p.takenOut().stream().map(PatientGrouper.TakenOut::why).toList());
    PatientGrouper.PatientGroup alone = Fx.groupOf(groups, "hosp");
    assertFalse(alone.isMerged());
    // hosp is still bound in p's source, so it reports p's merged record as holding it elsewhere.
    assertEquals(List.of(p.merged()), alone.boundElsewhere(null));
    // What a further merge of p would carry: only the confirmed UIDs of each source.
    assertEquals(List.of(Set.of("a", "renamed", "hosp", "conf"), Set.of("b")),
        p.toMerge().stream().map(MergeState.Source::studyUids).toList());
    // Numbers other patients answer to, by their own or one of their sources' number.
    assertEquals(List.of(p), PatientGrouper.othersWithNumber(" m1", groups, Set.of()));
    // 77 is b's source number, not p's own; excluding hosp's id leaves p in the answer.
    assertEquals(List.of(p), PatientGrouper.othersWithNumber("77", groups, Set.of(alone.id())));
    assertEquals(List.of(), PatientGrouper.othersWithNumber(" ", groups, Set.of()));
    // With p excluded, only the three lone studies are left, and all carry the fixture number 12.
    assertEquals(Set.of("12"), PatientGrouper.numbersOutside(groups, Set.of(p.id())));
    // A set, so the 12 shared by p's source and the three lone studies counts once.
    assertEquals(Set.of("M1", "12", "77"), PatientGrouper.numbersOutside(groups, Set.of()));
  }
}
