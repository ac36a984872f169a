/*
 * Tests the study catalog as a store fills it. The setup imports four instances of two studies
 * into a new store whose catalog file sits under the store root, and puts a counter on the
 * catalog's change callback. The tests then check the filled rows and a save and load round trip.
 * They rebuild a deleted catalog by reconciling against the study folders. They also drive the
 * store's derived-object saving, study listing, project documents and study deletion, reading the
 * catalog back each time. Rows are always looked up by study UID, so the tests never depend on row
 * order.
 */
package org.almelin.dicom.explorer.library;

import static org.almelin.dicom.explorer.library.LibraryImportTest.ct;
import static org.almelin.dicom.explorer.library.LibraryImportTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The catalog as the store fills it, saves, loads and reconciles it. */
class StudyCatalogTest {

  @TempDir Path tmp;
  StudyStore store;
  StudyCatalog catalog;
  Path file;
  /**
   * Counts onChanged callbacks; after the four imports in the setup the first test expects exactly
   * 4.
   */
  final AtomicInteger changes = new AtomicInteger();

  @BeforeEach
  void importTwoStudies() throws IOException {
    store = new StudyStore(tmp.resolve("root"), true);
    file = store.root().resolve(".catalog/studies.tsv");
    catalog = new StudyCatalog(file);
    // The catalog is loaded before the listener and the store are attached, so the load itself is
    // not counted as a change and the store writes into an already loaded catalog.
    catalog.load();
    catalog.onChanged(changes::incrementAndGet);
    store.attachCatalog(catalog);
    Path in = tmp.resolve("in");
    // 0x00080050 is Accession Number, set on the first instance only; the row's accession must
    // still come out as ACC1.
    ct("DOE^JOHN", "1.2.1", "1.2.1.1.1").set(0x00080050, "SH", "ACC1").write(in.resolve("1"));
    ct("DOE^JOHN", "1.2.1", "1.2.1.1.2").write(in.resolve("2"));
    ct("DOE^JOHN", "1.2.1", "1.2.1.2.1").set(0x0020000E, "UI", "1.2.1.2")
        .set(0x00080060, "CS", "SR").noPixels().write(in.resolve("3"));
    // A second patient and study with Modality MR, giving the catalog two rows.
    ct("ROE^JANE", "1.2.2", "1.2.2.1.1").set(0x00080060, "CS", "MR").write(in.resolve("4"));
    run(store, in);
  }

  private CatalogStudy row(List<CatalogStudy> rows, String studyUid) {
    // orElseThrow makes a missing row fail the test rather than return null.
    return rows.stream().filter(s -> s.studyUid().equals(studyUid)).findFirst().orElseThrow();
  }

  @Test
  void storedInstancesFillTheRowsWhichSurviveSaveAndLoad() throws IOException {
    CatalogStudy a = row(catalog.studies(), "1.2.1");
    // Study 1.2.1 has three instances: two CT with pixels and one SR without. That gives
    // imageCount 3 (all instances), otherCount 1 (the SR) and pictureCount 2 (the two CTs).
    assertEquals(List.of(3, 1, 2), List.of(a.imageCount(), a.otherCount(), a.pictureCount()));
    assertEquals(Set.of("CT", "SR"), a.modalities());
    assertEquals(Set.of("1.2.1.1", "1.2.1.2"), a.series());
    // Patient ID, date and time are not set in the setup, so they come from ct's defaults; only
    // the accession was set by hand.
    assertEquals(List.of("DOE^JOHN", "M1", "20240101", "101500", "ACC1"),
        List.of(a.patientName(), a.patientId(), a.studyDate(), a.studyTime(), a.accession()));
    // Compared with Boolean.FALSE so that a null flag also fails.
    assertEquals(Boolean.FALSE, a.identityConflict());
    assertTrue(a.firstStored() <= a.lastStored() && a.firstStored() > 0);
    assertTrue(Files.isDirectory(store.root().resolve(a.folder())));
    assertEquals(4, changes.get());

    catalog.save();
    StudyCatalog loaded = new StudyCatalog(file);
    loaded.load();
    // A second catalog object loaded from the saved file must hold rows equal to the live ones.
    assertEquals(catalog.studies(), loaded.studies());

    // A damaged or foreign file loads empty instead of failing.
    Files.writeString(file, "AO-STUDY-CATALOG\t1\nx\t\t\t\t\t\t\t\t\t\t\t\t\tnot a number\t\t\t\t\t\t\n");
    loaded.load();
    // The same object held two rows before, so load replaces its rows and falls back to empty on a
    // bad file instead of throwing.
    assertEquals(List.of(), loaded.studies());
  }

  @Test
  void reconcileRebuildsAMissingCatalogAndFollowsTheFolders() throws IOException {
    List<CatalogStudy> before = catalog.studies();
    catalog.save();
    // With the file gone the fresh catalog loads empty, and reconcile must rebuild every row from
    // the folders alone.
    Files.delete(file);
    StudyCatalog fresh = new StudyCatalog(file);
    fresh.load();
    // Both studies are read back from their folders and none are dropped; the .catalog folder
    // under the root is not taken for a study.
    assertEquals(new StudyCatalog.Reconciled(2, 0), fresh.reconcile(store.root(), store));
    for (CatalogStudy b : before) {
      CatalogStudy r = row(fresh.studies(), b.studyUid());
      assertEquals(List.of(b.folder(), b.imageCount(), b.otherCount(), b.modalities(), b.series(), b.patientName()),
          List.of(r.folder(), r.imageCount(), r.otherCount(), r.modalities(), r.series(), r.patientName()));
    }
    // A second pass with nothing changed on disk reports no work, so reconcile recognises
    // unchanged folders.
    assertEquals(new StudyCatalog.Reconciled(0, 0), fresh.reconcile(store.root(), store));

    // A file added by hand is read again; a folder removed by hand drops its row.
    Path a = store.root().resolve(row(before, "1.2.1").folder());
    // A fourth instance written straight into study 1.2.1's folder, bypassing the store; after
    // reconciling, imageCount goes from 3 to 4.
    ct("DOE^JOHN", "1.2.1", "1.2.1.1.9").write(a.resolve("x_1.2.1.1.9.dcm"));
    Path b = store.root().resolve(row(before, "1.2.2").folder());
    try (Stream<Path> files = Files.walk(b)) {
      // Reverse order deletes files before their folders, so each folder is empty when its turn
      // comes.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    // One study re-read (1.2.1) and one row dropped (1.2.2, whose folder is gone).
    assertEquals(new StudyCatalog.Reconciled(1, 1), fresh.reconcile(store.root(), store));
    assertEquals(4, row(fresh.studies(), "1.2.1").imageCount());
    assertEquals(1, fresh.studies().size());
  }

  @Test
  void saveDerivedListAndDeleteStudyWithItsProjects() throws IOException {
    // saveDerived hands the callback the target file to write; a PR without pixels in study 1.2.1
    // raises its otherCount from 1 to 2.
    StudyStore.SavedDerived saved = store.saveDerived(
        f -> ct("DOE^JOHN", "1.2.1", "1.2.1.3.1").set(0x00080060, "CS", "PR").noPixels().write(f));
    assertTrue(saved.catalogSaved());
    assertTrue(Files.isRegularFile(saved.instance().file()));
    // A separate catalog object loaded from disk shows that catalogSaved really means the file was
    // written.
    StudyCatalog onDisk = new StudyCatalog(file);
    onDisk.load();
    assertEquals(2, row(onDisk.studies(), "1.2.1").otherCount());

    List<StoredStudy> studies = store.listStudies();
    assertEquals(2, studies.size());
    // The listed study is found by the folder the derived file landed in.
    StoredStudy a = studies.stream().filter(s -> s.folder().equals(saved.instance().file().getParent()))
        .findFirst().orElseThrow();
    // 3 imported instances plus the derived PR give 4 files.
    assertEquals(List.of(4, StoreNaming.studyKey("1.2.1")), List.of(a.images(), a.studyKey()));

    // Incomplete objects are refused, as are folders that are not studies of this store.
    byte[] whole = ct("DOE^JOHN", "1.2.1", "1.2.1.4.1").bytes();
    // The object is cut two bytes short of its end and must be rejected.
    assertThrows(IOException.class, () -> store.saveDerived(f -> Files.write(f, Arrays.copyOf(whole, whole.length - 2))));
    // tmp is the parent of the store root, not one of its study folders.
    assertThrows(IOException.class, () -> store.deleteStudy(tmp));

    ProjectDocuments docs = store.projects("stitch");
    String id = "0123abcd-0000-4000-8000-000000000001";
    docs.put("1.2.1", id, "{}".getBytes());
    docs.put("1.2.2", id, "{}".getBytes());
    // put never overwrites: a second document under the same study and id is refused, and the
    // first content stays.
    assertThrows(FileAlreadyExistsException.class, () -> docs.put("1.2.2", id, "[]".getBytes()));
    assertArrayEquals("{}".getBytes(), docs.get("1.2.2", id));
    // replace('1','2') gives an id for which no document was stored.
    assertThrows(NoSuchFileException.class, () -> docs.get("1.2.2", id.replace('1', '2')));
    // Deleting study 1.2.1 must also remove its project documents and its catalog row, while
    // leaving study 1.2.2's documents alone.
    store.deleteStudy(a.folder());
    assertFalse(Files.exists(a.folder()));
    assertEquals(List.of(), docs.list("1.2.1"));
    assertEquals(List.of(id), docs.list("1.2.2"));
    assertEquals(List.of("1.2.2"), catalog.studies().stream().map(CatalogStudy::studyUid).toList());
  }
}
