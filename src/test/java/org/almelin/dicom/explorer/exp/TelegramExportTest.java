/*
 * Builds one study with TestDicom, adds it to a DicomModel file by file, and drives TelegramExport
 * and LocalExport against it. Exports run as SwingWorker tasks that announce themselves through
 * the model's LOADING_START and LOADING_STOP events. export listens for those events to wait for
 * the task, optionally cancel it, and then let its thread go idle before the next step. Zips land
 * in a folder under user.home, which each test empties first, skipping the test unless that folder
 * lies under the build's target directory. The folder export writes into the test's own temporary
 * directory.
 */
package org.almelin.dicom.explorer.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.TestDicom;
import org.almelin.dicom.explorer.library.StudyStore;

/** The Telegram zip and the folder export, on a study loaded into the model. */
class TelegramExportTest {

  private static final String STUDY = "1.2.9.1";
  /**
   * Where TelegramExport writes its zips; resolved once from user.home when the class loads.
   */
  private static final Path OUTBOX =
      Path.of(System.getProperty("user.home"), "Documents", TelegramExport.FOLDER);

  @TempDir Path src;
  /**
   * A fresh model for each test, since JUnit creates a new instance per test method by default.
   */
  private final DicomModel model = new DicomModel();

  @BeforeAll
  static void quietHeadlessReport() throws Exception {
    // The Telegram page ends with a dialog, which a headless run refuses once the zip is made.
    SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
      if (!(e instanceof HeadlessException)) {
        e.printStackTrace();
      }
    }));
  }

  @BeforeEach
  void emptyOutbox() throws Exception {
    // Only the test home that Maven sets (pom.xml) is emptied, never a real Documents folder.
    Assumptions.assumeTrue(OUTBOX.startsWith(Path.of("target").toAbsolutePath()));
    // Removes zips left by earlier tests, so outbox() lists only this test's output.
    FileUtil.recursiveDelete(OUTBOX);
    Files.createDirectories(OUTBOX);
  }

  private static TestDicom ct(String series, String sop) {
    return TestDicom.of("Doe^Jane", "PID12345", STUDY, series, sop);
  }

  /** A marks state on image 1.2.9.2.1, created on the day given. */
  private static TestDicom marks(String sop, String day) {
    return ct("1.2.9.3", sop).noPixels().set(0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.11.1")
        .set(0x00080060, "CS", "PR").set(0x00700080, "CS", "AO_MARKS").set(0x00700082, "DA", day)
        .set(0x00700083, "TM", "090000").seq(0x00081115, TestDicom.item()
            .set(0x0020000E, "UI", "1.2.9.2").seq(0x00081140, TestDicom.item()
                .set(0x00081150, "UI", "1.2.840.10008.5.1.4.1.1.2").set(0x00081155, "UI", "1.2.9.2.1")));
  }

  /**
   * Two CT images, an older and a newer marks state, and an SR that names the patient (in implicit
   * VR, its concept name, a DICOMDIR key, a sequence of defined length).
   */
  private void load(TestDicom... more) throws Exception {
    // An implicit-VR item holding one code value, later wrapped by hand.
    byte[] code = TestDicom.item().implicit().set(0x00080100, "SH", "121144").bytes();
    // Prefixes an item header of explicit length; 0xE000FFFE written little endian is FE FF 00 E0.
    // Passed as the raw SQ value, this gives the one sequence here with defined length.
    byte[] concept = ByteBuffer.allocate(8 + code.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0xE000FFFE).putInt(code.length).put(code).array();
    List<TestDicom> all = new ArrayList<>(List.of(ct("1.2.9.2", "1.2.9.2.1"),
        ct("1.2.9.2", "1.2.9.2.2"), marks("1.2.9.3.1", "20240101"), marks("1.2.9.3.2", "20240202"),
        ct("1.2.9.4", "1.2.9.4.1").noPixels().set(0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.88.11")
            .implicit().set(0x00080060, "CS", "SR").set(0x0040A160, "UT", "Jane Doe, PID12345")
            .set(0x0040A043, "SQ", concept)));
    all.addAll(List.of(more));
    int i = 0;
    for (TestDicom d : all) {
      // Files are named f0.dcm, f1.dcm and so on in list order. Each one is added with the header
      // StudyStore reads from it.
      Path f = d.write(src.resolve("f" + i++ + ".dcm"));
      model.add(f, StudyStore.readHeader(f));
    }
  }

  /** Runs the page's export and waits for its task to end; the task is cancelled as it starts when asked. */
  private SwingWorker<?, ?> export(LocalExport page, CheckTreeModel tree, boolean cancel)
      throws Exception {
    // stopped receives the task from LOADING_STOP; worker receives the thread that fired
    // LOADING_START, which is polled below.
    CompletableFuture<SwingWorker<?, ?>> stopped = new CompletableFuture<>();
    CompletableFuture<Thread> worker = new CompletableFuture<>();
    PropertyChangeListener l = e -> {
      SwingWorker<?, ?> task = (SwingWorker<?, ?>) e.getNewValue();
      if (((ObservableEvent) e).getActionCommand() == ObservableEvent.BasicAction.LOADING_START) {
        worker.complete(Thread.currentThread());
        if (cancel) {
          // cancel(false) does not interrupt the thread; it only marks the task as cancelled.
          task.cancel(false);
        }
      } else if (((ObservableEvent) e).getActionCommand() == ObservableEvent.BasicAction.LOADING_STOP) {
        stopped.complete(task);
      }
    };
    model.addPropertyChangeListener(l);
    page.exportDICOM(tree, new JProgressBar());
    // Fails after 20 seconds if no LOADING_STOP arrives.
    SwingWorker<?, ?> task = stopped.get(20, TimeUnit.SECONDS);
    // A cancelled task reports at once; wait for its background thread to be idle again.
    Thread t = worker.get();
    // Polls up to 400 times at 10 ms, four seconds at most, until the thread parks. It does not
    // fail if the thread never parks.
    for (int i = 0; i < 400 && t.getState() != Thread.State.WAITING
        && t.getState() != Thread.State.TIMED_WAITING; i++) {
      Thread.sleep(10);
    }
    return task;
  }

  private static List<Path> outbox() throws Exception {
    try (Stream<Path> s = Files.list(OUTBOX)) {
      // Sorted by path. A space sorts before a dot, so the numbered zip "X (2).zip" comes before
      // "X.zip".
      return s.sorted().toList();
    }
  }

  private static Attributes read(byte[] bytes) throws Exception {
    try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(bytes))) {
      return in.readDataset();
    }
  }

  /** Entry names, and the SOP instance per file the DICOMDIR references. */
  private List<String> zipped(Path zip, Set<String> referenced, Set<String> instances) throws Exception {
    try (ZipFile z = new ZipFile(zip.toFile())) {
      List<String> names = z.stream().map(e -> e.getName()).sorted().toList();
      // Parses the whole DICOMDIR entry; if the zip has no such entry, getEntry returns null and
      // this call fails.
      Attributes dir = read(z.getInputStream(z.getEntry("DICOMDIR")).readAllBytes());
      for (Attributes r : dir.getSequence(Tag.DirectoryRecordSequence)) {
        byte[] id = r.getBytes(Tag.ReferencedFileID);
        // Records without a referenced file are skipped.
        if (id != null) {
          // Trimming removes padding, and backslashes become slashes, so the IDs can be compared
          // with zip entry names.
          referenced.add(new String(id, StandardCharsets.US_ASCII).trim().replace('\\', '/'));
          instances.add(r.getString(Tag.ReferencedSOPInstanceUIDInFile));
        }
      }
      return names;
    }
  }

  @Test
  void zipNamedAfterThePatientHoldsADicomdirAndTheTickedFilesAndASecondOneIsNumbered() throws Exception {
    load();
    CheckTreeModel tree = new CheckTreeModel(model, STUDY);
    TelegramExport page = new TelegramExport(model, tree);
    // The same selection is exported twice. Both exports succeed, and the second gets a numbered
    // name because the first zip already exists.
    assertEquals(Boolean.TRUE, export(page, tree, false).get());
    assertEquals(Boolean.TRUE, export(page, tree, false).get());

    assertEquals(List.of(OUTBOX.resolve("Doe Jane (2).zip"), OUTBOX.resolve("Doe Jane.zip")), outbox());
    Set<String> referenced = new HashSet<>();
    Set<String> instances = new HashSet<>();
    List<String> names = zipped(OUTBOX.resolve("Doe Jane.zip"), referenced, instances);
    assertTrue(names.contains("DICOMDIR"));
    // The sets are equal: every entry other than DICOMDIR is referenced, and every reference has
    // an entry.
    assertEquals(Set.copyOf(names.stream().filter(n -> !n.equals("DICOMDIR")).toList()), referenced);
    assertTrue(names.stream().allMatch(n -> n.equals("DICOMDIR") || n.startsWith("DICOM/")));
    // The older marks state is unticked by default; everything else goes.
    assertEquals(Set.of("1.2.9.2.1", "1.2.9.2.2", "1.2.9.3.2", "1.2.9.4.1"), instances);
  }

  @Test
  void deidentifiedZipHoldsNoNameNorIdAndLeavesTheReportOut() throws Exception {
    load();
    CheckTreeModel tree = new CheckTreeModel(model, STUDY);
    TelegramExport page = new TelegramExport(model, tree);
    // Ticks the deidentify box, found by its label anywhere in the page's component tree.
    box(page, Messages.getString("LocalExport.deidentify")).setSelected(true);
    assertEquals(Boolean.TRUE, export(page, tree, false).get());

    // With deidentification, the zip takes the ANONYMOUS name instead of the patient's name.
    Path zip = OUTBOX.resolve(TelegramExport.ANONYMOUS + ".zip");
    assertEquals(List.of(zip), outbox());
    Set<String> instances = new HashSet<>();
    zipped(zip, new HashSet<>(), instances);
    // The SR is gone from the references; both images and the newer marks state remain.
    assertEquals(Set.of("1.2.9.2.1", "1.2.9.2.2", "1.2.9.3.2"), instances);
    try (ZipFile z = new ZipFile(zip.toFile())) {
      for (var e : z.stream().toList()) {
        // Latin-1 maps each byte to one char, so a name stored anywhere in an entry, or in its
        // name, is found by contains.
        String text = e.getName() + new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String trace : List.of("Doe", "Jane", "PID12345")) {
          assertFalse(text.contains(trace), e.getName() + " holds " + trace);
        }
        if (!e.getName().equals("DICOMDIR")) {
          Attributes d = read(z.getInputStream(e).readAllBytes());
          assertEquals("YES", d.getString(Tag.PatientIdentityRemoved));
        }
      }
    }
  }

  @Test
  void cancelledExportLeavesNoZip() throws Exception {
    load();
    CheckTreeModel tree = new CheckTreeModel(model, STUDY);
    TelegramExport page = new TelegramExport(model, tree);
    assertTrue(export(page, tree, true).isCancelled());
    assertEquals(List.of(), outbox());
  }

  @Test
  void folderExportNamesFilesAndCountsWhatDeidentificationCannotClean() throws Exception {
    // Two extra images: one whose series description holds a word of the patient's name, one with
    // tag 0x00280301 set to YES.
    load(ct("1.2.9.5", "1.2.9.5.1").set(0x0008103E, "LO", "Jane follow-up"),
        ct("1.2.9.6", "1.2.9.6.1").set(0x00280301, "CS", "YES"));
    CheckTreeModel tree = new CheckTreeModel(model, STUDY);
    LocalExport page = new LocalExport(model, tree);
    Properties pref = new Properties();
    // Starts from the page's own preferences and turns off the CD layout and DICOMDIR, so plain
    // files are written to dir.
    pref.putAll(page.getPreferences());
    pref.setProperty(LocalExport.CD, "false");
    pref.setProperty(LocalExport.DICOMDIR, "false");
    page.setDeidentify(true);
    File dir = src.resolve("out").toFile();
    ExportOutcome outcome = new ExportOutcome();
    // Never executed; writeDicom receives it only as a task object that is never cancelled.
    SwingWorker<Void, Void> task = new SwingWorker<>() {
      @Override
      protected Void doInBackground() {
        return null;
      }
    };
    // Runs on this thread and fills outcome with the counts checked below.
    page.writeDicom(task, dir, tree, pref, outcome, null);

    // The SR and the burned-in image are left out; the image whose text names the patient is
    // written but not stamped, and counted.
    assertEquals(4, outcome.written());
    // Of the seven objects loaded, the older marks state is unticked. The SR and the 0x00280301
    // image are the 2 left out, and the other four are written.
    assertEquals(2, outcome.leftOutCount());
    assertEquals(1, outcome.notDeidentifiedCount());
    assertEquals(ExportOutcome.Status.COMPLETED, outcome.status(false, null));
    List<String> stamps = new ArrayList<>();
    try (Stream<Path> files = Files.list(dir.toPath())) {
      for (Path f : files.sorted().toList()) {
        // Names are the modality, an underscore, the study date, an optional "(n)" suffix on a
        // clash, then .dcm.
        assertTrue(f.getFileName().toString().matches("(CT|PR)_2024-01-01( \\(\\d\\))?\\.dcm"), f.toString());
        stamps.add(read(Files.readAllBytes(f)).getString(Tag.PatientIdentityRemoved));
      }
    }
    // Sorted, so the single NO comes first: the follow-up image is not stamped, and the other
    // three are.
    assertEquals(List.of("NO", "YES", "YES", "YES"), stamps.stream().sorted().toList());
  }

  private static JCheckBox box(Container c, String text) {
    // Depth-first search that returns the first checkbox with this text, or null when none
    // matches.
    for (var child : c.getComponents()) {
      if (child instanceof JCheckBox b && text.equals(b.getText())) {
        return b;
      }
      if (child instanceof Container inner) {
        JCheckBox found = box(inner, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
