/*
 * Checks how StudyRows turns patient groups into a flat, indented list. A patient with one study
 * shows only that study. Others show a patient row with their studies, and a merged patient shows
 * one source row per source with its studies below. The test also covers which patients and
 * studies appear under a study predicate and an open-or-closed test, and how patients sort by each
 * column. The groups come from six studies, where a merge event binds m1 and m2 under the number
 * 2.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.almelin.dicom.explorer.index.StudyRows.*;
import org.junit.jupiter.api.Test;

class StudyRowsTest {
  private final StudyEntry single = Fx.s("single").name("ADAMS^AL").mrn("3").date("20200101").images(9).get();
  private final StudyEntry b1 = Fx.s("b1").name("BAKER^BO").mrn("1").date("20210101").images(2).get();
  private final StudyEntry b2 = Fx.s("b2").name("BAKER^BO").mrn("1").date("20220101").images(2).get();
  private final StudyEntry m1 = Fx.s("m1").name("COLE^CY").mrn("2").date("20190101").images(1).get();
  private final StudyEntry m2 = Fx.s("m2").name("COLE^C").mrn("22").date("20180101").images(1).get();
  private final StudyEntry m3 = Fx.s("m3").name("COLE^CY").mrn("2").date("20170101").images(1).get();
  /**
   * m3 shares m1's identity but is not bound, so it joins m1's source as unchecked.
   */
  private final List<PatientGrouper.PatientGroup> groups = PatientGrouper.group(List.of(single, b1, b2, m1, m2, m3),
      new MergeState(List.of(new MergeState.Event(1, "", "", "", MergeState.Type.MERGE, "P", "2", "", List.of(
          src(m1, "m1"), src(m2, "m2"))))));

  private static MergeState.Source src(StudyEntry s, String uid) {
    return new MergeState.Source(SourceKey.of(s), s.patientName(), s.patientId(), s.issuer(), s.institution(),
        s.birthDate(), s.sex(), Set.of(uid));
  }

  /**
   * Encodes each row as its level, then P, the matching count and the name's first letter; S and
   * the source MRN; or the study UID. A study that does not pass is prefixed with "-" and an
   * unchecked one with "?".
   */
  private static String show(List<Row> rows) {
    StringBuilder out = new StringBuilder();
    for (Row r : rows) {
      out.append(r.level()).append(switch (r) {
        case PatientRow p -> "P" + p.matching() + p.patient().name().charAt(0);
        case SourceRow s -> "S" + s.source().identity().mrn();
        case StudyRow s -> (s.passes() ? "" : "-") + (s.unchecked() ? "?" : "") + s.study().studyUid();
      }).append(' ');
    }
    return out.toString().strip();
  }

  @Test
  void rowsNestStudiesUnderPatientsAndSources() {
    Predicate<StudyEntry> all = s -> true;
    // One study answers for its patient; a merged patient shows one row per source.
    assertEquals("0single 0P2B 1b2 1b1 0P3C 1S2 2m1 2?m3 1S22 2m2",
        show(StudyRows.build(groups, all, id -> true, new Sort(SortBy.NAME, true))));
    // When no patient is open, only patient rows remain, but the lone study still stands for its
    // patient.
    assertEquals("0single 0P2B 0P3C", show(StudyRows.build(groups, all, id -> false, new Sort(SortBy.NAME, true))));
    // Only patients with a passing study are listed; the others of an open patient are marked.
    assertEquals("0P1B 1b2 1-b1",
        show(StudyRows.build(groups, s -> s == b2, id -> true, new Sort(SortBy.NAME, true))));
    assertTrue(StudyRows.isSingle(Fx.groupOf(groups, "single")));
    assertFalse(StudyRows.isSingle(Fx.groupOf(groups, "m1")));
  }

  @Test
  void patientsSortByTheClickedColumnWithNameAsTieBreak() {
    // Clicking a new column starts it ascending, and clicking the same column again reverses it.
    assertEquals(new Sort(SortBy.DATE, true), Sort.DEFAULT.clicked(SortBy.DATE));
    assertEquals(new Sort(SortBy.NAME, true), Sort.DEFAULT.clicked(SortBy.NAME));
    assertEquals(new Sort(SortBy.NAME, false), Sort.DEFAULT.clicked(SortBy.NAME).clicked(SortBy.NAME));
    record Case(Sort sort, String order) {}
    // Newest study dates: ADAMS 2020, BAKER 2022, COLE 2019, so the default BAC is newest first.
    // Images: ADAMS 9, BAKER 4, COLE 3. MRN ascending puts BAKER's 1 before COLE's merged 2 and
    // ADAMS's 3.
    for (Case c : List.of(new Case(Sort.DEFAULT, "BAC"), new Case(new Sort(SortBy.DATE, true), "CAB"),
        new Case(new Sort(SortBy.NAME, false), "CBA"), new Case(new Sort(SortBy.MRN, true), "BCA"),
        new Case(new Sort(SortBy.IMAGES, false), "ABC"), new Case(new Sort(SortBy.IMAGES, true), "CBA"),
        // Equal descriptions: the name decides, ascending whatever the direction.
        new Case(new Sort(SortBy.STUDY, false), "ABC"), new Case(new Sort(SortBy.STUDY, true), "ABC"))) {
      StringBuilder names = new StringBuilder();
      // With every patient closed, each row is one patient, so the first letters give the patient
      // order.
      for (Row r : StudyRows.build(groups, s -> true, id -> false, c.sort())) {
        names.append(r.patient().name().charAt(0));
      }
      assertEquals(c.order(), names.toString(), c.sort().toString());
    }
  }
}
