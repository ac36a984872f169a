/*
 * Imports folders, zips, damaged zips, non-DICOM pictures and repeat files into a StudyStore under
 * a temp root, and checks the Report counts and the folders left on disk. Each study must end up
 * in one folder under the root. A zip cut short is salvaged entry by entry and reported as cut. A
 * file that repeats a stored object is held, and a clashing one is moved into a dot-named
 * quarantine folder. folderSizes and zip are the helpers that inspect the root and write archives.
 */
package org.almelin.dicom.explorer.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.dicom.explorer.TestDicom;

/** Importing files, folders, zips and pictures into the store. */
class LibraryImportTest {

  @TempDir Path tmp;

  static TestDicom ct(String name, String study, String sop) {
    // Every object gets patient number M1 and a series UID made of the study UID plus ".1".
    return TestDicom.of(name, "M1", study, study + ".1", sop);
  }

  static LibraryImport.Report run(StudyStore store, Path... paths) throws IOException {
    return new LibraryImport(store, () -> false)
        .run(Arrays.stream(paths).map(Path::toFile).toList(), true);
  }

  /** Study folders under the root, with their file counts. */
  static List<Long> folderSizes(Path root) throws IOException {
    try (Stream<Path> s = Files.list(root)) {
      // Dot-named folders such as the quarantine are skipped. Counts are sorted, so the check
      // ignores folder names and order.
      return s.filter(p -> !p.getFileName().toString().startsWith(".")).map(p -> {
        try (Stream<Path> f = Files.list(p)) {
          return f.count();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }).sorted().toList();
    }
  }

  static void zip(Path zip, TestDicom... objects) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      for (int i = 0; i < objects.length; i++) {
        // Entries are named dir/IM0, dir/IM1 and so on, with no file extension.
        out.putNextEntry(new ZipEntry("dir/IM" + i));
        out.write(objects[i].bytes());
        out.closeEntry();
      }
    }
  }

  @Test
  void foldersZipsCutZipsAndPicturesLandOneFolderPerStudy() throws IOException {
    StudyStore store = new StudyStore(tmp.resolve("root"), true);
    Path in = tmp.resolve("in");
    // Two instances of study 1.2.1, one in a subfolder and without an extension, and one of study
    // 1.2.2: 3 stored, in folders of 1 and 2 files.
    ct("DOE^JOHN", "1.2.1", "1.2.1.1.1").write(in.resolve("a/1.dcm"));
    ct("DOE^JOHN", "1.2.1", "1.2.1.1.2").write(in.resolve("a/sub/2"));
    ct("ROE^JANE", "1.2.2", "1.2.2.1.1").write(in.resolve("b.dcm"));
    LibraryImport.Report folder = run(store, in);
    assertEquals(3, folder.stored());
    assertEquals(List.of(1L, 2L), folderSizes(store.root()));

    zip(tmp.resolve("z.zip"), ct("ZED^ANN", "1.2.3", "1.2.3.1.1"), ct("ZED^ANN", "1.2.3", "1.2.3.1.2"));
    assertEquals(2, run(store, tmp.resolve("z.zip")).stored());
    assertEquals(List.of(1L, 2L, 2L), folderSizes(store.root()));

    // The second entry is cut off with the directory: the first is salvaged.
    Path cut = tmp.resolve("cut.zip");
    zip(cut, ct("CUT^AL", "1.2.4", "1.2.4.1.1"), ct("CUT^AL", "1.2.4", "1.2.4.1.2"));
    byte[] whole = Files.readAllBytes(cut);
    // A ZIP local file header is 30 bytes before the entry name, so this is where the second entry
    // starts.
    int second = TestDicom.indexOf(whole, "dir/IM1".getBytes()) - 30;
    // Keeps the second entry's header, its 7-byte name and 23 bytes of data, then drops the rest,
    // including the central directory.
    Files.write(cut, Arrays.copyOf(whole, second + 60));
    LibraryImport.Report salvaged = run(store, cut);
    // The first entry is stored and the second, broken one counts as failed.
    assertEquals(List.of(1, 1), List.of(salvaged.stored(), salvaged.failed()));
    assertEquals(1, salvaged.archivesCut());
    assertEquals("cut.zip", salvaged.firstCut());
    assertEquals(List.of(1L, 1L, 2L, 2L), folderSizes(store.root()));

    // These bytes are not a DICOM object; the import reports them as a picture.
    Path png = Files.write(tmp.resolve("p.png"), new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0});
    LibraryImport.Report picture = run(store, png);
    assertEquals(List.of(png), picture.pictures());
    assertEquals(1, picture.notDicom());
    // The picture adds to the not-DICOM count without counting as a DICOM object.
    assertEquals(0, picture.dicomObjects());

    // An empty zip chosen by itself is refused; the store itself is never imported.
    zip(tmp.resolve("empty.zip"));
    assertEquals(1, run(store, tmp.resolve("empty.zip")).archivesRefused());
    // Pointing the import at the store's own root imports nothing.
    assertEquals(0, run(store, store.root()).dicomObjects());
  }

  @Test
  void sameFileIsHeldAndAnotherPatientInTheStudyIsQuarantined() throws IOException {
    StudyStore store = new StudyStore(tmp.resolve("root"), true);
    Path one = ct("DOE^JOHN", "1.2.1", "1.2.1.1.1").write(tmp.resolve("1.dcm"));
    assertEquals(1, run(store, one).stored());
    LibraryImport.Report again = run(store, one);
    // Importing the same file again stores nothing, counts it as already held, and raises no
    // conflict.
    assertEquals(List.of(0, 1, 0), List.of(again.stored(), again.alreadyHeld(), again.conflicts()));

    // Another patient under the same study UID is one conflict.
    Path other = ct("DOE^JANE", "1.2.1", "1.2.1.1.2").write(tmp.resolve("2.dcm"));
    // The same SOP UID with a different study description is the other conflict.
    Path changed = ct("DOE^JOHN", "1.2.1", "1.2.1.1.1").set(0x00081030, "LO", "Other")
        .write(tmp.resolve("3.dcm"));
    LibraryImport.Report clash = run(store, other, changed);
    assertEquals(2, clash.conflicts());
    assertEquals(0, clash.stored());
    try (Stream<Path> q = Files.list(store.root().resolve(".quarantine"))) {
      assertEquals(2, q.count());
    }
    // The store still holds only the original one-file study folder; the quarantine is skipped by
    // its dot name.
    assertEquals(List.of(1L), folderSizes(store.root()));
  }
}
