/*
 * Tests that a library moved to a new root stores new studies there with the naming chosen for
 * that root. It also checks that a library built again from the same settings folder returns to
 * that root with that naming and a catalog rebuilt from its folders. Reconciliation runs on a
 * single-thread scheduled worker, so the test waits for that worker before reading the catalog.
 */
package org.almelin.dicom.explorer.library;

import static org.almelin.dicom.explorer.library.LibraryImportTest.ct;
import static org.almelin.dicom.explorer.library.LibraryImportTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library's root and naming settings. */
class StudyLibraryTest {

  @TempDir Path tmp;

  /** Study UID and whether the folder name holds the patient name, per catalogued study. */
  private static List<String> named(StudyLibrary library) {
    // Upper-casing with Locale.ROOT makes the patient-name check case-insensitive, and sorting
    // gives a stable order to compare.
    return library.studies().stream().map(s -> s.studyUid() + " "
        + s.folder().toUpperCase(Locale.ROOT).contains("ZYX")).sorted().toList();
  }

  private static void settle(ScheduledExecutorService worker) throws Exception {
    // On a single-thread executor an empty task finishes only after every task queued before it.
    worker.submit(() -> {}).get(); // the queued reconciliation has run
  }

  @Test
  void useRootMovesTheLibraryAndKeepsTheNamingAfterARestart() throws Exception {
    ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    try {
      Path settings = tmp.resolve("settings");
      StudyLibrary library = new StudyLibrary(settings, worker);
      library.useRoot(tmp.resolve("first"), true);
      run(library.store(), ct("ZYX^QUENTIN", "1.2.1", "1.2.1.1.1").write(tmp.resolve("1.dcm")));
      assertEquals(List.of("1.2.1 true"), named(library));

      // The old study is no longer listed, so the catalog follows the new root only; naming is off
      // here, so new folders lack the patient name.
      StudyStore moved = library.useRoot(tmp.resolve("second"), false);
      assertEquals(tmp.resolve("second").toAbsolutePath(), moved.root());
      run(moved, ct("ZYX^QUENTIN", "1.2.2", "1.2.2.1.1").write(tmp.resolve("2.dcm")));
      settle(worker);
      assertEquals(List.of("1.2.2 false"), named(library));

      // A restart reads the settings again: same root, same naming, catalog rebuilt from folders.
      StudyLibrary restarted = new StudyLibrary(settings, worker);
      assertEquals(moved.root(), restarted.store().root());
      run(restarted.store(), ct("ZYX^QUENTIN", "1.2.3", "1.2.3.1.1").write(tmp.resolve("3.dcm")));
      settle(worker);
      assertEquals(List.of("1.2.2 false", "1.2.3 false"), named(restarted));
      // folderOf resolves the catalog's relative folder against the current root.
      assertEquals(moved.root().resolve(restarted.studies().getFirst().folder()),
          restarted.folderOf(restarted.studies().getFirst()));
    } finally {
      // shutdownNow keeps the worker thread from outliving the test.
      worker.shutdownNow();
    }
  }
}
