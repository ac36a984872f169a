package org.almelin.dicom.explorer;

import com.formdev.flatlaf.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.util.StringUtil;

/**
 * The machine side of an optical disc: finding mounted volumes, locating a DICOMDIR on them and
 * ejecting the medium.
 */
public final class DiscDrive {

  private static final Logger LOGGER = LoggerFactory.getLogger(DiscDrive.class);

  /**
   * Entries must stay lower case, because the reported type is lower-cased before lookup; Windows
   * reporting "CDFS" matches "cdfs". Platforms name these file systems differently, hence several
   * entries.
   */
  private static final Set<String> DISC_FILE_SYSTEMS = Set.of("cdfs", "udf", "cd9660", "iso9660");

  /**
   * Tried in this order, and the first readable match wins. Upper-case names come before
   * lower-case ones, and plain names before those with a trailing dot.
   */
  private static final String[] DICOMDIR_NAMES = {"DICOMDIR", "dicomdir", "DICOMDIR.", "dicomdir."};

  private DiscDrive() {}

  /**
   * Folders a disc could be mounted on: on Windows the root listing, on macOS the entries of
   * /Volumes, elsewhere the directories desktops use for removable media.
   */
  public static List<File> mountedRoots() {
    List<File> roots = new ArrayList<>();
    // Any failure returns the roots gathered so far instead of throwing.
    try {
      if (SystemInfo.isWindows) {
        Collections.addAll(roots, File.listRoots());
      } else if (SystemInfo.isMacOS) {
        addFiles(roots, new File("/Volumes"));
      } else {
        addFiles(roots, new File("/media"));
        addFiles(roots, new File("/mnt"));
        String user = System.getProperty("user.name", "local");
        // Listing /media already yields the user folder itself; the volumes are its children, so
        // it is listed again.
        addFiles(roots, new File("/media/" + user));
        addFiles(roots, new File("/run/media/" + user));
      }
    } catch (Exception e) {
      LOGGER.error("Error when reading device directories: {}", e.getMessage());
    }
    return roots;
  }

  /**
   * Unreadable folders and failed listings add nothing and raise no error.
   */
  private static void addFiles(List<File> list, File folder) {
    if (folder.canRead()) {
      File[] files = folder.listFiles();
      if (files != null) {
        Collections.addAll(list, files);
      }
    }
  }

  /** A read-only DICOMDIR directly in the given folder, or null. */
  public static File findReadOnlyDicomDir(File root) {
    // Not treated as a disc, so a DICOMDIR that can be written to is refused.
    return root == null ? null : dicomDirIn(root, false);
  }

  /**
   * The DICOMDIR of a volume. On a disc, a DICOMDIR in one of the first-level visible folders is
   * accepted when the root has none.
   */
  public static File findDiscDicomDir(File root) {
    // A volume whose file store cannot be read counts as not a disc.
    return root == null ? null : findDiscDicomDir(root, isOnDisc(root.toPath()));
  }

  public static File findDiscDicomDir(File root, boolean disc) {
    File dicomDir = dicomDirIn(root, disc);
    if (dicomDir == null && disc) {
      File[] folders = root.listFiles(f -> f.isDirectory() && !f.isHidden());
      if (folders != null) {
        // Sorted so the same folder wins whatever order the listing comes in.
        Arrays.sort(folders);
        for (File folder : folders) {
          // Only one level below the root is searched, and the first folder in sorted order that
          // holds a DICOMDIR wins.
          dicomDir = dicomDirIn(folder, true);
          if (dicomDir != null) {
            return dicomDir;
          }
        }
      }
    }
    return dicomDir;
  }

  /**
   * On a disc any readable DICOMDIR is accepted; elsewhere only one that cannot be written to.
   */
  private static File dicomDirIn(File folder, boolean onDisc) {
    if (!folder.canRead()) {
      return null;
    }
    for (String name : DICOMDIR_NAMES) {
      File f = new File(folder, name);
      // On a medium that is not a disc, a writable DICOMDIR is skipped and the next name is tried.
      if (f.isFile() && f.canRead() && (onDisc || !f.canWrite())) {
        return f;
      }
    }
    return null;
  }

  /** The first mounted volume that looks like an optical disc. */
  public static File findDisc() {
    for (File root : mountedRoots()) {
      if (isOnDisc(root.toPath())) {
        return root;
      }
    }
    return null;
  }

  /** Whether the path lies on an optical disc file system (CDFS, UDF or ISO 9660). */
  public static boolean isOnDisc(Path path) {
    try {
      String type = Files.getFileStore(path).type();
      return type != null && DISC_FILE_SYSTEMS.contains(type.toLowerCase(Locale.ROOT));
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * The mount point holding the path: the root on Windows, elsewhere the highest ancestor on the
   * same file store.
   */
  public static Path mountPoint(Path path) {
    // Absolute, so the parent walk can reach the file-system root.
    Path p = path.toAbsolutePath();
    if (SystemInfo.isWindows) {
      return p.getRoot();
    }
    try {
      FileStore store = Files.getFileStore(p);
      Path last = p;
      // Climbs while the parent is on the same store. For example, /run/media/u/DISC/a gives
      // /run/media/u/DISC when /run/media/u lies on another store.
      for (Path parent = p.getParent(); parent != null; parent = parent.getParent()) {
        if (!Files.getFileStore(parent).equals(store)) {
          break;
        }
        last = parent;
      }
      return last;
    } catch (IOException e) {
      return p.getRoot();
    }
  }

  /**
   * Ejects the medium mounted at the path with the operating system's own tool; true when the tool
   * exits with 0.
   */
  public static boolean eject(Path path) {
    Path mount = mountPoint(path);
    // getRoot can return null; no command is run then.
    if (mount == null) {
      return false;
    }
    List<String> cmd;
    if (SystemInfo.isWindows) {
      // "E:\" becomes "E:". Anything that is not a single drive letter, such as a UNC root, is
      // refused below, so only two characters reach the PowerShell string.
      String drive = mount.toString().replace("\\", "");
      if (!drive.matches("[A-Za-z]:")) {
        return false;
      }
      // 17 is ssfDRIVES, the shell namespace folder holding the drives.
      cmd = List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
          "(New-Object -ComObject Shell.Application).Namespace(17).ParseName('" + drive
              + "').InvokeVerb('Eject')");
    } else if (SystemInfo.isMacOS) {
      cmd = List.of("diskutil", "eject", mount.toString());
    } else {
      cmd = List.of("eject", mount.toString());
    }
    // The 120 seconds leave room for the drive mechanism. A timeout gives -1, which counts as not
    // ejected.
    return run(cmd, 120) == 0;
  }

  /** Runs a command, logs its output and returns its exit code, or -1 on failure or timeout. */
  public static int run(List<String> cmd, long timeoutSeconds) {
    try {
      // Errors are merged into the output so that one read drains both streams.
      Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // The output is read on a thread of its own while the timeout runs, so a tool that hangs
      // with its output still open is stopped too.
      FutureTask<String> output = new FutureTask<>(() -> {
        try (InputStream in = process.getInputStream()) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      });
      Thread.ofVirtual().start(output);
      if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        LOGGER.warn("{} timed out", cmd.getFirst());
        return -1;
      }
      int code = process.exitValue();
      String out = output.get();
      if (StringUtil.hasText(out)) {
        LOGGER.info("{} (exit {}): {}", cmd.getFirst(), code, out.trim());
      }
      return code;
    } catch (IOException | ExecutionException e) {
      LOGGER.error("Cannot run {}", cmd.getFirst(), e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers still see it, and -1 is returned.
      Thread.currentThread().interrupt();
    }
    return -1;
  }
}
