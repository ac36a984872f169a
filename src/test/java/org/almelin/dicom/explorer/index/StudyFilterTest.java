/*
 * Checks StudyFilter and PatientMatcher as the study list uses them. Each study is prepared once
 * with its merged patient's number and then tested against a filter or a list of search words. The
 * tests cover the preset periods against a fixed day, how typed dates are read in several
 * day-first forms, custom date ranges, the lookup fields and free-text search words.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.junit.jupiter.api.Test;

class StudyFilterTest {
  /**
   * A fixed day in a leap year, so the seven-day window must cross 29 February.
   */
  private static final LocalDate TODAY = LocalDate.of(2024, 3, 1);

  /** As the study list filters: each study prepared once, with its merged patient's number. */
  private static List<String> passing(StudyFilter f, List<StudyEntry> all, String mergedMrn) {
    return all.stream().filter(s -> f.matches(PatientMatcher.Prepared.of(s, mergedMrn)))
        .map(StudyEntry::studyUid).toList();
  }

  /** The uids, among studies dated 0..40 days back and one undated, that the period lets through. */
  private static List<String> passing(StudyFilter.Period p) {
    // range returns the first and last day as strings, passed as the filter's two date bounds. An
    // open period gives bounds that match everything.
    String[] r = p.range(TODAY);
    List<StudyEntry> all = new ArrayList<>();
    for (int d = 0; d <= 40; d++) {
      // Studies d0 to d40 are dated 0 to 40 days back: 41 dated studies, plus "none" undated, 42
      // in all.
      all.add(Fx.s("d" + d).date(TODAY.minusDays(d).format(DateTimeFormatter.BASIC_ISO_DATE)).get());
    }
    all.add(Fx.s("none").date("").get());
    return passing(new StudyFilter(r[0], r[1], "", "", "", ""), all, "");
  }

  @Test
  void periodsCoverTheirDaysBothEndsInclusive() {
    assertEquals(List.of("d0"), passing(StudyFilter.Period.TODAY));
    assertEquals(List.of("d1"), passing(StudyFilter.Period.YESTERDAY));
    // Across a leap February: today and the six days before.
    assertEquals(List.of("d0", "d1", "d2", "d3", "d4", "d5", "d6"), passing(StudyFilter.Period.LAST_7_DAYS));
    List<String> month = passing(StudyFilter.Period.LAST_30_DAYS);
    // d0 through d29 is 30 days; d30 falls outside.
    assertEquals(30, month.size());
    assertTrue(month.contains("d29") && !month.contains("d30"));
    // No range at all: every study, the undated one too.
    assertEquals(42, passing(StudyFilter.Period.ALL).size());
    assertEquals(42, passing(StudyFilter.Period.CUSTOM).size());
  }

  @Test
  void typedDatesAreReadOrMarkedUnreadable() {
    // All forms are read day first, and each becomes the compact yyyyMMdd form; surrounding spaces
    // are trimmed.
    for (String typed : List.of("16/03/1974", "16.03.1974", "16-3-1974", "1974-03-16", "19740316", " 16/03/1974 ")) {
      assertEquals("19740316", StudyFilter.parseDate(typed), typed);
    }
    // A blank entry gives "" for an open side, while an unreadable one gives null.
    assertEquals("", StudyFilter.parseDate("  "));
    // Rejected: month 13, day 32, a two-digit year, a word, and the compact form with month 13.
    for (String bad : List.of("1974-13-01", "32/01/2024", "16/03/74", "yesterday", "19741301")) {
      assertNull(StudyFilter.parseDate(bad), bad);
    }
    StudyFilter fields = new StudyFilter("", "", "doe", "", "", "");
    // One unreadable end refuses the whole change; an empty end leaves that side open.
    assertEquals(Optional.empty(), StudyFilter.withTypedDates(fields, "01/02/2024", "31/13/2024"));
    // From 2024-02-01 with no upper bound. "out" falls a day before that, and "other" is in range
    // but fails the name word "doe".
    StudyFilter open = StudyFilter.withTypedDates(fields, "01/02/2024", "").orElseThrow();
    assertEquals(List.of("in"), passing(open, List.of(Fx.s("in").date("20991231").get(),
        Fx.s("out").date("20240131").get(), Fx.s("other").name("X^Y").date("20240301").get()), ""));
  }

  @Test
  void customRangeKeepsBothBoundsAndDropsUndatedStudies() {
    // The two ends may be typed in different forms.
    StudyFilter f = StudyFilter.withTypedDates(StudyFilter.NONE, "10/01/2024", "2024-01-20").orElseThrow();
    List<StudyEntry> all = List.of(Fx.s("before").date("20240109").get(), Fx.s("from").date("20240110").get(),
        Fx.s("to").date("20240120").get(), Fx.s("after").date("20240121").get(),
        Fx.s("bad").date("2024").get(), Fx.s("null").date(null).get());
    // Both bounds are inclusive. A year-only date and a null date cannot be compared, so those
    // studies drop out.
    assertEquals(List.of("from", "to"), passing(f, all, ""));
    assertTrue(f.isDateOnly() && f.hasDates());
    // A reversed range is not swapped: from 20240120 to 20240110 lets nothing through.
    assertEquals(List.of(), passing(f.withDates("20240120", "20240110"), all, ""), "a reversed range");
  }

  @Test
  void lookupFieldsMatchByWordsPrefixesAndExactModality() {
    List<StudyEntry> s = List.of(Fx.s("a").name("Müller^Hans Peter").mrn("AB-123").acc("ACC77").mod("CT/MR").get());
    // A null and a blank date mean no range. Name words match word starts in any order, ignoring
    // case and the umlaut. MRN and accession match by prefix ignoring case, and "MR" matches one
    // part of "CT/MR".
    assertEquals(List.of("a"), passing(new StudyFilter(null, " ", "pet MULL", "ab-1", "acc", "MR"), s, ""));
    // Every name word must match, MRN and accession only from their start, and modality only as a
    // whole part with the same case.
    for (StudyFilter no : List.of(new StudyFilter("", "", "mull smith", "", "", ""),
        new StudyFilter("", "", "", "123", "", ""), new StudyFilter("", "", "", "", "77", ""),
        new StudyFilter("", "", "", "", "", "mr"), new StudyFilter("", "", "", "", "", "C"))) {
      assertEquals(List.of(), passing(no, s, ""), no.toString());
    }
    // The MRN prefix also matches the merged patient's number.
    assertEquals(List.of("a"), passing(new StudyFilter("", "", "hans", "m-9", "", ""), s, "M-900"));
    // Blank fields are no filter.
    assertEquals(StudyFilter.NONE, new StudyFilter(" ", null, "", " ", "", ""));
    assertFalse(new StudyFilter("", "", "x", "", "", "").isDateOnly());
  }

  /** As the study list searches: every typed word against the prepared study, with its merged number. */
  private static List<String> search(List<StudyEntry> all, String query, String mergedMrn) {
    // Splits the query into words; blank input gives no words, and then every study passes.
    List<String> words = PatientMatcher.words(query);
    return all.stream().filter(s -> PatientMatcher.Prepared.of(s, mergedMrn).matchesAll(words))
        .map(StudyEntry::studyUid).toList();
  }

  @Test
  void searchWordsMustAllMatch() {
    List<StudyEntry> all = List.of(
        Fx.s("doe").name("DOE^JOHN").mrn("4455").born("19740316").date("20230105").desc("CT HEAD").get(),
        Fx.s("roe").name("ROE^JOHN").mrn("1974").born("19600101").date("20240105").desc("").get(),
        Fx.s("doe2").name("DOE^JANE").mrn("9").born("19800101").date("20240105").desc("MR KNEE").acc("1974-5").get());
    assertEquals(List.of("doe", "roe", "doe2"), search(all, " ", ""));
    // The accent is folded, so "dó" starts DOE in both DOE names, while ROE does not match.
    assertEquals(List.of("doe", "doe2"), search(all, "dó", ""), "a name word's start");
    // 2023 is doe's study year; roe and doe2 were studied in 2024.
    assertEquals(List.of("doe"), search(all, "john 2023", ""), "a year matches the study date");
    // A date matches the study or birth date exactly, never an ID or accession prefix.
    assertEquals(List.of("doe"), search(all, "16.03.1974", ""));
    // A bare year is compared with the study date only, so doe, born in 1974, is not listed. roe
    // has MRN 1974, and doe2 has accession 1974-5.
    assertEquals(List.of("roe", "doe2"), search(all, "1974", ""), "an ID or accession prefix");
    assertEquals(List.of("doe"), search(all, "445", ""));
    // "nee" lies inside "KNEE". The two letters "ee" are too short for a match inside a word.
    assertEquals(List.of("doe2"), search(all, "nee", ""), "a description part of three letters");
    assertEquals(List.of(), search(all, "ee", ""));
    // Each study is prepared with the merged number m-900, so all three match M-9 whatever their
    // own MRN.
    assertEquals(List.of("doe", "roe", "doe2"), search(all, "M-9", "m-900"), "the merged patient's number");
    // An Ethiopic word may sit anywhere inside the name.
    assertEquals(List.of("e"), search(List.of(Fx.s("e").name("አበበ^ከበደ").get()), "በደ", ""));
  }
}
