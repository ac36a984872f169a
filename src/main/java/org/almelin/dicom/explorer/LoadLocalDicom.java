/*
 * Gathers every candidate file from the given files and folders, then probes each in turn: DICOM
 * files are read and added to the model, zips are extracted to a temporary folder whose files are
 * loaded the same way, and other files are skipped. Counts of loaded objects, read errors and
 * failed archives are kept on the worker thread and turned at the end into one warning dialog and
 * the task's result. The with… methods must be called before the task runs to leave reporting to
 * the library.
 */
package org.almelin.dicom.explorer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.ui.util.AppShell;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.exp.ExplorerTask;
import org.almelin.dicom.explorer.imp.DicomZipMediaIO;
import org.almelin.dicom.explorer.library.ArchiveGuard;
import org.almelin.dicom.explorer.library.LibraryImport;
import org.almelin.dicom.explorer.library.StudyStore;

/**
 * Loads files, folders (recursing when asked) and zips of DICOM objects into the model. A file that
 * is not DICOM is passed over; a DICOM file that cannot be read is a read error. At the end the user
 * is told about read errors and failed archives, unless the library reports them.
 */
public class LoadLocalDicom extends ExplorerTask<Boolean, String> {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadLocalDicom.class);

  /** The bytes read to tell a DICOM file: the preamble and "DICM". */
  private static final int PROBE = 132;

  private final File[] files;
  private final boolean recursive;
  private final DataExplorerModel model;
  private final HangingProtocols.OpeningViewer opening;
  private boolean archiveFailuresReportedByLibrary;
  private boolean readErrorsReportedByLibrary;

  /**
   * These counters change only on the worker thread during loading and are read after it.
   */
  private int loaded;
  private int readErrors;
  private String firstReadError;
  private final List<String> failedArchives = new ArrayList<>();

  public LoadLocalDicom(File[] files, boolean recursive, DataExplorerModel model,
      HangingProtocols.OpeningViewer opening) {
    super(Messages.getString("LoadLocalDicom.loading"), false);
    // Cloned so later changes to the caller's array do not affect the load.
    this.files = files.clone();
    this.recursive = recursive;
    this.model = model;
    this.opening = opening;
  }

  /** Archives that fail are not reported here: the library import of the same files reports them. */
  public LoadLocalDicom withArchiveFailuresReportedByLibrary() {
    archiveFailuresReportedByLibrary = true;
    return this;
  }

  /** Read errors are not reported here: the library reports them. */
  public LoadLocalDicom withReadErrorsReportedByLibrary() {
    readErrorsReportedByLibrary = true;
    return this;
  }

  /** The files and folders to load, called once on the worker thread; by default those given. */
  protected File[] filesToLoad() throws IOException {
    return files;
  }

  /** Shows the progress in the main window: fires the property "step" with the text, and sets the progress. */
  protected void showProgress(String text, int percent) {
    firePropertyChange("step", null, text);
    // Math.clamp keeps any percent a subclass passes within 0 to 100.
    setProgress(Math.clamp(percent, 0, 100));
  }

  @Override
  protected Boolean doInBackground() {
    model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.LOADING_START, model, null, this));
    try {
      load();
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot load the files: {}", e.getClass().getSimpleName());
    } finally {
      model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.LOADING_STOP, model, null, this));
    }
    // The report is built after LOADING_STOP, and the dialog is shown on the GUI thread.
    String problems = problems();
    if (problems != null) {
      LOGGER.warn("Read errors: {}, failed archives: {}", readErrors, failedArchives.size());
      GuiExecutor.execute(() -> JOptionPane.showMessageDialog(GuiUtils.getUICore().getApplicationWindow(),
          problems, getMessage(), JOptionPane.WARNING_MESSAGE));
    }
    // The viewer comes up only when at least one object was added.
    if (opening == HangingProtocols.OpeningViewer.ALL_PATIENTS && loaded > 0) {
      // Headless (tests) there is no main window.
      GuiExecutor.execute(() -> {
        if (AppShell.getInstance() != null) {
          AppShell.getInstance().showViewer();
        }
      });
    }
    return loaded > 0;
  }

  private void load() throws IOException {
    List<Path> paths = new ArrayList<>();
    for (File f : filesToLoad()) {
      // Once cancelled, the remaining roots are not listed.
      if (!isCancelled()) {
        try {
          // Folder walk errors surface as UncheckedIOException, hence both catches; the root's
          // name becomes the error label.
          paths.addAll(list(f.toPath(), recursive));
        } catch (IOException | UncheckedIOException e) {
          // A folder that cannot be listed is one read error.
          readError(f.getName());
        }
      }
    }
    // The text once, then only the percentage.
    showProgress(getMessage(), 0);
    for (int i = 0; i < paths.size() && !isCancelled(); i++) {
      // With 200 files, index 50 reports 25 percent; 100 is set once the loop ends.
      setProgress(i * 100 / paths.size());
      Path path = paths.get(i);
      loadFile(path, path.getFileName().toString(), false);
    }
    setProgress(100);
  }

  /** The file itself, or the files of the folder (of its subfolders too when recursive), skipped names left out. */
  private static List<Path> list(Path start, boolean recursive) throws IOException {
    // A single file is kept unless its name is skipped.
    if (!Files.isDirectory(start)) {
      return DicomZipMediaIO.isSkipped(start.getFileName().toString()) ? List.of() : List.of(start);
    }
    // Depth 1 lists only the folder's direct entries; recursive walks every level.
    try (Stream<Path> walk = Files.walk(start, recursive ? Integer.MAX_VALUE : 1)) {
      // The skip test sees the path relative to the folder, so names of folders above the start do
      // not count; sorting gives a fixed load order.
      return walk.filter(Files::isRegularFile).filter(p -> !DicomZipMediaIO.isSkipped(start.relativize(p).toString()))
          .sorted().toList();
    }
  }

  /** Loads a DICOM file or a zip (not one inside a zip); anything else is passed over. */
  private void loadFile(Path path, String label, boolean inArchive) {
    byte[] start;
    try (InputStream in = Files.newInputStream(path)) {
      // readNBytes returns fewer bytes for a short file; the decision on those is left to
      // looksLikeDicom.
      start = in.readNBytes(PROBE);
    } catch (IOException e) {
      // A file that cannot be opened is a read error, whatever its type.
      readError(label);
      return;
    }
    if (LibraryImport.looksLikeDicom(start)) {
      Attributes header = StudyStore.readHeader(path);
      // A header that cannot be read, or that the model refuses for a missing UID, is a read
      // error; a duplicate returns the held media and counts as loaded, and with any other model
      // kind a readable header counts as loaded.
      if (header == null || model instanceof DicomModel dicom && dicom.add(path, header) == null) {
        readError(label);
      } else {
        loaded++;
      }
    } else if (!inArchive && LibraryImport.isArchive(path)) {
      loadZip(path, label);
    }
  }

  private void loadZip(Path zip, String label) {
    Path dir;
    try {
      // Extraction gets the cancel check so a long archive can stop early.
      dir = DicomZipMediaIO.extract(zip, this::isCancelled);
    } catch (ArchiveGuard.UnsafeArchive e) {
      LOGGER.warn("Refused an archive: {}", e.getClass().getSimpleName());
      failedArchives.add(label);
      return;
    } catch (IOException | RuntimeException e) {
      // Failures caused by cancelling are not reported.
      if (!isCancelled()) {
        LOGGER.warn("Cannot open an archive: {}", e.getClass().getSimpleName());
        failedArchives.add(label);
      }
      return;
    }
    // The extracted files stay while the model shows them.
    if (model instanceof DicomModel dicom) {
      // The hook is registered before the listing, so the folder is deleted on close even if the
      // listing fails.
      dicom.addCloseHook(() -> FileUtil.recursiveDelete(dir));
    }
    try {
      for (Path p : list(dir, true)) {
        if (isCancelled()) {
          break;
        }
        // The label names the entry inside the archive with '/' on every system, such as 'scan.zip
        // > CT/IM1'.
        loadFile(p, label + " > " + dir.relativize(p).toString().replace(File.separatorChar, '/'), true);
      }
    } catch (IOException e) {
      // A listing failure marks the whole archive failed; files already loaded from it stay.
      failedArchives.add(label);
    }
  }

  private void readError(String label) {
    // Post-increment: only the first error's label is kept, for the message.
    if (readErrors++ == 0) {
      firstReadError = label;
    }
  }

  /** The text that tells the user what could not be loaded, or null when there is nothing to tell. */
  String problems() {
    // Three read errors starting at 'a.dcm' plus one failed 'b.zip' give two lines joined by a
    // line break.
    List<String> lines = new ArrayList<>();
    if (readErrors > 0 && !readErrorsReportedByLibrary) {
      lines.add(MessageFormat.format(Messages.getString("LoadLocalDicom.readErrors"), readErrors, firstReadError));
    }
    if (!failedArchives.isEmpty() && !archiveFailuresReportedByLibrary) {
      lines.add(MessageFormat.format(Messages.getString("LoadLocalDicom.archives"), failedArchives.size(),
          String.join(", ", failedArchives)));
    }
    return lines.isEmpty() ? null : String.join("\n", lines);
  }
}
