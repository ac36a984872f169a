package org.almelin.dicom.explorer.library;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.ui.util.SavedFile;
import org.almelin.dicom.explorer.Messages;

/**
 * The study library, application-wide.
 *
 * <p>Opening it loads a small catalog rather than scanning the tree, and the reconciliation with
 * the folders runs in the background. The settings name only where studies live and how their
 * files are named.
 */
public final class StudyLibrary {

  private static final Logger LOGGER = LoggerFactory.getLogger(StudyLibrary.class);

  private static final StudyLibrary INSTANCE =
      new StudyLibrary(AppProperties.ALMELIN_PATH.resolve("data").resolve("library"));

  private static final String SETTINGS = "library.properties";
  private static final String KEY_ROOT = "root";
  private static final String KEY_NAME = "filename.include.name";

  /** Where the catalog is kept, inside the store. */
  private static final String CATALOG = ".catalog/studies.tsv";

  /**
   * How long changes gather before the index is written, so a burst of changes costs one write.
   */
  private static final long SAVE_DELAY_SECONDS = 2L;

  private final Path settingsFolder;
  private final ScheduledExecutorService worker;
  /**
   * Firing walks a snapshot, so listeners may be added from any thread while others are being
   * told.
   */
  private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
  private final AtomicBoolean savePending = new AtomicBoolean();
  private final AtomicInteger discCopies = new AtomicInteger();

  private StudyStore store;
  private StudyCatalog catalog;
  private PictureLibrary pictures;

  StudyLibrary(Path settingsFolder) {
    this(settingsFolder, newWorker());
  }

  StudyLibrary(Path settingsFolder, ScheduledExecutorService worker) {
    this.settingsFolder = settingsFolder;
    this.worker = worker;
  }

  /**
   * One thread runs reconciliation, catalog saves, imports and picture keeping, so these never
   * overlap and run in the order they were queued.
   */
  private static ScheduledExecutorService newWorker() {
    return Executors.newSingleThreadScheduledExecutor(
        r -> {
          Thread t = new Thread(r, "Study library"); // NON-NLS
          // A daemon thread does not keep the application alive at exit, even with a save still
          // scheduled.
          t.setDaemon(true);
          t.setPriority(Thread.MIN_PRIORITY);
          return t;
        });
  }

  public static StudyLibrary getInstance() {
    return INSTANCE;
  }

  /** Where the library lives unless another root was chosen: a folder in the user's home. */
  public static Path defaultRoot() {
    return Path.of(System.getProperty("user.home"), "ExampleClinicStudies"); // NON-NLS
  }

  /** The open store, reading the saved settings on first use. Never null. */
  public synchronized StudyStore store() {
    if (store == null) {
      Properties p = loadSettings();
      // A blank or missing root falls back to the default folder; a missing naming setting counts
      // as true.
      String root = p.getProperty(KEY_ROOT, "");
      open(
          root.isBlank() ? defaultRoot() : Path.of(root),
          Boolean.parseBoolean(p.getProperty(KEY_NAME, "true")));
    }
    return store;
  }

  /**
   * Points the library at a new root, which may hold an existing tree, and saves the choice.
   * Returns the open store.
   */
  public synchronized StudyStore useRoot(Path root, boolean includeName) {
    // The root is made absolute and normalized before it is compared and saved. A path naming the
    // open root only changes the naming rule and keeps the loaded catalog.
    Path normal = root.toAbsolutePath().normalize();
    if (store != null && store.root().equals(normal)) {
      store.setIncludeName(includeName);
    } else {
      open(normal, includeName);
    }
    // The choice is saved even when the root is unchanged, so a new naming rule persists.
    saveSettings(normal, includeName);
    return store;
  }

  private void open(Path root, boolean includeName) {
    StudyStore opened = new StudyStore(root, includeName);
    StudyCatalog studies = new StudyCatalog(opened.root().resolve(CATALOG));
    studies.load();
    // The callback holds this catalog rather than the field, so a save scheduled before a root
    // switch still writes the catalog it came from.
    studies.onChanged(() -> changed(studies));
    opened.attachCatalog(studies);
    store = opened;
    catalog = studies;
    pictures = new PictureLibrary(opened, Clock.systemUTC());
    // Reconciliation works on the store it was opened with, even if the root changes while it
    // waits.
    worker.execute(() -> reconcile(opened, studies));
  }

  private void reconcile(StudyStore opened, StudyCatalog studies) {
    try {
      StudyCatalog.Reconciled result = studies.reconcile(opened.root(), opened);
      LOGGER.info(
          "Library reconciled: {} rebuilt, {} removed",
          result.rebuilt(),
          result.removed()); // NON-NLS
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Cannot reconcile the study library: {}", e.getClass().getSimpleName());
    }
    // Listeners are told even when reconciliation fails, so views still show the loaded catalog.
    fire();
  }

  private void changed(StudyCatalog studies) {
    fire();
    // Only the first change of a burst schedules a write. Later changes ride on it.
    if (savePending.compareAndSet(false, true)) {
      worker.schedule(
          () -> {
            // Cleared before saving, so a change made during the write schedules another one
            // instead of being lost.
            savePending.set(false);
            try {
              studies.save();
            } catch (IOException | RuntimeException e) {
              LOGGER.error("Cannot save the study catalog: {}", e.getClass().getSimpleName());
            }
          },
          SAVE_DELAY_SECONDS,
          TimeUnit.SECONDS);
    }
  }

  private void fire() {
    GuiExecutor.execute(() -> listeners.forEach(Runnable::run));
  }

  /** Told, on the GUI thread, when the library changes. */
  public void addListener(Runnable listener) {
    listeners.addIfAbsent(listener);
  }

  /** The library's studies, as held by the catalog. */
  public synchronized List<CatalogStudy> studies() {
    store(); // Loads the catalog before it is read
    return catalog.studies();
  }

  /** Where a catalog entry's folder lies under the current root. */
  public Path folderOf(CatalogStudy study) {
    // Catalog folders are relative and resolve against whichever root is open now.
    return store().root().resolve(study.folder());
  }

  /** The pictures kept in the library. */
  public List<PictureLibrary.LocalPicture> pictures() {
    PictureLibrary held;
    synchronized (this) {
      // store() is synchronized too; the lock is reentrant, so this does not deadlock.
      store(); // Opens the store, which builds the library
      held = pictures;
    }
    // The reference was taken under the lock; listing may be slow, so it runs outside it.
    return held.list(); // Outside the lock
  }

  /** How much of an import's outcome to report. */
  private enum Notice {
    ALWAYS,
    ONLY_PROBLEMS
  }

  /**
   * Imports the given files into the library and reports the outcome, asking which of the
   * pictures found are to be kept.
   */
  public void importAndReport(
      List<File> paths, boolean recursive, Component parent, DataExplorerModel model) {
    retain(paths, recursive, parent, model, Notice.ALWAYS, true, false, 0, null, false);
  }

  /**
   * Keeps a disc copy in the library and reports the outcome, counting the files lost before the
   * copy.
   */
  public void retainDisc(File copy, DataExplorerModel model, int lost, String firstLost) {
    retain(List.of(copy), true, null, model, Notice.ALWAYS, false, false, lost, firstLost, true);
  }

  /** Keeps the given files of a disc, all expected to be DICOM, in the library. */
  public void retainReferenced(
      List<File> files, DataExplorerModel model, int lost, String firstLost) {
    retain(files, false, null, model, Notice.ALWAYS, false, true, lost, firstLost, true);
  }

  /** Whether a disc is being kept — its files stay needed for as long. */
  public boolean copyingDisc() {
    return discCopies.get() > 0;
  }

  /**
   * Keeps dropped files in the library, asking about pictures, and reports only problems or a
   * cancellation.
   */
  public void retainDropped(
      List<File> paths, boolean recursive, Component parent, DataExplorerModel model) {
    retain(paths, recursive, parent, model, Notice.ONLY_PROBLEMS, true, false, 0, null, false);
  }

  private void retain(
      List<File> paths,
      boolean recursive,
      Component parent,
      DataExplorerModel model,
      Notice notice,
      boolean askAboutPictures,
      boolean everyFileIsDicom,
      int lost,
      String firstLost,
      boolean fromDisc) {
    StudyStore target = store();
    // Only disc copies count toward copyingDisc; other imports get a release that does nothing.
    Runnable finished = fromDisc ? onceDiscCopyEnds() : () -> {};
    RetainTask task =
        new RetainTask(
            model,
            worker,
            (cancelled, progress) -> {
              LibraryImport.Report report;
              try {
                report =
                    new LibraryImport(target, cancelled, ArchiveGuard.DEFAULT, progress)
                        .expectingOnlyDicom(everyFileIsDicom)
                        .withFilesLostBefore(lost, firstLost)
                        .run(paths, recursive);
              } catch (IOException | RuntimeException e) {
                LOGGER.error("Cannot import into the library: {}", e.getClass().getSimpleName());
                report = LibraryImport.Report.failure(SavedFile.reason(e));
              } finally {
                finished.run(); // The batch is over whatever happened inside
              }
              // Only saves if this store is still the open one.
              saveNow(target);
              LibraryImport.Report done = report;
              // report is assigned in two branches, so a final copy is needed for the lambda.
              GuiExecutor.execute(() -> afterCopy(done, target, parent, notice, askAboutPictures));
            },
            finished);
    try {
      task.execute();
    } catch (RuntimeException e) {
      // Without this, a task that fails to start would leave copyingDisc true for good.
      finished.run(); // The task never started, so release here
      throw e;
    }
  }

  /**
   * Counts a disc copy as running and returns its release, which takes effect only once however
   * often it is run.
   */
  private Runnable onceDiscCopyEnds() {
    // The count rises before the task is queued, so copyingDisc is true from the call on.
    discCopies.incrementAndGet();
    AtomicBoolean ended = new AtomicBoolean();
    return () -> {
      // compareAndSet makes sure only one of the release's callers decrements.
      if (ended.compareAndSet(false, true)) discCopies.decrementAndGet();
    };
  }

  private void afterCopy(
      LibraryImport.Report report,
      StudyStore target,
      Component parent,
      Notice notice,
      boolean askAboutPictures) {
    // Callers that do not ask about pictures skip the dialog entirely.
    List<Path> found = askAboutPictures ? report.pictures() : List.of();
    if (found.isEmpty()) {
      show(report, PictureLibrary.Result.NONE, target.root(), parent, notice);
      return;
    }
    // A single picture with no DICOM object beside it
    boolean onlyOnePicture = found.size() == 1 && report.dicomObjects() == 0;
    List<PictureConfirmDialog.Assignment> chosen =
        PictureConfirmDialog.review(parent, found, onlyOnePicture);
    if (chosen.isEmpty()) {
      // Declined pictures are still reported
      show(
          report,
          PictureLibrary.Result.declined(found.size()),
          target.root(),
          parent,
          notice);
      return;
    }
    // The store may have been replaced while the dialog was open
    PictureLibrary held = pictureLibraryOf(target);
    worker.execute(
        () -> {
          PictureLibrary.Result all = PictureLibrary.Result.NONE;
          for (PictureConfirmDialog.Assignment one : chosen) {
            // Results are summed over every chosen assignment.
            all = all.plus(held.keepAll(one.pictures(), one.identity()));
          }
          PictureLibrary.Result result = all;
          fire();
          // Once the user has chosen pictures, the outcome is shown even in problems-only mode.
          GuiExecutor.execute(() -> show(report, result, target.root(), parent, Notice.ALWAYS));
        });
  }

  private synchronized PictureLibrary pictureLibraryOf(StudyStore target) {
    // Identity, not equality: only the very store opened last shares its picture library.
    return target == store ? pictures : new PictureLibrary(target, Clock.systemUTC());
  }

  private synchronized void saveNow(StudyStore target) {
    if (target == store) {
      try {
        catalog.save();
      } catch (IOException | RuntimeException e) {
        LOGGER.error("Cannot save the study catalog: {}", e.getClass().getSimpleName());
      }
    }
  }

  private static void show(
      LibraryImport.Report r,
      PictureLibrary.Result p,
      Path root,
      Component parent,
      Notice notice) {
    boolean bad =
        r.conflicts() > 0
            || r.failed() > 0
            || r.outOfSpace()
            || r.archivesRefused() > 0
            || r.nestedArchives() > 0
            || r.archivesCut() > 0
            || p.conflicts() > 0
            || p.failed() > 0
            || p.outOfSpace();
    boolean anything =
        r.stored() + r.alreadyHeld() > 0 || r.cancelled() || p.kept() + p.alreadyHeld() > 0;
    // && binds tighter than ||. With no problem, nothing is shown if nothing happened, or if
    // problems-only mode is set and there was no cancel. For example, a drop that stored 3 files
    // with no problems stays silent; a cancelled drop is reported.
    if (!bad && (!anything || notice == Notice.ONLY_PROBLEMS && !r.cancelled())) return;
    SavedFile.showSaved(
        parent,
        Messages.getString("library.import.title"),
        message(r, p, root),
        root.toFile(),
        bad ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
  }

  private static String message(
      LibraryImport.Report r, PictureLibrary.Result p, Path root) {
    List<String> parts = new ArrayList<>();
    // The saved line appears whenever files were attempted or the import was cancelled, even with
    // 0 stored.
    if (r.stored() + r.alreadyHeld() + r.conflicts() + r.failed() > 0 || r.cancelled()) {
      parts.add(
          format(
              "library.import.saved", r.stored(), root, r.alreadyHeld()));
    }
    if (r.conflicts() > 0) parts.add(format("library.import.conflict", r.conflicts()));
    if (r.failed() > 0) parts.add(format("library.import.failed", r.failed(), r.firstProblem()));
    if (r.archivesRefused() > 0)
      parts.add(format("library.import.archive", r.archivesRefused(), r.firstProblem()));
    if (r.nestedArchives() > 0) parts.add(format("library.import.nested", r.nestedArchives()));
    if (r.archivesCut() > 0) parts.add(format("library.import.cut", r.archivesCut(), r.firstCut()));
    if (r.outOfSpace() || p.outOfSpace()) parts.add(Messages.getString("library.import.space"));
    if (r.cancelled()) parts.add(Messages.getString("library.import.cancelled"));
    if (p.kept() + p.alreadyHeld() > 0) {
      parts.add(format("library.picture.kept", p.kept(), p.alreadyHeld()));
    }
    if (p.conflicts() > 0) parts.add(format("library.picture.conflict", p.conflicts()));
    if (p.failed() > 0) parts.add(format("library.picture.failed", p.failed(), p.firstProblem()));
    return String.join("\n\n", parts);
  }

  private static String format(String key, Object... values) {
    return MessageFormat.format(Messages.getString(key), values);
  }

  private Properties loadSettings() {
    Properties p = new Properties();
    Path file = settingsFolder.resolve(SETTINGS);
    if (Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        p.load(in);
      } catch (IOException | IllegalArgumentException e) {
        LOGGER.warn("Cannot read the library settings: {}", e.getClass().getSimpleName());
      }
    }
    return p;
  }

  private void saveSettings(Path root, boolean includeName) {
    Properties p = new Properties();
    p.setProperty(KEY_ROOT, root.toString());
    p.setProperty(KEY_NAME, Boolean.toString(includeName));
    try {
      Files.createDirectories(settingsFolder);
      try (OutputStream out = Files.newOutputStream(settingsFolder.resolve(SETTINGS))) {
        p.store(out, null);
      }
    } catch (IOException e) {
      LOGGER.error("Cannot save the library settings: {}", e.getClass().getSimpleName());
    }
  }
}
