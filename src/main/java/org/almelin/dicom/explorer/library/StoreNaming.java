package org.almelin.dicom.explorer.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.almelin.dicom.codec.utils.DicomFileLabel;

/**
 * Naming rules of the store's study folders and DICOM files.
 */
public final class StoreNaming {

  /** Appended to every file name built here. */
  static final String FILE_EXTENSION = ".dcm";

  /** Joins the parts of a name. */
  static final char SEPARATOR = '_';

  /** The cap on the patient name part. */
  private static final int MAX_NAME_LENGTH = 48;

  /**
   * The cap on the patient ID part.
   */
  private static final int MAX_MRN_LENGTH = 32;

  /** The number of digest bytes in a study key. */
  private static final int STUDY_KEY_BYTES = 6;

  /** The folder name cap in characters. */
  private static final int MAX_FOLDER_CHARS = 110;

  /** The cap on a name's UTF-8 bytes. */
  private static final int MAX_NAME_BYTES = 240;

  /** Matches a DICOM age string such as "47Y" or the zero-padded "047Y". */
  private static final Pattern DICOM_AGE = Pattern.compile("0*(\\d{1,3})([DWMY])");

  /** The DICOM date format. */
  private static final DateTimeFormatter DICOM_DATE = DateTimeFormatter.ofPattern("uuuuMMdd");

  private StoreNaming() {}

  /**
   * Builds the study folder name from the patient name (when included), age, patient ID and image
   * date, followed by the Study Instance UID when the name or the ID is missing, and closed by the
   * study key.
   *
   * <p>The key is derived from the full Study Instance UID, so studies with identical or missing
   * descriptive fields still get different folders.
   */
  static String folderName(Attributes dataset, boolean includeName, String studyUid) {
    String name = includeName ? patientName(dataset) : "";
    String mrn = patientId(dataset);
    List<String> tail = new ArrayList<>();
    tail.add(age(dataset));
    tail.add(dateLabel(dataset));
    // The UID is added only when a naming field is missing, so the folder still shows its study.
    if ((includeName && name.isEmpty()) || mrn.isEmpty()) {
      tail.add(studyUid);
    }
    // The key is always the last part, so studyKeyOfFolder can read it after the last separator.
    tail.add(studyKey(studyUid));
    // When even the shortest form exceeds the caps, fit returns the last tail part alone, which
    // here is the key.
    return fit(name, mrn, tail, MAX_FOLDER_CHARS);
  }

  /**
   * Builds the file name from the patient name (when included), age, patient ID, image date and
   * SOP Instance UID, plus the extension.
   */
  static String fileName(
      Attributes dataset, boolean includeName, String sopUid, int maxNameLength) {
    String name = includeName ? patientName(dataset) : "";
    List<String> tail = List.of(age(dataset), dateLabel(dataset), sopUid);
    // The extension's length is reserved: with maxNameLength 100, the stem is capped at 96.
    return fit(name, patientId(dataset), tail, maxNameLength - FILE_EXTENSION.length())
        + FILE_EXTENSION;
  }


  /** The study's image date, or "" when it has none. */
  private static String dateLabel(Attributes dataset) {
    return DicomFileLabel.imageDate(dataset).map(DicomFileLabel.ImageDate::label).orElse("");
  }

  /**
   * The stable component of a study folder: the first twelve hexadecimal digits of SHA-256 over
   * the full ASCII Study Instance UID. The digest is only an identifier, not an integrity or
   * authenticity proof.
   */
  public static String studyKey(String studyUid) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest(studyUid.getBytes(StandardCharsets.US_ASCII));
      // 6 bytes give 12 lowercase hexadecimal digits.
      return HexFormat.of().formatHex(digest, 0, STUDY_KEY_BYTES);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The identity key closing a study folder name, if the name has one. */
  static Optional<String> studyKeyOfFolder(String folderName) {
    // With no separator, lastIndexOf returns -1 and the whole name is tested.
    int index = folderName.lastIndexOf(SEPARATOR);
    String key = folderName.substring(index + 1);
    return key.matches("[0-9a-f]{12}") ? Optional.of(key) : Optional.empty();
  }

  /** The SOP Instance UID closing a DICOM file name, if the name has one. */
  static Optional<String> sopUidOfFile(String fileName) {
    if (!fileName.endsWith(FILE_EXTENSION)) {
      return Optional.empty();
    }
    String base = fileName.substring(0, fileName.length() - FILE_EXTENSION.length());
    // UIDs contain no separator, so the part after the last separator is the UID.
    return Optional.of(base.substring(base.lastIndexOf(SEPARATOR) + 1));
  }

  /**
   * The patient part of a name: the first non-empty sanitized name among the component groups of
   * the Patient's Name, "" when none has one.
   */
  public static String patientName(Attributes dataset) {
    String raw = dataset.getString(Tag.PatientName);
    if (raw == null) {
      return "";
    }
    // Tries the alphabetic, ideographic and phonetic groups in order.
    for (String group : raw.split("=")) { // the PN component group delimiter
      String name = sanitize(DicomFileLabel.fullName(group), MAX_NAME_LENGTH);
      if (!name.isEmpty()) {
        return name;
      }
    }
    return "";
  }

  /** The medical record number part of a name, sanitized and capped ("" when absent). */
  static String patientId(Attributes dataset) {
    String raw = dataset.getString(Tag.PatientID);
    return raw == null ? "" : sanitize(raw, MAX_MRN_LENGTH);
  }

  /** The age part of a name (47Y, 5M, 12D, ...); "" when unknown. */
  static String age(Attributes dataset) {
    Optional<LocalDate> birth = parseDate(dataset.getString(Tag.PatientBirthDate));
    LocalDate reference =
        DicomFileLabel.imageDate(dataset).map(DicomFileLabel.ImageDate::day).orElse(null);
    // A birth date after the image date falls back to the declared age.
    if (birth.isPresent() && reference != null && !birth.get().isAfter(reference)) {
      return formatAge(birth.get(), reference);
    }
    String declared = dataset.getString(Tag.PatientAge);
    if (declared != null) {
      Matcher matcher = DICOM_AGE.matcher(declared.trim());
      if (matcher.matches()) {
        // Leading zeros are dropped: "047Y" gives "47Y".
        return matcher.group(1) + matcher.group(2);
      }
    }
    // Never derived from the current date.
    return "";
  }

  /** Years from two years on, otherwise months, otherwise days. */
  private static String formatAge(LocalDate birth, LocalDate reference) {
    Period period = Period.between(birth, reference);
    // 2 years 3 months gives "2Y"; 1 year 2 months gives "14M"; 20 days gives "20D".
    if (period.getYears() >= 2) {
      return period.getYears() + "Y";
    }
    long months = period.toTotalMonths(); // whole months; the remainder days are never reported
    return months >= 1 ? months + "M" : ChronoUnit.DAYS.between(birth, reference) + "D";
  }

  public static Optional<LocalDate> parseDate(String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    try {
      // Removing dots also accepts the dotted year.month.day form.
      return Optional.of(LocalDate.parse(value.trim().replace(".", ""), DICOM_DATE));
    } catch (DateTimeParseException e) {
      return Optional.empty();
    }
  }

  /** Delegates to {@link DicomFileLabel#sanitize}. */
  static String sanitize(String raw, int maxLength) {
    return DicomFileLabel.sanitize(raw, maxLength);
  }

  public static String trimEnds(String text) {
    // Dropping characters can leave a dot or space at an end.
    return text.replaceAll("^[. ]+", "").replaceAll("[. ]+$", "");
  }

  /**
   * Shortens the name, then the medical record number, until the joined name fits the caps; if it
   * still does not fit, only the last tail part is returned.
   */
  private static String fit(String name, String mrn, List<String> tail, int maxChars) {
    String shortName = name;
    String shortMrn = mrn;
    String joined = join(shortName, shortMrn, tail);
    // The name shrinks one code point at a time, down to empty, before the ID is touched.
    while (!fits(joined, maxChars) && !shortName.isEmpty()) {
      shortName = dropLastCodePoint(shortName);
      joined = join(shortName, shortMrn, tail);
    }
    while (!fits(joined, maxChars) && !shortMrn.isEmpty()) {
      shortMrn = dropLastCodePoint(shortMrn);
      joined = join(shortName, shortMrn, tail);
    }
    return fits(joined, maxChars) ? joined : tail.getLast();
  }

  private static boolean fits(String text, int maxChars) {
    // Both caps apply: UTF-16 length and 240 UTF-8 bytes.
    return text.length() <= maxChars && text.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES;
  }

  private static String dropLastCodePoint(String text) {
    // Remove the last Unicode scalar, never merely the last UTF-16 code unit. Then drop any spaces
    // or dots left at either end.
    return trimEnds(text.substring(0, text.offsetByCodePoints(text.length(), -1)));
  }

  private static String join(String name, String mrn, List<String> tail) {
    List<String> parts = new ArrayList<>();
    parts.add(name);
    // The order is name, age, ID, date, then the rest. Empty parts are skipped, so no separator is
    // doubled.
    parts.add(tail.getFirst()); // the age
    parts.add(mrn);
    parts.addAll(tail.subList(1, tail.size())); // the date and the remaining parts
    return String.join(String.valueOf(SEPARATOR), parts.stream().filter(p -> !p.isEmpty()).toList());
  }

  /** Makes a value safe to print in the application log. */
  public static String safeForLog(String value) {
    // Every character outside printable ASCII, line breaks included, becomes "?", so a value
    // cannot split a log entry.
    return value == null ? "" : value.replaceAll("[^\\x20-\\x7E]", "?");
  }
}
