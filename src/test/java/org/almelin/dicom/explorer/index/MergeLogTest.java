/*
 * Tests MergeLog, which records patient merges, separations, number changes and checks, while
 * PatientGrouper builds groups from Fx studies and the log's current state. Each test opens a log
 * in a temporary folder with a fixed user, host and clock and acts through it. Tests often open a
 * second instance on the same folder to see what was persisted. Refusals are checked by their
 * Refusal value and by the existence of a message text. The damage test rewrites the log and its
 * side files to see how load judges them.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.*;

import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.index.MergeLog.Refusal;
import org.almelin.dicom.explorer.index.PatientGrouper.PatientGroup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeLogTest {
  /**
   * A fixed clock makes event times predictable, so the history test can compare them exactly.
   */
  private static final Clock CLOCK = Clock.fixed(Instant.parse("2024-05-06T07:08:09Z"), ZoneOffset.UTC);
  @TempDir Path dir;
  private MergeLog log;
  /**
   * Six studies: b differs from a in name and number; c and d are close names with different
   * numbers; e and f stand alone. The list is mutable so a test can add a study.
   */
  private final List<StudyEntry> studies = new ArrayList<>(List.of(Fx.s("a").get(),
      Fx.s("b").name("DOE^JON").mrn("77").get(), Fx.s("c").name("ROE^MARIANNE").mrn("55").sex("F").get(),
      Fx.s("d").name("ROE^MARIANE").mrn("66").sex("F").get(), Fx.s("e").name("E^E").mrn("88").get(),
      Fx.s("f").name("F^F").mrn("89").get()));

  private MergeLog open(Path where) {
    // User "ann" and host "pc1" are written into each event.
    MergeLog l = new MergeLog(where, "ann", "pc1", CLOCK);
    // Every test starts from a log that load does not distrust.
    assertNotEquals(MergeLog.Health.DISTRUSTED, l.load());
    return l;
  }

  private List<PatientGroup> groups() {
    return PatientGrouper.group(studies, log.state());
  }

  private PatientGroup g(String uid) {
    return Fx.groupOf(groups(), uid);
  }

  /** As the merge dialog does it: both patients' sources, their merged groups, numbers held outside. */
  private MergeState.Merged merge(String mrn, String... uids) throws MergeLog.RefusedException {
    return merge(mrn, null, uids);
  }

  /** {@code elsewhere} null: the numbers of the other patients on screen. */
  private MergeState.Merged merge(String mrn, Supplier<Set<String>> elsewhere, String... uids)
      throws MergeLog.RefusedException {
    // Groups are computed once, so the sources, the shown merges and the numbers outside all come
    // from one view.
    List<PatientGroup> all = groups();
    List<MergeState.Source> sources = new ArrayList<>();
    List<MergeState.Merged> shown = new ArrayList<>();
    Set<String> inside = new HashSet<>();
    for (String uid : uids) {
      PatientGroup p = Fx.groupOf(all, uid);
      sources.addAll(p.toMerge());
      // A merged group is passed as shown; without it, its sources are refused as GONE.
      if (p.isMerged()) shown.add(p.merged());
      inside.add(p.id());
    }
    // By default, the numbers taken elsewhere are those of every group not being merged.
    return log.merge(sources, shown, mrn,
        elsewhere != null ? elsewhere : () -> PatientGrouper.numbersOutside(all, inside));
  }

  private Supplier<Set<String>> outside(PatientGroup p) {
    return () -> PatientGrouper.numbersOutside(groups(), Set.of(p.id()));
  }

  private static void refused(Refusal why, MergeWorker.Action action) {
    MergeLog.RefusedException e = assertThrows(MergeLog.RefusedException.class, action::run);
    assertEquals(why, e.refusal());
    // Its message text, looked up by the refusal's name, must not start with "!".
    assertFalse(Messages.getString("merge.refused." + why.name()).startsWith("!"), why.name());
  }

  @Test
  void mergeCheckAndNewMrnSurviveARestartWithTheirHistory() throws Exception {
    log = open(dir);
    // a and b are joined under b's number 77.
    MergeState.Merged m = merge("77", "a", "b");
    assertTrue(g("a").isMerged() && g("a").studyCount() == 2);
    // A new study of a merged identity shows as unchecked until it is marked checked.
    studies.add(Fx.s("a2").date("20250101").get());
    PatientGroup p = g("a2");
    assertTrue(p.hasUnchecked());
    Map<SourceKey, Set<String>> seen = new LinkedHashMap<>();
    // Collects, per source key, the study UIDs still unchecked, which checked then records as
    // seen.
    p.sources().stream().filter(s -> !s.unchecked().isEmpty()).forEach(s -> seen.put(s.key(), s.unchecked()));
    log.checked(p.merged(), seen);
    assertFalse(g("a2").hasUnchecked());
    // The number is trimmed, so the group reads back as "N1".
    log.setMrn(g("a").merged(), " N1 ", outside(g("a")));

    MergeLog again = open(dir);
    assertEquals(MergeLog.Health.OK, again.health());
    assertEquals(log.state().merged(), again.state().merged());
    PatientGroup back = Fx.groupOf(PatientGrouper.group(studies, again.state()), "b");
    assertEquals("N1", back.mrn());
    // Three studies: a, b and a2.
    assertEquals(3, back.studyCount());
    assertFalse(back.hasUnchecked());
    List<MergeState.Event> history = again.state().eventsOf(m.id());
    assertEquals(List.of(MergeState.Type.MERGE, MergeState.Type.CHECKED, MergeState.Type.SET_MRN),
        history.stream().map(MergeState.Event::type).toList());
    MergeState.Event last = history.getLast();
    // The SET_MRN event carries the fixed user, host and clock time, and its note holds 77, the
    // number before N1.
    assertEquals(List.of("ann", "pc1", CLOCK.instant().toString(), "77"),
        List.of(last.user(), last.host(), last.time(), last.note()));

    // Another instance's change is seen: the shown group is no longer on disk as shown.
    MergeState.Merged shown = back.merged();
    // log and again share a folder; once again changes the number, log sees the shown group as no
    // longer current and refuses to act on it.
    assertEquals(MergeLog.Still.YES, log.isStill(shown));
    again.setMrn(shown, "N2", Set::of);
    assertEquals(MergeLog.Still.NO, log.isStill(shown));
    refused(Refusal.GONE, () -> log.setMrn(shown, "N3", Set::of));
    log.dissolve(log.state().merged().getFirst());
    assertTrue(open(dir).state().merged().isEmpty());
  }

  @Test
  void mergesAndNumbersAreRefusedByTheRules() throws Exception {
    log = open(dir);
    // One patient's sources alone are too few.
    refused(Refusal.TOO_FEW, () -> log.merge(g("a").toMerge(), List.of(), "12", Set::of));
    refused(Refusal.MRN_EMPTY, () -> merge(" ", "a", "b"));
    // 55 is c's number, and c is outside the chosen groups.
    refused(Refusal.MRN_OF_ANOTHER, () -> merge("55", "a", "b"));
    MergeState.Merged ab = merge("12", "a", "b");
    // The blank is trimmed, and 12 is now ab's number, shown on screen outside c and d.
    refused(Refusal.MRN_OF_ANOTHER, () -> merge(" 12", "c", "d"));
    // A merged group kept off screen still holds its number.
    refused(Refusal.MRN_TAKEN, () -> merge(" 12", Set::of, "c", "d"));
    // A source whose group is not on screen: the screen is outdated.
    refused(Refusal.GONE, () -> log.merge(List.of(g("c").toMerge().getFirst(),
        ab.sources().getFirst()), List.of(), "99", Set::of));
    // Another source claiming a study already bound to a group not shown.
    MergeState.Source claims = new MergeState.Source(SourceKey.ofStudy("x"), "X", "1", "", "", "", "", Set.of("a"));
    // Study "a" is already bound to ab, which is not passed as shown.
    refused(Refusal.BOUND_ELSEWHERE,
        () -> log.merge(List.of(claims, g("c").toMerge().getFirst()), List.of(), "99", Set::of));
    // c keeps its own number, 55.
    merge("55", "c", "d");
    refused(Refusal.MRN_EMPTY, () -> log.setMrn(ab, "", Set::of));
    // 55 is now held by the cd merge in the log.
    refused(Refusal.MRN_TAKEN, () -> log.setMrn(ab, "55", Set::of));
    // 88 is e's number on screen.
    refused(Refusal.MRN_OF_ANOTHER, () -> log.setMrn(ab, "88", outside(g("a"))));
    assertEquals(List.of(MergeState.Type.MERGE, MergeState.Type.MERGE),
        open(dir).state().events().stream().map(MergeState.Event::type).toList(), "refusals write nothing");
  }

  @Test
  void separateAsksForANewNumberWhenTheGroupKeepsTheLeavingOne() throws Exception {
    log = open(dir);
    merge("12", "a", "b", "c");
    PatientGroup p = g("a");
    // The source holding study a carries a's number 12, which the merge also uses.
    SourceKey leaving = p.sources().stream().filter(s -> s.studies().getFirst().studyUid().equals("a"))
        .findFirst().orElseThrow().key();
    assertEquals(Refusal.MRN_NEEDED, MergeLog.separateNeedsNumber(log.state(), p.merged(), leaving, Set.of()));
    // With that source leaving with 12, the rest need a number; both no number and "12 " (12 again
    // after trimming) are refused.
    refused(Refusal.MRN_NEEDED, () -> log.separate(p.merged(), leaving, null, outside(p)));
    refused(Refusal.MRN_NEEDED, () -> log.separate(p.merged(), leaving, "12 ", outside(p)));
    refused(Refusal.MRN_OF_ANOTHER, () -> log.separate(p.merged(), leaving, "88", outside(p)));
    // 77 is b's own number and b stays in the group, so it is accepted.
    log.separate(p.merged(), leaving, "77", outside(p));
    PatientGroup rest = g("b");
    assertEquals("77", rest.mrn());
    assertFalse(g("a").isMerged());
    assertEquals(2, rest.studyCount());
    // Separating one of two sources leaves no merge at all.
    log.separate(rest.merged(), rest.sources().getFirst().key(), null, outside(rest));
    // One source left is no merge, so no number was needed and null was accepted.
    assertTrue(log.state().merged().isEmpty());
  }

  @Test
  void undoRestoresTheJoinedGroupsOnceTheirNumbersAreFree() throws Exception {
    log = open(dir);
    MergeState.Merged ab = merge("12", "a", "b");
    MergeState.Merged cd = merge("X5", "c", "d");
    // Joining ab and cd gives one group of four studies under 12.
    MergeState.Merged all = merge("12", "a", "c");
    assertEquals(4, g("d").studyCount());
    // Undoing the joint merge restores the two merges it joined, ab then cd.
    assertEquals(List.of(ab.id(), cd.id()), MergeState.undoPlan(all).stream().map(MergeState.Merged::id).toList());
    // Once joined, the group's number is free again, until the undo wants it back.
    MergeState.Merged ef = merge("x5", "e", "f");
    // X5 was freed when cd was joined, and ef took it as "x5"; the undo is refused, so numbers
    // match without regard to case.
    refused(Refusal.MRN_TAKEN, () -> log.undoLastMerge(all, Set::of));
    log.setMrn(ef, "99", Set::of);
    // Once ef moves to 99 the undo succeeds, and the restored groups keep their former ids.
    log.undoLastMerge(g("a").merged(), outside(g("a")));
    MergeState restored = open(dir).state();
    assertEquals(Set.of("12", "X5", "99"), Set.copyOf(restored.merged().stream().map(MergeState.Merged::mrn).toList()));
    assertEquals(cd.id(), Fx.groupOf(PatientGrouper.group(studies, restored), "d").id());
  }

  @Test
  void notTheSameStopsTheSuggestionForGood() throws Exception {
    log = open(dir);
    PatientGroup c = g("c");
    PatientGroup d = g("d");
    // Only d is suggested for c.
    assertEquals(List.of(d), PatientSuggester.suggest(c, groups(), log.state()).stream()
        .map(PatientSuggester.Suggestion::patient).toList());
    log.notSame(c.toMerge().getFirst(), d.toMerge().getFirst());
    assertTrue(PatientSuggester.suggest(c, groups(), log.state()).isEmpty());
    // The pair is found with its keys in the other order, so the decision holds both ways, and it
    // survives a reopen.
    assertTrue(open(dir).state().saidNotSame(d.sources().getFirst().key(), c.sources().getFirst().key()));
  }

  @Test
  void aTornTailIsCutButOtherDamageWithdrawsTheMerges() throws Exception {
    record Damage(String name, Consumer<Path> hurt) {}
    // The cases are: a partial last line with no newline, a user changed in place, the last line
    // lost with one side file deleted, the same with the other side file deleted, and the log file
    // deleted.
    List<Damage> cases = List.of(
        new Damage("torn", d -> rewrite(d, t -> t + "3\t2024")),
        new Damage("edited", d -> rewrite(d, t -> t.replaceFirst("\tann\t", "\tbob\t"))),
        // A lost last line is seen by the length record, or else by the good copy.
        new Damage("line lost", d -> cut(d, "merge-log.good.tsv")),
        new Damage("line lost unrecorded", d -> cut(d, "merge-log.length")),
        new Damage("vanished", d -> rewrite(d, null)));
    for (Damage c : cases) {
      Path d = Files.createDirectory(dir.resolve(c.name().replace(' ', '-')));
      log = open(d);
      MergeState.Merged m = merge("12", "a", "b");
      log.setMrn(m, "13", Set::of);
      c.hurt().accept(d);
      log = new MergeLog(d, "ann", "pc1", CLOCK);
      if (c.name().equals("torn")) {
        // The torn tail is cut on load, and the merge and number written before it stay.
        assertEquals(MergeLog.Health.TORN_TAIL, log.load());
        assertTrue(log.tornTailSeen());
        assertEquals("13", log.state().merged().getFirst().mrn());
        assertTrue(Files.readString(log.file()).endsWith("\n"));
        // A write after the cut leaves a log that loads as OK.
        log.setMrn(log.state().merged().getFirst(), "14", Set::of);
        assertEquals(MergeLog.Health.OK, open(d).health());
      } else {
        // Any other damage makes load distrust the log: it shows no merges and refuses further
        // merges.
        assertEquals(MergeLog.Health.DISTRUSTED, log.load(), c.name());
        assertTrue(log.state().merged().isEmpty());
        refused(Refusal.DISTRUSTED, () -> merge("12", "c", "d"));
      }
    }
  }

  private static void cut(Path d, String trace) {
    // Drops the last line with its newline, assuming the text ends with one: for "x\ny\n",
    // lastIndexOf('\n', 2) is 1 and "x\n" is kept. The named side file is then deleted, so only
    // the other one can reveal the loss.
    rewrite(d, t -> t.substring(0, t.lastIndexOf('\n', t.length() - 2) + 1));
    d.resolve(trace).toFile().delete();
  }

  private static void rewrite(Path d, UnaryOperator<String> change) {
    try {
      Path f = d.resolve("merge-log.tsv");
      // A null change deletes the log file; otherwise the file's text is replaced by the changed
      // text.
      if (change == null) Files.delete(f);
      else Files.writeString(f, change.apply(Files.readString(f)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Test
  void theWorkerRunsOneActionAtATimeAndReportsFailures() {
    List<Runnable> queued = new ArrayList<>();
    List<Object> done = new ArrayList<>();
    // Submitted tasks are stored in queued instead of running, and results are delivered at once
    // on the calling thread.
    MergeWorker w = new MergeWorker(queued::add, Runnable::run);
    // The first action is accepted; a second is refused while the first is still queued.
    assertTrue(w.run(() -> { throw new IllegalStateException(); }, done::add));
    assertFalse(w.run(() -> { }, done::add));
    queued.removeFirst().run();
    // The thrown exception reaches the callback as an IO refusal.
    assertEquals(Refusal.IO, ((MergeLog.RefusedException) done.getFirst()).refusal());
    assertTrue(w.run(() -> { }, done::add) && !queued.isEmpty());
    queued.removeFirst().run();
    // A successful action delivers null.
    assertNull(done.get(1));
    // An executor that rejects the task: run still returns true, nothing stays pending, and an IO
    // refusal is delivered.
    MergeWorker rejecting = new MergeWorker(r -> { throw new RejectedExecutionException(); }, Runnable::run);
    assertTrue(rejecting.run(() -> { }, done::add));
    assertFalse(rejecting.pending());
    assertEquals(Refusal.IO, ((MergeLog.RefusedException) done.get(2)).refusal());
  }
}
