/*
 * Filters archive and disc entries by every path component and unpacks zips into a fresh temporary
 * folder. isSkipped is a pure check used by extract to drop entries. In extract, ArchiveGuard vets
 * the listing before anything is created, a shared Budget bounds each copy, and the folder is
 * deleted on any failure.
 */
package org.almelin.dicom.explorer.imp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.library.ArchiveGuard;

/**
 * Reads DICOM zips for the loader, and knows the archive and disc entries that are never images.
 */
public final class DicomZipMediaIO {

  /** Names (lower case) that are never images: the index and system files. */
  private static final Set<String> SKIPPED_NAMES = Set.of("dicomdir", "dicomdir.", "desktop.ini",
      "thumbs.db", "ehthumbs.db", "system volume information", "$recycle.bin");

  /** Extensions (lower case) of programs, libraries and scripts of the viewers shipped on discs. */
  private static final Set<String> SKIPPED_EXTENSIONS = Set.of("exe", "dll", "jar", "msi", "bat", "cmd", "com",
      "sys", "ocx", "so", "dylib", "class", "sh", "app", "inf");

  private DicomZipMediaIO() {
  }

  /**
   * Whether an entry is not to be read as an image: a DICOMDIR, a viewer program or library, a system
   * file, or anything in a hidden or system folder such as {@code __MACOSX/}. The path is relative to
   * the archive or disc root, with {@code /} or {@code \} separators.
   */
  public static boolean isSkipped(String relativePath) {
    // Runs of either separator collapse, so "A\\B//c.exe" gives ["A", "B", "c.exe"]; a leading
    // separator gives an empty first part, which matches nothing.
    String[] parts = relativePath.split("[/\\\\]+");
    for (String part : parts) {
      String name = part.toLowerCase(Locale.ROOT);
      // Dot names such as ".DS_Store" are hidden and skipped, but "." and ".." are not;
      // "dicomdir." covers the trailing dot of disc file names.
      if (name.equals("__macosx") || name.startsWith(".") && !name.equals(".") && !name.equals("..")
          || SKIPPED_NAMES.contains(name)) {
        return true;
      }
      int dot = name.lastIndexOf('.');
      // Every component is checked, so "Viewer.app/Contents/x.dcm" is skipped through
      // "viewer.app".
      if (dot > 0 && SKIPPED_EXTENSIONS.contains(name.substring(dot + 1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Extracts the entries of the zip, except the skipped ones, into a new temporary folder and returns
   * it. A zip whose listing is a bomb ({@link ArchiveGuard#isRefused}), and through
   * {@link ArchiveGuard#copy} with a {@link ArchiveGuard.Budget} an entry larger than it declares or
   * one that would fill the disk, is refused ({@link ArchiveGuard.UnsafeArchive}) rather than
   * unpacked; nothing is left behind when it fails. The caller deletes the folder when it is no longer needed.
   */
  public static Path extract(Path zip, BooleanSupplier cancelled) throws IOException {
    if (ArchiveGuard.isRefused(zip.toFile())) {
      throw new ArchiveGuard.UnsafeArchive("The archive's listing is not safe to unpack");
    }
    Path dir = FileUtil.createTempDir(AppProperties.buildAccessibleTempDirectory("tmp", "zip"));
    // Names not flagged as UTF-8 are decoded byte for byte, so no entry name fails to decode.
    try (ZipFile file = new ZipFile(zip.toFile(), StandardCharsets.ISO_8859_1)) {
      // One budget spans all entries, so the limits apply to the archive as a whole.
      ArchiveGuard.Budget budget = ArchiveGuard.Budget.forFolder(dir, cancelled);
      Enumeration<? extends ZipEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (entry.isDirectory() || isSkipped(entry.getName())) {
          continue;
        }
        // normalize collapses "..", so "../x" lands outside dir and is caught; a name reducing to
        // dir itself, such as "a/..", is refused too.
        Path target = dir.resolve(entry.getName()).normalize();
        // An entry naming a place outside the folder is hostile.
        if (!target.startsWith(dir) || target.equals(dir)) {
          throw new ArchiveGuard.UnsafeArchive("An archive entry points outside its folder");
        }
        Files.createDirectories(target.getParent());
        try (InputStream in = file.getInputStream(entry)) {
          // The declared size is -1 when the zip does not record it.
          ArchiveGuard.copy(in, target, entry.getSize(), budget);
        }
      }
      return dir;
    } catch (IOException | RuntimeException e) {
      // Runtime failures are cleaned up too, then rethrown unchanged.
      FileUtil.recursiveDelete(dir);
      throw e;
    }
  }
}
