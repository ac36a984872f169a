/*
 * Checks that the disc watcher opens only a disc that appears while it is running and enabled.
 * Each fake disc is a folder under /mnt built by OpenDiscTest.disc, with its DICOMDIR made
 * read-only. One disc is put in before the watcher starts, one while it is disabled, and one after
 * it is enabled again. The watcher's state is static, so the finally block stops it and re-enables
 * it, and makes each DICOMDIR writable again before the folders are deleted.
 */
package org.almelin.dicom.explorer.imp;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.DiscDriveTest;

class DiscWatcherTest {

  /**
   * The watcher only looks at the system's mount folders, so the discs are folders in /mnt with a
   * read-only DICOMDIR (how a disc looks when it is not known to be one).
   */
  @Test
  void opensADiscPutInLaterButNotOnePresentAtStartNorOnePutInWhileOff() throws Exception {
    Path mnt = Path.of("/mnt");
    Assumptions.assumeTrue(Files.isWritable(mnt), "/mnt is not writable here");
    // Unique, so the discs of another run on this machine are told apart.
    long pid = ProcessHandle.current().pid();
    String id = "disc-test-" + pid + "-";
    List<Path> discs = new ArrayList<>();
    List<File> locked = new ArrayList<>();
    DicomModel model = new DicomModel();
    try {
      insert(mnt.resolve(id + "present"), "P" + pid, discs, locked);
      DiscWatcher.setEnabled(true);
      DiscWatcher.start(model);
      // The half second gives the first look time to record the present disc as already there, so
      // it is never opened.
      Thread.sleep(500);
      DiscWatcher.setEnabled(false);
      insert(mnt.resolve(id + "off"), "O" + pid, discs, locked);
      // A look runs every 3 s.
      Thread.sleep(4500);
      DiscWatcher.setEnabled(true);
      insert(mnt.resolve(id + "later"), "L" + pid, discs, locked);
      // Polls at most 150 times 100 ms, 15 s in all, for the second series of the later disc;
      // series UIDs follow disc(), "1.9." + tag + "." + series number.
      for (int i = 0; i < 150 && model.getSeries("1.9.L" + pid + ".2") == null; i++) {
        Thread.sleep(100);
      }
      assertNotNull(model.getSeries("1.9.L" + pid + ".1"));
      assertNotNull(model.getSeries("1.9.L" + pid + ".2"));
      assertNull(model.getSeries("1.9.P" + pid + ".1"));
      assertNull(model.getSeries("1.9.O" + pid + ".1"));
    } finally {
      DiscWatcher.stop();
      // Left enabled so that later tests start from the same static state.
      DiscWatcher.setEnabled(true);
      for (File f : locked) {
        DiscDriveTest.writable(f);
      }
      discs.forEach(FileUtil::recursiveDelete);
    }
  }

  /**
   * The folder is listed for deletion before it is built, so a failure halfway still gets it
   * cleaned up.
   */
  private static void insert(Path root, String tag, List<Path> discs, List<File> locked) throws Exception {
    discs.add(root);
    File dicomDir = OpenDiscTest.disc(root, tag);
    locked.add(dicomDir);
    DiscDriveTest.readOnly(dicomDir);
  }
}
