/*
 * Provides file system chores: making a fresh folder under a parent, deleting a folder tree
 * without ever throwing, and turning free text such as a description with HTML markup into a
 * usable file name. The delete walks the tree depth first through a private helper that logs and
 * swallows each failure, so callers can run it from cleanup code. All methods are static and share
 * no state beyond the logger.
 */
package org.almelin.core.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** File helpers: temporary folders, deleting trees and file names made from free text. */
public final class FileUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

  private FileUtil() {}

  /** Creates a new, uniquely named folder inside {@code parent} (made first if missing). */
  public static Path createTempDir(Path parent) throws IOException {
    Files.createDirectories(parent);
    // The prefix is followed by a generated part, so repeated calls under one parent give distinct
    // folders; the caller owns the folder and must delete it.
    return Files.createTempDirectory(parent, "tmp");
  }

  /**
   * Deletes the folder and everything in it, as far as it can: a file that cannot be deleted is
   * logged and left, so a cleanup never turns a finished job into a failure.
   */
  public static void recursiveDelete(Path dir) {
    // A null or already missing folder is a silent no-op, so the method may be called twice or on
    // a folder never made.
    if (dir == null || !Files.exists(dir)) {
      return;
    }
    try {
      // walkFileTree calls postVisitDirectory only after every entry of that folder was visited,
      // so each folder is deleted once its contents are gone.
      Files.walkFileTree(dir, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e) {
          // Only the exception class is logged, never the path; returning CONTINUE lets the rest
          // of the tree still be deleted.
          LOGGER.warn("Cannot read a file to delete: {}", e.getClass().getSimpleName());
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path d, IOException e) {
          // If a file inside could not be deleted, this folder is not empty, so its delete fails
          // and is only logged.
          delete(d);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      LOGGER.warn("Cannot delete a folder: {}", e.getClass().getSimpleName());
    }
  }

  private static void delete(Path path) {
    try {
      Files.deleteIfExists(path);
    } catch (IOException e) {
      LOGGER.warn("Cannot delete a file: {}", e.getClass().getSimpleName());
    }
  }

  /**
   * A file name made from the text: HTML tags dropped, characters that no common file system
   * accepts replaced by '_', no trailing dots or spaces. Never empty.
   */
  public static String getValidFileNameWithoutHTML(String text) {
    // Tags are removed first, so '<b>Head</b>' becomes 'Head' instead of '_b_Head__b_'.
    String name = text == null ? "" : text.replaceAll("<[^>]*>", "");
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    // Example: ' CT: head. ' becomes 'CT_ head.' after the replace and trim, then 'CT_ head' here.
    name = name.replaceAll("[. ]+$", "");
    // Text made only of tags, dots or spaces ends up empty and gets '_', so the result is always
    // usable as a name.
    return name.isEmpty() ? "_" : name;
  }
}
