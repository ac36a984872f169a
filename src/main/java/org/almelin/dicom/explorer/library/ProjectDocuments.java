package org.almelin.dicom.explorer.library;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Keeps the bytes of small study documents of one kind, in a folder per study under the store
 * root.
 *
 * <p>Writing a document:
 *
 * <ol>
 *   <li>the bytes are written to a hidden temporary file and forced to disk;
 *   <li>they are read back and compared with what was written;
 *   <li>the file is then linked to its final name. A hard link, unlike a rename, refuses to
 *       replace an existing name; where links are unsupported, a move is used, but only after an
 *       explicit existence check.
 * </ol>
 *
 * <p>Reads and listings never serve the hidden temporary ({@code .*.part}) files; leftovers of
 * an interrupted write are removed on the next write.
 */
public final class ProjectDocuments {

  /** The folder the documents live in, right under the store root. */
  static final String FOLDER = ".projects";

  /**
   * Documents are stored as "<id>.json"; list strips this suffix to recover the identity.
   */
  private static final String SUFFIX = ".json";
  /**
   * Temporary files are named ".<id>-<uuid>.part". That name never ends in ".json", and its stem
   * never matches the identity pattern.
   */
  private static final String PART = ".part";
  private static final String LOCK = ".lock";

  /** The largest document kept or read. */
  static final int MAX_BYTES = 16 * 1024 * 1024;

  /**
   * The kind becomes a folder name. Only 1 to 32 lowercase letters pass, so it can hold no
   * separator or dot.
   */
  private static final Pattern KIND = Pattern.compile("[a-z]{1,32}");
  /**
   * Digits joined by single dots, so "", "." and ".." can never name a study folder. The length
   * cap is applied in usableStudyUid.
   */
  private static final Pattern STUDY_UID = Pattern.compile("[0-9]+(\\.[0-9]+)*");
  /**
   * Lowercase hexadecimal only, the form UUID.toString produces; an uppercase identity is
   * rejected.
   */
  private static final Pattern DOCUMENT_ID =
      Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  /** One lock per kind folder for the threads of this JVM, beside the file lock between
   * processes. */
  private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  /** Puts {@code temp} at its final, never-overwriting name. */
  @FunctionalInterface
  interface Namer {
    void name(Path target, Path temp) throws IOException;
  }

  private final Path folder;

  /** Called with the name of each step of a write once it has completed. */
  @FunctionalInterface
  interface Step {
    void reached(String step) throws IOException;
  }

  /** Flushes a directory's entries to disk. */
  StudyStore.FolderFlush folderFlush = StudyStore::flushFolder;

  /**
   * Keeps one kind of document.
   *
   * @param storeRoot the store root
   * @param kind a short identity fragment of lowercase letters
   * @throws IllegalArgumentException if {@code kind} is not a plain fragment
   */
  public ProjectDocuments(Path storeRoot, String kind) {
    if (!KIND.matcher(kind).matches()) {
      throw new IllegalArgumentException("not a kind of document: " + kind);
    }
    // The path is absolute and normalized, so persistPath's two getParent calls reach the store
    // root itself.
    folder = storeRoot.toAbsolutePath().normalize().resolve(FOLDER).resolve(kind);
  }

  /**
   * Keeps a document. On return it is on the disk and never replaced.
   *
   * @throws FileAlreadyExistsException if a document with this identity is already kept
   * @throws KeptUnconfirmedException if the document was kept but the disk did not confirm that
   * its file and folders were flushed
   * @throws IOException if the document could not be written
   */
  public void put(String studyUid, String documentId, byte[] document) throws IOException {
    // These checks run before the try, so a malformed argument surfaces as its own IOException
    // rather than the unwritable message.
    Path study = studyFolder(studyUid);
    String id = checkedId(documentId);
    // Between 1 and 16,777,216 bytes.
    if (document.length == 0 || document.length > MAX_BYTES) {
      throw new IOException("The document is empty or too large to keep.");
    }
    Path target = study.resolve(id + SUFFIX);
    // The check for an existing name, the cleanup and the naming all happen under the kind lock,
    // shared by this JVM's threads and other processes.
    try (KindLock lock = lockKind()) {
      Files.createDirectories(study);
      // Safe only under the lock: every write holds it, so no temporary file deleted here belongs
      // to a write in progress.
      removeLeftovers(study);
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
        throw new FileAlreadyExistsException(id);
      }
      // The random part keeps the temporary name unique, so CREATE_NEW does not trip over another
      // file.
      Path temp = study.resolve("." + id + "-" + UUID.randomUUID() + PART);
      try {
        write(temp, document);
        step.reached("forced");
        // A read-back mismatch stops the write before the final name exists.
        if (!Arrays.equals(Files.readAllBytes(temp), document)) {
          throw new IOException("the document did not read back as it was written");
        }
        step.reached("written");
        // Only a complete, verified file ever gets the final name.
        namer.name(target, temp);
        step.reached("named");
      } finally {
        // After a link, the temporary is a second name for the same file and deleting it keeps the
        // target. After a move it is already gone. After a failure it removes the partial file.
        Files.deleteIfExists(temp);
      }
      try {
        // Naming added a directory entry, not data. The file is forced through its final name,
        // then the folders are flushed so the entry survives a power cut.
        forceFile(target);
        persistPath(study);
      } catch (IOException e) {
        // The document is kept; only its durability is unconfirmed.
        throw new KeptUnconfirmedException(e);
      }
    } catch (FileAlreadyExistsException e) {
      throw new FileAlreadyExistsException(id);
    } catch (KeptUnconfirmedException e) {
      throw e;
    } catch (IOException e) {
      // Every other failure, including one from releasing the lock on close, becomes the
      // unwritable message.
      throw unwritable(e);
    }
  }

  /**
   * The document was written and named, but flushing it or its folders to disk failed: the
   * document is kept, only its durability is in question.
   */
  public static final class KeptUnconfirmedException extends IOException {
    KeptUnconfirmedException(IOException cause) {
      super("It was written to the study library on this computer, but the disk did not confirm"
          + " it, so a power cut just now could still lose it.", cause);
    }
  }

  /**
   * Creates the folder first so toRealPath can resolve it. Two spellings of the same folder then
   * share one ReentrantLock.
   */
  private KindLock lockKind() throws IOException {
    Files.createDirectories(folder);
    ReentrantLock inProcess =
        LOCKS.computeIfAbsent(folder.toRealPath(), key -> new ReentrantLock());
    // The thread lock is taken before the file lock: a second FileChannel.lock on the same file
    // from this JVM throws OverlappingFileLockException instead of waiting.
    inProcess.lock();
    FileChannel channel = null;
    try {
      // One lock file per kind, never removed.
      channel = FileChannel.open(folder.resolve(LOCK),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // Blocks until no other process holds the lock file.
      return new KindLock(inProcess, channel, channel.lock());
    } catch (IOException | RuntimeException e) {
      // On failure, the channel and the thread lock are released in reverse order, so neither
      // stays held.
      if (channel != null) {
        channel.close();
      }
      inProcess.unlock();
      throw e;
    }
  }

  /**
   * Releases the file lock, closes the channel, and unlocks the thread lock last, even when
   * release throws.
   */
  private record KindLock(ReentrantLock inProcess, FileChannel channel, FileLock lock)
      implements AutoCloseable {

    @Override
    public void close() throws IOException {
      try (channel) {
        lock.release();
      } finally {
        inProcess.unlock();
      }
    }
  }

  /** The naming step and the step hook of a write. */
  Namer namer = ProjectDocuments::link;
  Step step = completed -> { };

  /** Forces a document's bytes onto the disk. */
  private static void forceFile(Path file) throws IOException {
    // No truncate option, so opening the file leaves its contents unchanged.
    try (FileChannel out = FileChannel.open(file, StandardOpenOption.WRITE)) {
      out.force(true);
    }
  }

  /**
   * Flushes innermost first. createDirectories in put may have created any of these folders, and
   * each new entry lives in its parent.
   */
  private void persistPath(Path study) throws IOException {
    // The study folder, the kind folder, the projects folder and the store root.
    folderFlush.flush(study);
    folderFlush.flush(folder);
    folderFlush.flush(folder.getParent());
    folderFlush.flush(folder.getParent().getParent());
  }

  /**
   * Returns the kept bytes of a document.
   *
   * @throws NoSuchFileException if no such document is kept
   */
  public byte[] get(String studyUid, String documentId) throws IOException {
    Path file = studyFolder(studyUid).resolve(checkedId(documentId) + SUFFIX);
    // Absence is reported as NoSuchFileException, unreadability as a plain IOException.
    final BasicFileAttributes attrs;
    try {
      // NOFOLLOW_LINKS reads a symlink's own attributes, so it fails the regular-file check below.
      attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException e) {
      throw new NoSuchFileException(documentId);
    } catch (IOException e) {
      throw new IOException("The kept document could not be read.", e);
    }
    if (!attrs.isRegularFile()) {
      // A symlink or a directory is treated as absent.
      throw new NoSuchFileException(documentId);
    }
    // Checked before reading, so an oversized file is never loaded into memory.
    if (attrs.size() > MAX_BYTES) {
      throw new IOException("The kept document is too large to be one this viewer wrote.");
    }
    try {
      return Files.readAllBytes(file);
    } catch (NoSuchFileException e) {
      // The file vanished between the check and the read.
      throw new NoSuchFileException(documentId);
    } catch (IOException e) {
      throw new IOException("The kept document could not be read.", e);
    }
  }

  /** Returns the identities of the documents of one kind that are kept for this study. */
  public List<String> list(String studyUid) throws IOException {
    Path study = studyFolder(studyUid);
    List<String> ids = new ArrayList<>();
    // A study with nothing kept yields an empty list, not an error.
    if (!Files.isDirectory(study, LinkOption.NOFOLLOW_LINKS)) {
      return ids;
    }
    // The list follows directory order, which is unspecified.
    try (DirectoryStream<Path> files = Files.newDirectoryStream(study, "*" + SUFFIX)) {
      for (Path f : files) {
        String name = f.getFileName().toString();
        String id = name.substring(0, name.length() - SUFFIX.length());
        // Temporary and planted files are not documents; neither is a directory of the same name.
        if (DOCUMENT_ID.matcher(id).matches() && Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
          ids.add(id);
        }
      }
    } catch (IOException e) {
      throw new IOException("The kept documents of this study could not be listed.", e);
    }
    return ids;
  }

  /** Removes every kept document of one study, whatever its kind. */
  static void deleteStudy(Path storeRoot, String studyKey) throws IOException {
    // Takes the study key (a digest), not the UID. Folders are matched by hashing their names.
    Path all = storeRoot.toAbsolutePath().normalize().resolve(FOLDER);
    if (!Files.isDirectory(all, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    List<String> kinds = new ArrayList<>();
    // Kinds are gathered first, so this stream is closed before any kind lock is taken.
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(all)) {
      for (Path entry : entries) {
        String name = entry.getFileName().toString();
        // A plain name that is a folder: a symlink to a folder is not a kind of document.
        if (KIND.matcher(name).matches() && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
          kinds.add(name);
        }
      }
    }
    for (String kind : kinds) {
      // Each kind is cleared under its own lock. A failure in one kind stops the kinds after it.
      new ProjectDocuments(storeRoot, kind).deleteAll(studyKey);
    }
  }

  private void deleteAll(String studyKey) throws IOException {
    try (KindLock lock = lockKind()) {
      // Only study folders whose key matches, never symlinks.
      List<Path> studies = new ArrayList<>();
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
        for (Path entry : entries) {
          String name = entry.getFileName().toString();
          // Only UID-shaped names are hashed. A study folder is named by its UID, so its key
          // equals the studyKey of that UID.
          if (usableStudyUid(name) && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
              && StoreNaming.studyKey(name).equals(studyKey)) {
            studies.add(entry);
          }
        }
      }
      for (Path study : studies) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(study)) {
          for (Path f : files) {
            // Deletes one level deep; a non-empty entry makes Files.delete throw and stops the
            // removal.
            Files.delete(f);
          }
        }
        Files.delete(study);
      }
      // Persist the removal.
      if (!studies.isEmpty()) {
        // The study folders are gone, so only the kind folder's entries need flushing.
        folderFlush.flush(folder);
      }
    }
  }

  private static boolean usableStudyUid(String uid) {
    // 64 characters is the DICOM maximum length of a UID.
    return uid != null && uid.length() <= 64 && STUDY_UID.matcher(uid).matches();
  }

  private Path studyFolder(String studyUid) throws IOException {
    if (!usableStudyUid(studyUid)) {
      throw new IOException("The study has no usable Study Instance UID.");
    }
    return folder.resolve(studyUid);
  }

  /** A document identity becomes part of a file name, so only a UUID shape passes. */
  private static String checkedId(String documentId) throws IOException {
    if (documentId == null || !DOCUMENT_ID.matcher(documentId).matches()) {
      throw new IOException("Not a usable document identifier.");
    }
    return documentId;
  }

  private static void write(Path temp, byte[] document) throws IOException {
    // CREATE_NEW fails if the name already exists rather than reusing that file.
    try (FileChannel out = FileChannel.open(temp,
        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
      ByteBuffer bytes = ByteBuffer.wrap(document);
      while (bytes.hasRemaining()) { // one write per call is not guaranteed by the contract
        out.write(bytes);
      }
      // force(true) flushes the file's metadata as well as its bytes.
      out.force(true);
    }
  }

  /** The naming step: link, so an existing name is never replaced; fall back to a move only
   * where the file system does not support links. Any other failure propagates. */
  private static void link(Path target, Path temp) throws IOException {
    try {
      // createLink refuses to replace an existing name.
      Files.createLink(target, temp);
    } catch (FileAlreadyExistsException e) {
      throw e;
    } catch (UnsupportedOperationException e) {
      // No links here: move, but only after an explicit existence check.
      move(target, temp);
    } catch (FileSystemException e) {
      // Decided only from the reason text.
      if (!linksUnsupported(e)) {
        throw e; // AccessDeniedException and the like: propagate
      }
      move(target, temp);
    }
  }

  private static void move(Path target, Path temp) throws IOException {
    // Files.move without REPLACE_EXISTING also refuses an existing target; put's kind lock keeps
    // this check and the move together.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      throw new FileAlreadyExistsException(target.getFileName().toString());
    }
    Files.move(temp, target);
  }

  /** Whether a link failure reports, in the OS reason text, that links are unsupported. */
  static boolean linksUnsupported(FileSystemException e) {
    // A null reason becomes the text "null", which matches none of the phrases.
    String reason = e.getReason() + " " + e.getMessage();
    return reason.contains("not supported") || reason.contains("Operation not permitted")
        || reason.contains("Function not implemented") // ENOSYS
        || reason.contains("Incorrect function") || reason.contains("Invalid function");
  }

  /** Removes the temporary files an interrupted write left behind. */
  private static void removeLeftovers(Path study) throws IOException {
    // Matches ".*.part", the temporary names only.
    try (DirectoryStream<Path> parts = Files.newDirectoryStream(study, ".*" + PART)) {
      for (Path part : parts) {
        Files.deleteIfExists(part);
      }
    }
  }

  private static IOException unwritable(IOException e) {
    return new IOException("It could not be written to the study library on this computer "
        + "(the disk may be full, or the folder read-only or removed).", e);
  }
}
