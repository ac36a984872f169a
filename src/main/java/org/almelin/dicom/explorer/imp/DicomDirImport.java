/*
 * Turns a DICOMDIR into series loads. read() parses the whole dataset and indexes every directory
 * record by its byte position. entity() then walks that index recursively from the root offset,
 * following next-record links sideways and lower-level links downward. Instance records under a
 * SERIES go through instance() and resolve(), which match names exactly or through a cached,
 * case-insensitive folder listing. Broken links, loops, over-deep chains and read failures only
 * set the shared incomplete flag, so whatever the valid links reach is still returned. Each
 * instance serves a single call of loadDicomDir.
 */
package org.almelin.dicom.explorer.imp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.wado.LoadSeries;
import org.almelin.dicom.mf.SopInstance;

/**
 * Reads a DICOMDIR (PS3.10, PS3.3 Annex F): its directory records, linked by their byte offsets
 * from the root down through PATIENT, STUDY and SERIES to the instance records, whose Referenced
 * File ID names a file relative to the DICOMDIR's folder.
 */
public final class DicomDirImport {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomDirImport.class);

  /** Deeper than any hierarchy of PS3.3 F.4; a deeper chain of lower-level links is refused. */
  private static final int MAX_DEPTH = 8;

  /**
   * What a DICOMDIR gives.
   *
   * @param series one load per series with at least one file present, not started yet
   * @param unavailable how many instance records name a file that is not there
   * @param firstUnavailable the Referenced File ID of the first of them ('/'-separated), or null
   * @param incomplete whether the index is cut short or its offsets do not hold
   * @param referenced the files it names that are there
   */
  public record Opened(List<LoadSeries> series, int unavailable, String firstUnavailable, boolean incomplete,
      List<File> referenced) {
  }

  private final File folder;
  private final DicomModel model;
  /**
   * Keyed by item position, the byte offset that the DICOMDIR's link attributes hold, so following
   * a link is one map lookup.
   */
  private final Map<Long, Attributes> records = new HashMap<>();
  /**
   * Shared by the whole walk: an offset reached a second time, by a loop or by two parents, marks
   * the index incomplete.
   */
  private final Set<Long> visited = new HashSet<>();
  private final Map<File, Map<String, String>> listings = new HashMap<>();
  private final List<LoadSeries> series = new ArrayList<>();
  private final List<File> referenced = new ArrayList<>();
  private int unavailable;
  private String firstUnavailable;
  private boolean incomplete;

  private DicomDirImport(File dicomDir, DicomModel model) {
    // Made absolute first so that a bare name such as "DICOMDIR" still has a parent folder for
    // resolve to start from.
    this.folder = dicomDir.getAbsoluteFile().getParentFile();
    this.model = model;
  }

  /**
   * Reads the DICOMDIR and prepares the loads of its series; nothing is loaded here (LoadDicomDir
   * runs them). A Referenced File ID component that names no file exactly may match a file or
   * folder whose name differs only in case (discs often need it); of an incomplete index, what its
   * valid links reach is opened.
   *
   * @param ignoreCase not read: the callers pass true, names are matched as above
   * @param strict not read: the callers pass false, an incomplete index opens as above
   */
  public static Opened loadDicomDir(File dicomDir, DicomModel model, boolean ignoreCase, boolean strict) {
    DicomDirImport dir = new DicomDirImport(dicomDir, model);
    dir.read(dicomDir);
    return new Opened(List.copyOf(dir.series), dir.unavailable, dir.firstUnavailable, dir.incomplete,
        List.copyOf(dir.referenced));
  }

  private void read(File dicomDir) {
    Attributes dataset = new Attributes();
    try (DicomInputStream in = new DicomInputStream(dicomDir)) {
      in.readFileMetaInformation();
      // If this throws, the dataset keeps what was parsed before the failure, so a cut file still
      // yields its earlier records.
      in.readAttributes(dataset, -1, -1);
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("The DICOMDIR is cut or damaged: {}", e.getClass().getSimpleName());
      incomplete = true;
    }
    Sequence seq = dataset.getSequence(Tag.DirectoryRecordSequence);
    if (seq == null) {
      incomplete = true;
      return;
    }
    for (Attributes record : seq) {
      records.put(record.getItemPosition(), record);
    }
    // 0 stands for both an absent attribute and an empty root, and it ends the walk at once.
    long first = offset(dataset, Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
    // A null list at the root means instance records outside any SERIES are walked but never
    // collected.
    long last = entity(first, null, 0);
    // The root's chain must end at the record the header names as its last.
    if (last != offset(dataset, Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity)
        || first == 0 && !records.isEmpty()) {
      incomplete = true;
    }
  }

  /**
   * Reads the records of one directory entity, from its first record along the next-record links.
   *
   * @return the offset of the last record read, 0 when none
   */
  private long entity(long first, List<SopInstance> inSeries, int depth) {
    // Only checked when there is something to read, so a leaf one level too deep with no lower
    // link is not flagged.
    if (first != 0 && depth > MAX_DEPTH) {
      incomplete = true;
      return 0;
    }
    long last = 0;
    for (long at = first; at != 0; ) {
      Attributes record = records.get(at);
      // An offset that points at no record, or at one already read (a loop).
      if (record == null || !visited.add(at)) {
        incomplete = true;
        return last;
      }
      last = at;
      String type = record.getString(Tag.DirectoryRecordType, "");
      // Each SERIES starts its own list, which every instance record below it fills at any depth;
      // a series whose files are all missing is dropped, but its missing files still count.
      if (type.equals("SERIES")) {
        List<SopInstance> instances = new ArrayList<>();
        entity(offset(record, Tag.OffsetOfReferencedLowerLevelDirectoryEntity), instances, depth + 1);
        if (!instances.isEmpty()) {
          series.add(new LoadSeries(record.getString(Tag.SeriesInstanceUID), instances, model));
        }
      } else {
        if (inSeries != null && record.contains(Tag.ReferencedFileID)) {
          instance(record, inSeries);
        }
        // Instance records are also followed downward, so records hung below them are still
        // reached.
        entity(offset(record, Tag.OffsetOfReferencedLowerLevelDirectoryEntity), inSeries, depth + 1);
      }
      // A next-record offset that is not a number reads as 0 and quietly ends the chain.
      at = offset(record, Tag.OffsetOfTheNextDirectoryRecord);
    }
    return last;
  }

  private void instance(Attributes record, List<SopInstance> inSeries) {
    byte[] raw = record.getBytes(Tag.ReferencedFileID);
    // ISO-8859-1 maps each byte to one char. For example, " IMAGES \ IM0001 " trims and splits
    // into ["IMAGES", "IM0001"]; an empty ID splits into [""], which resolve refuses.
    String id = raw == null ? "" : new String(raw, StandardCharsets.ISO_8859_1).trim();
    String[] parts = id.split("\\s*\\\\\\s*");
    File file = resolve(parts);
    if (file == null) {
      // The post-increment is 0 only for the first missing file, so later ones are counted but not
      // named.
      if (unavailable++ == 0) {
        firstUnavailable = String.join("/", parts);
      }
      return;
    }
    referenced.add(file);
    String number = record.getString(Tag.InstanceNumber);
    Integer instanceNumber = null;
    try {
      // A missing or non-integer Instance Number leaves null.
      instanceNumber = number == null ? null : Integer.valueOf(number.trim());
    } catch (NumberFormatException e) {
      // Sorted last.
    }
    inSeries.add(new SopInstance(record.getString(Tag.ReferencedSOPInstanceUIDInFile), instanceNumber, file));
  }

  /** The file the components name under the DICOMDIR's folder, or null when it is not there. */
  private File resolve(String[] parts) {
    File f = folder;
    for (String part : parts) {
      // Components are plain names (PS3.10 8.2); anything that could leave the folder is refused.
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("/")) {
        return null;
      }
      File exact = new File(f, part);
      // The folder is listed only when an exact name misses. For example, "IM0001" on a
      // case-sensitive disc holding "im0001" is found through the listing.
      if (exact.exists()) {
        f = exact;
      } else {
        String name = listing(f).get(part.toLowerCase(Locale.ROOT));
        if (name == null) {
          return null;
        }
        f = new File(f, name);
      }
    }
    // A path that ends at a folder counts as unavailable.
    return f.isFile() ? f : null;
  }

  /** The names in the folder by their lower case, listed once. */
  private Map<String, String> listing(File dir) {
    return listings.computeIfAbsent(dir, d -> {
      Map<String, String> names = new HashMap<>();
      String[] list = d.list();
      // list() gives null when the path is not a readable folder; the empty map then makes every
      // lookup miss.
      if (list != null) {
        for (String name : list) {
          // When two names differ only in case, the first one listed wins.
          names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
      }
      return names;
    });
  }

  /**
   * Offsets are decimal strings of the stored value; an absent or unparseable value gives 0, which
   * means "no link".
   */
  private static long offset(Attributes record, int tag) {
    String value = record.getString(tag);
    try {
      return value == null ? 0 : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
