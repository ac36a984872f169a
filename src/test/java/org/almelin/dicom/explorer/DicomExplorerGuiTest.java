/*
 * Drives the explorer in real windows, making every Swing call on the event thread and polling for
 * results. Each test sets up its data, acts through the shown controls, found by type, text or
 * accessible name, and waits for the visible effect. The tests share the index service, the study
 * library and the home folder, and the helpers at the end walk the component tree and retry
 * lookups for about thirty seconds.
 */
package org.almelin.dicom.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.ui.pref.PreferenceDialog;
import org.almelin.core.ui.tp.raven.datetime.DatePicker;
import org.almelin.core.ui.util.AppShell;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.exp.DicomExport;
import org.almelin.dicom.explorer.exp.TelegramExport;
import org.almelin.dicom.explorer.imp.DicomDirImport;
import org.almelin.dicom.explorer.index.PatientIndexService;
import org.almelin.dicom.explorer.index.StudiesHome;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.viewer.ViewerStandIn;

/**
 * The start as a user runs it, in a real window (run under Xvfb by the build). By name, so the
 * start, which fills the index and the library, comes last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DicomExplorerGuiTest {

  /** A fresh home (target/gui-home), so the index and the library hold only what this run adds. */
  @BeforeAll
  static void freshHome() {
    Path home = Path.of(System.getProperty("user.home"));
    // A failed assumption in a BeforeAll method skips every test of the class, so in any other
    // home nothing runs and nothing is deleted.
    assumeTrue(home.endsWith("gui-home"), "runs only in the build's own home");
    FileUtil.recursiveDelete(home);
  }

  @Test
  void theStartShowsAnIndexedStudyOnTheStartPageAndOpensItInTheViewer() throws Exception {
    Path folder = Path.of(System.getProperty("user.home"), "Scans");
    // Writes patient Start^Gui with study UID 7.1 into the Scans folder of the test home, which
    // the index is then told to watch.
    Path file = TestDicom.of("Start^Gui", "G-1", "7.1", "7.1.1", "7.1.1.1").write(folder.resolve("a.dcm"));
    // The scan leaves files alone while they may still be written.
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 120_000));
    // Folders are set and rescanned before the window opens, so the start page finds the study in
    // the index.
    PatientIndexService.getInstance().setFolders(List.of(folder));
    PatientIndexService.getInstance().rescanAll();

    AppShell shell = onEdt(DicomExplorer::start);
    StudiesHome page = onEdt(() -> find(shell, StudiesHome.class, c -> true).orElseThrow());
    assertTrue(onEdt(page::isShowing), "the window opens on the start page");

    // A typed day that the month lacks still opens the calendar.
    click(shell, Messages.getString("index.period.custom"));
    JTextField from = onEdt(() -> find(shell, JTextField.class, f -> Messages.getString("index.filter.from")
        .equals(f.getAccessibleContext().getAccessibleName())).orElseThrow());
    onEdt(() -> {
      // April has 30 days, so this day does not exist.
      from.setText("31/04/2024");
      // Runs the field's calendar action directly by its action-map key, with no event.
      from.getActionMap().get("ao.calendar").actionPerformed(null);
      return null;
    });
    // Passes only once a DatePicker is showing in some open window.
    onEdtWhenShowing(() -> shown(DatePicker.class));
    onEdt(() -> {
      from.setText("");
      return null;
    });
    click(shell, Messages.getString("index.period.all"));
    JTable table = onEdt(() -> find(shell, JTable.class, c -> true).orElseThrow());
    // Waits until the table holds exactly the one indexed study.
    waitFor(() -> onEdtQuietly(() -> table.getRowCount() == 1));
    onEdt(() -> {
      table.setRowSelectionInterval(0, 0);
      return null;
    });
    // On a narrow window the details are a drawer that the Details button opens and closes.
    JLabel detailTitle = onEdt(() -> find(shell, JLabel.class,
        l -> Messages.getString("index.selected").equals(l.getText())).orElseThrow());
    onEdt(() -> {
      // The test expects 900 wide to show the details as a drawer; 1280 below restores the wide
      // layout before the study is opened.
      shell.setSize(900, 700);
      shell.validate();
      return null;
    });
    click(shell, Messages.getString("index.details"));
    // The same button opens and then closes the drawer, which the title's showing state tells.
    assertTrue(onEdt(detailTitle::isShowing));
    click(shell, Messages.getString("index.details"));
    assertFalse(onEdt(detailTitle::isShowing));
    onEdt(() -> {
      shell.setSize(1280, 800);
      shell.validate();
      return null;
    });
    click(shell, Messages.getString("index.open.study"));

    ViewerStandIn viewer = onEdt(() -> find(shell, ViewerStandIn.class, c -> true).orElseThrow());
    JTextArea list = onEdt(() -> find(viewer, JTextArea.class, c -> true).orElseThrow());
    // Loading ends after the click returns, so the text is polled until it names the patient.
    waitFor(() -> onEdtQuietly(() -> viewer.isShowing() && list.getText().contains("Start^Gui")));
    assertTrue(onEdt(() -> list.getText().contains("1 instance")));

    // A file dropped on the start page is loaded in the viewer and kept in the library.
    File dropped = TestDicom.of("Drop^Gui", "G-2", "7.2", "7.2.1", "7.2.1.1").write(folder.resolve("drop/b.dcm")).toFile();
    // Calls the page's TransferHandler as a drop would, with the file wrapped as the Transferable;
    // importData must accept it.
    assertTrue(onEdt(() -> page.getTransferHandler().importData(
        new TransferHandler.TransferSupport(page, new TelegramExport.FileSelection(dropped)))));
    waitFor(() -> onEdtQuietly(() -> list.getText().contains("Drop^Gui")));
    // Checks the library's catalog for the dropped study's UID 7.2, polling since it may arrive
    // after the viewer shows it.
    waitFor(() -> StudyLibrary.getInstance().studies().stream().anyMatch(c -> c.studyUid().equals("7.2")));
  }

  @Test
  void searchFoldersOnTheEmptyPageAddsTheSuggestionsToTheFoldersKept(@TempDir Path kept) throws Exception {
    PatientIndexService service = PatientIndexService.getInstance();
    // A Desktop folder in the test home, which the suggestions are expected to offer.
    Path desktop = Files.createDirectories(Path.of(System.getProperty("user.home"), "Desktop"));
    service.setFolders(List.of(kept));
    JFrame frame = startPageWindow();
    AbstractButton folders = onEdtWhenShowing(() -> find(frame, AbstractButton.class,
        b -> Messages.getString("index.folders").equals(b.getText()) && b.isShowing()));
    // Queued with invokeLater rather than run by onEdt, as the click opens a dialog that would
    // keep invokeAndWait waiting until it closes.
    SwingUtilities.invokeLater(folders::doClick);
    JOptionPane suggestions = onEdtWhenShowing(() -> shown(JOptionPane.class));
    onEdt(() -> {
      suggestions.setValue(JOptionPane.OK_OPTION);
      return null;
    });
    waitFor(() -> service.folders().contains(desktop));
    assertEquals(List.of(kept, desktop), service.folders());
    onEdt(() -> {
      frame.dispose();
      return null;
    });
  }

  @Test
  void anExportIntoTheFolderOfAnEarlierOneKeepsBothInItsDicomdir(@TempDir Path dir) throws Exception {
    DicomModel model = new DicomModel();
    List<String> studies = List.of("8.1", "8.2");
    for (String study : studies) {
      // Each study gets its own file named by its study UID; the SOP UID is the study UID plus
      // .1.1.
      Path file = TestDicom.of("Export^Gui", "G-3", study, study + ".1", study + ".1.1").write(dir.resolve(study));
      model.add(file, StudyStore.readHeader(file));
    }
    File out = dir.resolve("out").toFile();
    for (String study : studies) {
      DicomExport dialog = onEdt(() -> new DicomExport(null, model, study));
      SwingUtilities.invokeLater(() -> dialog.setVisible(true));
      AbstractButton export = onEdtWhenShowing(() -> find(dialog, AbstractButton.class,
          b -> Messages.getString("DicomExport.export").equals(b.getText())));
      SwingUtilities.invokeLater(export::doClick);
      // The export dialog asks for the folder, then reports.
      JFileChooser chooser = onEdtWhenShowing(() -> shown(JFileChooser.class));
      onEdt(() -> {
        // Both exports pick the same out folder, so the second one writes into the first one's
        // folder and DICOMDIR.
        chooser.setSelectedFile(out);
        chooser.approveSelection();
        return null;
      });
      JOptionPane report = onEdtWhenShowing(() -> shown(JOptionPane.class));
      onEdt(() -> {
        report.setValue(JOptionPane.OK_OPTION);
        dialog.dispose();
        return null;
      });
    }
    List<File> referenced = DicomDirImport.loadDicomDir(new File(out, "DICOMDIR"), null, true, false).referenced();
    // The DICOMDIR read back must reference both studies' instances, matched by their SOP UIDs.
    assertEquals(Set.of("8.1.1.1", "8.2.1.1"), referenced.stream()
        .map(f -> StudyStore.readHeader(f.toPath()).getString(Tag.SOPInstanceUID)).collect(Collectors.toSet()));
    // Whoever can read the exported images can read their DICOMDIR.
    assertEquals(Files.getPosixFilePermissions(referenced.getFirst().toPath()),
        Files.getPosixFilePermissions(out.toPath().resolve("DICOMDIR")));
  }

  @Test
  void aReceiverShowsItsStatusAndItsButtonOpensThePreferencesOnItsPage() throws Exception {
    // Another page is registered first, so opening on Receiver shows that the button chose the
    // page rather than the dialog's first page.
    PreferenceDialog.registerPage("Other", JPanel::new);
    PreferenceDialog.registerPage("Receiver", JPanel::new);
    JFrame frame = startPageWindow();
    // Registered after the window shows, so the page is expected to pick up the status text later.
    StudiesHome.registerReceive("Receiver", () -> "Receiving on port 11112");
    onEdtWhenShowing(() -> find(frame, JLabel.class, l -> "Receiving on port 11112".equals(l.getText())));
    AbstractButton settings = onEdtWhenShowing(() -> find(frame, AbstractButton.class,
        b -> Messages.getString("index.receive").equals(b.getText()) && b.isShowing()));
    SwingUtilities.invokeLater(settings::doClick);
    PreferenceDialog dialog = onEdtWhenShowing(() -> shown(PreferenceDialog.class));
    JTabbedPane pages = onEdt(() -> find(dialog, JTabbedPane.class, c -> true).orElseThrow());
    assertEquals("Receiver", onEdt(() -> pages.getTitleAt(pages.getSelectedIndex())));
    onEdt(() -> {
      dialog.dispose();
      frame.dispose();
      return null;
    });
  }

  /** The start page alone in a window of its own. */
  private static JFrame startPageWindow() throws Exception {
    return onEdt(() -> {
      JFrame f = new JFrame();
      f.add(new StudiesHome(new DicomModel(), null));
      f.pack();
      f.setVisible(true);
      return f;
    });
  }

  /** The first showing component of the type in an open window. */
  private static <T extends Component> Optional<T> shown(Class<T> type) {
    // Searches every showing window, dialogs included, and returns the first showing match.
    return Stream.of(Window.getWindows()).filter(Window::isShowing)
        .flatMap(w -> find(w, type, Component::isShowing).stream()).findFirst();
  }

  private static <T> T onEdtWhenShowing(Callable<Optional<T>> lookup) throws Exception {
    // Polls quietly, then looks up again for the value; orElseThrow fails if the component
    // vanished in between.
    waitFor(() -> onEdtQuietly(() -> lookup.call().isPresent()));
    return onEdt(lookup).orElseThrow();
  }

  private static void click(Container root, String text) throws Exception {
    onEdt(() -> {
      // Only a showing, enabled button with exactly this text is clicked; finding none raises an
      // AssertionError naming it.
      find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing() && b.isEnabled())
          .orElseThrow(() -> new AssertionError("no button " + text)).doClick();
      return null;
    });
  }

  private static <T extends Component> Optional<T> find(Container root, Class<T> type,
      Predicate<T> test) {
    // Depth-first with the root first, so the first match is the earliest in the component tree.
    return descendants(root).filter(type::isInstance).map(type::cast).filter(test).findFirst();
  }

  private static Stream<Component> descendants(Component c) {
    Stream<Component> self = Stream.of(c);
    return c instanceof Container k
        ? Stream.concat(self, Stream.of(k.getComponents()).flatMap(DicomExplorerGuiTest::descendants))
        : self;
  }

  private static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    // Checked and runtime exceptions are carried back and rethrown on the calling thread; errors
    // such as AssertionError are not caught here, and invokeAndWait reports them wrapped in an
    // InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  private static boolean onEdtQuietly(Callable<Boolean> task) {
    try {
      return onEdt(task);
    } catch (Exception e) {
      // Any failure counts as not yet, so a poll keeps trying instead of ending.
      return false;
    }
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 300 tries 100 ms apart, about thirty seconds.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // Checks once more, so a condition that never held fails the test here.
    assertTrue(condition.getAsBoolean());
  }
}
