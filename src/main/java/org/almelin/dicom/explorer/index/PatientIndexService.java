/*
 * Keeps an index of DICOM files found in the user's chosen folders and serves the study list built
 * from it. start() loads the saved index, subscribes to the study library and schedules a periodic
 * reload of the merge record. Scans, clears and one-off searches run one at a time on a single
 * low-priority worker and publish new lists through volatile fields. Each change bumps a counter,
 * drops the cached study list and runs the listeners on the GUI thread. The static load methods
 * hand a study's readable files to the model's loading executor.
 */
package org.almelin.dicom.explorer.index;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.library.StudyLibrary;

public final class PatientIndexService {
  private static final Logger LOGGER = LoggerFactory.getLogger(PatientIndexService.class);
  private static final PatientIndexService INSTANCE =
      new PatientIndexService(
          new IndexStore(AppProperties.ALMELIN_PATH.resolve("data").resolve("patient-search")));
  private final IndexStore store;

  /**
   * filesSeen and dicomFound are the scanner's running counts and folder is the one being
   * searched; idle status is all zeros with a null folder.
   */
  public record Status(boolean running, int filesSeen, int dicomFound, String folder) {}

  /**
   * A single thread runs scans, clears and one-off searches in the order they were queued, so two
   * of them never touch the index fields at once.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "Patient search index");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
          });
  /**
   * Runs every read of the merge record, periodic or requested, so those reads never overlap.
   */
  private final ScheduledExecutorService mergeIo =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "Patient merge record");
            t.setDaemon(true);
            return t;
          });
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  /** The flag of the work queued since the last cancel(), which replaces it. */
  private volatile AtomicBoolean cancel = new AtomicBoolean();
  /**
   * Null until start() has loaded the saved index; studies() does not cache its result while this
   * is null.
   */
  private volatile List<IndexedFile> files;
  private volatile List<StudyEntry> studies = List.of();
  private volatile List<String> notIndexed = List.of();
  private volatile Status status = new Status(false, 0, 0, null);
  private volatile boolean startupScanDone;
  /**
   * Cached result of studies(); null forces the next call to rebuild it.
   */
  private volatile List<StudyEntry> snapshot;
  /**
   * Bumped by every change, so a study list built while a change happened is not cached.
   */
  private final AtomicLong changes = new AtomicLong();
  private final MergeLog merges;

  public static PatientIndexService getInstance() {
    return INSTANCE;
  }

  PatientIndexService(final IndexStore store) {
    this.store = store;
    this.merges =
        new MergeLog(
            AppProperties.ALMELIN_PATH.resolve("data").resolve("patient-merge"),
            System.getProperty("user.name", ""),
            PatientIndexService.computerName(),
            Clock.systemUTC());
  }

  /**
   * Synchronized so that two callers cannot both load the index, register with the library or
   * schedule the merge check. Both blocks run once, however often start() is called.
   */
  public synchronized void start() {
    if (files == null) {
      final List<IndexedFile> loaded = store.loadIndex();
      studies = StudyEntry.of(loaded, false);
      files = loaded;
      changes.incrementAndGet();
      snapshot = null;

      StudyLibrary.getInstance().addListener(this::fire);
      merges.reloadIfChanged();
      mergeIo.scheduleWithFixedDelay(this::lookAtMergesAgain, 2, 2, TimeUnit.SECONDS);
    }
    if (!startupScanDone) {
      startupScanDone = true;
      final Path home = Path.of(System.getProperty("user.home"));
      // Only listed folders under the home folder are rescanned at startup; with folders
      // home/Downloads and /mnt/share, only home/Downloads is scanned.
      final List<Path> local = folders().stream().filter(p -> p.startsWith(home)).toList();
      if (!local.isEmpty()) {
        rescan(local);
      }
    }
  }

  public List<Path> folders() {
    return store.loadFolders();
  }

  public void setFolders(final List<Path> folders) {
    try {
      // Duplicates are dropped and the first order is kept: [A, B, A] is saved as [A, B].
      store.saveFolders(List.copyOf(new LinkedHashSet<>(folders)));
    } catch (IOException e) {
      LOGGER.error("Cannot save the search folders", e);
    }
  }

  // Existing folders likely to hold a patient's studies, most specific first.
  public static List<Path> suggestedFolders() {
    final Path home = Path.of(System.getProperty("user.home"));
    final List<Path> candidates =
        List.of(
            home.resolve("Downloads").resolve("Telegram Desktop"),
            home.resolve("Documents").resolve("Telegram Desktop"),
            home.resolve("Downloads"),
            home.resolve("Desktop"));
    // Keeps only the candidates that exist as directories, in the order listed.
    return candidates.stream().filter(Files::isDirectory).toList();
  }

  // null when the folder is acceptable, otherwise the reason it is refused: a root or the home folder is too wide,
  // and system folders are not searched.
  public static String refusal(final Path folder) {
    final Path home = Path.of(System.getProperty("user.home"));
    // A root such as "/" or "C:\" has no parent.
    if (folder.getParent() == null || folder.equals(home)) {
      return Messages.getString("index.refuse.wide");
    }
    // Lowercased with the root locale, so "C:\Program Files\x" is refused just like "c:\program
    // files\x".
    final String s = folder.toString().toLowerCase(Locale.ROOT);
    if (s.contains("/library")
        || s.contains("\\appdata")
        || s.contains("program files")
        || s.startsWith("/system")
        || s.startsWith("/applications")
        || s.contains("\\windows")) {
      return Messages.getString("index.refuse.system");
    }
    return null;
  }

  public MergeLog merges() {
    return merges;
  }

  public Executor mergeIo() {
    return mergeIo;
  }

  // Checks the merge record in the background, then calls back on the GUI thread: unchanged when the shown merge still
  // holds, otherwise with the current answer.
  public void whenStillMerged(
      final MergeState.Merged shown, final Runnable unchanged, final Consumer<MergeLog.Still> otherwise) {
    try {
      mergeIo.execute(
          () -> {
            // The state is taken first so that a change to the record during the check also
            // notifies the listeners.
            final var before = merges.state();
            MergeLog.Still still;
            try {
              still = merges.isStill(shown);
            } catch (RuntimeException e) {
              still = MergeLog.Still.NO;
            }
            // Listeners are told only when the answer or the record has changed.
            if (still != MergeLog.Still.YES || merges.state() != before) {
              fire();
            }
            final MergeLog.Still answer = still;
            GuiExecutor.execute(answer == MergeLog.Still.YES ? unchanged : () -> otherwise.accept(answer));
          });
    } catch (RejectedExecutionException e) {
      // Runs once mergeIo has been shut down by stop(); here the callback runs on the calling
      // thread, not the GUI thread.
      otherwise.accept(MergeLog.Still.NO);
    }
  }

  public void stop() {
    // Queued merge checks may still finish; the running scan is interrupted and queued worker
    // tasks are dropped.
    mergeIo.shutdown();
    worker.shutdownNow();
  }

  // Only the exception type is logged.
  private void lookAtMergesAgain() {
    // The exception is caught because scheduleWithFixedDelay stops repeating a task once it
    // throws.
    try {
      if (merges.reloadIfChanged()) {
        fire();
      }
    } catch (RuntimeException e) {
      LOGGER.error("Merge record: {}", e.getClass().getSimpleName());
    }
  }

  // Notifies the listeners without waiting for the periodic reload.
  public void mergesChanged() {
    fire();
  }

  private static String computerName() {
    // The COMPUTERNAME variable is tried first, then HOSTNAME, then the local host lookup; the
    // result is empty when all fail.
    String name = System.getenv("COMPUTERNAME");
    if (name == null || name.isBlank()) {
      name = System.getenv("HOSTNAME");
    }
    if (name == null || name.isBlank()) {
      try {
        name = InetAddress.getLocalHost().getHostName();
      } catch (IOException | RuntimeException e) {
        name = "";
      }
    }
    return name;
  }

  public List<StudyEntry> studies() {
    final List<StudyEntry> kept = snapshot;
    if (kept != null) {
      return kept;
    }
    // The counter is read before building; if fire() moves it from 5 to 6 during the build, the
    // list is returned but not kept.
    final long version = changes.get();
    final List<StudyEntry> built = buildStudies();
    if (files != null && version == changes.get()) {
      snapshot = built;
    }
    return built;
  }

  private List<StudyEntry> buildStudies() {
    StudyLibrary library = StudyLibrary.getInstance();
    List<StudyEntry> managed = new ArrayList<>();
    // Library studies and pictures come first and are combined with the indexed studies by
    // StudyEntry.merge.
    library.studies().forEach(s -> managed.add(StudyEntry.of(s, library.folderOf(s).toString())));
    library
        .pictures()
        .forEach(
            p ->
                managed.add(
                    StudyEntry.of(
                        p,
                        Messages.getString("library.picture.unknown"),
                        Messages.getString("library.picture.provenance"),
                        Messages.getString("library.picture.kind"))));
    return StudyEntry.merge(managed, studies);
  }

  public List<String> notIndexed() {
    return notIndexed;
  }

  public Status status() {
    return status;
  }

  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  public void removeListener(Runnable listener) {
    listeners.remove(listener);
  }

  /**
   * Used for real changes; progress updates call fireStatus() so the cached study list survives
   * them.
   */
  private void fire() {
    changes.incrementAndGet();
    snapshot = null;
    fireStatus();
  }

  private void fireStatus() {
    // The copy-on-write list lets a listener add or remove listeners while this loop runs.
    GuiExecutor.execute(() -> listeners.forEach(Runnable::run));
  }

  public void rescanAll() {
    rescan(folders());
  }

  private void rescan(final List<Path> roots) {
    // The flag is taken before queuing: an earlier cancel() does not stop this scan, and a later
    // one does, even when more work is queued after it.
    final AtomicBoolean cancelled = cancel;
    worker.execute(
        () -> {
          status = new Status(true, 0, 0, null);
          fire();
          try {
            // Before start() there is no index, so the scan starts from an empty list.
            final List<IndexedFile> before = files == null ? List.of() : files;
            final IndexScanner scanner =
                new IndexScanner(before, System.currentTimeMillis(), cancelled::get, this::progress);
            final IndexScanner.Result r = scanner.scan(roots);
            // A cancelled scan leaves the lists and the saved index as they were.
            if (!cancelled.get()) {
              // A file under two listed folders, such as Downloads and Downloads/Telegram Desktop,
              // is found under each of them; it is kept once.
              final List<IndexedFile> kept = new ArrayList<>(new LinkedHashSet<>(r.files()));
              // Old entries outside the scanned roots are kept while still under a listed folder;
              // entries under a folder removed from the list drop out, and those under the scanned
              // roots are replaced by the new results.
              for (final IndexedFile f : before) {
                final Path container = Path.of(f.container());
                if (roots.stream().noneMatch(container::startsWith)
                    && folders().stream().anyMatch(container::startsWith)) {
                  kept.add(f);
                }
              }
              files = kept;
              studies = StudyEntry.of(kept, false);
              notIndexed = r.notIndexed();
              // If saving fails, the in-memory lists are already updated and the error is only
              // logged.
              store.saveIndex(kept);
            }
          } catch (final IOException | RuntimeException e) {
            LOGGER.error("Patient search index", e);
          } finally {
            // Reset in finally so listeners see the scan end even after an error.
            status = new Status(false, 0, 0, null);
            fire();
          }
        });
  }

  private void progress(final int seen, final int dicom, final Path folder) {
    // Reports only at every 200th file seen (200, 400, ...) to limit GUI updates.
    if (seen % 200 == 0) {
      status = new Status(true, seen, dicom, folder == null ? null : folder.toString());
      fireStatus();
    }
  }

  public void cancel() {
    // Work that took the old flag stops, while work queued afterwards takes the new unset one.
    cancel.set(true);
    cancel = new AtomicBoolean();
  }

  public void clear() {
    // Pending scans are cancelled first, and the wipe is queued on the worker so that it runs
    // after any scan still in progress.
    cancel();
    worker.execute(
        () -> {
          try {
            store.clearIndex();
          } catch (IOException e) {
            LOGGER.error("Cannot clear the patient search index", e);
          }
          // An empty list rather than null, so studies() may cache again.
          files = new ArrayList<>();
          studies = List.of();
          fire();
        });
  }

  /**
   * Searches one folder without touching the index or the saved file; the result reaches the GUI
   * thread and is empty when the search fails.
   */
  public void scanOnce(final Path folder, final Consumer<List<StudyEntry>> result) {
    final AtomicBoolean cancelled = cancel;
    worker.execute(
        () -> {
          status = new Status(true, 0, 0, folder.toString());
          fire();
          List<StudyEntry> found = List.of();
          try {
            IndexScanner scanner =
                new IndexScanner(List.of(), Long.MAX_VALUE / 2, cancelled::get, this::progress);
            found = StudyEntry.of(scanner.scan(List.of(folder)).files(), true);
          } catch (final IOException | RuntimeException e) {
            LOGGER.error("Search of {}", folder, e);
          } finally {
            status = new Status(false, 0, 0, null);
            final List<StudyEntry> done = found;
            GuiExecutor.execute(() -> result.accept(done));
            fire();
          }
        });
  }

  // A local picture is not a DICOM study: it is handed to the desktop's default application.
  private static void openPicture(final StudyEntry picture) {
    try {
      // The picture's first container path is opened; only the exception type is logged.
      Desktop.getDesktop().open(new File(picture.containers().getFirst()));
    } catch (final IOException | RuntimeException e) {
      LOGGER.error("Cannot open a kept picture: {}", e.getClass().getSimpleName());
    }
  }

  public static void open(final StudyEntry study, final DicomModel model) {
    load(study, model, HangingProtocols.OpeningViewer.ALL_PATIENTS);
  }

  // Incremented by each listing; a pending load only runs while its listing is still the latest.
  private static final AtomicLong listings = new AtomicLong();

  /**
   * Loads the patient's other studies into the model, each through its own load task, without opening a viewer.
   */
  public static void listOthers(final PatientGrouper.PatientGroup patient, final StudyEntry opened, final DicomModel model) {
    // A newer listing supersedes one still running.
    final long listing = listings.incrementAndGet();
    // Loads are dropped once the model has been closed in the meantime.
    final long closes = model.closeCount();
    final List<StudyEntry> others = others(patient, opened);
    if (others.isEmpty()) {
      return;
    }
    // This outer task only gathers files; each study's load is queued as a separate task and
    // checked again when it runs.
    DicomModel.LOADING_EXECUTOR.execute(
        () -> {
          // Files already queued, starting with those of the opened study, are not loaded twice.
          final Set<File> queued = readable(opened);
          for (final StudyEntry other : others) {
            final Set<File> files = readable(other);
            // A file shared with the opened study or an earlier one is dropped here, so each file
            // is loaded at most once per listing.
            files.removeAll(queued);
            queued.addAll(files);
            if (files.isEmpty()) {
              continue;
            }
            final LoadLocalDicom load =
                new LoadLocalDicom(files.toArray(new File[0]), false, model, HangingProtocols.OpeningViewer.NONE)
                    .withArchiveFailuresReportedByLibrary()
                    .withReadErrorsReportedByLibrary();
            DicomModel.LOADING_EXECUTOR.execute(
                () -> {
                  // The load is skipped when a newer listing has started, the model has been
                  // closed since, or the study is already in the model.
                  if (listing == listings.get() && closes == model.closeCount() && model.getStudyNode(other.studyUid()) == null) {
                    load.run();
                  }
                });
          }
        });
  }

  static List<StudyEntry> others(final PatientGrouper.PatientGroup patient, final StudyEntry opened) {
    // Local pictures and the opened study, matched by study UID, are left out; the patient's order
    // is kept.
    return patient.studies().stream()
        .filter(s -> !s.isLocalPicture() && !s.studyUid().equals(opened.studyUid()))
        // At most MAX_OTHERS other studies are brought in.
        .limit(MAX_OTHERS)
        .toList();
  }

  static final int MAX_OTHERS = 10;

  // The study's files that can be read.
  private static Set<File> readable(final StudyEntry study) {
    // Missing or unreadable paths are skipped and repeated paths collapse, keeping the containers'
    // order.
    final Set<File> files = new LinkedHashSet<>();
    for (final String c : study.containers()) {
      final File f = new File(c);
      if (f.canRead()) {
        files.add(f);
      }
    }
    return files;
  }

  public static void load(final StudyEntry study, final DicomModel model, final HangingProtocols.OpeningViewer opening) {
    // Pictures never reach the model.
    if (study.isLocalPicture()) {
      openPicture(study);
      return;
    }
    // All readable files of the study are loaded together.
    final Set<File> files = readable(study);
    // Nothing is queued when no file of the study can be read.
    if (!files.isEmpty()) {
      DicomModel.LOADING_EXECUTOR.execute(new LoadLocalDicom(files.toArray(new File[0]), false, model, opening));
    }
  }
}
