/*
 * Tests a full IndexScanner walk over a temporary tree, then a second walk that reuses earlier
 * rows, then a cancelled walk. Files come from Fx.dicom, dated a minute back, so only fresh.dcm
 * counts as just written.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexScannerTest {
  @TempDir Path root;

  private static List<String> where(List<IndexedFile> files) {
    // Keeps the text after the last '/', so the zip member "good.zip!/IMG1" shows as "IMG1".
    return files.stream().map(f -> f.location().substring(f.location().lastIndexOf('/') + 1)).sorted().toList();
  }

  @Test
  void aWalkIndexesDicomFilesAndZipMembersOnly() throws Exception {
    Fx.dicom(root.resolve("a.dcm"), "1.1", "1.1.1");
    Fx.dicom(root.resolve("sub/b"), "1.1", "1.1.2");
    Fx.dicom(root.resolve("good.zip"), "2.2", "2.2.1");
    Fx.dicom(root.resolve(".git/h.dcm"), "3.1", "3.1.1");
    Fx.dicom(root.resolve("node_modules/n.dcm"), "3.2", "3.2.1");
    Fx.dicom(root.resolve("Program Files/p.dcm"), "3.3", "3.3.1");
    Fx.dicom(root.resolve("DICOMDIR"), "3.4", "3.4.1");
    Fx.dicom(root.resolve("x.rar"), "3.5", "3.5.1");
    Fx.dicom(root.resolve("notes.txt"), "", "4.1");
    Files.setLastModifiedTime(Files.writeString(root.resolve("broken.zip"), "not a zip"),
        Files.getLastModifiedTime(root.resolve("a.dcm")));
    // Just written: still being copied, left for the next scan.
    Files.write(root.resolve("fresh.dcm"), Files.readAllBytes(root.resolve("a.dcm")));
    // No earlier rows, the current time in milliseconds, and a cancel check that is always false.
    IndexScanner.Result r = new IndexScanner(List.of(), System.currentTimeMillis(), () -> false, null).scan(List.of(root));
    // Left out are the files under .git, node_modules and Program Files, the DICOMDIR file, the
    // zip's A/DICOMDIR member, notes.txt with its empty study UID, and fresh.dcm.
    assertEquals(List.of("IMG1", "a.dcm", "b"), where(r.files()));
    assertEquals(root.resolve("good.zip") + "!/IMG1",
        r.files().stream().filter(IndexedFile::inArchive).findFirst().orElseThrow().location());
    // Only the unreadable archive and the .rar are reported; the skipped folders and files are
    // not.
    assertEquals(List.of("broken.zip", "x.rar"), r.notIndexed().stream().map(s -> Path.of(s).getFileName().toString())
        .sorted().toList());
    List<StudyEntry> studies = StudyEntry.of(r.files(), true);
    // Study 1.1 holds a.dcm and b, two images; study 2.2 holds the zip member, one image.
    assertEquals(List.of(2, 1), studies.stream().map(StudyEntry::imageCount).sorted().toList().reversed());

    // Unchanged files carry their rows over unread; rows marked READ_AGAIN are read again.
    List<IndexedFile> before = new ArrayList<>();
    for (IndexedFile f : r.files()) {
      // Each row is copied with the patient name "KEPT", so carried rows can be told from reread
      // ones, and b's modified time becomes READ_AGAIN.
      before.add(new IndexedFile(f.location(), f.size(), f.location().endsWith("b") ? IndexedFile.READ_AGAIN
          : f.modified(), f.studyUid(), f.seriesUid(), f.sopUid(), f.modality(), "KEPT", f.patientId(), null, null,
          null, null, null));
    }
    IndexScanner.Result again = new IndexScanner(before, System.currentTimeMillis(), () -> false, null).scan(List.of(root));
    assertEquals(List.of("IMG1:KEPT", "a.dcm:KEPT", "b:DOE^JOHN"), again.files().stream()
        .map(f -> where(List.of(f)).getFirst() + ":" + f.patientName()).sorted().toList());
    // The cancel check answers true at once, so nothing is indexed.
    assertEquals(List.of(), new IndexScanner(List.of(), System.currentTimeMillis(), () -> true, null)
        .scan(List.of(root)).files(), "a cancelled scan finds nothing");
  }
}
