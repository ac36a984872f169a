/*
 * Checks how PatientIndexService refuses folders that are too wide or belong to the system, and
 * which folders it suggests. It then follows a real service over a temporary store. A one-off scan
 * reports studies without keeping them. A kept folder list is deduplicated, rescanned, shrunk and
 * nested, and the index file on disk follows each step until clear removes it. scanOnce hands back
 * its results through a callback, and listed relies on that to wait for queued work.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.almelin.dicom.explorer.Messages;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatientIndexServiceTest {
  /**
   * Read from the user.home system property, so the refusal and suggestion checks follow the
   * account running the tests.
   */
  private static final Path HOME = Path.of(System.getProperty("user.home"));
  @TempDir Path dir;
  private PatientIndexService service;

  @AfterEach
  void stop() {
    // Only the scanning test creates a service, so the refusal test leaves this null.
    if (service != null) service.stop();
  }

  private List<StudyEntry> scanOnce(Path folder) throws Exception {
    CompletableFuture<List<StudyEntry>> found = new CompletableFuture<>();
    // The callback completes the future; the 30-second wait turns a stuck scan into a failure
    // instead of a hang.
    service.scanOnce(folder, found::complete);
    return found.get(30, TimeUnit.SECONDS);
  }

  /** The uids of our studies the service lists, once the work queued before has run. */
  private List<String> listed() throws Exception {
    scanOnce(Files.createDirectories(dir.resolve("empty")));
    // Only UIDs starting with "9." are kept, the prefix every study built in this test uses.
    return service.studies().stream().map(StudyEntry::studyUid).filter(u -> u.startsWith("9.")).sorted().toList();
  }

  @Test
  void wideAndSystemFoldersAreRefusedAndUsualOnesSuggested() throws Exception {
    String wide = Messages.getString("index.refuse.wide");
    String system = Messages.getString("index.refuse.system");
    // The root and the home folder are too wide; a path under Library, /System or a Windows
    // Program Files mount is a system folder. A plain subfolder of home gets null, meaning it is
    // accepted.
    assertEquals(wide, PatientIndexService.refusal(Path.of("/")));
    assertEquals(wide, PatientIndexService.refusal(HOME));
    assertEquals(system, PatientIndexService.refusal(HOME.resolve("Library/Scans")));
    assertEquals(system, PatientIndexService.refusal(Path.of("/System/Volumes")));
    assertEquals(system, PatientIndexService.refusal(Path.of("/mnt/c/Program Files/x")));
    assertNull(PatientIndexService.refusal(HOME.resolve("Scans")));
    // Only existing folders, the most specific first.
    List<Path> usual = List.of(HOME.resolve("Downloads/Telegram Desktop"), HOME.resolve("Downloads"),
        HOME.resolve("Desktop"));
    // Remembers which folders were missing, so the finally block removes only what the test made.
    // Telegram Desktop comes before Downloads, so a child is always deleted before its parent.
    List<Path> made = usual.stream().filter(p -> !Files.isDirectory(p)).toList();
    try {
      for (Path p : usual) Files.createDirectories(p);
      assertEquals(usual, PatientIndexService.suggestedFolders());
    } finally {
      for (Path p : made) Files.delete(p);
    }
  }

  @Test
  void foldersAreSearchedOnceKeptRescannedAndCleared() throws Exception {
    service = new PatientIndexService(new IndexStore(dir.resolve("store")));
    Path a = dir.resolve("A");
    Path b = dir.resolve("B");
    // Folder A holds two instances of study 9.1 under x and study 9.2 inside a zip; folder B holds
    // study 9.3.
    Fx.dicom(a.resolve("x/1.dcm"), "9.1", "9.1.1");
    Fx.dicom(a.resolve("x/2.dcm"), "9.1", "9.1.2");
    Fx.dicom(a.resolve("p.zip"), "9.2", "9.2.1");
    Fx.dicom(b.resolve("3.dcm"), "9.3", "9.3.1");

    List<StudyEntry> once = scanOnce(a);
    assertEquals(List.of("9.1", "9.2"), once.stream().map(StudyEntry::studyUid).sorted().toList());
    assertTrue(once.stream().allMatch(StudyEntry::temporary));
    assertEquals(List.of(a.resolve("p.zip").toString()),
        once.stream().filter(s -> s.studyUid().equals("9.2")).findFirst().orElseThrow().containers());
    assertEquals(List.of(), listed(), "a search once is not kept");

    // A listed twice is kept once, in first-seen order.
    service.setFolders(List.of(a, b, a));
    assertEquals(List.of(a, b), service.folders());
    service.rescanAll();
    assertEquals(List.of("9.1", "9.2", "9.3"), listed());
    // The persisted index holds one entry per instance: 9.1.1, 9.1.2, 9.2.1 and 9.3.1 make 4.
    assertEquals(4, new IndexStore(dir.resolve("store")).loadIndex().size());
    // A folder taken off the list takes its studies with it on the next scan.
    service.setFolders(List.of(a));
    service.rescanAll();
    assertEquals(List.of("9.1", "9.2"), listed());
    // A folder inside another keeps its files once, scan after scan.
    service.setFolders(List.of(a, a.resolve("x")));
    service.rescanAll();
    service.rescanAll();
    assertEquals(List.of("9.1", "9.2"), listed());
    assertEquals(3, new IndexStore(dir.resolve("store")).loadIndex().size());
    service.clear();
    assertEquals(List.of(), listed());
    // clear deletes the index file itself, not just its entries.
    assertFalse(Files.exists(new IndexStore(dir.resolve("store")).indexFile()));
    assertFalse(service.status().running());
  }
}
