package org.almelin.dicom.explorer.index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Finds possible duplicates of a {@link PatientGrouper.PatientGroup} among the other patients.
 * These are proposals only: nothing is decided here, merging is always the user's choice.
 */
public final class PatientSuggester {

  /**
   * Why a proposal is listed. The order of the constants is the display order.
   */
  public enum Note {
    SAME_NAME,
    NAME_SHORTER,
    SPELLING_DIFFERS,
    WORD_ORDER_DIFFERS,
    SAME_BIRTH_DATE,
    SAME_BIRTH_YEAR,
    BIRTH_YEAR_APART,
    BIRTH_DATE_ESTIMATED,
    BIRTH_DATE_MISSING,
    SAME_SEX,
    SEX_MISSING
  }

  public enum Strength {
    STRONG,
    WEAK,
    NAME_ONLY
  }

  public record Match(Strength strength, Set<Note> notes) {}

  public record Suggestion(PatientGrouper.PatientGroup patient, Match match) {}

  private PatientSuggester() {}

  /** The other patients that may be the same person, strongest matches first. */
  public static List<Suggestion> suggest(
      PatientGrouper.PatientGroup patient, List<PatientGrouper.PatientGroup> all, MergeState state) {
    List<Suggestion> out = new ArrayList<>();
    for (PatientGrouper.PatientGroup other : all) {
      // The patient itself is skipped by id, so it is never proposed as its own duplicate.
      if (other.id().equals(patient.id())) continue;
      compare(patient, other, state).ifPresent(m -> out.add(new Suggestion(other, m)));
    }
    // Strength constants are declared strongest first, so this puts STRONG before WEAK before
    // NAME_ONLY. The sort is stable, so equal strengths keep the order of all.
    out.sort(Comparator.comparing(s -> s.match().strength()));
    return out;
  }

  /**
   * The best verdict over every identity pairing, and nothing when even one pairing rules it out:
   * a capture seen as two different people is precisely what must prevent a proposal.
   */
  static Optional<Match> compare(
      PatientGrouper.PatientGroup a, PatientGrouper.PatientGroup b, MergeState state) {
    Match best = null;
    for (PatientGrouper.SourceGroup x : a.sources()) {
      for (PatientGrouper.SourceGroup y : b.sources()) {
        // One vetoed pairing rejects the whole patient, even when another pairing already matched
        // strongly. That is why this returns at once instead of skipping the pair.
        if (state.saidNotSame(x.key(), y.key()) || sexConflicts(x.identity(), y.identity())) {
          return Optional.empty();
        }
        Match m = compare(x.identity(), y.identity()).orElse(null);
        // A lower ordinal is a stronger match; on a tie the first pairing found is kept.
        if (m != null && (best == null || m.strength().compareTo(best.strength()) < 0)) {
          best = m;
        }
      }
    }
    return Optional.ofNullable(best);
  }

  static Optional<Match> compare(MergeState.Source a, MergeState.Source b) {
    List<String> wa = words(a.name());
    List<String> wb = words(b.name());
    Set<Note> notes = EnumSet.noneOf(Note.class);
    if (!namesCompatible(wa, wb, notes) || sexConflicts(a, b)) return Optional.empty();
    // Conflicting sexes were rejected above, so here the two are either equal or at least one is
    // unknown.
    notes.add(sex(a).isEmpty() || sex(b).isEmpty() ? Note.SEX_MISSING : Note.SAME_SEX);

    String da = date(a.birthDate());
    String db = date(b.birthDate());
    // When only one side has a date, the name-only rule below applies, just as when both lack one.
    if (!da.isEmpty() && !db.isEmpty()) {
      // A 01/01 date may be a placeholder, so even two identical 01/01 dates only give a weak
      // match.
      boolean estimated = isFirstOfJanuary(da) || isFirstOfJanuary(db);
      if (da.equals(db) && !estimated) {
        notes.add(Note.SAME_BIRTH_DATE);
        return Optional.of(new Match(Strength.STRONG, notes));
      }
      // Only the year digits count: 19801231 and 19810101 are one year apart and match weakly,
      // while 19790615 and 19810615 are two apart and are rejected.
      int years = Math.abs(year(da) - year(db));
      if (years > 1) return Optional.empty();
      notes.add(years == 0 ? Note.SAME_BIRTH_YEAR : Note.BIRTH_YEAR_APART);
      if (estimated) notes.add(Note.BIRTH_DATE_ESTIMATED);
      return Optional.of(new Match(Strength.WEAK, notes));
    }

    // Without a birth date, the names must be identical and have at least three words.
    boolean fullAndEqual = wa.size() >= 3 && wa.equals(wb);
    // words() drops repeated words, so a name with one word written twice counts that word once
    // toward the three.
    if (!fullAndEqual) return Optional.empty();
    notes.add(Note.BIRTH_DATE_MISSING);
    return Optional.of(new Match(Strength.NAME_ONLY, notes));
  }

  // ——— names ———

  /** Compatible when all of the shorter name's words are found in the other one. */
  private static boolean namesCompatible(List<String> a, List<String> b, Set<Note> notes) {
    // A name of fewer than two distinct words never matches anything.
    List<String> shorter = a.size() <= b.size() ? a : b;
    // This is a copy, so each word of the longer name is consumed at most once and the callers'
    // lists stay untouched.
    List<String> longer = new ArrayList<>(a.size() <= b.size() ? b : a);
    if (shorter.size() < 2) return false;
    boolean spelling = false;
    for (String word : shorter) {
      int exact = longer.indexOf(word);
      if (exact >= 0) {
        longer.remove(exact);
        continue;
      }
      // A near spelling is only looked for when no exact word is left. The first fitting word in
      // the remaining order is taken.
      Optional<String> near = longer.stream().filter(w -> nearlySame(word, w)).findFirst();
      if (near.isEmpty()) return false;
      longer.remove(near.get());
      spelling = true;
    }
    if (spelling) notes.add(Note.SPELLING_DIFFERS);
    if (a.size() != b.size()) notes.add(Note.NAME_SHORTER);
    else if (!spelling && a.equals(b)) notes.add(Note.SAME_NAME);
    if (!inSameOrder(a, b)) notes.add(Note.WORD_ORDER_DIFFERS);
    return true;
  }

  /**
   * True when the shorter name's words appear in the same order in the longer one; only the
   * gaps between them may differ.
   */
  private static boolean inSameOrder(List<String> a, List<String> b) {
    List<String> shorter = a.size() <= b.size() ? a : b;
    List<String> longer = a.size() <= b.size() ? b : a;
    int from = 0;
    for (String word : shorter) {
      int at = -1;
      // The earliest fitting word after the previous hit is taken, and the scan never backtracks.
      for (int i = from; i < longer.size() && at < 0; i++) {
        if (longer.get(i).equals(word) || nearlySame(word, longer.get(i))) at = i;
      }
      if (at < 0) return false;
      from = at + 1;
    }
    return true;
  }

  /**
   * One letter added, dropped or changed in words of at least six letters. The last letters
   * must agree.
   */
  static boolean nearlySame(String a, String b) {
    if (a.equals(b)) return true;
    // Words under six letters must be identical: "smith" and "smyth" differ, while "garcia" and
    // "garsia" pass.
    if (Math.min(a.length(), b.length()) < 6 || Math.abs(a.length() - b.length()) > 1) return false;
    // Differing last letters always refuse, so "michel" and "michele" do not match.
    if (a.charAt(a.length() - 1) != b.charAt(b.length() - 1)) return false;
    String shorter = a.length() <= b.length() ? a : b;
    String longer = a.length() <= b.length() ? b : a;
    int i = 0;
    while (i < shorter.length() && shorter.charAt(i) == longer.charAt(i)) i++;
    // For equal lengths the differing letter is skipped on both sides, which is a change.
    // Otherwise it is skipped only on the longer side, which is an insertion. For example,
    // "michele" and "michelle" share six letters, and then both rests are "e".
    String restOfShorter = shorter.substring(shorter.length() == longer.length() ? i + 1 : i);
    // The guard keeps substring in range. When the common prefix covers the whole shorter word,
    // both rests are empty and the words match.
    return i < longer.length() && longer.substring(i + 1).equals(restOfShorter);
  }

  /**
   * The distinct normalised words of a name, in order; dots, slashes and hyphens separate
   * words.
   */
  static List<String> words(String name) {
    // Dots, slashes and hyphens become spaces before normalising, so a hyphenated first name gives
    // two words.
    String text = PatientMatcher.normalize(name == null ? "" : name.replaceAll("[./\\-]", " "));
    Set<String> ordered = new LinkedHashSet<>();
    // Repeated words are kept once, in first-seen order; empty pieces between spaces are dropped.
    for (String w : text.split(" ")) if (!w.isEmpty()) ordered.add(w);
    return new ArrayList<>(ordered);
  }

  // ——— sex and date ———

  private static boolean sexConflicts(MergeState.Source a, MergeState.Source b) {
    String one = sex(a);
    String two = sex(b);
    // An unknown sex on either side never conflicts.
    return !one.isEmpty() && !two.isEmpty() && !one.equals(two);
  }

  private static String sex(MergeState.Source s) {
    String sex = s.sex() == null ? "" : s.sex().strip().toUpperCase(Locale.ROOT);
    // Only M and F count; any other value is treated as missing.
    return sex.equals("M") || sex.equals("F") ? sex : "";
  }

  private static String date(String birthDate) {
    String d = birthDate == null ? "" : birthDate.strip();
    // Anything other than exactly eight digits counts as no date.
    return d.matches("\\d{8}") ? d : "";
  }

  /** A birth date on 01/01 is treated as possibly estimated. */
  private static boolean isFirstOfJanuary(String date) {
    // The last four digits of a yyyyMMdd date are the month and day.
    return date.endsWith("0101");
  }

  private static int year(String date) {
    return Integer.parseInt(date.substring(0, 4));
  }
}
