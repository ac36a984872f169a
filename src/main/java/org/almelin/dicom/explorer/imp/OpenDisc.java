package org.almelin.dicom.explorer.imp;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.gui.util.WinUtil;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.util.AppShell;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.DiscDrive;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadDicomDir;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.LocalPersistence;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.almelin.dicom.explorer.wado.LoadSeries;
import org.almelin.dicom.mf.SopInstance;

/**
 * Opens a CD: reads its DICOMDIR when there is one, otherwise the files on it, and offers to keep
 * what was opened in the study library.
 */
public final class OpenDisc {

  private static final Logger LOGGER = LoggerFactory.getLogger(OpenDisc.class);

  private static final String LAST_FOLDER = "openDisc.lastFolder";

  /**
   * Written from loader callbacks and background threads and read on the event thread, hence the
   * copy-on-write lists.
   */
  private static final List<Saver> unsaved = new CopyOnWriteArrayList<>();
  private static final List<AbstractButton> saveButtons = new CopyOnWriteArrayList<>();
  private static final AtomicBoolean looking = new AtomicBoolean();

  /**
   * Number of save batches still running. It is above zero from the snapshot in saveOpened() until
   * its savers have finished.
   */
  private static final AtomicInteger handingOver = new AtomicInteger();

  @FunctionalInterface
  interface Saver {

    boolean save();
  }

  sealed interface Found permits WithDicomDir, Loose, NotFound {
  }

  record WithDicomDir(File dicomDir) implements Found {}

  record Loose(File root) implements Found {}

  record NotFound() implements Found {}

  private OpenDisc() {}

  /** Finds a disc on the mounted drives and opens it; asks for a folder when none is found. */
  public static void open(Component parent, DicomModel model) {
    // Only one drive search runs at a time. A call made while one is running returns without doing
    // anything.
    if (!looking.compareAndSet(false, true)) {
      return;
    }
    background("Open CD", () -> {
      try {
        Found found = onDrives(DiscDrive.mountedRoots(), r -> DiscDrive.isOnDisc(r.toPath()));
        if (found instanceof NotFound) {
          GuiExecutor.execute(() -> askForFolder(parent, model));
        } else {
          openAndShow(found, model);
        }
      } finally {
        // Cleared in finally, so a failed search does not block later calls. The folder dialog is
        // only queued here, so it may still be open after the flag is cleared.
        looking.set(false);
      }
    });
  }

  /** Runs a task off the event queue and tells the user when it fails. */
  private static void background(String name, Runnable task) {
    Thread.ofVirtual().name(name).start(() -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        LOGGER.error("Cannot open the disc: {}", e.getClass().getSimpleName());
        GuiExecutor.execute(() -> tell(Messages.getString("OpenDisc.failed"), false));
      }
    });
  }

  /** Opens a dropped disc root. */
  public static void openDisc(File root, DicomModel model) {
    // The predicate accepts the dropped root, so it is read as loose files when it holds no
    // DICOMDIR.
    background("Open dropped CD", () -> openAndShow(onDrives(List.of(root), r -> true), model));
  }

  /** Opens a disc that was just inserted. */
  public static void openInserted(File root, File dicomDir, DicomModel model) {
    // Without a DICOMDIR the viewer is not shown from here. The reading runs on the caller's
    // thread.
    if (dicomDir != null) {
      // Shows the viewer at once, before the reading has begun.
      showViewer();
    }
    openFound(dicomDir != null ? new WithDicomDir(dicomDir) : new Loose(root), model);
  }

  static Found onDrives(List<File> roots, Predicate<File> onDisc) {
    List<File> discs = new ArrayList<>();
    for (File root : roots) {
      if (onDisc.test(root)) {
        discs.add(root);
      }
    }
    // Searches the drives from the last one for a DICOMDIR.
    for (File root : roots.reversed()) {
      // The second argument tells whether this root passed the onDisc test.
      File dicomDir = DiscDrive.findDiscDicomDir(root, discs.contains(root));
      if (dicomDir != null) {
        return new WithDicomDir(dicomDir);
      }
    }
    // Without a DICOMDIR, the first disc is read as loose files.
    return discs.isEmpty() ? new NotFound() : new Loose(discs.getFirst());
  }

  static Found inFolder(File folder) {
    // A chosen folder is always handled as a disc, so the result is never NotFound.
    File dicomDir = DiscDrive.findDiscDicomDir(folder, true);
    return dicomDir != null ? new WithDicomDir(dicomDir) : new Loose(folder);
  }

  private static void askForFolder(Component parent, DicomModel model) {
    Component owner = WinUtil.getValidComponent(SwingUtilities.getWindowAncestor(parent));
    if (JOptionPane.showConfirmDialog(owner, Messages.getString("OpenDisc.none"),
        Messages.getString("OpenDisc.title"), JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    SystemFileChooser chooser =
        new SystemFileChooser(LocalPersistence.getProperties().getProperty(LAST_FOLDER, ""));
    chooser.setDialogTitle(Messages.getString("OpenDisc.choose"));
    chooser.setFileSelectionMode(SystemFileChooser.DIRECTORIES_ONLY);
    chooser.setMultiSelectionEnabled(false);
    File folder;
    if (chooser.showOpenDialog(owner) == SystemFileChooser.APPROVE_OPTION
        && (folder = chooser.getSelectedFile()) != null) {
      LocalPersistence.getProperties().setProperty(LAST_FOLDER, folder.getPath());
      background("Open CD folder", () -> openAndShow(inFolder(folder), model));
    }
  }

  private static void openAndShow(Found found, DicomModel model) {
    if (!(found instanceof NotFound)) {
      // The viewer is shown before the reading is over.
      showViewer();
    }
    openFound(found, model);
  }

  private static void showViewer() {
    GuiExecutor.execute(() -> AppShell.getInstance().showViewer());
  }

  private static void openFound(Found found, DicomModel model) {
    switch (found) {
      case WithDicomDir(File dicomDir) -> openDicomDir(dicomDir, model);
      case Loose(File root) -> openFiles(root, model, 0, null);
      case NotFound notFound -> {
      }
    }
  }

  private static void openDicomDir(File dicomDir, DicomModel model) {
    // Length and modification time are taken before loading, so the later save can tell whether
    // the DICOMDIR changed between opening and saving.
    long length = dicomDir.length();
    long modified = dicomDir.lastModified();
    DicomDirImport.Opened opened = DicomDirImport.loadDicomDir(dicomDir, model, true, false);
    // The unavailable count and the first unavailable name are passed on, so the files report
    // still mentions them.
    if (opened.series().isEmpty()) {
      // Nothing in the index could be opened: read the files on the disc, or beside the DICOMDIR.
      File root = DiscDrive.isOnDisc(dicomDir.toPath())
          ? DiscDrive.mountPoint(dicomDir.toPath()).toFile()
          : dicomDir.getAbsoluteFile().getParentFile();
      openFiles(root, model, opened.unavailable(), opened.firstUnavailable());
      return;
    }
    DicomModel.LOADING_EXECUTOR
        .execute(new LoadDicomDir(opened.series(), model, HangingProtocols.OpeningViewer.ALL_PATIENTS));
    remember(() -> saveDicomDir(dicomDir, length, modified, opened, model));
    // Runs on its own thread because readErrors() blocks until every series has finished loading.
    background("Open CD report", () -> {
      String report = dicomDirShortfall(opened, readErrors(opened.series()));
      if (report != null) {
        GuiExecutor.execute(() -> tell(report, true));
      }
    });
  }

  /** Waits for the series to load and counts their read errors. */
  private static int readErrors(List<LoadSeries> series) {
    int errors = 0;
    for (LoadSeries s : series) {
      try {
        s.get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // On interrupt, the count so far is returned and the interrupt flag is restored.
        return errors;
      } catch (CancellationException | ExecutionException e) {
        // The error count of the series is still added below.
      }
      errors += s.errorCount();
    }
    return errors;
  }

  /** Opens the files under a root: a disc is copied first, a folder is read in place. */
  private static void openFiles(File root, DicomModel model, int lost, String firstLost) {
    if (DiscDrive.isOnDisc(root.toPath())) {
      // The callback gets the path of the copy and the copy result. The saver is registered only
      // after the copy has finished.
      DicomModel.LOADING_EXECUTOR.execute(new LoadDisc(root.toPath(), model, lost, firstLost, (copy, copied) -> {
        remember(() -> {
          // A copy without any regular file is not kept, and the save reports it as gone.
          if (!hasFiles(copy)) {
            return false;
          }
          StudyLibrary.getInstance().retainDisc(copy.toFile(), model, copied.failed(), copied.firstFailed());
          return true;
        });
        String report = copyShortfall(copied);
        if (report != null) {
          GuiExecutor.execute(() -> tell(report, true));
        }
      }));
      return;
    }
    DicomModel.LOADING_EXECUTOR.execute(
        new LoadLocalDicom(new File[] {root}, true, model, HangingProtocols.OpeningViewer.ALL_PATIENTS));
    remember(() -> {
      if (!hasFiles(root.toPath())) {
        return false;
      }
      StudyLibrary.getInstance().retainDisc(root, model, lost, firstLost);
      return true;
    });
    // For a folder read in place, files the index lost are reported at once, without waiting for
    // the load.
    if (lost > 0) {
      GuiExecutor.execute(() -> tell(format("OpenDisc.missing", lost, Objects.toString(firstLost, "")), true));
    }
  }

  /** Builds the report of what opening a DICOMDIR missed, or null when nothing was missed. */
  static String dicomDirShortfall(DicomDirImport.Opened opened, int readErrors) {
    List<String> parts = new ArrayList<>();
    if (opened.unavailable() > 0) {
      parts.add(format("OpenDisc.partial.dicomdir", opened.unavailable(), opened.firstUnavailable()));
    }
    if (readErrors > 0) {
      parts.add(format("OpenDisc.partial.read", readErrors));
    }
    if (opened.incomplete()) {
      parts.add(Messages.getString("OpenDisc.partial.index"));
    }
    if (parts.isEmpty()) {
      return null;
    }
    // The series count heads the report only when there is something to report. For example, 3
    // unavailable with no read errors gives two lines.
    parts.addFirst(format("OpenDisc.open.series", opened.series().size()));
    return String.join("\n", parts);
  }

  /** Builds the report of the files that could not be copied, or null when none failed. */
  static String copyShortfall(LoadDisc.Copied copied) {
    if (copied.failed() == 0) {
      return null;
    }
    // When nothing at all was copied, the short message naming the first failure is used.
    return copied.copied() == 0
        ? format("OpenDisc.nothing", copied.firstFailed())
        : format("OpenDisc.partial.copy", copied.copied(), copied.failed(), copied.firstFailed());
  }

  /**
   * Keeps an opened DICOMDIR in the library: the referenced files when the DICOMDIR is unchanged,
   * otherwise the files of the opened studies.
   *
   * @return whether the library took the entry
   */
  private static boolean saveDicomDir(File dicomDir, long length, long modified, DicomDirImport.Opened opened,
      DicomModel model) {
    // An incomplete index adds exactly one lost entry, however many instances it may lack.
    int lost = opened.incomplete() ? 1 : 0;
    List<File> files;
    if (sameDicomDir(dicomDir, length, modified)) {
      files = opened.referenced();
    } else {
      OpenedFiles openedFiles = openedFiles(opened.series(), model);
      files = openedFiles.files();
      // Instances listed in the index but not among the opened files are counted as lost.
      lost += missing(listedInstances(opened.series()), openedFiles.sopInstanceUids());
    }
    // Returning false makes saveOpened() show the "gone" message.
    if (files.isEmpty()) {
      return false;
    }
    StudyLibrary.getInstance().retainReferenced(files, model, lost, dicomDir.getName());
    return true;
  }

  record OpenedFiles(List<File> files, Set<String> sopInstanceUids) {
  }

  /** The SOP instance UIDs listed in the loaded series. */
  static Set<String> listedInstances(List<LoadSeries> series) {
    Set<String> listed = new HashSet<>();
    for (LoadSeries s : series) {
      for (SopInstance sop : s.getSeriesInstanceList().getSortedList()) {
        if (sop.getSopInstanceUID() != null) {
          listed.add(sop.getSopInstanceUID());
        }
      }
    }
    return listed;
  }

  static int missing(Set<String> listed, Set<String> opened) {
    int missing = 0;
    for (String uid : listed) {
      if (!opened.contains(uid)) {
        missing++;
      }
    }
    return missing;
  }

  static boolean sameDicomDir(File dicomDir, long length, long modified) {
    // isFile() comes first, so a DICOMDIR deleted since opening counts as changed even if its
    // length and time happened to match.
    return dicomDir.isFile() && dicomDir.length() == length && dicomDir.lastModified() == modified;
  }

  /** Collects the files and SOP instance UIDs of the studies the series were opened in. */
  private static OpenedFiles openedFiles(List<LoadSeries> series, DicomModel model) {
    // Keeps the first-seen study order and drops a study shared by several series.
    Set<MediaSeriesGroup> studies = new LinkedHashSet<>();
    for (LoadSeries s : series) {
      MediaSeriesGroup study = model.getParent(s.getDicomSeries(), DicomModel.study);
      if (study != null) {
        studies.add(study);
      }
    }
    List<MediaElement> medias = new ArrayList<>();
    // Own media are taken only when no series has a study. Once one series has a study, series
    // without one add nothing.
    if (studies.isEmpty()) {
      // Series without a study: take their own media.
      series.forEach(s -> medias.addAll(s.getDicomSeries().copyOfMedias(null, null)));
    }
    // Every series of each study is collected, including series that did not come from this
    // DICOMDIR.
    for (MediaSeriesGroup study : studies) {
      for (MediaSeriesGroup child : model.getChildren(study)) {
        if (child instanceof MediaSeries<?> ms) {
          for (Object m : ms.copyOfMedias(null, null)) {
            if (m instanceof MediaElement element) {
              medias.add(element);
            }
          }
        }
      }
    }
    Set<File> files = new LinkedHashSet<>();
    Set<String> uids = new HashSet<>();
    for (MediaElement m : medias) {
      // Only media whose original file still exists count. A media without a file adds no UID, so
      // its instance is counted as missing.
      Optional<Path> file = m.getFileCache().getOriginalFile().filter(Files::isRegularFile);
      if (file.isPresent()) {
        files.add(file.get().toFile());
        String uid = TagD.getTagValue(m, Tag.SOPInstanceUID, String.class);
        if (uid != null) {
          uids.add(uid);
        }
      }
    }
    return new OpenedFiles(List.copyOf(files), uids);
  }

  /** Whether the folder holds any regular file. */
  static boolean hasFiles(Path folder) {
    // The walk includes the folder itself, so a path that is itself a regular file also counts. A
    // missing or unreadable folder gives false.
    try (Stream<Path> files = Files.walk(folder)) {
      return files.anyMatch(Files::isRegularFile);
    } catch (IOException | UncheckedIOException e) {
      return false;
    }
  }

  public static boolean hasUnsaved() {
    return !unsaved.isEmpty();
  }

  /** Whether opened discs are still being handed over to the library or copied. */
  public static boolean isSaving() {
    // Also true while the library is still copying a disc.
    return handingOver.get() > 0 || StudyLibrary.getInstance().copyingDisc();
  }

  /** Keeps the button enabled only while something opened is unsaved. */
  static void followUnsaved(AbstractButton button) {
    saveButtons.add(button);
    button.setEnabled(hasUnsaved());
  }

  private static void remember(Saver saver) {
    unsaved.add(saver);
    refreshSaveButtons();
  }

  private static void refreshSaveButtons() {
    // Enabling runs on the event queue because callers may be on loader threads.
    GuiExecutor.execute(() -> saveButtons.forEach(button -> button.setEnabled(hasUnsaved())));
  }

  /** Hands what was opened over to the library. */
  public static void saveOpened() {
    if (unsaved.isEmpty()) {
      tell(Messages.getString("OpenDisc.nothingToSave"), false);
      return;
    }
    List<Saver> toSave = List.copyOf(unsaved);
    // Counted before the savers are removed, so isSaving() never reports false in between.
    handingOver.incrementAndGet();
    // The savers are removed before they run. If one throws, the rest of the batch is skipped, the
    // failure dialog is shown, and none of them is kept for another try.
    unsaved.removeAll(toSave);
    refreshSaveButtons();
    background("Save CD", () -> {
      boolean gone = false;
      try {
        for (Saver saver : toSave) {
          // The |= still runs every saver after one returns false. A single entry the library
          // could not take is enough to show the "gone" message.
          gone |= !saver.save();
        }
      } finally {
        handingOver.decrementAndGet();
      }
      if (gone) {
        GuiExecutor.execute(() -> tell(Messages.getString("OpenDisc.gone"), false));
      }
    });
  }

  private static void tell(String message, boolean offerSave) {
    Component owner = GuiUtils.getUICore().getApplicationWindow();
    String title = Messages.getString("OpenDisc.title");
    if (!offerSave) {
      JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    String save = Messages.getString("OpenDisc.save");
    Object[] options = {save, Messages.getString("OpenDisc.close")};
    // The close option is the default, so dismissing the dialog does not save.
    int choice = JOptionPane.showOptionDialog(owner, message + "\n\n" + Messages.getString("OpenDisc.notSaved"),
        title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
    // YES_OPTION is 0, the index of the save option in the options array.
    if (choice == JOptionPane.YES_OPTION) {
      saveOpened();
    }
  }

  private static String format(String key, Object... args) {
    // Numbers are formatted for the locale, so 1234 may show as "1,234".
    return MessageFormat.format(Messages.getString(key), args);
  }
}
