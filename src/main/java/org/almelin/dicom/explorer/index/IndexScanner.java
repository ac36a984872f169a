package org.almelin.dicom.explorer.index;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * Walks the configured folders and indexes their DICOM files without ever decoding the image data: each file is read
 * only up to the PixelData tag, so scanning compressed studies stays cheap.
 *
 * <ul>
 *   <li>Zip archives are read in place (one shallow level) and indexed by the same member path opening uses.</li>
 *   <li>Files are size-capped; files modified in the last few seconds are skipped and picked up by the next
 *       incremental scan.</li>
 *   <li>Unchanged files (same size and modified date as before) carry their rows over without being re-read.</li>
 *   <li>RAR and 7z archives, and zip archives that cannot be opened, are reported as not indexed.</li>
 *   <li>System and tooling directories are skipped, so indexing is confined to what the user chose.</li>
 * </ul>
 */
public final class IndexScanner {

  /** Files larger than this are not indexed. */
  static final long MAX_FILE_BYTES = 2L * 1024 * 1024 * 1024;

  /** Files modified more recently than this are still being copied in: defer them to the next scan. */
  static final long SETTLE_MS = 10_000;

  /** Bound on the header bytes read from any one file or zip member, so a bad file cannot pull or hang. */
  static final int MAX_HEADER_BYTES = 2 * 1024 * 1024;

  public interface Progress {
    void update(int scanned, int indexed, Path current);
  }

  public record Result(List<IndexedFile> files, List<String> notIndexed) {
  }

  /**
   * Keyed by container(), so all rows of one zip sit under the archive's own path and are found by
   * the same lookup as a plain file.
   */
  private final Map<String, List<IndexedFile>> previous = new HashMap<>();
  private final long now;
  private final BooleanSupplier cancelled;
  private final Progress progress;
  private final List<IndexedFile> found = new ArrayList<>();
  private final List<String> notIndexed = new ArrayList<>();
  /**
   * Counts regular files plus zip members visited, whether or not they turn out to be DICOM.
   */
  private int seen;

  public IndexScanner(Collection<IndexedFile> previous, long now, BooleanSupplier cancelled,
      Progress progress) {
    for (IndexedFile f : previous) {
      this.previous.computeIfAbsent(f.container(), s -> new ArrayList<>()).add(f);
    }
    this.now = now;
    this.cancelled = cancelled;
    // A null progress becomes a no-op, so the walk can call it without checks.
    this.progress = progress == null ? (scanned, indexed, path) -> {
    } : progress;
  }

  public Result scan(List<Path> roots) throws IOException {
    for (Path root : roots) {
      if (cancelled.getAsBoolean()) {
        break;
      }
      if (Files.isDirectory(root)) {
        walk(root);
      }
    }
    return new Result(List.copyOf(found), List.copyOf(notIndexed));
  }

  private void walk(Path root) throws IOException {
    Files.walkFileTree(root, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        if (cancelled.getAsBoolean()) {
          return FileVisitResult.TERMINATE;
        }
        // The root itself is always walked, even if its name would be pruned; below it,
        // symbolic-link and special directories are pruned as well.
        if (!dir.equals(root) && (attrs.isSymbolicLink() || attrs.isOther() || skipped(dir))) {
          return FileVisitResult.SKIP_SUBTREE;
        }
        progress.update(seen, found.size(), dir);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (cancelled.getAsBoolean()) {
          return FileVisitResult.TERMINATE;
        }
        // Symbolic links to files are neither counted nor indexed.
        if (attrs.isRegularFile() && !attrs.isSymbolicLink()) {
          seen++;
          visit(file, attrs.size(), attrs.lastModifiedTime().toMillis());
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // Returning CONTINUE keeps one unreadable entry from aborting the whole walk.
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Directories never worth walking: hidden, application bundles, and well-known system/tooling folders. The user chose
   * the roots; these are the parts of a big tree (a user's `Library`, `Applications`, `Program Files`, repositories)
   * that are never DICOM and would only slow the walk. Names that systematically hold DICOM (shares, `DICOM`, `export`)
   * are not listed.
   */
  private static final List<String> SKIPPED_NAMES = List.of("library", "appdata", "program files", "program files (x86)",
      "windows", "system32", "applications", "system", "node_modules", "$recycle.bin", "system volume information",
      ".trash", ".trashes");

  /** Whether a directory is a system/tooling folder to prune during the walk. */
  static boolean skipped(Path dir) {
    // A file-system root such as "/" has no file name and is never pruned.
    Path name = dir.getFileName();
    if (name == null) {
      return false;
    }
    String n = name.toString().toLowerCase(Locale.ROOT);
    // Names are lower-cased with Locale.ROOT, so "Program Files" matches; any dot-prefixed name
    // counts as hidden, e.g. ".git".
    return n.startsWith(".") || n.endsWith(".app") || SKIPPED_NAMES.contains(n);
  }

  private void visit(Path file, long size, long modified) {
    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
    // Example: now 100_000 and modified 95_000 gives 5_000 < SETTLE_MS, so the file waits for the
    // next scan; a modified time in the future is deferred too.
    if (size <= 0 || size > MAX_FILE_BYTES || now - modified < SETTLE_MS) {
      return;
    }
    String key = file.toString();
    List<IndexedFile> old = previous.get(key);
    // Migrated rows carry modified -1 (READ_AGAIN), which never equals a real timestamp, so they
    // are always re-read. A file that yielded no rows before has no entry and is read again on
    // every scan.
    if (old != null && !old.isEmpty() && old.getFirst().size() == size && old.getFirst().modified() == modified) {
      // For a zip this re-adds every member row, since all share the archive's size and modified
      // time.
      found.addAll(old); // unchanged: carry over without re-reading
      return;
    }
    if (name.endsWith(".zip")) {
      readZip(file, size, modified);
    } else if (name.endsWith(".rar") || name.endsWith(".7z")) {
      notIndexed.add(key); // recognized but not indexed
    } else if (!name.equals(DICOMDIR)) {
      // DICOMDIR is contentless metadata; never indexed.
      try (InputStream in = Files.newInputStream(file)) {
        IndexedFile f = read(in, key, size, modified);
        if (f != null) {
          found.add(f);
        }
      } catch (IOException |
          RuntimeException ignored) {
        // unreadable files are simply not indexed
      }
    }
  }

  private void readZip(Path zip, long size, long modified) {
    try (ZipFile z = new ZipFile(zip.toFile())) {
      Enumeration<? extends ZipEntry> entries = z.entries();
      while (entries.hasMoreElements() && !cancelled.getAsBoolean()) {
        ZipEntry e = entries.nextElement();
        // Matching uses the lower-cased entry name, so "A/DICOMDIR" is skipped too.
        if (e.isDirectory() || e.getName().toLowerCase(Locale.ROOT).endsWith(DICOMDIR)) {
          continue; // contentless metadata
        }
        seen++;
        try (InputStream in = z.getInputStream(e)) {
          // Members record the archive's size and modified time, so the unchanged check in visit
          // applies to the whole archive.
          IndexedFile f = read(in, zip + IndexedFile.ZIP_SEPARATOR + e.getName(), size, modified);
          if (f != null) {
            found.add(f);
          }
        } catch (IOException |
            RuntimeException ignored) {
          // unreadable member
        }
      }
    } catch (IOException |
        RuntimeException ignored) {
      // Reached when the archive cannot be opened or its entry list cannot be read; a failure on a
      // single member is caught above and does not land here.
      notIndexed.add(zip.toString()); // corrupt or unreadable archive
    }
  }

  /** DICOMDIR is contentless metadata, so it is never indexed. */
  static final String DICOMDIR = "dicomdir";

  /**
   * Reads the header of one DICOM Part 10 stream up to the pixel data. Returns null when the stream is not DICOM or
   * carries no study instance UID.
   */
  static IndexedFile read(InputStream raw, String location, long size, long modified) throws IOException {
    // a 128-byte preamble followed by the "DICM" magic
    byte[] head = raw.readNBytes(132);
    // A stream without the 128-byte preamble and "DICM" magic, including a raw dataset, is treated
    // as not DICOM.
    if (head.length < 132 || !"DICM".equals(new String(head, 128, 4, StandardCharsets.US_ASCII))) {
      return null;
    }
    // The cap counts only bytes after the 132 already read, so at most 132 + 2 MiB come from one
    // source.
    InputStream rest = new LimitedInputStream(raw, MAX_HEADER_BYTES);
    // The 132 header bytes are replayed ahead of the rest, because the reader needs to see the
    // preamble and magic itself.
    try (DicomInputStream dis = new DicomInputStream(new SequenceInputStream(new ByteArrayInputStream(head), rest))) {
      Attributes a = dis.readDatasetUntilPixelData();
      String study = a.getString(Tag.StudyInstanceUID);
      if (study == null || study.isBlank()) {
        return null;
      }
      // Newer columns default to "" here, so fresh rows stay distinct from migrated rows, where
      // they are null.
      return new IndexedFile(location, size, modified, study, a.getString(Tag.SeriesInstanceUID),
          a.getString(Tag.SOPInstanceUID), a.getString(Tag.Modality), a.getString(Tag.PatientName),
          a.getString(Tag.PatientID), a.getString(Tag.PatientBirthDate), a.getString(Tag.PatientSex),
          a.getString(Tag.StudyDate), a.getString(Tag.StudyDescription), a.getString(Tag.AccessionNumber),
          a.getString(Tag.IssuerOfPatientID, ""), a.getString(Tag.InstitutionName, ""),
          a.getString(Tag.StudyTime, ""));
    }
  }

  /** Caps the bytes read from the underlying stream, and leaves that stream open on close. */
  private static final class LimitedInputStream extends FilterInputStream {

    private long left;

    LimitedInputStream(InputStream in, long limit) {
      super(in);
      this.left = limit;
    }

    @Override
    public int read() throws IOException {
      if (left <= 0) {
        return -1;
      }
      int b = super.read();
      // End of stream does not consume the budget.
      if (b >= 0) {
        left--;
      }
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) {
        return -1;
      }
      // The result of min fits an int because len is an int.
      int n = super.read(b, off, (int) Math.min(len, left));
      if (n > 0) {
        left -= n;
      }
      return n;
    }

    @Override
    public void close() {
      // do not close the shared source
    }
  }
}
