package org.almelin.dicom.explorer.index;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.almelin.dicom.explorer.library.CatalogStudy;
import org.almelin.dicom.explorer.library.PictureIdentity;
import org.almelin.dicom.explorer.library.PictureLibrary;

/**
 * A study as shown in the lists: aggregated from indexed files, taken from a catalogue study or
 * made from a local picture, with the containers and folders that hold it.
 *
 * <p>{@code identityConflict} is set when the study was seen under more than one identity.
 */
public record StudyEntry(
    String studyUid,
    String patientName,
    String patientId,
    String birthDate,
    String sex,
    String studyDate,
    String studyDescription,
    String accession,
    String modalities,
    int seriesCount,
    int imageCount,
    List<String> containers,
    List<String> places,
    boolean temporary,
    String issuer,
    String institution,
    boolean identityConflict,
    String studyTime) {
  /** The same record, without the study time. */
  public StudyEntry(
      String studyUid,
      String patientName,
      String patientId,
      String birthDate,
      String sex,
      String studyDate,
      String studyDescription,
      String accession,
      String modalities,
      int seriesCount,
      int imageCount,
      List<String> containers,
      List<String> places,
      boolean temporary,
      String issuer,
      String institution,
      boolean identityConflict) {
    // Without a study time, displayDateTime receives null for it.
    this(
        studyUid,
        patientName,
        patientId,
        birthDate,
        sex,
        studyDate,
        studyDescription,
        accession,
        modalities,
        seriesCount,
        imageCount,
        containers,
        places,
        temporary,
        issuer,
        institution,
        identityConflict,
        null);
  }

  /** Without the source, the identity question nor the study time. */
  public StudyEntry(
      String studyUid,
      String patientName,
      String patientId,
      String birthDate,
      String sex,
      String studyDate,
      String studyDescription,
      String accession,
      String modalities,
      int seriesCount,
      int imageCount,
      List<String> containers,
      List<String> places,
      boolean temporary) {
    // With a null issuer, SourceKey finds no authority, so these studies are keyed by their study
    // UID.
    this(
        studyUid,
        patientName,
        patientId,
        birthDate,
        sex,
        studyDate,
        studyDescription,
        accession,
        modalities,
        seriesCount,
        imageCount,
        containers,
        places,
        temporary,
        null,
        null,
        false,
        null);
  }

  /**
   * Aggregates already-indexed files by study; files without a study UID are skipped.
   */
  public static List<StudyEntry> of(Collection<IndexedFile> files, boolean temporary) {
    // Insertion order keeps the studies in the order their first file appeared.
    Map<String, List<IndexedFile>> byStudy = new LinkedHashMap<>();
    for (IndexedFile f : files) {
      if (f.studyUid() != null && !f.studyUid().isBlank()) {
        byStudy.computeIfAbsent(f.studyUid(), s -> new ArrayList<>()).add(f);
      }
    }
    List<StudyEntry> out = new ArrayList<>();
    for (List<IndexedFile> list : byStudy.values()) out.add(build(list, temporary));
    return out;
  }

  private static StudyEntry build(List<IndexedFile> files, boolean temporary) {
    // The list is never empty, since it only exists once a file was added to it. The first file
    // supplies the name, ID, sex, dates and description.
    IndexedFile first = files.getFirst();
    Set<String> sops = new LinkedHashSet<>();
    Set<String> series = new LinkedHashSet<>();
    // Sorted, so the joined modalities read "CT/MR" whatever the file order.
    Set<String> modalities = new TreeSet<>();
    Set<String> containers = new TreeSet<>();
    Set<String> places = new TreeSet<>();
    // Accumulated: once a file disagrees on name, ID or birth date, the study stays in conflict.
    boolean conflict = false;
    String born = null;
    String time = null;
    for (IndexedFile f : files) {
      // Name and ID are compared with the first file. The birth date is compared with the first
      // non-blank one seen so far, so blank dates never cause a conflict.
      conflict |=
          !sameIdentity(first.patientName(), first.patientId(), f.patientName(), f.patientId())
              || differs(born, f.birthDate());
      // The first non-blank birth date wins, even when the first file has none.
      if (born == null && f.birthDate() != null && !f.birthDate().isBlank()) {
        born = f.birthDate();
      }
      if (time == null && f.studyTime() != null && !f.studyTime().isBlank()) {
        time = f.studyTime();
      }
      // Files of non-image modalities are not counted as pictures. The SOP UID counts copies of
      // one picture once; without it, the location identifies the file.
      if (!CatalogStudy.NOT_IMAGES.contains(f.modality())) {
        sops.add(f.sopUid() != null && !f.sopUid().isBlank() ? f.sopUid() : f.location());
      }
      if (f.seriesUid() != null) series.add(f.seriesUid());
      if (f.modality() != null && !f.modality().isBlank()) modalities.add(f.modality());
      containers.add(f.container());
      // A file outside an archive is located by its folder.
      places.add(f.inArchive() ? f.container() : parentOf(f.location()));
    }
    return new StudyEntry(
        first.studyUid(),
        first.patientName(),
        first.patientId(),
        born != null ? born : first.birthDate(),
        first.sex(),
        first.studyDate(),
        first.studyDescription(),
        first.accession(),
        String.join("/", modalities),
        series.size(),
        sops.size(),
        List.copyOf(containers),
        List.copyOf(places),
        temporary,
        first.issuer(),
        first.institution(),
        conflict,
        time != null ? time : first.studyTime());
  }

  /**
   * Same normalised name and same stripped identifier; a missing identifier counts as empty.
   */
  private static boolean sameIdentity(String name, String id, String otherName, String otherId) {
    return PatientMatcher.normalize(name).equals(PatientMatcher.normalize(otherName))
        && (id == null ? "" : id.strip()).equals(otherId == null ? "" : otherId.strip());
  }

  private static boolean differs(String a, String b) {
    return a != null && b != null && !a.isBlank() && !b.isBlank() && !a.strip().equals(b.strip());
  }

  private static String parentOf(String path) {
    int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    // A path without a separator, or with only a leading one, is its own place: "/a.dcm" stays
    // "/a.dcm".
    return i <= 0 ? path : path.substring(0, i);
  }

  /** Bridge from the catalogue: one entry per study, its series flattened. */
  public static StudyEntry of(CatalogStudy s, String archiveName) {
    return new StudyEntry(
        s.studyUid(),
        s.patientName(),
        s.patientId(),
        s.birthDate(),
        s.sex(),
        s.studyDate(),
        s.studyDescription(),
        s.accession(),
        String.join("/", s.modalities()),
        s.series().size(),
        s.pictureCount(),
        List.of(archiveName),
        List.of(archiveName),
        false,
        // No issuer when the conflict state is unknown; otherwise an empty one when missing.
        s.identityConflict() == null ? null : s.issuer() == null ? "" : s.issuer(),
        s.institution(),
        Boolean.TRUE.equals(s.identityConflict()),
        s.studyTime());
  }

  /**
   * A photo on the computer, shown as a study of its own: one file, one picture, found inside a
   * folder of the picture library.
   */
  public static StudyEntry of(
      PictureLibrary.LocalPicture p, String noDate, String description, String noModality) {
    PictureIdentity who = p.identity();
    return new StudyEntry(
        p.localId(),
        who.patientName(),
        who.patientId(),
        "",
        "",
        who.dateTaken() == null ? noDate : who.dateTaken().format(DateTimeFormatter.BASIC_ISO_DATE),
        description,
        "",
        noModality,
        1,
        1,
        // The file itself is the container; its folder is the place.
        List.of(p.file().toString()),
        List.of(p.file().getParent().toString()),
        false);
  }

  /** Local pictures carry an id starting with "local-picture-" instead of a study UID. */
  public boolean isLocalPicture() {
    return studyUid.startsWith(PictureLibrary.ID_PREFIX);
  }

  /** Merges pre-indexed studies with those of the scanned folders, by DICOM study ID. */
  public static List<StudyEntry> merge(List<StudyEntry> managed, List<StudyEntry> found) {
    Map<String, StudyEntry> byStudy = new LinkedHashMap<>();
    // Managed studies go in first, so on a shared UID the managed entry receives alsoIn and its
    // fields win. A later managed entry with the same UID replaces an earlier one.
    managed.forEach(s -> byStudy.put(s.studyUid(), s));
    for (StudyEntry s : found) {
      byStudy.merge(s.studyUid(), s, StudyEntry::alsoIn);
    }
    return List.copyOf(byStudy.values());
  }

  private StudyEntry alsoIn(StudyEntry other) {
    Set<String> allContainers = new LinkedHashSet<>(containers);
    allContainers.addAll(other.containers);
    Set<String> allPlaces = new LinkedHashSet<>(places);
    allPlaces.addAll(other.places);
    return new StudyEntry(
        studyUid,
        patientName,
        patientId,
        birthDate != null && !birthDate.isBlank() ? birthDate : other.birthDate,
        sex,
        studyDate,
        studyDescription,
        accession,
        modalities,
        Math.max(seriesCount, other.seriesCount),
        Math.max(imageCount, other.imageCount),
        List.copyOf(allContainers),
        List.copyOf(allPlaces),
        temporary && other.temporary,
        issuer,
        institution != null ? institution : other.institution,
        // One contradictory copy is enough to mark the study as a whole.
        identityConflict
            || other.identityConflict
            || !sameIdentity(patientName, patientId, other.patientName, other.patientId)
            || differs(birthDate, other.birthDate)
            || differs(issuer, other.issuer)
            || differs(
                PatientMatcher.normalize(institution), PatientMatcher.normalize(other.institution)),
        studyTime != null && !studyTime.isEmpty() ? studyTime : other.studyTime);
  }

  /** The date and time to display, see {@link PatientMatcher#displayDateTime}. */
  public String displayDateTime() {
    return PatientMatcher.displayDateTime(studyDate, studyTime);
  }

  /** The name to display, see {@link PatientMatcher#displayName}. */
  public String displayName() {
    return PatientMatcher.displayName(patientName);
  }
}
