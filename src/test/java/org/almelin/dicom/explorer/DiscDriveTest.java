/*
 * Checks DiscDrive's DICOMDIR lookup rules and its process runner, using real folders and files in
 * a temporary directory. The readOnly and writable helpers must be used as a pair. A file made
 * immutable with chattr stays that way after the test unless writable clears the flag, so the
 * checks that need a read-only file sit in a try with writable in the finally. The eject check
 * runs only where no eject tool is installed.
 */
package org.almelin.dicom.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DiscDriveTest {

  @TempDir
  Path dir;

  /**
   * Makes the file read-only for this process; as root only the immutable flag does (undo it with
   * {@link #writable}). Skips the test where neither works.
   */
  public static void readOnly(File file) throws IOException, InterruptedException {
    // setWritable(false, false) clears write permission for all users. Root can still write, so
    // canWrite stays true there, and the immutable flag is tried next.
    file.setWritable(false, false);
    if (file.canWrite()) {
      // The chattr exit code is ignored; canWrite afterwards decides whether it worked.
      new ProcessBuilder("chattr", "+i", file.getPath()).redirectErrorStream(true).start().waitFor();
    }
    Assumptions.assumeFalse(file.canWrite(), "cannot make a file read-only here");
  }

  public static void writable(File file) throws IOException, InterruptedException {
    // Clears the immutable flag before restoring write permission. A chattr failure, such as on a
    // file whose flag was never set, is ignored.
    new ProcessBuilder("chattr", "-i", file.getPath()).redirectErrorStream(true).start().waitFor();
    file.setWritable(true);
  }

  @Test
  void dicomDirsAreFoundOnlyWhereTheRulesAllow() throws Exception {
    File root = Files.createDirectories(dir.resolve("root")).toFile();
    File sub = Files.createDirectories(dir.resolve("root/B")).toFile();
    Files.createDirectories(dir.resolve("root/A"));
    Files.createDirectories(dir.resolve("root/B/C"));
    // The lower-case name one level down must be found, and the upper-case one two levels down
    // never, so depth is what tells them apart.
    File inSub = Files.write(dir.resolve("root/B/dicomdir"), new byte[1]).toFile();
    Files.write(dir.resolve("root/B/C/DICOMDIR"), new byte[1]);

    // On a disc, the first first-level folder holding one; never deeper.
    assertEquals(inSub, DiscDrive.findDiscDicomDir(root, true));
    assertNull(DiscDrive.findDiscDicomDir(root, false));
    // Seen from the temporary folder, root is first-level and B is second-level, so no file
    // qualifies.
    assertNull(DiscDrive.findDiscDicomDir(dir.toFile(), true));
    // Off a disc a writable DICOMDIR is refused, a read-only one taken.
    assertNull(DiscDrive.findReadOnlyDicomDir(sub));
    assertNull(DiscDrive.findDiscDicomDir(sub));
    readOnly(inSub);
    try {
      assertEquals(inSub, DiscDrive.findReadOnlyDicomDir(sub));
      assertEquals(inSub, DiscDrive.findDiscDicomDir(sub));
    } finally {
      writable(inSub);
    }
  }

  @Test
  void ejectIsFalseWhenTheToolFails() {
    // run returns the tool's exit code. A missing executable and a run longer than the timeout in
    // the second argument both give -1.
    assertEquals(3, DiscDrive.run(List.of("sh", "-c", "exit 3"), 10));
    assertEquals(-1, DiscDrive.run(List.of(dir.resolve("no-such-tool").toString()), 10));
    // A tool that hangs with its output still open, as on a stuck drive, is stopped at the timeout.
    assertEquals(-1, DiscDrive.run(List.of("sleep", "5"), 1));
    // Only where no eject tool is installed: one would act on the drive holding this folder.
    boolean installed = Path.of("/usr/bin/eject").toFile().exists() || Path.of("/bin/eject").toFile().exists();
    Assumptions.assumeFalse(installed, "an eject tool is installed");
    assertFalse(DiscDrive.eject(dir));
  }
}
