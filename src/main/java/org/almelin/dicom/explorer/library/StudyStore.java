package org.almelin.dicom.explorer.library;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * Stores DICOM instances under one managed root, one folder per study (StudyInstanceUID).
 *
 * <p>
 * Files are first written to an incoming folder and then moved into their study folder. An
 * instance that clashes with what is already held is set aside in a quarantine folder instead
 * of overwriting anything.
 */
public class StudyStore {

  /** Below this much usable space nothing more is stored. */
  public static final long MIN_FREE_BYTES = 200L * 1024 * 1024;

  public enum Outcome {
    /** Stored now, under the returned name. */
    STORED,
    /** Already held under its name with the same content. Nothing to do. */
    ALREADY_HELD,
    /** Clashes with what the store holds, so it was set aside rather than written over. */
    CONFLICT
  }

  public record Commit(Outcome outcome, StoredInstance instance) {}

  private static final String INCOMING_FOLDER = ".incoming";

  /** Where files that can not be filed are set aside. */
  private static final String QUARANTINE_FOLDER = ".quarantine";

  private static final String TEMP_EXTENSION = ".part";

  /** The path length limit used on Windows. */
  private static final int WINDOWS_MAX_PATH_CHARS = 250;

  /** The length limit of one file name. */
  private static final int MAX_FILE_NAME_CHARS = 200;

  private static final int READ_BUFFER = 64 * 1024;

  /** Prefix of the video transfer syntaxes, which hold all frames in one fragment. */
  private static final String VIDEO_SYNTAXES = "1.2.840.10008.1.2.4.10";

  /** Forces the content of a file to the disk. */
  static void flushFile(Path file) throws IOException {
    try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
      channel.force(true);
    }
  }

  @FunctionalInterface
  public interface FreeSpace {
    long of(final Path folder) throws IOException;
  }

  @FunctionalInterface
  public interface TempOpener {
    OutputStream open(final Path file) throws IOException;
  }

  private static final boolean WINDOWS = System.getProperty("os.name", "")
    .startsWith("Windows");

  private final Path root;

  private final Path incoming;

  private final Path quarantine;

  private final FreeSpace freeSpace;

  private final TempOpener tempOpener;

  private final int maxPathChars;

  /** Study folders by study key. */
  private final Map<String, Path> folders = new HashMap<>();

  /** Stored files by SOP Instance UID, per study folder. */
  private final Map<Path, Map<String, Path>> imagesOfFolder = new HashMap<>();

  /** The patient identity accepted for each study folder. */
  private final Map<Path, Identity> identityOfFolder = new HashMap<>();

  /** Hashes of all stored SOP Instance UIDs, filled on first use. */
  private LongSet knownSops;

  /** Whether leftover temp files have been removed already. */
  private boolean leftoversRemoved;

  @FunctionalInterface
  interface FolderFlush {
    void flush(final Path folder) throws IOException;
  }

  /** Makes the entries of a folder durable. */
  FolderFlush folderFlush = StudyStore::flushFolder;

  public StudyStore(Path root, boolean includeName) {
    // CREATE_NEW makes opening fail when the file already exists.
    this(root, includeName, Clock.systemDefaultZone(),
        folder -> Files.getFileStore(folder).getUsableSpace(),
        file -> Files.newOutputStream(file, StandardOpenOption.CREATE_NEW),
        WINDOWS ? WINDOWS_MAX_PATH_CHARS : Integer.MAX_VALUE);
  }

  public StudyStore(Path root, boolean includeName, Clock clock, FreeSpace freeSpace,
      TempOpener tempOpener, int maxPathChars) {
    // The root is kept absolute and normalized, so the parent comparisons in contained and
    // deleteStudy match.
    this.root = root.toAbsolutePath().normalize();
    this.incoming = this.root.resolve(INCOMING_FOLDER);
    this.quarantine = this.root.resolve(QUARANTINE_FOLDER);
    this.includeName = includeName;
    this.clock = clock;
    this.freeSpace = freeSpace;
    this.tempOpener = tempOpener;
    this.maxPathChars = maxPathChars;
  }

  public Path root() {
    return root;
  }

  /** The projects kept beside this store's studies, see {@link ProjectDocuments}. */
  public ProjectDocuments projects(final String kind) {
    return new ProjectDocuments(root, kind);
  }

  /** Whether new folder and file names include the patient name. */
  private volatile boolean includeName;

  void setIncludeName(boolean includeName) {
    this.includeName = includeName;
  }

  private volatile StudyCatalog catalog;

  void attachCatalog(final StudyCatalog catalog) {
    this.catalog = catalog;
  }

  private final Clock clock;

  /**
   * Creates the incoming folder, checks that it is writable, removes leftover temp files once
   * and reloads the study folders.
   */
  public synchronized void prepare() throws IOException {
    // The folder is created first, since the write test needs it.
    Files.createDirectories(incoming);
    // Fails early when the folder can not be written.
    Files.delete(Files.createTempFile(incoming, "write-test", TEMP_EXTENSION));
    if (!leftoversRemoved) {
      // Runs only once per instance. Later calls would otherwise delete temp files still being
      // written.
      leftoversRemoved = true;
      try (var leftovers = Files.newDirectoryStream(incoming, "*" + TEMP_EXTENSION)) {
        for (final Path file : leftovers) {
          Files.deleteIfExists(file);
        }
      }
    }
    // The caches are rebuilt lazily from disk on next use.
    folders.clear();
    imagesOfFolder.clear();
    identityOfFolder.clear();
    knownSops = null;
    // Folders whose names give no study key are left out.
    for (final Path folder : studyFolders()) {
      StoreNaming.studyKeyOfFolder(folder.getFileName().toString())
        .ifPresent(key -> folders.put(key, folder));
    }
  }

  public boolean hasFreeSpace() throws IOException {
    return hasFreeSpace(0L);
  }

  /** Whether at least {@link #MIN_FREE_BYTES} would remain after that many more bytes. */
  public boolean hasFreeSpace(final long bytes) throws IOException {
    // The folder is created first, so the file store can be found under a fresh root.
    Files.createDirectories(incoming);
    // Example: with 1 GiB usable and 900 MiB asked for, 124 MiB would remain, which is below 200
    // MiB, so the answer is false.
    return freeSpace.of(incoming) - bytes >= MIN_FREE_BYTES;
  }

  /** A new temp file name in the incoming folder, on the same file system as the studies. */
  public Path newTempFile() {
    // The random name lets several callers write at once without sharing a file.
    return incoming.resolve(UUID.randomUUID() + TEMP_EXTENSION);
  }

  public OutputStream openTempFile(final Path file) throws IOException {
    return tempOpener.open(file);
  }

  /**
   * Files a received temp file into its study folder.
   *
   * <p>
   * A SOP Instance UID held in another study, a different patient or different content under
   * a held SOP Instance UID sends the file to quarantine.
   */
  public synchronized Commit commit(final Path temp, final Attributes dataset,
      final String studyUid, final String seriesUid, final String sopUid) throws IOException {
    final Path current = folders.get(StoreNaming.studyKey(studyUid));

    // When the UID is already listed in this study's own folder, the scan of the other studies is
    // skipped.
    final boolean inStudy = current != null && imagesOf(current).containsKey(sopUid);
    if (!inStudy && heldInAnotherStudy(current, sopUid)) {
      quarantine(temp);
      return new Commit(Outcome.CONFLICT, null);
    }

    // Runs only after the cross-study check, so a conflicting instance never creates a study
    // folder.
    final Path folder = folderOf(dataset, studyUid);
    final Map<String, Path> images = imagesOf(folder);
    final Path existing = images.get(sopUid);
    // A cached entry whose file has vanished counts as not held, so the instance is written again.
    final boolean held = existing != null && Files.exists(existing);

    if (!sameIdentity(folder, images, dataset)) {
      quarantine(temp);
      return new Commit(Outcome.CONFLICT, null);
    }

    if (held) {
      // The digest leaves out the file meta information, so the same dataset with a different meta
      // header still counts as already held.
      if (contentDigest(existing).equals(contentDigest(temp))) {
        // The folder is flushed here too, so ALREADY_HELD gives the same durability as STORED.
        folderFlush.flush(folder);
        Files.deleteIfExists(temp);
        return new Commit(Outcome.ALREADY_HELD,
            new StoredInstance(studyUid, seriesUid, sopUid, existing));
      }
      quarantine(temp);
      return new Commit(Outcome.CONFLICT, null);
    }
    // Room left for the file name within the path limit, after the folder and the separator.
    final long room = maxPathChars - (long) folder.toString().length() - 1;
    final int minChars = sopUid.length() + StoreNaming.FILE_EXTENSION.length();
    final int maxChars = Math.clamp(room, minChars, MAX_FILE_NAME_CHARS);
    final String name = StoreNaming.fileName(dataset, includeName, sopUid, maxChars);
    final Path target = contained(folder.resolve(name), folder);

    // The content is forced to disk before the rename, so after a crash the final name never
    // points at a partly written file.
    flushFile(temp);
    // ATOMIC_MOVE works only within one file system, which is why temp files live under the root.
    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
    try {
      folderFlush.flush(folder);
    } catch (IOException e) {
      // The cached state may no longer match the folder, so it is reloaded on next use.
      imagesOfFolder.remove(folder);
      identityOfFolder.remove(folder);
      knownSops = null;
      throw e;
    }
    // Names from the new file fill empty name groups of the folder's identity, so later checks
    // compare against them.
    final Identity i = identityOfFolder.get(folder);
    if (i != null) {
      identityOfFolder.put(folder, i.withNamesOf(identity(dataset)));
    }
    images.put(sopUid, target);
    // When the set is null it has not been built yet; it will be built from disk and include this
    // file.
    if (knownSops != null) {
      knownSops.add(sopHash(sopUid));
    }
    // The volatile field is read once, so the null check and the call see the same catalog.
    final StudyCatalog stored = catalog;
    if (stored != null) {
      stored.recordStored(folder, dataset, clock.millis());
    }
    return new Commit(Outcome.STORED, new StoredInstance(studyUid, seriesUid, sopUid, target));
  }

  /** A saved derived instance and whether the catalog could be saved afterwards. */
  public record SavedDerived(StoredInstance instance, boolean catalogSaved) {}

  /** Saves the catalog, if any. Returns false when saving failed. */
  private boolean persistCatalog() {
    final StudyCatalog c = catalog;
    try {
      if (c != null) {
        c.save();
      }
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * The set is built once from every study folder. A hit only means "maybe", and it is confirmed
   * by listing each folder other than the current one. When current is null, every folder is
   * listed.
   */
  private boolean heldInAnotherStudy(Path current, String sopUid) throws IOException {
    if (knownSops == null) {
      final LongSet known = new LongSet();
      for (final Path folder : studyFolders()) {
        forEachStoredSop(folder, sop -> known.add(sopHash(sop)));
      }
      knownSops = known;
    }
    // The hash set rules out most UIDs without listing the folders.
    if (!knownSops.contains(sopHash(sopUid))) {
      return false;
    }
    for (final Path folder : studyFolders()) {
      if (!folder.equals(current)) {
        var found = new boolean[] {false};
        forEachStoredSop(folder, sop -> found[0] |= sopUid.equals(sop));
        if (found[0]) {
          return true;
        }
      }
    }
    return false;
  }

  private static void forEachStoredSop(final Path folder, final Consumer<String> action)
      throws IOException {
    try (var files = Files.newDirectoryStream(folder)) {
      for (final Path file : files) {
        StoreNaming.sopUidOfFile(file.getFileName().toString()).ifPresent(action);
      }
    }
  }

  /** 64-bit FNV-1a hash. */
  private static long sopHash(final String sopUid) {
    long hash = 0xCBF29CE484222325L;
    for (int i = 0; i < sopUid.length(); i++) {
      hash = (hash ^ sopUid.charAt(i)) * 0x100000001B3L;
    }
    return hash;
  }

  /** Open addressing set of longs; 0 marks a free slot, so 0 is stored as 1. */
  private static final class LongSet {
    private long[] slots = new long[4096];

    private int size;

    boolean contains(final long value) {
      // Because 0 is stored as 1, contains(0) is true after add(1). That only costs an extra
      // folder scan.
      long v = (value == 0) ? 1 : value;
      for (int i = index(v, slots.length); slots[i] != 0; i = (i + 1) & (slots.length - 1)) {
        if (slots[i] == v) {
          return true;
        }
      }
      return false;
    }

    void add(final long value) {
      long v = (value == 0) ? 1 : value;
      // Example: with 4096 slots, adding to a set of 2048 values gives 2049 * 2 > 4096, so the
      // table doubles to 8192.
      if ((size + 1) * 2 > slots.length) {
        final long[] old = slots;
        slots = new long[old.length * 2];
        // Reset because insert counts each value again.
        size = 0;
        for (final long item : old) {
          if (item != 0) {
            insert(item);
          }
        }
      }
      insert(v);
    }

    private void insert(final long v) {
      int i = index(v, slots.length);
      while (slots[i] != 0) {
        if (slots[i] == v) {
          return;
        }
        i = (i + 1) & (slots.length - 1);
      }
      slots[i] = v;
      size++;
    }

    private static int index(final long v, final int length) {
      // Folds the high half into the low bits before masking, so hashes that differ only in their
      // upper bits spread out.
      return (int) (v ^ (v >>> 32)) & (length - 1);
    }
  }

  /** Writes a derived DICOM object to the given file. */
  @FunctionalInterface
  public interface DerivedWriter {
    void write(final Path file) throws IOException;
  }

  /** Whether the file is a DICOM object whose pixel data is complete. */
  public static boolean isComplete(final Path file) {
    try (var in = new DicomInputStream(file.toFile())) {
      final Attributes header = in.readDatasetUntilPixelData();
      if (in.tag() != Tag.PixelData) {
        return true;
      }
      // An undefined length means encapsulated pixel data.
      if (in.length() == -1) {
        final String syntax = in.getTransferSyntax();
        return encapsulatedIsWhole(in, fragmentsNeeded(header, syntax),
            framesMarked(syntax) ? framesOf(header) : 0);
      }
      // When the size is unknown the expected count is 0, and only the read-through below decides.
      if (in.length() < expectedPixelBytes(header)) {
        return false;
      }
      return readThrough(in, in.length());
    } catch (IOException | RuntimeException | OutOfMemoryError e) {
      return false;
    }
  }

  private static int fragmentsNeeded(final Attributes header, final String transferSyntax) {
    // All frames of these syntaxes sit in one fragment, so one fragment is enough.
    if (transferSyntax.startsWith(VIDEO_SYNTAXES)) {
      return 1;
    }
    return Math.max(1, header.getInt(Tag.NumberOfFrames, 1));
  }

  private static int framesOf(final Attributes header) {
    return Math.max(1, header.getInt(Tag.NumberOfFrames, 1));
  }

  /** Whether the transfer syntax marks each frame start and end in its fragments. */
  static boolean framesMarked(final String syntax) {
    return switch (syntax) {
      case "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.51", "1.2.840.10008.1.2.4.57",
          "1.2.840.10008.1.2.4.70", "1.2.840.10008.1.2.4.80", "1.2.840.10008.1.2.4.81",
          "1.2.840.10008.1.2.4.90", "1.2.840.10008.1.2.4.91", "1.2.840.10008.1.2.4.201",
          "1.2.840.10008.1.2.4.202", "1.2.840.10008.1.2.4.203" ->
        true;
      default -> false;
    };
  }

  private static boolean encapsulatedIsWhole(final DicomInputStream in, final int fragmentsNeeded,
      final int markedFrames) throws IOException {
    boolean offsetTable = true;
    int fragments = 0;
    int starts = 0;
    boolean endsWithEoi = false;
    while (true) {
      in.readHeader();
      if (in.tag() == Tag.SequenceDelimitationItem) {
        // A sequence delimiter with a non-zero length is treated as a damaged file.
        if (in.length() != 0) {
          return false;
        }
        // With marked frames, every frame must have started and the last one must have ended.
        if (markedFrames > 0 && starts > 0) {
          // When no fragment starts with a marker, the check falls back to counting fragments.
          return starts >= markedFrames && endsWithEoi;
        }
        return fragments >= fragmentsNeeded;
      }
      if (in.tag() != Tag.Item || in.length() < 0) {
        return false;
      }
      final byte[][] ends = new byte[2][];
      if (!readThrough(in, in.length(), ends)) {
        return false;
      }
      // The first item is the offset table; empty fragments are not counted.
      if (!offsetTable && in.length() > 0) {
        fragments = fragments + 1;

        if (startsAFrame(ends[0])) {
          starts = starts + 1;
        }
        // Only the last counted fragment decides, since each one overwrites the flag.
        endsWithEoi = endsWithEoi(ends[1]);
      }
      offsetTable = false;
    }
  }

  /** A JPEG SOI (FF D8) or JPEG 2000 SOC (FF 4F) marker. */
  private static boolean startsAFrame(final byte[] head) {
    // Only the first two bytes are checked.
    return head.length >= 2 && (head[0] & 0xFF) == 0xFF && ((head[1] & 0xFF) == 0xD8
        || (head[1] & 0xFF) == 0x4F);
  }

  private static boolean endsWithEoi(final byte[] tail) {
    final int n = tail.length;
    // FF D9 is the end marker.
    if (n >= 2 && (tail[n - 2] & 0xFF) == 0xFF && (tail[n - 1] & 0xFF) == 0xD9) {
      return true;
    }
    // An end marker followed by one padding byte to an even length.
    return n >= 3 && tail[n - 1] == 0 && (tail[n - 3] & 0xFF) == 0xFF
        && (tail[n - 2] & 0xFF) == 0xD9;
  }

  /** Reads that many bytes, keeping up to the first and last three of them in {@code ends}. */
  private static boolean readThrough(final InputStream in, long bytes, final byte[][] ends)
      throws IOException {
    final byte[] buffer = new byte[READ_BUFFER];
    // Example: for a 5-byte item AB CD EF 01 02, head is AB CD EF and tail is EF 01 02. For a
    // 1-byte item both hold that one byte.
    final byte[] head = new byte[(int) Math.min(3, bytes)];
    final byte[] tail = new byte[3];
    int headFilled = 0;
    int tailFilled = 0;
    for (long left = bytes; left > 0;) {
      final int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
      if (n < 0) {
        return false;
      }
      for (int i = 0; i < n && headFilled < head.length; i++) {
        head[headFilled++] = buffer[i];
      }
      // Only the last three bytes of each chunk are shifted in, and after the final chunk those
      // are the last three bytes of the item.
      for (int i = Math.max(0, n - 3); i < n; i++) {
        tail[0] = tail[1];
        tail[1] = tail[2];
        tail[2] = buffer[i];
        tailFilled = Math.min(3, tailFilled + 1);
      }
      left -= n;
    }
    ends[0] = head;
    ends[1] = Arrays.copyOfRange(tail, 3 - tailFilled, 3);
    return true;
  }

  private static boolean readThrough(final InputStream in, long bytes) throws IOException {
    final byte[] buffer = new byte[READ_BUFFER];
    while (bytes > 0) {
      final int n = in.read(buffer, 0, (int) Math.min(bytes, buffer.length));
      if (n < 0) {
        return false;
      }
      bytes -= n;
    }
    return true;
  }

  private static long expectedPixelBytes(final Attributes h) {
    final long rows = h.getInt(Tag.Rows, 0);
    final long columns = h.getInt(Tag.Columns, 0);
    final long bits = h.getInt(Tag.BitsAllocated, 0);

    // Without these the expected size is unknown.
    if (rows == 0 || columns == 0 || bits == 0) {
      return 0;
    }
    final long samples = h.getInt(Tag.SamplesPerPixel, 1);
    final long frames = Math.max(1, h.getInt(Tag.NumberOfFrames, 1));
    // Example: 512 x 512, one frame, one sample, 16 bits gives 4,194,304 bits, which is 524,288
    // bytes.
    long pixelBits = rows * columns * frames * samples * bits;

    // Subsampled chroma takes two thirds of the space.
    final String colour = h.getString(Tag.PhotometricInterpretation, "");
    if (colour.endsWith("_422")) {
      // Example: 100 x 100 with 3 samples of 8 bits gives 240,000 bits; two thirds of that is
      // 160,000 bits, which is 20,000 bytes.
      pixelBits = pixelBits * 2 / 3;
    }
    // Rounds up to whole bytes: 100 one-bit pixels need 13 bytes.
    return (pixelBits + 7) / 8;
  }

  /**
   * Writes a derived object through a temp file and stores it like a received one. Throws when
   * it is incomplete, clashes with what is held or can not be read back.
   */
  public SavedDerived saveDerived(final DerivedWriter writer) throws IOException {
    // Calling prepare reloads the caches from disk before every save.
    prepare();
    if (!hasFreeSpace()) {
      throw new IOException("The disk is nearly full");
    }
    final Path temp = newTempFile();
    try {
      writer.write(temp);
      if (!isComplete(temp)) {
        throw new IOException("The file written is not a complete DICOM object");
      }
      final long size = Files.size(temp);
      final Attributes header = readHeader(temp);
      final String studyUid = header == null ? null : header.getString(Tag.StudyInstanceUID);
      final String seriesUid = header == null ? null : header.getString(Tag.SeriesInstanceUID);
      final String sopUid = header == null ? null : header.getString(Tag.SOPInstanceUID);
      if (studyUid == null || seriesUid == null || sopUid == null) {
        throw new IOException("The file written is not a complete DICOM object");
      }

      final Commit commit = commit(temp, header, studyUid, seriesUid, sopUid);
      if (commit.outcome() == Outcome.CONFLICT) {
        throw new IOException("It clashes with what the study holds and was not added");
      }
      final Path stored = commit.instance().file();
      final Attributes back = readHeader(stored);
      final boolean fresh = commit.outcome() == Outcome.STORED;
      // The size is compared only for a fresh file; an already held one may differ in its meta
      // information.
      if ((fresh && Files.size(stored) != size) || back == null
          || !sopUid.equals(back.getString(Tag.SOPInstanceUID))) {
        throw new IOException("The saved file could not be read back");
      }
      // A catalog that fails to save does not undo the stored instance; the flag reports it.
      return new SavedDerived(commit.instance(), persistCatalog());
    } finally {
      // After STORED the temp file has been moved, so this does nothing; on any failure it removes
      // the temp file.
      Files.deleteIfExists(temp);
    }
  }

  /**
   * Forces the entries of a folder to the disk. Skipped on Windows, and ignored where the file
   * system does not support it.
   */
  static void flushFolder(final Path folder) throws IOException {
    if (WINDOWS) {
      return;
    }
    // Forcing a directory channel makes new and moved entries durable on POSIX systems. Windows
    // can not open a folder this way.
    try (var channel = FileChannel.open(folder, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (IOException e) {
      if (!flushNotSupported(e)) {
        throw e;
      }
    }
  }

  private static boolean flushNotSupported(final IOException e) {
    final String text = Objects.toString(e.getMessage(), "");
    // Support is detected only from the message text, so other wording is rethrown.
    return text.contains("Invalid argument") || text.contains("not supported");
  }

  /**
   * Whether the dataset belongs to the same patient as the folder. The folder's identity is
   * built from its stored headers, or from the dataset when none can be read.
   */
  private boolean sameIdentity(final Path folder, final Map<String, Path> images,
      final Attributes dataset) {
    Identity known = identityOfFolder.get(folder);
    if (known == null) {
      // Unreadable headers are skipped. The names of every readable one are merged in.
      for (final Path image : images.values()) {
        final Attributes header = readHeader(image);
        if (header != null) {
          known = known == null ? identity(header) : known.withNamesOf(identity(header));
        }
      }
      if (known == null) {
        // An empty folder takes the dataset's own identity, so the first instance always matches.
        known = identity(dataset);
      }
      identityOfFolder.put(folder, known);
    }
    return known.samePatientAs(identity(dataset));
  }

  private record Identity(
      String patientId,
      String issuer,
      String universalId,
      String issuerType,
      List<List<String>> nameGroups) {

    /** This identity with its missing or empty name groups taken from the other. */
    Identity withNamesOf(final Identity other) {
      // Only missing or empty groups are filled; a group that has a value is never replaced.
      final List<List<String>> merged = new ArrayList<>(nameGroups);
      for (int i = 0; i < other.nameGroups.size(); i++) {
        if (i >= merged.size()) {
          merged.add(other.nameGroups.get(i));
        } else if (merged.get(i).isEmpty()) {
          merged.set(i, other.nameGroups.get(i));
        }
      }
      return new Identity(patientId, issuer, universalId, issuerType, merged);
    }

    /**
     * Same ID, issuer and first name group; further name groups only have to agree where both
     * are present.
     */
    boolean samePatientAs(final Identity o) {
      if (!patientId.equals(o.patientId) || !issuer.equals(o.issuer)
          || !universalId.equals(o.universalId) || !issuerType.equals(o.issuerType)
          || !nameGroups.getFirst().equals(o.nameGroups.getFirst())) {
        return false;
      }
      for (int i = 1; i < Math.min(nameGroups.size(), o.nameGroups.size()); i++) {
        final List<String> a = nameGroups.get(i);
        final List<String> b = o.nameGroups.get(i);
        if (!a.isEmpty() && !b.isEmpty() && !a.equals(b)) {
          return false;
        }
      }
      return true;
    }
  }

  private static Identity identity(final Attributes d) {
    final Attributes qualifiers = d.getNestedDataset(Tag.IssuerOfPatientIDQualifiersSequence);
    return new Identity(
        text(d, Tag.PatientID),
        text(d, Tag.IssuerOfPatientID),
        qualifiers == null ? "" : text(qualifiers, Tag.UniversalEntityID),
        qualifiers == null ? "" : text(qualifiers, Tag.UniversalEntityIDType),
        nameGroups(d.getString(Tag.PatientName)));
  }

  private static String text(final Attributes d, final int tag) {
    return Objects.toString(d.getString(tag), "").trim();
  }

  private static List<List<String>> nameGroups(final String dicomName) {
    final List<List<String>> groups = new ArrayList<>();
    for (final String group : Objects.toString(dicomName, "").split("=", -1)) {
      groups.add(nameParts(group));
    }
    return groups;
  }

  /** Name components with whitespace collapsed, upper cased, trailing empty ones dropped. */
  static List<String> nameParts(final String group) {
    final List<String> parts = new ArrayList<>();
    for (final String part : group.split("\\^", -1)) {
      // Example: "  doe ^John^^" becomes [DOE, JOHN].
      parts.add(part.replaceAll("\\s+", " ").trim().toUpperCase(Locale.ROOT));
    }
    while (!parts.isEmpty() && parts.getLast().isEmpty()) {
      parts.removeLast();
    }
    return parts;
  }

  /** Moves a file that can not be filed to quarantine, named by its content digest. */
  private void quarantine(final Path temp) throws IOException {
    Files.createDirectories(quarantine);
    flushFile(temp);
    // A file with the same content reaches the same name and replaces the earlier copy, so
    // duplicates keep one file. The digest is taken before the move.
    Files.move(temp, quarantine.resolve(contentDigest(temp) + StoreNaming.FILE_EXTENSION),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /** The SHA-256 of the file after its file meta information. */
  static String contentDigest(final Path file) throws IOException {
    final long start;
    // The file is read twice: once to find where the meta information ends, once to hash from
    // there on.
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      in.readFileMetaInformation();
      start = in.getPosition();
    }
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    try (var in = new BufferedInputStream(Files.newInputStream(file))) {
      // Throws EOFException when the file is shorter than that offset.
      in.skipNBytes(start);
      final byte[] buffer = new byte[READ_BUFFER];
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        digest.update(buffer, 0, n);
      }
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  /** The dataset up to the pixel data, or null when it can not be read. */
  public static Attributes readHeader(final Path file) {
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      return in.readDatasetUntilPixelData();
    } catch (IOException | RuntimeException | OutOfMemoryError e) {
      return null;
    }
  }

  /** The existing folder of a study, or a newly made one. */
  private Path folderOf(final Attributes dataset, final String studyUid) throws IOException {
    final String key = StoreNaming.studyKey(studyUid);
    Path folder = folders.get(key);
    // When a cached folder is gone it is made again, and the root is flushed so its new entry is
    // durable.
    if (folder == null || !Files.isDirectory(folder)) {
      folder = contained(root.resolve(StoreNaming.folderName(dataset, includeName, studyUid)),
          root);
      Files.createDirectories(folder);
      folderFlush.flush(root);
      folders.put(key, folder);
    }
    return folder;
  }

  /** The stored files of a folder by SOP Instance UID, listed once and then cached. */
  private Map<String, Path> imagesOf(final Path folder) throws IOException {
    Map<String, Path> images = imagesOfFolder.get(folder);
    if (images == null) {
      images = new HashMap<>();
      try (var files = Files.newDirectoryStream(folder)) {
        for (final Path file : files) {
          final Optional<String> uid = StoreNaming.sopUidOfFile(file.getFileName().toString());
          if (uid.isPresent()) {
            images.put(uid.get(), file);
          }
        }
      }
      imagesOfFolder.put(folder, images);
    }
    return images;
  }

  /** The normalized path, which must lie directly inside the parent. */
  private static Path contained(final Path path, final Path parent) throws IOException {
    // Rejects names that normalize out of the parent or into a subfolder, such as "../x" or "a/b".
    final Path normal = path.normalize();
    if (!parent.equals(normal.getParent())) {
      throw new IOException("Name escapes its folder");
    }
    return normal;
  }

  /** The stored studies with their file count and size, most recently modified first. */
  public List<StoredStudy> listStudies() throws IOException {
    final List<StoredStudy> studies = new ArrayList<>();
    for (final Path folder : studyFolders()) {
      final Optional<String> key = StoreNaming.studyKeyOfFolder(folder.getFileName().toString());
      if (key.isPresent()) {
        final long[] sizeAndCount = new long[2];
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
          @Override
          public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
            sizeAndCount[0] += attrs.size();
            sizeAndCount[1] += 1;
            return FileVisitResult.CONTINUE;
          }
        });
        studies.add(new StoredStudy(folder, key.get(), (int) sizeAndCount[1], sizeAndCount[0]));
      }
    }
    // Folders whose time can not be read count as 0 and come last.
    studies.sort(Comparator.comparing((StoredStudy s) -> lastModified(s.folder())).reversed());
    return studies;
  }

  /** Deletes a study folder directly under the root, with its saved projects. */
  public synchronized void deleteStudy(final Path folder) throws IOException {
    final Path normal = folder.toAbsolutePath().normalize();
    final Optional<String> key = normal.getFileName() == null ? Optional.empty()
        : StoreNaming.studyKeyOfFolder(normal.getFileName().toString());

    // Only a direct child of the root with a study key that is not a symbolic link is accepted.
    if (!root.equals(normal.getParent()) || key.isEmpty() || Files.isSymbolicLink(normal)) {
      throw new IOException("Not a study folder of the storage folder");
    }

    // The projects go first, so that a failure leaves the study untouched.
    try {
      ProjectDocuments.deleteStudy(root, key.get());
    } catch (IOException e) {
      throw new IOException(
          "The study was not deleted: its saved stitch projects could not be deleted", e);
    }

    folders.remove(key.get());
    imagesOfFolder.remove(normal);
    identityOfFolder.remove(normal);

    final StudyCatalog stored = catalog;
    if (stored != null) {
      stored.forget(normal.getFileName().toString());
    }

    Files.walkFileTree(normal, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
      throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(final Path dir, final IOException e)
      throws IOException {
        // A folder that could not be listed stops the walk.
        if (e != null) {
          throw e;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** The folders of the root whose names do not start with a dot. */
  List<Path> studyFolders() throws IOException {
    final List<Path> result = new ArrayList<>();
    if (Files.isDirectory(root)) {
      try (var entries = Files.newDirectoryStream(root)) {
        for (final Path entry : entries) {
          if (Files.isDirectory(entry) && !entry.getFileName().toString().startsWith(".")) {
            result.add(entry);
          }
        }
      }
    }
    return result;
  }

  private static Long lastModified(final Path path) {
    try {
      return Files.getLastModifiedTime(path).toMillis();
    } catch (IOException e) {
      return 0L;
    }
  }
}
