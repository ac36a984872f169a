package org.almelin.dicom.explorer.library;

import java.util.Set;

/**
 * One study-level row of the catalog.
 *
 * @param modalities distinct modalities present across the study's series
 * @param series distinct series UIDs
 * @param imageCount number of instances of the study
 * @param firstStored when the first instance was stored
 * @param lastStored when the last instance was stored
 * @param otherCount its instances that present nothing (structured reports, key-object notes,
 *     presentation states)
 * @param institution the study's institution
 * @param identityConflict whether the acquisitions of the study name different patients, null
 *     when that has not been established
 * @param studyTime the study's time of day
 */
public record CatalogStudy(
    String studyUid,
    String folder,
    String patientName,
    String patientId,
    String issuer,
    String birthDate,
    String sex,
    String studyDate,
    String imageDate,
    String studyDescription,
    String accession,
    Set<String> modalities,
    Set<String> series,
    int imageCount,
    long firstStored,
    long lastStored,
    int otherCount,
    String institution,
    Boolean identityConflict,
    String studyTime) {

  /** Without the study time. */
  public CatalogStudy(
      String studyUid, String folder, String patientName, String patientId,
      String issuer, String birthDate, String sex, String studyDate, String imageDate,
      String studyDescription, String accession, Set<String> modalities, Set<String> series,
      int imageCount, long firstStored, long lastStored, int otherCount, String institution,
      Boolean identityConflict) {
    // The study time is left null.
    this(studyUid, folder, patientName, patientId, issuer, birthDate, sex, studyDate, imageDate,
      studyDescription, accession, modalities, series, imageCount, firstStored, lastStored,
      otherCount, institution, identityConflict, null);
  }

  /** Without the identity check and the study time. */
  public CatalogStudy(
      String studyUid, String folder, String patientName, String patientId,
      String issuer, String birthDate, String sex, String studyDate, String imageDate,
      String studyDescription, String accession, Set<String> modalities, Set<String> series,
      int imageCount, long firstStored, long lastStored, int otherCount, String institution) {
    // The identity conflict stays null (not yet established), as does the study time.
    this(studyUid, folder, patientName, patientId, issuer, birthDate, sex, studyDate, imageDate,
      studyDescription, accession, modalities, series, imageCount, firstStored, lastStored,
      otherCount, institution, null, null);
  }

  /** Without institution, identity check and study time: the identity question stays open. */
  public CatalogStudy(
      String studyUid, String folder, String patientName, String patientId,
      String issuer, String birthDate, String sex, String studyDate, String imageDate,
      String studyDescription, String accession, Set<String> modalities, Set<String> series,
      int imageCount, long firstStored, long lastStored, int otherCount) {
    // Institution, identity conflict and study time are all passed as null. A null
    // identityConflict means the question is still open, not that there is no conflict.
    this(studyUid, folder, patientName, patientId, issuer, birthDate, sex, studyDate, imageDate,
      studyDescription, accession, modalities, series, imageCount, firstStored, lastStored,
      otherCount, null, null, null);
  }

  /** The modality codes that present nothing: presentation states, key objects and structured reports. */
  public static final Set<String> NOT_IMAGES = Set.of("PR", "KO", "SR");

  /** The instances that show the patient: the total less the {@link #otherCount} ones. */
  public int pictureCount() {
    // Clamped at 0 in case otherCount exceeds imageCount. For example, 10 instances with 3 others
    // gives 7, and 2 with 3 gives 0.
    return Math.max(0, imageCount - otherCount);
  }
}
