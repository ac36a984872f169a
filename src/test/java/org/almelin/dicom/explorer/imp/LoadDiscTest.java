/*
 * Checks LoadDisc.copy on a small disc tree. The two images under DICOM are copied. Both DICOMDIR
 * files and viewer.exe are left out without counting as failures. The symbolic link is not copied
 * and counts as the one failure.
 */
package org.almelin.dicom.explorer.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadDiscTest {

  @TempDir
  Path dir;

  @Test
  void copyTakesTheTreeButTheIndexAndSkippedNamesAndCountsALinkAsFailed() throws Exception {
    Path disc = dir.resolve("disc");
    Files.createDirectories(disc.resolve("DICOM/ST1"));
    Files.write(disc.resolve("DICOM/ST1/IM1"), new byte[300]);
    Files.write(disc.resolve("DICOM/IM2"), new byte[100]);
    Files.write(disc.resolve("DICOMDIR"), new byte[10]);
    Files.write(disc.resolve("DICOM/DICOMDIR"), new byte[10]);
    Files.write(disc.resolve("viewer.exe"), new byte[10]);
    Files.createSymbolicLink(disc.resolve("link"), disc.resolve("DICOM/IM2"));
    Path copy = Files.createDirectories(dir.resolve("copy"));
    List<Integer> progress = new ArrayList<>();

    // Progress values are collected in order, and the cancel check always answers false.
    LoadDisc.Copied copied = LoadDisc.copy(disc, copy, progress::add, () -> false);

    // Two files copied and one failed, the first failure named by its relative path "link".
    assertEquals(new LoadDisc.Copied(2, 1, "link"), copied);
    assertEquals(300, Files.size(copy.resolve("DICOM/ST1/IM1")));
    assertEquals(100, Files.size(copy.resolve("DICOM/IM2")));
    try (var all = Files.walk(copy)) {
      assertEquals(2, all.filter(Files::isRegularFile).count());
    }
    assertFalse(Files.exists(copy.resolve("link")));
    assertEquals(100, progress.getLast());
    assertEquals(0, progress.getFirst());
    // The report names the first failure with what was copied.
    assertTrue(OpenDisc.copyShortfall(copied).contains("link"));
  }
}
