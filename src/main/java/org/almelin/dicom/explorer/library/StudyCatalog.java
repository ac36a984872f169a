/*
 * Keeps one summary row per study folder, built up instance by instance and persisted as a
 * tab-separated file. recordStored merges each newly stored instance into its folder's row,
 * reconcile rereads folders modified after their row's last stored time and drops rows whose
 * folder is gone, and load and save move the map to and from disk. Listeners are called after each
 * change, once the lock is released.
 */
package org.almelin.dicom.explorer.library;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.almelin.dicom.codec.utils.DicomFileLabel;
import org.almelin.dicom.explorer.index.IndexStore;

/**
 * The catalog of the store's studies: one {@link CatalogStudy} per study folder, kept in a
 * tab-separated file. The folder of a row is its name under the store root.
 *
 * <p>The file is written atomically (temp file + move) with owner-only permissions, as it holds
 * patient data. A missing, foreign or damaged file loads as an empty catalog, which {@link
 * #reconcile} rebuilds from the folders. Safe to use from any thread.
 */
final class StudyCatalog {

  /**
   * The first line must equal this exactly, or load keeps nothing.
   */
  private static final String HEADER = "AO-STUDY-CATALOG\t1";
  /**
   * The number of tab-separated values on a row, matching the twenty values save joins; a line
   * with any other count is skipped.
   */
  private static final int FIELDS = 20;
  /** Joins the modalities and the series UIDs inside one field; neither can hold it. */
  private static final String LIST = "\\";

  /** The counts of one {@link #reconcile}. */
  record Reconciled(int rebuilt, int removed) {}

  private final Path file;
  /**
   * Keyed by folder name; the LinkedHashMap keeps first-insertion order, and putting an existing
   * key again replaces the row without moving it.
   */
  private final Map<String, CatalogStudy> rows = new LinkedHashMap<>();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  StudyCatalog(Path file) {
    this.file = file;
  }

  /** Runs after every change, on the thread that made it. */
  void onChanged(Runnable listener) {
    listeners.add(listener);
  }

  private void changed() {
    // Each caller calls this after its synchronized block, so listeners run without this catalog's
    // lock held.
    listeners.forEach(Runnable::run);
  }

  /** The catalogued studies, in the order they were first met. */
  synchronized List<CatalogStudy> studies() {
    return List.copyOf(rows.values());
  }

  /** Reads the saved catalog, replacing what is held; never throws. */
  synchronized void load() {
    rows.clear();
    if (!Files.isRegularFile(file)) {
      return;
    }
    try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      if (!HEADER.equals(r.readLine())) {
        return;
      }
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        // The limit -1 keeps trailing empty fields, so a row ending in empty values still has its
        // full count.
        String[] p = line.split("\t", -1);
        if (p.length != FIELDS) {
          continue; // a cut or foreign line
        }
        // The file puts the folder before the study UID while the constructor takes the UID first,
        // hence p[1] before p[0]. The conflict field holds the two characters backslash and zero
        // for a null Boolean; any other text that is not true reads as false.
        CatalogStudy s = new CatalogStudy(nul(p[1]), nul(p[0]), nul(p[2]), nul(p[3]), nul(p[4]),
            nul(p[5]), nul(p[6]), nul(p[7]), nul(p[8]), nul(p[9]), nul(p[10]),
            split(p[11], new TreeSet<>()), split(p[12], new LinkedHashSet<>()),
            Integer.parseInt(p[13]), Long.parseLong(p[14]), Long.parseLong(p[15]),
            Integer.parseInt(p[16]), nul(p[17]),
            "\\0".equals(p[18]) ? null : Boolean.valueOf(p[18]), nul(p[19]));
        rows.put(s.folder(), s);
      }
    } catch (IOException | RuntimeException e) {
      // A bad number in any line makes the parse throw, so the whole catalog is emptied, not just
      // that line.
      rows.clear(); // damaged: reconcile rebuilds it
    }
  }

  /** Writes the catalog through a temp file beside it. */
  synchronized void save() throws IOException {
    Files.createDirectories(file.getParent());
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
      w.write(HEADER);
      w.newLine();
      for (CatalogStudy s : rows.values()) {
        w.write(String.join("\t", esc(s.folder()), esc(s.studyUid()), esc(s.patientName()),
            esc(s.patientId()), esc(s.issuer()), esc(s.birthDate()), esc(s.sex()),
            esc(s.studyDate()), esc(s.imageDate()), esc(s.studyDescription()), esc(s.accession()),
            esc(String.join(LIST, s.modalities())), esc(String.join(LIST, s.series())),
            Integer.toString(s.imageCount()), Long.toString(s.firstStored()),
            Long.toString(s.lastStored()), Integer.toString(s.otherCount()), esc(s.institution()),
            s.identityConflict() == null ? "\\0" : s.identityConflict().toString(),
            esc(s.studyTime())));
        w.newLine();
      }
    }
    // Permissions are narrowed before the move, so the catalog never appears under its real name
    // with wider ones.
    IndexStore.userOnly(tmp);
    // Replaces the old catalog in one step, so a reader sees the old file or the new one, never a
    // partly written one.
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** Adds one stored instance to the row of its study folder. */
  void recordStored(Path studyFolder, Attributes dataset, long storedAtMillis) {
    String folder = studyFolder.getFileName().toString();
    synchronized (this) {
      // add returns a new row built from the held one, or a first row when none is held.
      rows.put(folder, add(rows.get(folder), folder, dataset, storedAtMillis));
    }
    changed();
  }

  /** Drops the row of a study folder. */
  void forget(String studyFolderName) {
    boolean had;
    synchronized (this) {
      had = rows.remove(studyFolderName) != null;
    }
    if (had) {
      changed();
    }
  }

  /**
   * Brings the rows in line with the study folders under the root: a folder without a row, or one
   * modified after its row's last stored time, is read again from its headers;
   * rows whose folder is gone are dropped. The headers are read outside the lock, and a row changed
   * meanwhile is left as it now is.
   *
   * @param root not read: the store holds it
   */
  Reconciled reconcile(Path root, StudyStore store) throws IOException {
    Map<String, CatalogStudy> before;
    synchronized (this) {
      // A snapshot, so the folders can be read without the lock; its rows are compared by identity
      // later to tell which ones changed meanwhile.
      before = new LinkedHashMap<>(rows);
    }
    Map<String, CatalogStudy> rebuilt = new LinkedHashMap<>();
    Set<String> present = new LinkedHashSet<>();
    for (Path dir : store.studyFolders()) {
      String folder = dir.getFileName().toString();
      // A folder whose name yields an empty study key is neither read nor marked present, so the
      // removal step below drops its row.
      if (StoreNaming.studyKeyOfFolder(folder).isEmpty()) {
        continue;
      }
      present.add(folder);
      CatalogStudy row = before.get(folder);
      long modified = Files.getLastModifiedTime(dir).toMillis();
      // Example: a row last stored at 1000 in a folder modified at 1500 is read again; read closes
      // it at 1500, so the next pass finds 1500 > 1500 false and leaves it.
      if (row == null || modified > row.lastStored()) {
        // read may return null; that null is kept in rebuilt, so the row of a folder without
        // readable headers is removed below.
        rebuilt.put(folder, read(dir, folder, modified));
      }
    }
    int updated = 0;
    int removed = 0;
    synchronized (this) {
      for (Map.Entry<String, CatalogStudy> e : rebuilt.entrySet()) {
        CatalogStudy was = before.get(e.getKey());
        // A rebuilt row is applied only if the map still holds the very row of the snapshot; both
        // being null means a new folder with nothing readable, which is neither added nor counted.
        if (rows.get(e.getKey()) == was && (was != null || e.getValue() != null)) {
          if (e.getValue() == null) {
            rows.remove(e.getKey());
          } else {
            rows.put(e.getKey(), e.getValue());
          }
          updated++;
        }
      }
      for (String folder : before.keySet()) {
        // Rows added after the snapshot are not in before, and rows replaced since then fail the
        // identity test, so neither is dropped.
        if (!present.contains(folder) && rows.get(folder) == before.get(folder)) {
          rows.remove(folder);
          removed++;
        }
      }
    }
    if (updated + removed > 0) {
      changed();
    }
    return new Reconciled(updated, removed);
  }

  /** The row of a folder from its files' headers, or null when none can be read. */
  private static CatalogStudy read(Path dir, String folder, long folderModified)
      throws IOException {
    CatalogStudy row = null;
    // Only regular files directly in the folder are read, not subfolders; the directory's
    // iteration order decides which file counts as first for the patient and study fields.
    try (var files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
      for (Path f : files) {
        Attributes header = StudyStore.readHeader(f);
        if (header != null && header.getString(Tag.StudyInstanceUID) != null) {
          // Each file's modification time stands for its stored time, so firstStored and
          // lastStored become the oldest and newest file times.
          row = add(row, folder, header, Files.getLastModifiedTime(f).toMillis());
        }
      }
    }
    // The folder's own time closes the row, so an unchanged folder is not read again next time.
    return row == null ? null : withLastStored(row, Math.max(row.lastStored(), folderModified));
  }

  /** The row with one more instance; patient and study fields are taken from the first one. */
  private static CatalogStudy add(CatalogStudy r, String folder, Attributes d, long when) {
    String modality = text(d, Tag.Modality);
    // Copies of the held sets are extended, as the held ones are unmodifiable; modalities stay
    // sorted and series keep the order first seen.
    Set<String> modalities = new TreeSet<>(r == null ? Set.of() : r.modalities());
    Set<String> series = new LinkedHashSet<>(r == null ? Set.of() : r.series());
    if (modality != null) {
      modalities.add(modality);
    }
    if (text(d, Tag.SeriesInstanceUID) != null) {
      series.add(text(d, Tag.SeriesInstanceUID));
    }
    // An instance of a modality in NOT_IMAGES adds to otherCount, yet imageCount below counts
    // every instance.
    boolean other = modality != null && CatalogStudy.NOT_IMAGES.contains(modality);
    String imageDate = DicomFileLabel.imageDate(d)
        .map(i -> i.day().format(DateTimeFormatter.BASIC_ISO_DATE)).orElse(null);
    if (r == null) {
      return new CatalogStudy(text(d, Tag.StudyInstanceUID), folder, text(d, Tag.PatientName),
          text(d, Tag.PatientID), text(d, Tag.IssuerOfPatientID), text(d, Tag.PatientBirthDate),
          text(d, Tag.PatientSex), text(d, Tag.StudyDate), imageDate,
          text(d, Tag.StudyDescription), text(d, Tag.AccessionNumber), frozen(modalities),
          frozen(series), 1, when, when, other ? 1 : 0, text(d, Tag.InstitutionName), false,
          text(d, Tag.StudyTime));
    }
    // Once set, a conflict stays. A missing patient ID against a present one counts as a conflict,
    // while birth dates are compared only when both are present.
    boolean conflict = Boolean.TRUE.equals(r.identityConflict())
        || differs(r.patientId(), text(d, Tag.PatientID))
        || !firstName(r.patientName()).equals(firstName(text(d, Tag.PatientName)))
        || r.birthDate() != null && text(d, Tag.PatientBirthDate) != null
            && differs(r.birthDate(), text(d, Tag.PatientBirthDate));
    // Each field keeps the first non-blank value seen; a later instance only fills what is still
    // null.
    return new CatalogStudy(r.studyUid(), folder, or(r.patientName(), d, Tag.PatientName),
        or(r.patientId(), d, Tag.PatientID), or(r.issuer(), d, Tag.IssuerOfPatientID),
        or(r.birthDate(), d, Tag.PatientBirthDate), or(r.sex(), d, Tag.PatientSex),
        or(r.studyDate(), d, Tag.StudyDate), r.imageDate() != null ? r.imageDate() : imageDate,
        or(r.studyDescription(), d, Tag.StudyDescription), or(r.accession(), d, Tag.AccessionNumber),
        frozen(modalities), frozen(series), r.imageCount() + 1, Math.min(r.firstStored(), when),
        Math.max(r.lastStored(), when), r.otherCount() + (other ? 1 : 0),
        or(r.institution(), d, Tag.InstitutionName), conflict, or(r.studyTime(), d, Tag.StudyTime));
  }

  private static CatalogStudy withLastStored(CatalogStudy r, long lastStored) {
    return new CatalogStudy(r.studyUid(), r.folder(), r.patientName(), r.patientId(), r.issuer(),
        r.birthDate(), r.sex(), r.studyDate(), r.imageDate(), r.studyDescription(), r.accession(),
        r.modalities(), r.series(), r.imageCount(), r.firstStored(), lastStored, r.otherCount(),
        r.institution(), r.identityConflict(), r.studyTime());
  }

  /** The trimmed value, or null when absent or blank. */
  private static String text(Attributes d, int tag) {
    String v = d.getString(tag);
    return v == null || v.isBlank() ? null : v.strip();
  }

  /** The held value, or the dataset's when none is held yet. */
  private static String or(String held, Attributes d, int tag) {
    return held != null ? held : text(d, tag);
  }

  private static boolean differs(String a, String b) {
    return !Objects.equals(a, b);
  }

  /** The parts of the first name group, as the store compares them. */
  private static List<String> firstName(String s) {
    // Only the text before the first '=' counts, the first component group of the person name;
    // null compares as empty.
    return StudyStore.nameParts(Objects.toString(s, "").split("=", -1)[0]);
  }

  private static Set<String> frozen(Set<String> set) {
    return Collections.unmodifiableSet(set);
  }

  private static Set<String> split(String field, Set<String> into) {
    String v = nul(field);
    if (v != null && !v.isEmpty()) {
      // The separator is quoted because a backslash is special in a regular expression.
      into.addAll(Arrays.asList(v.split(Pattern.quote(LIST))));
    }
    return frozen(into);
  }

  private static String esc(String s) {
    return IndexStore.escape(s);
  }

  private static String nul(String s) {
    return IndexStore.nul(s);
  }
}
