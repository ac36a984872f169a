/*
 * Tests opening a DICOMDIR disc. OpenDisc.inFolder and onDrives choose between an index, loose
 * files and nothing. DicomDirImport.loadDicomDir turns the index into series, which are filled
 * only when LoadDicomDir runs. OpenDisc builds the report of what fell short. The disc helper
 * writes a four-image disc that the tests then damage by deleting a file, renaming a folder,
 * cutting the index or overwriting a record offset; DiscWatcherTest reuses it.
 */
package org.almelin.dicom.explorer.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadDicomDir;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.TestDicom;
import org.almelin.dicom.explorer.exp.DicomDirWriter;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.explorer.wado.LoadSeries;
import org.almelin.dicom.mf.SopInstance;

class OpenDiscTest {

  @TempDir
  Path dir;

  /** A disc folder with a DICOMDIR over two series of two images, numbered 2, 1 in file order. */
  static File disc(Path folder, String tag) throws IOException {
    // The writer gathers each image with its header and writes the DICOMDIR into the folder once
    // all four are added.
    DicomDirWriter writer = new DicomDirWriter(folder.toFile());
    for (int s = 1; s <= 2; s++) {
      for (int i = 1; i <= 2; i++) {
        // UIDs come from the tag: study "1.9.tag", series "1.9.tag.s", image "1.9.tag.s.i". The
        // value 3 - i gives IM1 the number 2 and IM2 the number 1, so number order is the reverse
        // of file order.
        Path f = TestDicom.of("Doe^" + tag, "P" + tag, "1.9." + tag, "1.9." + tag + "." + s,
            "1.9." + tag + "." + s + "." + i).set(0x00200013, "IS", String.valueOf(3 - i))
            .write(folder.resolve("DICOM/S" + s + "/IM" + i));
        writer.add(f.toFile(), StudyStore.readHeader(f));
      }
    }
    writer.write();
    return new File(folder.toFile(), "DICOMDIR");
  }

  @Test
  void aDicomDirWithOneFileMissingOpensTheRestAndReportsIt() throws Exception {
    disc(dir, "A");
    // With S2/IM1 gone, three of the four indexed images remain.
    Files.delete(dir.resolve("DICOM/S2/IM1"));
    // Discs often hold names in another case than their index.
    Files.move(dir.resolve("DICOM/S1"), dir.resolve("DICOM/s1"));

    OpenDisc.WithDicomDir found = assertInstanceOf(OpenDisc.WithDicomDir.class, OpenDisc.inFolder(dir.toFile()));
    DicomModel model = new DicomModel();
    DicomDirImport.Opened opened = DicomDirImport.loadDicomDir(found.dicomDir(), model, true, false);
    assertEquals(0, model.getChildren(null).size(), "nothing is loaded before LoadDicomDir runs");
    new LoadDicomDir(opened.series(), model, HangingProtocols.OpeningViewer.NONE).run();

    assertEquals(2, opened.series().size());
    // One listed image is missing, and it is the one named as the first missing.
    assertEquals(1, opened.unavailable());
    assertEquals("DICOM/S2/IM1", opened.firstUnavailable());
    assertFalse(opened.incomplete());
    // Three referenced images: the four in the index less the missing one.
    assertEquals(3, opened.referenced().size());
    int loaded = 0;
    for (LoadSeries s : opened.series()) {
      // Series 1 loads without errors, even though its files now sit under "s1" while the index
      // says "S1".
      assertTrue(s.get());
      assertEquals(0, s.errorCount());
      assertEquals(model.getSeries(s.getDicomSeries().getKey()), s.getDicomSeries());
      loaded += s.getDicomSeries().size();
    }
    assertEquals(3, loaded);
    List<String> first = opened.series().getFirst().getSeriesInstanceList().getSortedList().stream()
        .map(SopInstance::getSopInstanceUID).toList();
    // Sorting follows the numbers from disc(): 1.9.A.1.2 carries 1 and comes before 1.9.A.1.1,
    // which carries 2.
    assertEquals(List.of("1.9.A.1.2", "1.9.A.1.1"), first, "in instance-number order");
    assertEquals(3, OpenDisc.listedInstances(opened.series()).size());

    // The report is one line per message, joined by newlines: first the series count, then the
    // missing count with the first missing path.
    String report = OpenDisc.dicomDirShortfall(opened, 0);
    assertEquals(String.join("\n", MessageFormat.format(Messages.getString("OpenDisc.open.series"), 2),
        MessageFormat.format(Messages.getString("OpenDisc.partial.dicomdir"), 1, "DICOM/S2/IM1")), report);
  }

  /**
   * A disc made by dcmtk's dcmmkdir: two patients, the first with two series, the second of which
   * is recorded first.
   */
  @Test
  void aDicomDirWrittenByAnotherProgramOpensEveryPatientSeriesAndImage() throws Exception {
    File folder = new File(OpenDiscTest.class.getResource("/disc").toURI());
    OpenDisc.WithDicomDir found = assertInstanceOf(OpenDisc.WithDicomDir.class, OpenDisc.inFolder(folder));
    DicomModel model = new DicomModel();
    DicomDirImport.Opened opened = DicomDirImport.loadDicomDir(found.dicomDir(), model, true, false);
    new LoadDicomDir(opened.series(), model, HangingProtocols.OpeningViewer.NONE).run();

    assertFalse(opened.incomplete());
    assertEquals(0, opened.unavailable());
    assertEquals(4, opened.referenced().size());
    // Maps patient ID plus study UID to a map of series UID to image count, so the comparison
    // ignores the order in which the model returns groups.
    Map<String, Map<String, Integer>> opens = new TreeMap<>();
    for (MediaSeriesGroup patient : model.getChildren(null)) {
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        for (MediaSeriesGroup series : model.getChildren(study)) {
          opens.computeIfAbsent(patient.getTagValue(Tag.PatientID) + " " + study.getTagValue(Tag.StudyInstanceUID),
              k -> new TreeMap<>()).put(series.getTagValue(Tag.SeriesInstanceUID) + "",
              ((MediaSeries<?>) series).size());
        }
      }
    }
    // D001 has series of 2 and 1 images and D002 one of 1, four images in all, matching referenced
    // and listedInstances.
    assertEquals(Map.of("D001 1.2.9.1", Map.of("1.2.9.1.1", 2, "1.2.9.1.2", 1),
        "D002 1.2.9.2", Map.of("1.2.9.2.1", 1)), opens);
    assertEquals(4, OpenDisc.listedInstances(opened.series()).size());
  }

  @Test
  void aCutOrInconsistentIndexIsIncomplete() throws Exception {
    File dicomDir = disc(dir, "B");
    byte[] whole = Files.readAllBytes(dicomDir.toPath());
    // Byte positions of the four IMAGE records in record order: images[2] is the first image of
    // series 2 and images[3] the last image overall.
    long[] images;
    try (DicomInputStream in = new DicomInputStream(dicomDir)) {
      in.readFileMetaInformation();
      images = in.readDataset().getSequence(Tag.DirectoryRecordSequence).stream()
          .filter(r -> "IMAGE".equals(r.getString(Tag.DirectoryRecordType))).mapToLong(Attributes::getItemPosition)
          .toArray();
    }

    // Cutting 20 bytes before the last image record drops that record: both series are still
    // linked, and three images are referenced.
    Files.write(dicomDir.toPath(), Arrays.copyOf(whole, (int) images[3] - 20));
    DicomDirImport.Opened cut = DicomDirImport.loadDicomDir(dicomDir, new DicomModel(), true, false);
    assertTrue(cut.incomplete());
    assertEquals(2, cut.series().size(), "what the cut index still links is opened");
    assertEquals(3, cut.referenced().size());
    assertTrue(OpenDisc.dicomDirShortfall(cut, 0).endsWith(Messages.getString("OpenDisc.partial.index")));

    // The last image's next-record offset (the record's first element) pointing back to the
    // series' first image makes a loop; pointing nowhere breaks the chain.
    for (long target : new long[] {images[2], 12345}) {
      // Each case starts from the intact bytes, so only one change is present at a time.
      Files.write(dicomDir.toPath(), whole);
      try (RandomAccessFile f = new RandomAccessFile(dicomDir, "rw")) {
        // 16 bytes past the item position is where the 4-byte offset value is overwritten, in
        // little-endian order.
        f.seek(images[3] + 16);
        f.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) target).array());
      }
      DicomDirImport.Opened bad = DicomDirImport.loadDicomDir(dicomDir, new DicomModel(), true, false);
      assertTrue(bad.incomplete());
      // Both broken chains still reach all four images, yet the index is marked incomplete.
      assertEquals(4, bad.referenced().size());
    }
  }

  @Test
  void aFolderOpensItsDicomDirOrItsLooseFiles() throws Exception {
    Path loose = Files.createDirectories(dir.resolve("loose"));
    // An empty folder has no DICOMDIR, so it opens as loose files.
    assertEquals(new OpenDisc.Loose(loose.toFile()), OpenDisc.inFolder(loose.toFile()));
    // A chosen folder counts as a disc: a DICOMDIR one level down is found.
    File nested = disc(dir.resolve("cd/PATIENT"), "C");
    assertEquals(new OpenDisc.WithDicomDir(nested), OpenDisc.inFolder(dir.resolve("cd").toFile()));

    // On the drives: a DICOMDIR wins, searched from the last root, and a writable one only on a disc.
    File onDisc = dir.resolve("cd").toFile();
    // disc() leaves this DICOMDIR writable, so on a root that is not a disc it is not taken.
    File writable = disc(dir.resolve("usb"), "D").getParentFile();
    // The predicate marks which roots are discs. Only onDisc is one, so the writable DICOMDIR on
    // the last root is passed over and the nested index is chosen.
    assertEquals(new OpenDisc.WithDicomDir(nested), OpenDisc.onDrives(List.of(onDisc, writable), onDisc::equals));
    // The only disc here is loose, and it has no DICOMDIR, so it is returned as loose files.
    assertEquals(new OpenDisc.Loose(loose.toFile()),
        OpenDisc.onDrives(List.of(writable, loose.toFile()), loose.toFile()::equals));
    // No root is a disc, so neither folder qualifies.
    assertInstanceOf(OpenDisc.NotFound.class, OpenDisc.onDrives(List.of(writable, loose.toFile()), r -> false));
  }
}
