/*
 * Builds file name stems and readable names from a DICOM header's own tags: the image date, a
 * person's full name, and a label joining modality, date, series and instance numbers. Every part
 * and the joined label pass through sanitize, which also enforces the length cap, so the output
 * never holds characters file systems refuse. Date parsing, patient names and end trimming come
 * from StoreNaming.
 */
package org.almelin.dicom.codec.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.almelin.dicom.explorer.library.StoreNaming;

/** Names for DICOM files built from their own tags. */
public final class DicomFileLabel {

  /** The date the images were taken: as written in names (2024-01-31) and as a calendar day. */
  public record ImageDate(String label, LocalDate day) {}

  /** The first of these dates that reads is the image date. */
  private static final int[] DATE_TAGS = {Tag.StudyDate, Tag.SeriesDate, Tag.AcquisitionDate,
      Tag.ContentDate};

  /** The cap on a label's length. */
  private static final int MAX_LABEL = 100;

  private DicomFileLabel() {}

  /**
   * A file name stem such as "Doe John_CT_2024-01-31_S3_I12": the patient (when asked), modality,
   * image date, series and instance numbers; "" when the image gives none of its own parts.
   */
  public static String imageLabel(Attributes header, boolean withPatient) {
    // The parts keep this order whatever is missing; an empty part is dropped later, not skipped
    // here.
    List<String> parts = new ArrayList<>();
    parts.add(header.getString(Tag.Modality, ""));
    // The label is LocalDate.toString, so the date part reads like 2024-01-31.
    parts.add(imageDate(header).map(ImageDate::label).orElse(""));
    // SeriesNumber '3' gives 'S3'; an absent tag gives '' so no lone 'S' appears.
    parts.add(header.getString(Tag.SeriesNumber) == null ? "" : "S" + header.getString(Tag.SeriesNumber));
    parts.add(header.getString(Tag.InstanceNumber) == null ? "" : "I" + header.getString(Tag.InstanceNumber));
    // Each part is cleaned on its own; a part made only of forbidden characters ends up empty and
    // is dropped next.
    parts.replaceAll(p -> sanitize(p, MAX_LABEL));
    parts.removeIf(String::isEmpty);
    // This check comes before the patient is added, so a header with only a patient name gives ''
    // rather than a bare name.
    if (parts.isEmpty()) {
      return "";
    }
    if (withPatient) {
      // The patient name is not cleaned on its own; the final sanitize of the joined text cleans
      // it, and an empty name is removed so no leading '_' appears.
      parts.addFirst(StoreNaming.patientName(header));
      parts.removeIf(String::isEmpty);
    }
    // Example: 'CT', '2024-01-31', 'S3' and an absent instance join to 'CT_2024-01-31_S3'; the
    // joined text is capped at MAX_LABEL again, cutting from the end.
    return sanitize(String.join("_", parts), MAX_LABEL);
  }

  /** The image date: the first readable study, series, acquisition or content date. */
  public static Optional<ImageDate> imageDate(Attributes dataset) {
    // The tags are tried in DATE_TAGS order and the first that parses wins, so a study date hides
    // a later acquisition date.
    for (int tag : DATE_TAGS) {
      Optional<LocalDate> day = StoreNaming.parseDate(dataset.getString(tag));
      if (day.isPresent()) {
        return Optional.of(new ImageDate(day.get().toString(), day.get()));
      }
    }
    // Empty when none of the four dates parses.
    return Optional.empty();
  }

  /**
   * A readable name from one component group of a person name (family^given^middle^prefix^suffix):
   * family, given and middle names and suffix, separated by spaces; the prefix is left out.
   */
  public static String fullName(String personNameGroup) {
    // The -1 limit keeps trailing empty components, so the indices stay fixed; null reads as an
    // empty group.
    String[] c = (personNameGroup == null ? "" : personNameGroup).split("\\^", -1);
    List<String> parts = new ArrayList<>();
    // Index 3 is the prefix and is left out; 'Doe^John^^Dr^Jr' gives 'Doe John Jr'.
    for (int i : new int[] {0, 1, 2, 4}) {
      if (i < c.length && !c[i].isBlank()) {
        parts.add(c[i].trim());
      }
    }
    // Runs of whitespace inside a component are collapsed too, so 'Van  Dam' becomes 'Van Dam'.
    return String.join(" ", parts).replaceAll("\\s+", " ");
  }

  /**
   * Text safe in a file name on any system: control characters and {@code \ / : * ? " < > |}
   * become spaces, runs of spaces one, dots and spaces are trimmed from both ends, and the result
   * is at most {@code maxLength} UTF-16 units long without splitting a character.
   */
  public static String sanitize(String raw, int maxLength) {
    if (raw == null) {
      return "";
    }
    // Example: 'CT:\tHead / Neck' becomes 'CT  Head   Neck' after the first replace and 'CT Head
    // Neck' after the second.
    String s = raw.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", " ").replaceAll("\\s+", " ");
    s = StoreNaming.trimEnds(s);
    if (s.length() > maxLength) {
      int end = maxLength;
      // If the cut would keep the high half of a surrogate pair as the last unit, the pair is
      // dropped whole: with maxLength 100 and a pair at indices 99 and 100, 99 units are kept. The
      // end > 0 guard covers maxLength 0.
      if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) {
        end--;
      }
      // The cut can leave a space or dot at the end, so the ends are trimmed again.
      s = StoreNaming.trimEnds(s.substring(0, end));
    }
    return s;
  }
}
