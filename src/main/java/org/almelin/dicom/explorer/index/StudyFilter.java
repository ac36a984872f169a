package org.almelin.dicom.explorer.index;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The exploration criteria of the main table: a period of acquisition and lookup fields. An
 * empty field matches everything. The patient's name matches when it contains all of the words
 * typed.
 */
public record StudyFilter(String from, String to, String name, String patientId,
                          String accession, String modality) {

  public static final StudyFilter NONE = new StudyFilter("", "", "", "", "", "");

  private static final DateTimeFormatter DICOM_DATE = DateTimeFormatter.BASIC_ISO_DATE;

  /**
   * Null and surrounding blanks become "" here, so a filter of blank fields equals NONE and skips
   * filtering.
   */
  public StudyFilter {
    from = clean(from);
    to = clean(to);
    name = clean(name);
    patientId = clean(patientId);
    accession = clean(accession);
    modality = clean(modality);
  }

  /** The quick time periods of the interface. */
  public enum Period {
    TODAY(0, 0),
    YESTERDAY(1, 1),
    /**
     * Days back, both ends inclusive: LAST_7_DAYS is today and the six days before it.
     */
    LAST_7_DAYS(6, 0),
    LAST_30_DAYS(29, 0),
    /**
     * A negative start means no range at all.
     */
    ALL(-1, -1),
    CUSTOM(-1, -1);

    private final int daysBackFrom;
    private final int daysBackTo;

    Period(int daysBackFrom, int daysBackTo) {
      this.daysBackFrom = daysBackFrom;
      this.daysBackTo = daysBackTo;
    }

    /** The {from, to} dates in DICOM format; empty for {@code ALL} and {@code CUSTOM}. */
    public String[] range(LocalDate today) {
      if (daysBackFrom < 0) return new String[] {"", ""};
      return new String[] {
        today.minusDays(daysBackFrom).format(DICOM_DATE),
        today.minusDays(daysBackTo).format(DICOM_DATE)
      };
    }
  }

  /** The same filter with other acquisition dates. */
  public StudyFilter withDates(String dicomFrom, String dicomTo) {
    return new StudyFilter(dicomFrom, dicomTo, name, patientId, accession, modality);
  }

  /** True when only the acquisition period is expressed. */
  public boolean isDateOnly() {
    // Clearing the dates and comparing with NONE tells whether any lookup field is set.
    return withDates("", "").equals(NONE);
  }

  public boolean hasDates() {
    return !from.isEmpty() || !to.isEmpty();
  }

  public List<StudyEntry> apply(List<StudyEntry> studies) {
    // Without any criteria, the given list itself is returned rather than a copy.
    return equals(NONE) ? studies : studies.stream().filter(this::matches).toList();
  }

  /** Applies the filter to one study. */
  public boolean matches(StudyEntry s) {
    return inDates(s.studyDate())
        && nameMatches(s.patientName())
        && startsWith(s.patientId(), patientId)
        && startsWith(s.accession(), accession)
        && (modality.isEmpty() || modalitiesOf(s).contains(modality));
  }

  /** Application to a source of the clustering: normalised once, compared many times. */
  public boolean matches(PatientMatcher.Prepared p) {
    if (equals(NONE)) return true;
    StudyEntry s = p.study();
    String mrn = PatientMatcher.normalize(patientId);
    return inDates(s.studyDate())
        && PatientMatcher.words(name).stream().allMatch(p.name()::contains)
        // The ID prefix may also match the other MRN of the patient.
        && (mrn.isEmpty() || p.id().startsWith(mrn) || p.otherMrn().startsWith(mrn))
        && (accession.isEmpty() || p.accession().startsWith(PatientMatcher.normalize(accession)))
        && (modality.isEmpty() || modalitiesOf(s).contains(modality));
  }

  private boolean inDates(String studyDate) {
    if (!hasDates()) return true;
    // Once a period is set, a study without a valid eight-digit date is excluded.
    if (studyDate == null || !studyDate.matches("\\d{8}")) return false;
    // Fixed-width yyyyMMdd strings sort like dates, so plain string comparison works; both bounds
    // are inclusive.
    return (from.isEmpty() || studyDate.compareTo(from) >= 0)
        && (to.isEmpty() || studyDate.compareTo(to) <= 0);
  }

  private boolean nameMatches(String patientName) {
    String whole = PatientMatcher.normalize(patientName);
    // A typed word only has to appear somewhere in the normalised name, so part of a word is
    // enough.
    return PatientMatcher.words(name).stream().allMatch(whole::contains);
  }

  private static boolean startsWith(String value, String start) {
    return start.isEmpty() || PatientMatcher.normalize(value).startsWith(PatientMatcher.normalize(start));
  }

  /** The modalities of a study, one by one, as they are written in it. */
  public static Set<String> modalitiesOf(StudyEntry s) {
    Set<String> set = new TreeSet<>();
    if (s.modalities() != null) {
      // This splits on the "/" that entries are joined with. The typed modality must equal one
      // piece exactly, including its case.
      for (String m : s.modalities().split("/")) if (!m.isBlank()) set.add(m.strip());
    }
    return set;
  }

  /**
   * Normalises the typed dates and builds the resulting filter. Empty when a date is
   * unreadable: the criteria stay unchanged.
   */
  public static Optional<StudyFilter> withTypedDates(StudyFilter fields, String typedFrom, String typedTo) {
    String from = parseDate(typedFrom);
    String to = parseDate(typedTo);
    // An empty field gives "" and passes; only an unreadable date refuses the whole change.
    if (from == null || to == null) return Optional.empty();
    return Optional.of(fields.withDates(from, to));
  }

  /**
   * The normalisation of a typed date: empty for an empty field, otherwise the DICOM date of
   * the text, {@code null} when it is unreadable.
   */
  public static String parseDate(String typed) {
    String text = clean(typed);
    return text.isEmpty() ? "" : PatientMatcher.toDicomDate(text);
  }

  private static String clean(String text) {
    return text == null ? "" : text.strip();
  }
}
