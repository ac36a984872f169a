package org.almelin.dicom.explorer.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.ui.util.SavedFile;

/**
 * The non-DICOM pictures kept by a user, in a folder under the store's root.
 *
 * <p>Each picture is kept in its own folder, named {@code ID_PREFIX} followed by the start of the
 * SHA-256 of its bytes, together with a record of the identity the user confirmed for it. The hash
 * of the bytes, not of the decoded image, identifies a picture, so the same file kept again is
 * recognised.
 */
public final class PictureLibrary {

  private static final Logger LOGGER = LoggerFactory.getLogger(PictureLibrary.class);

  /** The prefix of every kept picture's identifier and folder. */
  public static final String ID_PREFIX = "local-picture-";

  /** Where the pictures live, under the store's root. */
  private static final String FOLDER = ".pictures";

  /** The prefix of a folder still being filled; it is never listed and is removed as a leftover. */
  private static final String STAGING = ".staging-";

  private static final String RECORD = "record.properties";
  private static final String PICTURE = "picture";

  /** What a record says about what it keeps, for anything seeing the folder without the program. */
  private static final String OBJECT_TYPE = "LOCAL_NON_DICOM_PICTURE";

  /** Where an identity value came from: only ever what the user declared. */
  private static final String CONFIRMED = "USER_CONFIRMED";

  private static final String UNKNOWN = "UNKNOWN";

  /** The hex characters of a SHA-256 used as an identifier: 160 bits. */
  private static final int ID_HEX_CHARS = 40;

  private final StudyStore store;
  private final Path folder;
  private final Clock clock;

  /** The kept pictures, read from disk only when asked. */
  private List<LocalPicture> pictures;

  /** Whether {@link #keep} has cleared the folder during this run, see {@link #removeLeftovers}. */
  private boolean leftoversRemoved;

  /** What a kept picture was recognised as, which is all it will ever be. */
  public enum Format {
    JPEG("jpg"),
    PNG("png"),
    TIFF("tif"),
    BMP("bmp"),
    GIF("gif");

    final String extension;

    Format(String extension) {
      this.extension = extension;
    }
  }

  /** What became of one kept picture. */
  public enum Outcome {
    /** Bytes absent until now: written into the store, durably. */
    KEPT,
    /** Bytes already present with the same identity, recognised by their hash. */
    ALREADY_HELD,
    /** The same bytes are already held without this identity. */
    CONFLICT
  }

  /**
   * A picture kept by the user, exactly as it was confirmed: the extension a file has is not what it
   * is, so the format of the bytes is detected and kept.
   */
  public record LocalPicture(
      String localId,
      Path file,
      Format format,
      String originalName,
      PictureIdentity identity,
      long confirmed) {}

  /** What became of a set of pictures: the counts, the first problem met, and whether space ran out. */
  public record Result(
      int kept,
      int alreadyHeld,
      int conflicts,
      int failed,
      int declined,
      String firstProblem,
      // The set was stopped short because the disk is full, so the figures count only what fits.
      boolean outOfSpace) {

    static final Result NONE = new Result(0, 0, 0, 0, 0, null, false);

    /** Pictures the user declined to keep. */
    static Result declined(int count) {
      return new Result(0, 0, 0, 0, count, null, false);
    }

    Result plus(Result o) {
      // This result's problem wins over the other's, so the earliest set's problem is the one
      // reported; running out of space in either marks the sum.
      return new Result(
          kept + o.kept,
          alreadyHeld + o.alreadyHeld,
          conflicts + o.conflicts,
          failed + o.failed,
          declined + o.declined,
          firstProblem != null ? firstProblem : o.firstProblem,
          outOfSpace || o.outOfSpace);
    }
  }

  public PictureLibrary(StudyStore store, Clock clock) {
    this.store = store;
    this.folder = store.root().resolve(FOLDER);
    this.clock = clock;
  }

  /**
   * The format of a picture, recognised from its first bytes rather than its name, or {@code null}
   * when it is none this library keeps or cannot be read.
   */
  public static Format formatOf(Path file) {
    try (InputStream in = Files.newInputStream(file)) {
      // A short file gives fewer than 8 bytes; startsWith then fails the longer signatures instead
      // of reading past the array.
      byte[] b = in.readNBytes(8);
      if (startsWith(b, 255, 216, 255)) {
        return Format.JPEG;
      }
      if (startsWith(b, 137, 80, 78, 71, 13, 10, 26, 10)) {
        return Format.PNG;
      }
      if (startsWith(b, 73, 73, 42, 0) || startsWith(b, 77, 77, 0, 42)) {
        return Format.TIFF;
      }
      if (startsWith(b, 71, 73, 70, 56)) {
        return Format.GIF;
      }
      // A BMP header carries the file's size, which two letters alone would not prove.
      if (startsWith(b, 66, 77)
          && b.length >= 6
          && ByteBuffer.wrap(b, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == Files.size(file)) {
        return Format.BMP;
      }
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean startsWith(byte[] bytes, int... expected) {
    if (bytes.length < expected.length) {
      return false;
    }
    for (int i = 0; i < expected.length; i++) {
      // Masked to 0 to 255, since Java bytes are signed and the expected values are written
      // unsigned.
      if ((bytes[i] & 0xff) != expected[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Keeps every picture in turn under one identity.
   *
   * <p>A picture that fails is counted, and the first problem is reported once the set is done; the
   * others go on. The set stops short when the store lacks the space for the next picture.
   */
  public Result keepAll(List<Path> sources, PictureIdentity identity) {
    int kept = 0;
    int held = 0;
    int conflicts = 0;
    int failed = 0;
    String problem = null;
    for (Path source : sources) {
      try {
        // Checked per picture against its own size, before it is copied. Pictures not reached when
        // space runs out are counted in no field of the result.
        if (!store.hasFreeSpace(Files.size(source))) {
          return new Result(kept, held, conflicts, failed, 0, problem, true);
        }
        switch (keep(source, identity)) {
          case KEPT -> kept++;
          case ALREADY_HELD -> held++;
          case CONFLICT -> conflicts++;
        }
      } catch (IOException | RuntimeException e) {
        // One unreadable picture must not discard the others.
        LOGGER.warn("Cannot keep a picture: {}", e.getClass().getSimpleName());
        failed++;
        if (problem == null) {
          // Only the first failure is described; the file name goes into the result, while the log
          // gets only the exception's class.
          problem = source.getFileName() + ": " + SavedFile.reason(e);
        }
      }
    }
    return new Result(kept, held, conflicts, failed, 0, problem, false);
  }

  /**
   * Keeps one picture under the given identity.
   *
   * <p>The copy is verified against the bytes read, and named after their hash. When that name is
   * already held with the same identity, the copy already kept is checked again; held with another
   * identity, or with an unreadable record, the picture is not kept at all.
   */
  public synchronized Outcome keep(Path source, PictureIdentity identity) throws IOException {
    Format format = formatOf(source);
    if (format == null) {
      throw new IOException("Not a picture this library can keep");
    }
    // The format is checked before any temp file or staging folder exists, so a refused file
    // leaves nothing behind.
    removeLeftovers();
    Path temp = store.newTempFile();
    // A random suffix, so two staging folders never share a name, and no staging name starts with
    // ID_PREFIX.
    Path staging = folder.resolve(STAGING + UUID.randomUUID());
    try {
      String digest = copyVerified(source, temp);
      // Of the digest's 64 hex characters, the first 40 name the picture.
      String localId = ID_PREFIX + digest.substring(0, ID_HEX_CHARS);
      Path target = folder.resolve(localId);
      // A folder whose record cannot be read gives null and so counts as a conflict; nothing in it
      // is touched.
      if (Files.isDirectory(target)) {
        LocalPicture existing = read(target);
        if (existing != null && existing.identity().equals(identity)) {
          // The copy already kept is only counted as held once its bytes still match.
          if (!digest.equals(digestOf(existing.file()))) {
            throw new IOException("The copy already kept is damaged and was left as it is");
          }
          return Outcome.ALREADY_HELD;
        }
        return Outcome.CONFLICT;
      }
      Files.createDirectories(staging);
      Path picture = staging.resolve(PICTURE + "." + format.extension);
      // After the move the temp file is gone and the deleteIfExists in finally does nothing.
      Files.move(temp, picture, StandardCopyOption.ATOMIC_MOVE);
      Path record = staging.resolve(RECORD);
      writeRecord(record, localId, digest, format, source, identity);
      // Everything is flushed before the folder is moved into place, so a kept folder is whole.
      StudyStore.flushFile(picture);
      StudyStore.flushFile(record);
      StudyStore.flushFolder(staging);
      // Once moved, the staging path no longer exists and the cleanup in finally finds nothing; if
      // an earlier step throws, the half-filled staging folder is removed there instead.
      Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
      StudyStore.flushFolder(folder);
      // Only the picture file is marked; the record stays writable.
      if (!target.resolve(picture.getFileName()).toFile().setReadOnly()) {
        LOGGER.debug("Could not mark a kept picture read-only");
      }
      // Makes the next list read the folder again.
      pictures = null;
      return Outcome.KEPT;
    } finally {
      Files.deleteIfExists(temp);
      deleteFolderQuietly(staging);
    }
  }

  /**
   * Copies the picture to the temporary file while hashing the bytes read, then checks the copy
   * against that hash.
   */
  private String copyVerified(Path source, Path temp) throws IOException {
    MessageDigest digest = sha256();
    try (InputStream in = new DigestInputStream(Files.newInputStream(source), digest);
        OutputStream out = store.openTempFile(temp)) {
      in.transferTo(out);
    }
    String sourceDigest = HexFormat.of().formatHex(digest.digest());
    // The temp file is read back and hashed separately, so bytes that changed while being written
    // are caught before anything is named after them.
    if (!sourceDigest.equals(digestOf(temp))) {
      // What was read back is not what was read.
      throw new IOException("The copy does not match the original");
    }
    return sourceDigest;
  }

  private static String digestOf(Path file) throws IOException {
    MessageDigest digest = sha256();
    try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
      in.transferTo(OutputStream.nullOutputStream());
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256"); // NON-NLS
    } catch (NoSuchAlgorithmException e) {
      // Mandated by every Java platform implementation.
      throw new IllegalStateException(e);
    }
  }

  private void writeRecord(
      Path record, String localId, String digest, Format format, Path source, PictureIdentity identity)
      throws IOException {
    Properties props = new Properties();
    // The record says what these bytes are, for anything reading the folder without this program.
    props.setProperty("objectType", OBJECT_TYPE);
    props.setProperty("schema", "1");
    props.setProperty("localId", localId);
    props.setProperty("sha256", digest);
    props.setProperty("format", format.name());
    props.setProperty("originalName", source.getFileName().toString());
    props.setProperty("patientName", identity.patientName());
    props.setProperty("patientNameSource", sourceOf(identity.patientName()));
    props.setProperty("patientId", identity.patientId());
    props.setProperty("patientIdSource", sourceOf(identity.patientId()));
    // A missing date is written as an empty value, which sourceOf marks UNKNOWN and read turns
    // back into null.
    String date = identity.dateTaken() == null ? "" : identity.dateTaken().toString();
    props.setProperty("dateTaken", date);
    props.setProperty("dateTakenSource", sourceOf(date));
    // Taken from the given clock; list orders pictures by this instant.
    props.setProperty("confirmedAt", Instant.now(clock).toString());
    try (Writer out = Files.newBufferedWriter(record, StandardCharsets.UTF_8)) {
      // Properties.store also writes a timestamp comment line first, which recordLines returns
      // with the rest.
      props.store(out, null);
    }
  }

  /** Where a recorded value came from: confirmed by the user, or unknown when blank. */
  private static String sourceOf(String value) {
    return value.isEmpty() ? UNKNOWN : CONFIRMED;
  }

  public synchronized List<LocalPicture> list() {
    if (pictures == null) {
      List<LocalPicture> found = new ArrayList<>();
      if (Files.isDirectory(folder)) {
        // Only names starting with ID_PREFIX are read, so staging folders are never listed.
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(folder, ID_PREFIX + "*")) { // NON-NLS
          for (Path entry : folders) {
            LocalPicture picture = read(entry);
            if (picture != null) {
              found.add(picture);
            }
          }
        } catch (IOException e) {
          LOGGER.warn("Cannot list the kept pictures: {}", e.getClass().getSimpleName());
        }
      }
      // Most recently confirmed first.
      found.sort(Comparator.comparingLong(LocalPicture::confirmed).reversed());
      // Cached as an unmodifiable copy until keep clears it.
      pictures = List.copyOf(found);
    }
    return pictures;
  }

  private static LocalPicture read(Path entry) {
    Properties props = new Properties();
    try (Reader in = Files.newBufferedReader(entry.resolve(RECORD), StandardCharsets.UTF_8)) {
      props.load(in);
      String localId = props.getProperty("localId", "");
      // A missing or unknown format throws here and is caught below, so the entry is skipped.
      Format format = Format.valueOf(props.getProperty("format", ""));
      Path file = entry.resolve(PICTURE + "." + format.extension);
      if (!OBJECT_TYPE.equals(props.getProperty("objectType")) || !localId.equals(entry.getFileName().toString()) || !Files.isRegularFile(file)) { // NON-NLS
        // A record that does not match its folder is not followed.
        return null;
      }
      String date = props.getProperty("dateTaken", "");
      return new LocalPicture(
          localId,
          file,
          format,
          props.getProperty("originalName", ""),
          new PictureIdentity(
              props.getProperty("patientName", ""),
              props.getProperty("patientId", ""),
              date.isEmpty() ? null : LocalDate.parse(date)),
          Instant.parse(props.getProperty("confirmedAt")).toEpochMilli());
    } catch (IOException | RuntimeException e) {
      // An unreadable record is skipped rather than failing the whole list.
      LOGGER.warn("Cannot read a kept picture's record: {}", e.getClass().getSimpleName());
      return null;
    }
  }

  /**
   * Removes the staging folders a previous run left behind when it stopped mid-copy.
   *
   * <p>Done once per run, before the first copy begins.
   */
  private void removeLeftovers() throws IOException {
    if (leftoversRemoved || !Files.isDirectory(folder)) {
      leftoversRemoved = true;
      return;
    }
    // Set before listing, so leftovers are looked for at most once per run, even when listing
    // throws.
    leftoversRemoved = true;
    try (DirectoryStream<Path> stale = Files.newDirectoryStream(folder, STAGING + "*")) { // NON-NLS
      for (Path entry : stale) {
        deleteFolderQuietly(entry);
      }
    }
  }

  private static void deleteFolderQuietly(Path entry) {
    if (!Files.isDirectory(entry)) {
      return;
    }
    try (Stream<Path> files = Files.list(entry)) {
      // One level only: a staging folder holds just the picture and its record.
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.deleteIfExists(file);
      }
      Files.deleteIfExists(entry);
    } catch (IOException e) {
      LOGGER.debug("Staging folder not removed: {}", e.getClass().getSimpleName());
    }
  }

  /** The lines of a kept picture's record, as written. */
  static List<String> recordLines(LocalPicture picture) throws IOException {
    return Arrays.asList(
        Files.readString(picture.file().resolveSibling(RECORD), StandardCharsets.UTF_8)
            .split("\\R"));
  }
}
