package org.almelin.dicom.explorer.index;

/**
 * One indexed DICOM file: where it lives and the identifying attributes read from its header. A member of a zip
 * archive is located by the archive path and the entry name joined with {@link #ZIP_SEPARATOR}.
 *
 * <p>issuer (0010,0021), institution (0008,0080) and studyTime (0008,0030) are null when an index predating them is
 * migrated.
 */
public record IndexedFile(String location, long size, long modified, String studyUid, String seriesUid, String sopUid,
    String modality, String patientName, String patientId, String birthDate, String sex, String studyDate,
    String studyDescription, String accession, String issuer, String institution, String studyTime) {

  /** Sentinel for {@link #modified}: the file is read again on the next scan instead of being carried over. */
  public static final long READ_AGAIN = -1;

  /**
   * Example: "/data/a.zip!/IMG1" has container "/data/a.zip". Any location containing this
   * separator counts as an archive member.
   */
  public static final String ZIP_SEPARATOR = "!/";

  /** Without issuer, institution and study time. */
  public IndexedFile(String location, long size, long modified, String studyUid, String seriesUid, String sopUid,
      String modality, String patientName, String patientId, String birthDate, String sex, String studyDate,
      String studyDescription, String accession) {
    // Missing columns are null, the marker for rows migrated from an older index.
    this(location, size, modified, studyUid, seriesUid, sopUid, modality, patientName, patientId, birthDate, sex,
        studyDate, studyDescription, accession, null, null, null);
  }

  /** Without study time. */
  public IndexedFile(String location, long size, long modified, String studyUid, String seriesUid, String sopUid,
      String modality, String patientName, String patientId, String birthDate, String sex, String studyDate,
      String studyDescription, String accession, String issuer, String institution) {
    this(location, size, modified, studyUid, seriesUid, sopUid, modality, patientName, patientId, birthDate, sex,
        studyDate, studyDescription, accession, issuer, institution, null);
  }

  public boolean inArchive() {
    return location.contains(ZIP_SEPARATOR);
  }

  /** The physical file within the folder tree: the zip for an archive member, the location itself otherwise. */
  public String container() {
    // Only the first separator splits the location, so an entry name that itself contains "!/"
    // stays whole.
    int i = location.indexOf(ZIP_SEPARATOR);
    return i < 0 ? location : location.substring(0, i);
  }
}
