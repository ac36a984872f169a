/*
 * Matches studies against a free-text query and formats DICOM names, dates and times for display.
 * The query and the study fields pass through the same normalize(): marks stripped, lower case,
 * DICOM separators turned into spaces, so "Müller^Hans" and "muller hans" compare equal. Each
 * query word must match some field: a written date against study or birth date, a four-digit year
 * against the study date, a prefix of a name word, ID, accession or other MRN, or a substring of
 * the description. Prepared keeps the normalized fields so repeated searches skip that work.
 */
package org.almelin.dicom.explorer.index;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatientMatcher {
  /**
   * Day, month, year with "/", "." or "-"; the separators may be mixed, so "16/03-1974" matches.
   */
  private static final Pattern DMY = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})");
  private static final Pattern YMD = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

  private PatientMatcher() {}

  /** The studies matching every word of the query. */
  public static List<StudyEntry> search(final List<StudyEntry> studies, final String query) {
    List<String> words = words(query);
    List<StudyEntry> found = new ArrayList<>();
    for (StudyEntry s : studies) {
      // An empty query gives no words, so every study matches.
      if (words.stream().allMatch(w -> matches(s, w))) {
        found.add(s);
      }
    }
    // Most recent first, then by name.
    found.sort(
        Comparator.comparing((StudyEntry s) -> s.studyDate() == null ? "" : s.studyDate())
            .reversed()
            .thenComparing(s -> normalize(s.patientName())));
    return found;
  }

  /**
   * A study with its search fields normalized once, so that repeated queries do not normalize them again.
   */
  public record Prepared(
      StudyEntry study,
      String name,
      List<String> nameWords,
      String id,
      String accession,
      String description,
      String otherMrn) {

    /** {@code authoritativeMrn} is matched by prefix like the patient ID. */
    public static Prepared of(final StudyEntry s, final String authoritativeMrn) {
      return new Prepared(
          s,
          normalize(s.patientName()),
          words(s.patientName()),
          normalize(s.patientId()),
          normalize(s.accession()),
          normalize(s.studyDescription()),
          normalize(authoritativeMrn));
    }

    public boolean matchesAll(final List<String> queryWords) {
      for (String word : queryWords) {
        if (!matches(this, word)) {
          return false;
        }
      }
      return true;
    }
  }

  static boolean matches(final StudyEntry s, final String word) {
    // A Prepared is built on each call, with an empty MRN, so the other MRN never matches through
    // this method.
    return matches(Prepared.of(s, ""), word);
  }

  static boolean matches(final Prepared p, final String word) {
    final StudyEntry s = p.study();
    String date = toDicomDate(word);
    // A word read as a date matches only a date, never a name or ID: "16.03.1974" becomes
    // "19740316".
    if (date != null) {
      return date.equals(s.studyDate()) || date.equals(s.birthDate());
    }
    // Only the study date is checked for a year; if it fails, "1974" can still match an ID or
    // accession prefix.
    if (word.matches("\\d{4}") && s.studyDate() != null && s.studyDate().startsWith(word)) {
      return true; // the year alone
    }
    for (String part : p.nameWords()) {
      if (part.startsWith(word)) {
        return true;
      }
    }
    // A word in Ethiopic script may match anywhere in the name, not only at the start of a word.
    if (isEthiopic(word) && p.name().contains(word)) {
      return true;
    }
    if (p.id().startsWith(word)
        || p.accession().startsWith(word)
        || (!p.otherMrn().isEmpty() && p.otherMrn().startsWith(word))) {
      return true;
    }
    // Words shorter than three characters never match the description.
    return word.length() >= 3 && p.description().contains(word);
  }

  static List<String> words(final String text) {
    String n = normalize(text);
    List<String> out = new ArrayList<>();
    for (String w : n.split(" ")) {
      if (!w.isEmpty()) {
        out.add(w);
      }
    }
    return out;
  }

  static String normalize(final String text) {
    if (text == null) {
      return "";
    }
    // Combining marks are removed and DICOM separators become spaces.
    String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    s = s.toLowerCase(Locale.ROOT).replace('^', ' ').replace(',', ' ').replace('=', ' ');
    // "DOE^^JOHN" becomes "doe  john" and then "doe john".
    return s.replaceAll("\\s+", " ").trim();
  }

  // 16/03/1974, 16.03.1974, 16-03-1974, 1974-03-16, 19740316.
  static String toDicomDate(final String word) {
    // Eight digits count as a date only with a valid month and day; "19741316" has month 13,
    // matches neither pattern below and gives null.
    if (word.matches("\\d{8}") && validDate(word)) {
      return word;
    }
    Matcher m = DMY.matcher(word);
    if (m.matches()) {
      // "16/03/1974" gives groups 16, 03 and 1974 and becomes "19740316"; "5.3.1974" is padded to
      // "19740305".
      final String d =
          String.format("%s%02d%02d", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
      return validDate(d) ? d : null;
    }
    m = YMD.matcher(word);
    if (m.matches()) {
      final String d =
          String.format("%s%02d%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
      return validDate(d) ? d : null;
    }
    return null;
  }

  private static boolean validDate(final String yyyymmdd) {
    int month = Integer.parseInt(yyyymmdd.substring(4, 6));
    int day = Integer.parseInt(yyyymmdd.substring(6, 8));
    // Only ranges are checked, month 1 to 12 and day 1 to 31, whatever the month.
    return month >= 1 && month <= 12 && day >= 1 && day <= 31;
  }

  private static boolean isEthiopic(final String word) {
    return word.codePoints()
        .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.ETHIOPIC);
  }

  public static String displayName(final String dicomName) {
    if (dicomName == null) {
      return "";
    }
    return dicomName.replace('^', ' ').replaceAll("\\s+", " ").trim();
  }

  /** DICOM date and time rendered as DD/MM/YYYY HH:MM. */
  public static String displayDateTime(final String dicomDate, final String dicomTime) {
    String date = displayDate(dicomDate);
    String time = displayTime(dicomTime);
    // The time is added only when both parts are present; a missing date gives "" even with a
    // valid time.
    return date.isEmpty() || time.isEmpty() ? date : date + " " + time;
  }

  static String displayTime(final String dicomTime) {
    if (dicomTime == null) {
      return "";
    }
    // "14:30:00" becomes "143000" and is shown as "14:30"; "2530" has hour 25 and gives "".
    String t = dicomTime.strip().replace(":", "");
    if (!t.matches("\\d{4}.*")) {
      return "";
    }
    int hours = Integer.parseInt(t.substring(0, 2));
    int minutes = Integer.parseInt(t.substring(2, 4));
    return hours <= 23 && minutes <= 59 ? t.substring(0, 2) + ":" + t.substring(2, 4) : "";
  }

  /** DICOM concatenated date rendered as DD/MM/YYYY. */
  public static String displayDate(final String dicomDate) {
    if (dicomDate != null && dicomDate.matches("\\d{8}")) {
      return dicomDate.substring(6, 8)
          + "/"
          + dicomDate.substring(4, 6)
          + "/"
          + dicomDate.substring(0, 4);
    }
    // Any value that is not exactly eight digits is shown as it is.
    return dicomDate == null ? "" : dicomDate;
  }
}
