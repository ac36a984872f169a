/*
 * Runs LoadLocalDicom, PatientIndexService and LocalOpen on files that TestDicom builds in a
 * temporary folder, then checks what lands in a DicomModel: the patient/study/series tree, the
 * events fired, the problems text and the handling of zip extraction. Most loads run synchronously
 * through run(). The index service and LocalOpen queue their work on DicomModel.LOADING_EXECUTOR,
 * so those tests call drain before asserting. The executor, the zip temporary folder and the study
 * library are shared across the process, so checks on them compare counts taken before and after.
 */
package org.almelin.dicom.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.explorer.ObservableEvent.BasicAction;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.dicom.codec.DicomSpecialElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.HangingProtocols.OpeningViewer;
import org.almelin.dicom.explorer.imp.LocalOpen;
import org.almelin.dicom.explorer.index.IndexedFile;
import org.almelin.dicom.explorer.index.PatientGrouper;
import org.almelin.dicom.explorer.index.PatientIndexService;
import org.almelin.dicom.explorer.index.StudyEntry;
import org.almelin.dicom.explorer.library.StudyLibrary;

class LoadLocalDicomTest {
  /**
   * Study UIDs; each series UID appends .n to its study UID and each instance UID appends .n to
   * its series UID.
   */
  private static final String S1 = "1.2.826.0.1.1";
  private static final String S2 = "1.2.826.0.1.2";
  private static final String HIDDEN = "1.2.826.0.1.3";
  /**
   * Its file count is taken before and after refused archives, to show nothing extracted is left
   * in it.
   */
  private static final Path ZIP_TEMP = AppProperties.buildAccessibleTempDirectory("tmp", "zip");

  @TempDir
  Path tmp;

  /** Patient 1: a CT series of two images and a PR; patient 2 (same name, other ID): one image; and what is passed over. */
  private static Path twoPatients(Path dir) throws IOException {
    TestDicom.of("Doe^Ann", "1", S1, S1 + ".1", S1 + ".1.1").write(dir.resolve("a/1.dcm"));
    // Implicit VR, so one series mixes both encodings.
    TestDicom.of("Doe^Ann", "1", S1, S1 + ".1", S1 + ".1.2").implicit().write(dir.resolve("a/2.dcm"));
    // No pixel data and a different SOP class, so assertTwoPatients expects it as a
    // DicomSpecialElement, not as an image.
    TestDicom.of("Doe^Ann", "1", S1, S1 + ".2", S1 + ".2.1").set(Tag.Modality, "CS", "PR")
        .set(Tag.SOPClassUID, "UI", "1.2.840.10008.5.1.4.1.1.11.1").noPixels().write(dir.resolve("a/b/pr"));
    // Same patient name as patient 1 but a different ID, so the tree must keep two separate
    // patient nodes.
    TestDicom.of("Doe^Ann", "2", S2, S2 + ".1", S2 + ".1.1").write(dir.resolve("c/IMG"));
    // Lies under __MACOSX with a ._ prefix; assertTwoPatients requires that this study never
    // appears.
    TestDicom.of("Hid^Den", "3", HIDDEN, HIDDEN + ".1", HIDDEN + ".1.1").write(dir.resolve("__MACOSX/a/._1.dcm"));
    // Not DICOM. The recursive load still reports no problems, so files like this are passed over
    // silently.
    Files.writeString(dir.resolve("readme.txt"), "not DICOM");
    return dir;
  }

  /**
   * Checks the tree built from twoPatients. It expects two patient nodes, study S1 under patient
   * ID 1 with two series, and both CT images in one series. The PR must be wrapped as a special
   * element, and S2's single image must be a plain element backed by an existing file. There must
   * be no node for the hidden study.
   */
  private static void assertTwoPatients(DicomModel model) {
    assertEquals(2, model.getChildren(null).size());
    MediaSeriesGroup study1 = model.getStudyNode(S1);
    assertEquals("1", model.getParent(study1, DicomModel.patient).getTagValue(Tag.PatientID));
    assertEquals(2, model.getChildren(study1).size());
    assertEquals(2, model.getSeries(S1 + ".1").size());
    assertSame(model.getStudyNode(S2), model.getParent(model.getSeries(S2 + ".1"), DicomModel.study));
    MediaElement pr = model.getSeries(S1 + ".2").copyOfMedias(null, null).getFirst();
    assertEquals(S1 + ".2.1",
        assertInstanceOf(DicomSpecialElement.class, pr).getMediaReader().getDicomObject().getString(Tag.SOPInstanceUID));
    MediaElement image = model.getSeries(S2 + ".1").copyOfMedias(null, null).getFirst();
    assertFalse(image instanceof DicomSpecialElement);
    assertEquals(S2 + ".1.1", TagD.getTagValue(image, Tag.SOPInstanceUID, String.class));
    assertTrue(Files.isRegularFile(image.getFileCache().getOriginalFile().orElseThrow()));
    assertNull(model.getStudyNode(HIDDEN));
  }

  /**
   * Uses no opening viewer and runs on the calling thread, so the model is complete when this
   * returns.
   */
  private static LoadLocalDicom load(DicomModel model, boolean recursive, Path... paths) {
    LoadLocalDicom load = new LoadLocalDicom(Stream.of(paths).map(Path::toFile).toArray(File[]::new), recursive, model,
        OpeningViewer.NONE);
    load.run();
    return load;
  }

  private static void zip(Path dir, Path zip) throws IOException {
    // Entry names are relative to dir and use forward slashes, so a/1.dcm becomes entry a/1.dcm on
    // any platform.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> walk = Files.walk(dir)) {
      for (Path p : walk.filter(Files::isRegularFile).toList()) {
        out.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
        out.write(Files.readAllBytes(p));
      }
    }
  }

  /** Waits until the loads queued so far, and those they queue, have run. */
  private static void drain() throws Exception {
    // Relies on tasks running in submission order. The first empty task ends after the loads
    // already queued, and the second after any loads those queued. A third level would not be
    // waited for, and get fails after 30 seconds instead of hanging.
    DicomModel.LOADING_EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
    DicomModel.LOADING_EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
  }

  private static long zipTemps() throws IOException {
    // The folder may not exist before any zip has been opened; it then counts as empty.
    if (!Files.isDirectory(ZIP_TEMP)) {
      return 0;
    }
    try (Stream<Path> list = Files.list(ZIP_TEMP)) {
      return list.count();
    }
  }

  @Test
  void folderAndZipOfTwoPatientsLoadIntoTheTree() throws Exception {
    Path dir = twoPatients(tmp.resolve("in"));
    DicomModel model = new DicomModel();
    List<ObservableEvent> events = new ArrayList<>();
    model.addPropertyChangeListener(e -> events.add((ObservableEvent) e));
    // Without recursion only the folder's own files are read: nothing here.
    load(model, false, dir);
    assertTrue(model.getChildren(null).isEmpty());
    // Drops the events of the empty load, so the list below covers only the recursive one.
    events.clear();

    LoadLocalDicom load = load(model, true, dir);
    assertTwoPatients(model);
    assertNull(load.problems());
    // The recursive load fires exactly one start, four ADD events and one stop, and the start
    // carries the loader itself as its new value.
    assertEquals(List.of(BasicAction.LOADING_START, BasicAction.ADD, BasicAction.ADD, BasicAction.ADD, BasicAction.ADD,
        BasicAction.LOADING_STOP), events.stream().map(ObservableEvent::getActionCommand).toList());
    assertSame(load, events.getFirst().getNewValue());
    // Loading the same objects again adds nothing.
    load(model, true, dir);
    // Still two instances after the second load, so loading the same files again does not add
    // duplicates.
    assertEquals(2, model.getSeries(S1 + ".1").size());

    events.clear();
    // close empties the tree, counts one close and fires REMOVE as its last event.
    model.close();
    assertTrue(model.getChildren(null).isEmpty());
    assertNull(model.getStudyNode(S1));
    assertEquals(1, model.closeCount());
    assertEquals(BasicAction.REMOVE, events.getLast().getActionCommand());

    Path zip = tmp.resolve("two.zip");
    zip(dir, zip);
    // A zip is read fully, subfolders included, even with recursive set to false; the whole
    // two-patient tree is expected from it.
    assertNull(load(model, false, zip).problems());
    assertTwoPatients(model);
    Path extracted = model.getSeries(S2 + ".1").copyOfMedias(null, null).getFirst().getFileCache().getOriginalFile()
        .orElseThrow();
    // Images from the zip point to an extracted copy, not to the source folder.
    assertFalse(extracted.startsWith(dir));
    // The extracted files go with the model's content.
    model.close();
    assertFalse(Files.exists(extracted));
  }

  /** A raw dataset, without preamble nor meta group, in explicit VR big endian. */
  private static byte[] rawBigEndian(String study, String series, String sop) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Elements go in ascending tag order, so 00080018 comes before 0020000D, which comes before
    // 0020000E.
    for (String[] e : new String[][] {{"00080018", sop}, {"0020000D", study}, {"0020000E", series}}) {
      // UI values must have even length, so an odd one gets a NUL: a 17-character UID is written
      // as 18 bytes.
      String value = e[1].length() % 2 == 0 ? e[1] : e[1] + '\0';
      // ByteBuffer writes big endian by default, so tag 00080018 becomes bytes 00 08 00 18,
      // followed by 'U', 'I' and a 2-byte length.
      out.writeBytes(ByteBuffer.allocate(8).putInt(Integer.parseUnsignedInt(e[0], 16)).put((byte) 'U').put((byte) 'I')
          .putShort((short) value.length()).array());
      out.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
    }
    return out.toByteArray();
  }

  @Test
  void rawBigEndianFileLoadsAndDamagedFileIsOneReadError() throws Exception {
    Path dir = tmp.resolve("in");
    TestDicom.of("Good^One", "7", S1, S1 + ".1", S1 + ".1.1").write(dir.resolve("good"));
    Files.write(dir.resolve("raw"), rawBigEndian(S2, S2 + ".1", S2 + ".1.1"));
    byte[] bytes = TestDicom.of("Damaged^File", "7", S1, S1 + ".1", S1 + ".1.2").bytes();
    // Latin-1 maps each byte to one char, so indexOf gives a byte offset. The cut falls three
    // bytes into the patient name, leaving a header that runs past the end of the file.
    int cut = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Damaged") + 3;
    Files.write(dir.resolve("damaged"), java.util.Arrays.copyOf(bytes, cut));
    DicomModel model = new DicomModel();
    LoadLocalDicom load = load(model, true, dir);
    // The damaged file shares series S1 + ".1" with the good one, yet the series holds only the
    // good instance.
    assertEquals(1, model.getSeries(S1 + ".1").size());
    assertEquals(1, model.getSeries(S2 + ".1").size());
    // The single unreadable file gives the readErrors message with a count of 1 and its name; the
    // raw big-endian file is not among them.
    assertEquals(MessageFormat.format(Messages.getString("LoadLocalDicom.readErrors"), 1, "damaged"), load.problems());

    LoadLocalDicom quiet = new LoadLocalDicom(new File[] {dir.toFile()}, true, model, OpeningViewer.NONE)
        .withReadErrorsReportedByLibrary();
    quiet.run();
    assertNull(quiet.problems());
  }

  /** Sets the uncompressed size the central directory declares for every entry. */
  private static void declare(Path zip, long size) throws IOException {
    // Looks for each central directory header signature, PK followed by bytes 1 and 2.
    byte[] b = Files.readAllBytes(zip);
    // The i + 28 bound keeps the four size bytes at offsets 24 to 27 inside the array.
    for (int i = 0; i + 28 <= b.length; i++) {
      if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) {
        for (int k = 0; k < 4; k++) {
          // Writes the uncompressed size at offset 24, little endian: a size of 10 becomes 0A 00
          // 00 00.
          b[i + 24 + k] = (byte) (size >>> (8 * k));
        }
      }
    }
    Files.write(zip, b);
  }

  @Test
  void zipBombAndEntryLargerThanDeclaredAreRefusedAndAZipInAZipIsNotUnpacked() throws Exception {
    Path dir = twoPatients(tmp.resolve("in"));
    Path bomb = tmp.resolve("bomb.zip");
    zip(dir, bomb);
    // 3L << 30 declares 3 GiB per entry, far more than the small files actually stored.
    declare(bomb, 3L << 30);
    Path lying = tmp.resolve("lying.zip");
    zip(dir, lying);
    // Declares 10 bytes per entry, fewer than each stored file really holds.
    declare(lying, 10);
    long temps = zipTemps();
    DicomModel model = new DicomModel();
    // Both archives are refused and named together, in the order given. Nothing is loaded and no
    // extracted file remains.
    LoadLocalDicom load = load(model, false, bomb, lying);
    assertEquals(MessageFormat.format(Messages.getString("LoadLocalDicom.archives"), 2, "bomb.zip, lying.zip"),
        load.problems());
    assertTrue(model.getChildren(null).isEmpty());
    assertEquals(temps, zipTemps());
    LoadLocalDicom quiet = new LoadLocalDicom(new File[] {lying.toFile()}, false, model, OpeningViewer.NONE)
        .withArchiveFailuresReportedByLibrary();
    quiet.run();
    assertNull(quiet.problems());

    Path inner = tmp.resolve("nested");
    zip(dir, Files.createDirectories(inner).resolve("inner.zip"));
    // outer.zip holds a single entry, inner.zip. Loading it leaves the model empty, so an archive
    // inside an archive is not opened.
    zip(inner, tmp.resolve("outer.zip"));
    load(model, false, tmp.resolve("outer.zip"));
    assertTrue(model.getChildren(null).isEmpty());
  }

  private static IndexedFile indexed(String location, String study, String series, String sop) {
    // Only the location and the UIDs vary. Every entry shares the same patient, modality and study
    // date.
    return new IndexedFile(location, 1, 1, study, series, sop, "CT", "Doe^Ann", "1", "", "", "20240101", "", "");
  }

  @Test
  void indexedStudyLoadsFromFilesAndFromZipMembers() throws Exception {
    Path dir = twoPatients(tmp.resolve("in"));
    Path zip = tmp.resolve("c.zip");
    zip(dir.resolve("c"), zip);
    // The test relies on the S1 study coming first in StudyEntry.of's result.
    List<StudyEntry> studies = StudyEntry.of(List.of(
        indexed(dir.resolve("a/1.dcm").toString(), S1, S1 + ".1", S1 + ".1.1"),
        indexed(dir.resolve("a/2.dcm").toString(), S1, S1 + ".1", S1 + ".1.2"),
        indexed(dir.resolve("a/b/pr").toString(), S1, S1 + ".2", S1 + ".2.1"),
        indexed(zip + IndexedFile.ZIP_SEPARATOR + "IMG", S2, S2 + ".1", S2 + ".1.1")), false);
    DicomModel model = new DicomModel();
    // The load is queued on the executor, hence drain. Only S1 is loaded and S2 stays absent.
    PatientIndexService.load(studies.get(0), model, OpeningViewer.NONE);
    drain();
    assertEquals(2, model.getChildren(model.getStudyNode(S1)).size());
    assertEquals(2, model.getSeries(S1 + ".1").size());
    assertNull(model.getStudyNode(S2));
    PatientIndexService.load(studies.get(1), model, OpeningViewer.NONE);
    drain();
    assertEquals(1, model.getSeries(S2 + ".1").size());
  }

  @Test
  void listOthersLoadsOnlyStudiesNotYetLoadedWhileTheModelIsOpen() throws Exception {
    Path dir = tmp.resolve("in");
    List<IndexedFile> files = new ArrayList<>();
    for (int i = 1; i <= 3; i++) {
      // Study UIDs are S1 followed by i, giving three studies that differ in UID and study date.
      Path f = TestDicom.of("Doe^Ann", "1", S1 + i, S1 + i + ".1", S1 + i + ".1.1").set(Tag.StudyDate, "DA", "2024010" + i)
          .write(dir.resolve("s" + i));
      files.add(indexed(f.toString(), S1 + i, S1 + i + ".1", S1 + i + ".1.1"));
    }
    List<StudyEntry> studies = StudyEntry.of(files, false);
    // One patient with one source group holding the three studies; the other collections are
    // empty.
    PatientGrouper.PatientGroup patient = new PatientGrouper.PatientGroup("p", null,
        List.of(new PatientGrouper.SourceGroup(null, studies, Set.of(), List.of(), List.of())));
    DicomModel model = new DicomModel();
    List<Object> loads = new ArrayList<>();
    model.addPropertyChangeListener(e -> {
      if (((ObservableEvent) e).getActionCommand() == BasicAction.LOADING_START) {
        loads.add(e.getNewValue());
      }
    });
    // Study 1 is opened, study 3 is already in the model: only study 2 gets a load.
    load(model, false, dir.resolve("s3"));
    // Discards the start event of the s3 load, so only starts coming from listOthers are counted.
    loads.clear();
    PatientIndexService.listOthers(patient, studies.get(0), model);
    drain();
    assertEquals(1, loads.size());
    assertNotNull(model.getStudyNode(S1 + 2));
    // The study passed to listOthers as the opened one is not loaded by it.
    assertNull(model.getStudyNode(S1 + 1));

    // Closed before the loads' turn: nothing is loaded.
    model.close();
    // The first close only clears study 2 loaded above. The close after listOthers is the one that
    // comes before the queued loads run.
    CountDownLatch release = new CountDownLatch(1);
    // Blocks the executor on the latch, so nothing that listOthers queues next can start until the
    // latch is released.
    DicomModel.LOADING_EXECUTOR.execute(() -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    // Queued while the executor is blocked; the model is closed before these loads get their turn.
    PatientIndexService.listOthers(patient, studies.get(0), model);
    model.close();
    // Releases the executor. The queued loads now run against a model that was closed after they
    // were queued, and must add nothing.
    release.countDown();
    drain();
    assertTrue(model.getChildren(null).isEmpty());
  }

  @Test
  void localOpenRoutesAFolderToTheLoaderAndTheLibrary() throws Exception {
    Path dir = tmp.resolve("dropped");
    // A study the library has never kept, whatever ran before.
    String study = S2 + "." + System.currentTimeMillis();
    TestDicom.of("Drop^Ped", "9", study, study + ".1", study + ".1.1").write(dir.resolve("sub/1.dcm"));
    // The library store outlives a single test and run, so the check is that its count grows by
    // one, not that it has a given size.
    int kept = StudyLibrary.getInstance().store().listStudies().size();
    DicomModel model = new DicomModel();
    CountDownLatch retained = new CountDownLatch(1);
    model.addPropertyChangeListener(e -> {
      // Counts down on a LOADING_STOP whose new value is not a LoadLocalDicom, that is, from work
      // other than the folder load itself.
      if (((ObservableEvent) e).getActionCommand() == BasicAction.LOADING_STOP && !(e.getNewValue() instanceof LoadLocalDicom)) {
        retained.countDown();
      }
    });
    // Recursive open of the folder. The two checks below show it both loads the model and adds one
    // study to the library.
    LocalOpen.open(new File[] {dir.toFile()}, true, model);
    drain();
    assertEquals(1, model.getSeries(study + ".1").size());
    assertTrue(retained.await(30, TimeUnit.SECONDS));
    assertEquals(kept + 1, StudyLibrary.getInstance().store().listStudies().size());
  }
}
