package org.almelin.dicom.explorer.library;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.ui.util.SavedFile;
import org.almelin.dicom.codec.DicomCodec;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.imp.DicomZipMediaIO;

/**
 * Copies DICOM files and archives into the study store. A file or an archive holding no DICOM is
 * reported, not copied. An archive one picked (picked == true) that yields nothing is reported too;
 * one merely seen while walking a folder is not.
 */
public final class LibraryImport {

  private static final Logger LOGGER = LoggerFactory.getLogger(LibraryImport.class);

  private static final int BUFFER = 64 * 1024;
  private static final long SPACE_CHECK_BYTES = 64L * 1024 * 1024;
  private static final int DICM_OFFSET = 128;
  private static final byte[] DICM = {'D', 'I', 'C', 'M'};

  record Report(
      int stored,
      int alreadyHeld,
      int conflicts,
      int failed,
      int notDicom,
      String firstProblem,
      boolean outOfSpace,
      int archivesRefused,
      int nestedArchives,
      int archivesCut,
      String firstCut,
      boolean cancelled,
      List<Path> pictures) {
    /**
     * Equals dicomSeen: every DICOM object, kept or failed.
     */
    int dicomObjects() {
      return stored + alreadyHeld + conflicts + failed;
    }

    static Report failure(String problem) {
      // One failed object and nothing else.
      return new Report(0, 0, 0, 1, 0, problem, false, 0, 0, 0, null, false, List.of());
    }
  }

  private final StudyStore store;
  private final BooleanSupplier cancelled;
  private final ArchiveGuard.Limits limits;
  private final IntConsumer progress;

  private int stored;
  private int alreadyHeld;
  private int conflicts;
  private int failed;
  private int notDicom;
  private String firstProblem;
  private boolean outOfSpace;
  private int archivesRefused;
  private int nestedArchives;
  private boolean wasCancelled;

  LibraryImport(StudyStore store, BooleanSupplier cancelled) {
    // Default limits and no progress reporting.
    this(store, cancelled, ArchiveGuard.DEFAULT, count -> {});
  }

  LibraryImport(
      StudyStore store,
      BooleanSupplier cancelled,
      ArchiveGuard.Limits limits,
      IntConsumer progress) {
    this.store = store;
    this.cancelled = cancelled;
    this.limits = limits;
    this.progress = progress;
  }

  /** When set, a file without a usable DICOM header counts as failed. */
  private boolean onlyDicom;

  LibraryImport expectingOnlyDicom(boolean expected) {
    this.onlyDicom = expected;
    return this;
  }

  /** Counts files lost before this import ran as failed. */
  LibraryImport withFilesLostBefore(int lost, String firstLost) {
    // A lost count of 0 adds nothing and records no problem.
    this.failed += lost;
    if (lost > 0) {
      problem(firstLost + ": Could not be read from the disc");
    }
    return this;
  }

  Report run(List<File> paths, boolean descendIntoSubdirectories) throws IOException {
    store.prepare();
    for (File picked : paths) {
      Path start = picked.toPath().toAbsolutePath().normalize();
      if (insideStore(start)) {
        // The store itself is never imported.
        continue;
      }
      // Depth 1 means only the folder's direct files. For a single file the depth does not matter.
      int depth =
          Files.isDirectory(start) && !descendIntoSubdirectories ? 1 : Integer.MAX_VALUE;
      try (Stream<Path> walk = Files.walk(start, depth)) {
        for (Path path : (Iterable<Path>) walk::iterator) {
          // Stopping returns the counts gathered so far.
          if (stopped()) {
            return report();
          }
          // Skips the store when the walk reaches it below a picked folder.
          if (!Files.isRegularFile(path) || path.startsWith(store.root())) {
            continue;
          }
          // A file counts as picked only when it was chosen itself, not found in a folder.
          importFile(path, path.equals(start));
        }
      } catch (IOException | UncheckedIOException e) {
        LOGGER.warn("Cannot read an import folder: {}", e.getClass().getSimpleName());
        problem(picked.getName() + ": " + SavedFile.reason(e));
        failed++;
      }
    }
    return report();
  }

  private boolean insideStore(Path candidate) {
    if (candidate.startsWith(store.root())) {
      return true;
    }
    try {
      // Also catches the store reached through a link or another spelling of its path.
      return Files.isDirectory(store.root())
          && candidate.toRealPath().startsWith(store.root().toRealPath());
    } catch (IOException e) {
      return false;
    }
  }

  private boolean stopped() {
    if (cancelled.getAsBoolean()) {
      wasCancelled = true;
    }
    // Running out of space stops the import just like a cancel does.
    return wasCancelled || outOfSpace;
  }

  private void importFile(Path file, boolean picked) {
    Attributes dataset = usableHeader(file);
    if (dataset == null && onlyDicom) {
      failed++;
      problem(file.getFileName() + ": The image file cannot be read");
      return;
    }
    if (dataset == null) {
      // An archive is recognised by its signature or by its name.
      if (isArchive(file) || hasZipName(file)) {
        importArchive(file, picked);
      } else {
        notDicom++;
        if (PictureLibrary.formatOf(file) != null) {
          pictures.add(file);
        }
      }
      return;
    }
    Path temp = store.newTempFile();
    try {
      // Running out of space stops the import without counting this file.
      if (!store.hasFreeSpace()) {
        outOfSpace = true;
        return;
      }
      try (OutputStream out = store.openTempFile(temp)) {
        Files.copy(file, out);
      }
      // The copy is parsed again and compared with the original by size and SOP UID. usableHeader
      // guarantees sop is not blank, so equals cannot see null.
      Attributes copy = usableHeader(temp);
      String sop = dataset.getString(Tag.SOPInstanceUID);
      // The header can parse while the rest of the file is missing: verify the whole file.
      if (copy != null && !StudyStore.isComplete(temp)) {
        throw new IOException("The image file is incomplete");
      }
      if (copy == null
          || Files.size(temp) != Files.size(file)
          || !sop.equals(copy.getString(Tag.SOPInstanceUID))) {
        throw new IOException("The copy does not match the original");
      }
      commit(temp, copy, sop);
    } catch (IOException | RuntimeException e) {
      copyFailed(e, file.getFileName().toString());
    } finally {
      // The temporary file is removed on every path, including the early returns.
      deleteQuietly(temp);
    }
  }

  private void commit(Path temp, Attributes copy, String sop) throws IOException {
    StudyStore.Commit commit =
        store.commit(
            temp,
            copy,
            copy.getString(Tag.StudyInstanceUID),
            copy.getString(Tag.SeriesInstanceUID),
            sop);
    switch (commit.outcome()) {
      case STORED -> stored++;
      case ALREADY_HELD -> alreadyHeld++;
      case CONFLICT -> conflicts++;
      // Any other outcome is left out of all counts.
      default -> {}
    }
    // Reports the total seen so far, including failures counted earlier.
    progress.accept(dicomSeen());
  }

  private void copyFailed(Exception cause, String label) {
    // A full disk is about the whole import, not this file.
    LOGGER.warn("Cannot store an imported image: {}", cause.getClass().getSimpleName());
    // When the disk is full, the import stops and this file is not counted as failed. An error
    // while checking space counts as not full.
    if (diskIsFull()) {
      outOfSpace = true;
    } else {
      failed++;
      problem(label + ": " + SavedFile.reason(cause));
    }
  }

  private boolean diskIsFull() {
    try {
      return !store.hasFreeSpace();
    } catch (IOException e) {
      return false;
    }
  }

  /** DICOM objects seen so far, kept or failed. */
  private int dicomSeen() {
    return kept() + failed;
  }

  private int kept() {
    return stored + alreadyHeld + conflicts;
  }

  private static boolean hasZipName(Path path) {
    return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
  }

  public static boolean isArchive(Path path) {
    try (InputStream in = Files.newInputStream(path)) {
      // "PK" 3 4 opens a local file header. "PK" 5 6 opens an end-of-central-directory record,
      // which is what an empty archive starts with.
      byte[] magic = in.readNBytes(4);
      return magic.length == 4
          && magic[0] == 'P'
          && magic[1] == 'K'
          && ((magic[2] == 3 && magic[3] == 4) || (magic[2] == 5 && magic[3] == 6));
    } catch (IOException e) {
      return false;
    }
  }

  /** Reads the encryption flags; an archive that cannot be read counts as not encrypted. */
  private static boolean isEncrypted(Path archive) {
    // An unreadable archive counts as not encrypted here, so the later open reports it as damaged.
    try (ZipFile zip = new ZipFile(archive.toFile())) {
      return zip.isEncrypted();
    } catch (IOException e) {
      return false;
    }
  }

  private void refuse(String name, String reason) {
    archivesRefused++;
    problem(name + ": " + reason);
  }

  /**
   * A package: its contents are imported one by one and the package itself is never kept. Guarded as
   * a whole by ArchiveGuard. An archive that yields no DICOM is reported only when the user chose it;
   * one met while walking a folder is simply skipped.
   */
  private void importArchive(Path archive, boolean directlyPicked) {
    String archiveName = archive.getFileName().toString();
    if (isEncrypted(archive)) {
      refuse(archiveName, Messages.getString("library.archive.encrypted"));
      return;
    }
    // A cut-off archive is detected before java.util.zip opens it.
    if (ArchiveSalvage.needsSalvage(archive.toFile())) {
      // A cut-off archive: read what is there, the rest is unrecoverable.
      if (ArchiveGuard.isRefused(archive.toFile(), limits)) {
        refuse(archiveName, Messages.getString("library.archive.unsafe"));
      } else {
        importCutArchive(archive);
      }
      return;
    }
    // This baseline includes failed entries, so a package whose DICOM entries all failed is not
    // reported as empty.
    int before = dicomSeen();
    int nestedBefore = nestedArchives;
    // ISO-8859-1 maps every byte to a character, so entry names without the UTF-8 flag cannot fail
    // to decode.
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive.toFile(), StandardCharsets.ISO_8859_1)) {
      if (ArchiveGuard.inspect(zip, Files.size(archive), limits) != ArchiveGuard.Verdict.SAFE) {
        refuse(archiveName, Messages.getString("library.archive.unsafe"));
        return;
      }
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Returning here skips the empty-package check below.
        if (stopped()) {
          return;
        }
        // Names the shared list skips are still opened when their content starts like DICOM.
        if (!entry.isDirectory() && worthUnpacking(zip, entry)) {
          importEntry(
              archiveName + " > " + entry.getName(),
              entry.getSize(),
              entry.getCrc(),
              () -> zip.getInputStream(entry));
        }
        // A failed entry is already counted; it must not sink the whole package or hide
        // what it did contain.
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Cannot read an import archive: {}", e.getClass().getSimpleName());
      refuse(archiveName, Messages.getString("library.archive.damaged"));
      return;
    }
    // A stopped import would look empty, so it is never refused as such. Nested archives also
    // count as content.
    if (directlyPicked
        && dicomSeen() == before
        && nestedArchives == nestedBefore
        && !stopped()) {
      refuse(archiveName, Messages.getString("library.archive.empty"));
    }
  }

  private void importCutArchive(Path archive) {
    String name = archive.getFileName().toString();
    // Failures are left out of this baseline, so a cut archive whose entries all failed is still
    // refused as damaged.
    int keptBefore = kept();
    try {
      ArchiveSalvage.check(archive.toFile(), limits, cancelled);
      ArchiveSalvage.read(
          archive.toFile(),
          limits,
          cancelled,
          (entryName, size, in) -> {
            if (stopped()) {
              return false;
            }
            String entryLabel = name + " > " + entryName;
            BufferedInputStream buffered = new BufferedInputStream(in, BUFFER);
            // The mark covers exactly the 132 bytes read next, so the reset below returns to the
            // first byte and importEntry sees the whole entry.
            buffered.mark(DICM_OFFSET + DICM.length);
            boolean dicm;
            try {
              dicm = looksLikeDicom(buffered.readNBytes(DICM_OFFSET + DICM.length));
            } catch (ArchiveSalvage.CutShort cut) {
              // An entry cut before its first bytes counts as failed unless its name is skipped.
              if (!DicomZipMediaIO.isSkipped(entryName)) {
                copyFailed(cut, entryLabel);
              }
              // Rethrowing ends the salvage read. The generic catch below then decides between
              // salvaged and damaged from the kept count.
              throw cut;
            }
            buffered.reset();
            // Same rule as worthUnpacking: a skipped name is imported only when it looks like DICOM.
            if (DicomZipMediaIO.isSkipped(entryName) && !dicm) {
              return true;
            }
            // A salvaged entry carries no CRC, hence -1.
            importEntry(entryLabel, size, -1, () -> buffered);
            // importEntry reports stop exceptions through entryStop instead of throwing. The field
            // is cleared before rethrowing so a later entry does not see a stale reason.
            if (entryStop != null) {
              IOException reason = entryStop;
              entryStop = null;
              // A cut entry counts as failed when its content or its name says DICOM.
              if (reason instanceof ArchiveSalvage.CutShort
                  && (dicm || hasDicomExtension(entryName))) {
                copyFailed(reason, entryLabel);
              }
              throw reason;
            }
            // Returning false ends the salvage read.
            return !stopped();
          });
    } catch (ArchiveGuard.UnsafeArchive unsafe) {
      refuse(name, Messages.getString("library.archive.unsafe"));
      return;
    } catch (InterruptedIOException cancelledRead) {
      // Cancelled, not damaged.
      wasCancelled = true;
      return;
    } catch (IOException | RuntimeException e) {
      // Entries already imported stay; the counts below tell whether anything was salvaged.
      LOGGER.warn("Cannot read an import archive: {}", e.getClass().getSimpleName());
    }
    if (stopped()) {
      return;
    }
    if (kept() == keptBefore) {
      // Nothing could be salvaged.
      refuse(name, Messages.getString("library.archive.damaged"));
      return;
    }
    archivesSalvaged++;
    if (firstSalvaged == null) {
      firstSalvaged = name;
    }
  }

  private int archivesSalvaged;
  private String firstSalvaged;

  /** A name the shared list skips is still unpacked when its content starts like DICOM. */
  private static boolean worthUnpacking(java.util.zip.ZipFile zip, ZipEntry entry) {
    if (!DicomZipMediaIO.isSkipped(entry.getName())) {
      return true;
    }
    try (InputStream in = zip.getInputStream(entry)) {
      return looksLikeDicom(in.readNBytes(DICM_OFFSET + DICM.length));
    } catch (IOException | RuntimeException e) {
      // An entry that cannot be probed is unpacked anyway, so importEntry counts the error.
      return true;
    }
  }

  /**
   * Whether a copy without a usable header was still meant to be DICOM: by its extension or by its
   * first bytes. A DICOMDIR is not an image and never counts.
   */
  private static boolean claimsToBeDicom(Path copy, String label) throws IOException {
    Attributes dataset = StudyStore.readHeader(copy);
    // A DICOMDIR can parse yet has no image UIDs. Without this check its .dcm name or header would
    // make it a failure.
    if (dataset != null && dataset.contains(Tag.DirectoryRecordSequence)) {
      return false;
    }
    if (hasDicomExtension(label)) {
      return true;
    }
    try (InputStream in = Files.newInputStream(copy)) {
      return looksLikeDicom(in.readNBytes(DICM_OFFSET + DICM.length));
    }
  }

  private static boolean hasDicomExtension(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return Arrays.stream(DicomCodec.FILE_EXTENSIONS)
        .anyMatch(ext -> lower.endsWith("." + ext));
  }

  /**
   * True for the magic word at its Part 10 offset, or for a first element of group 8 or 2 in either
   * byte order.
   */
  public static boolean looksLikeDicom(byte[] head) {
    // Part 10 puts 128 preamble bytes before "DICM". Without a preamble, a raw dataset starts with
    // group 0008 or 0002, read as 08 00 little-endian or 00 08 big-endian. For example, {0x08,
    // 0x00, ...} is accepted.
    if (head.length >= DICM_OFFSET + DICM.length
        && Arrays.equals(
            Arrays.copyOfRange(head, DICM_OFFSET, DICM_OFFSET + DICM.length), DICM)) {
      return true;
    }
    return head.length >= 2
        && ((head[1] == 0x00 && (head[0] == 0x08 || head[0] == 0x02))
            || (head[0] == 0x00 && (head[1] == 0x08 || head[1] == 0x02)));
  }

  /** Opens the data of one archive entry. */
  @FunctionalInterface
  private interface EntryData {
    InputStream open() throws IOException;
  }

  private final List<Path> pictures = new ArrayList<>();
  private IOException entryStop;

  /**
   * A negative size or CRC is not checked; a salvaged entry brings its size at most, never a CRC.
   */
  private void importEntry(String label, long size, long expectedCrc, EntryData data) {
    Path temp = store.newTempFile();
    try {
      // An unknown size (-1) asks for no extra room beyond the base check.
      if (!store.hasFreeSpace(Math.max(size, 0L))) {
        outOfSpace = true;
        return;
      }
      if (!copyEntry(data, size, expectedCrc, temp)) {
        return;
      }
      Attributes dataset = usableHeader(temp);
      if (dataset == null) {
        if (isArchive(temp)) {
          // Nested archives are counted, not unpacked.
          nestedArchives++;
        } else if (claimsToBeDicom(temp, label)) {
          // Meant to be DICOM but unreadable: a failure, not a foreign file.
          throw new IOException("The image file cannot be read");
        } else {
          notDicom++;
        }
        return;
      }
      if (!StudyStore.isComplete(temp)) {
        throw new IOException("The image file is incomplete");
      }
      String sop = dataset.getString(Tag.SOPInstanceUID);
      commit(temp, dataset, sop);
    } catch (ArchiveGuard.UnsafeArchive | InterruptedIOException
        | ArchiveSalvage.CutShort stop) {
      // These stop the whole archive; the caller picks them up from entryStop.
      entryStop = stop;
    } catch (IOException | RuntimeException e) {
      copyFailed(e, label);
    } finally {
      deleteQuietly(temp);
    }
  }

  /**
   * Streams the entry into the temporary file, checks its declared size and CRC, and the free space
   * every SPACE_CHECK_BYTES. Returns false when the import stopped meanwhile.
   */
  private boolean copyEntry(EntryData data, long size, long expectedCrc, Path temp)
      throws IOException {
    CRC32 crc = new CRC32();
    long written = 0;
    long nextSpaceCheck = SPACE_CHECK_BYTES;
    byte[] buffer = new byte[BUFFER];
    try (InputStream in = data.open();
        OutputStream out = store.openTempFile(temp)) {
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        written += n;
        // A negative size is unknown.
        if (size >= 0 && written > size) {
          throw new IOException("The archive entry is larger than it declares");
        }
        out.write(buffer, 0, n);
        crc.update(buffer, 0, n);
        // With 64 KiB reads and a 64 MiB interval, the check runs about every 1024 reads. After
        // 67,108,864 bytes the next one is due at 134,217,728.
        if (written >= nextSpaceCheck) {
          nextSpaceCheck = written + SPACE_CHECK_BYTES;
          if (stopped()) {
            return false;
          }
          if (!store.hasFreeSpace()) {
            outOfSpace = true;
            return false;
          }
        }
      }
    }
    // A truncated entry shows up here as written < size. ZipEntry.getCrc is -1 when unknown, and
    // CRC32.getValue is never negative.
    if ((size >= 0 && written != size)
        || (expectedCrc >= 0 && crc.getValue() != expectedCrc)) {
      throw new IOException("The archive entry is damaged");
    }
    return true;
  }

  private static Attributes usableHeader(Path path) {
    // The SOP, study and series UIDs are needed to file the object.
    Attributes d = StudyStore.readHeader(path);
    return d != null
            && hasText(d, Tag.SOPInstanceUID)
            && hasText(d, Tag.StudyInstanceUID)
            && hasText(d, Tag.SeriesInstanceUID)
        ? d
        : null;
  }

  private static boolean hasText(Attributes dataset, int tag) {
    String value = dataset.getString(tag);
    return value != null && !value.isBlank();
  }

  private void problem(String message) {
    // Only the first problem is kept. Later ones are counted, not described.
    if (firstProblem == null) {
      firstProblem = message;
    }
  }

  private static void deleteQuietly(Path temp) {
    try {
      Files.deleteIfExists(temp);
    } catch (IOException e) {
      LOGGER.debug("Temporary file not removed: {}", e.getClass().getSimpleName());
    }
  }

  /**
   * Salvaged cut archives are reported as archivesCut and firstCut.
   */
  private Report report() {
    return new Report(
        stored,
        alreadyHeld,
        conflicts,
        failed,
        notDicom,
        firstProblem,
        outOfSpace,
        archivesRefused,
        nestedArchives,
        archivesSalvaged,
        firstSalvaged,
        wasCancelled,
        List.copyOf(pictures));
  }
}
