/*
 * Tests that IndexStore writes the file index and the folder list and reads them back unchanged.
 * Values with tabs, newlines, backslashes and quotes must survive. Older index versions load with
 * rows marked to be read again, and damaged files load as empty lists.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexStoreTest {
  @TempDir Path dir;

  @Test
  void indexAndFoldersComeBackAsSaved() throws Exception {
    IndexStore store = new IndexStore(dir.resolve("s"));
    // The rows mix null with empty strings, a backslash-zero value and a zip member path, and use
    // both constructor forms, so the round trip must keep null apart from "" and escapes apart
    // from text.
    List<IndexedFile> files = List.of(
        new IndexedFile("/d/a\tb\\c.dcm", 10, 20, "1.2", null, "\\0", "CT", "O'Neil^\nX", "", null, "M", "20240101",
            "d\r", "\\", "H", null, "1015"),
        new IndexedFile("/d/z.zip!/x", 5, 6, "1.3", "s", "o", "MR", "n", "i", "b", "F", "d", "e", "a"));
    store.saveIndex(files);
    assertEquals(files, store.loadIndex());
    // The index file may be read and written by its owner only.
    assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        Files.getPosixFilePermissions(store.indexFile()));
    List<Path> folders = List.of(Path.of("/a \"q\"/b\\c"), Path.of("/x"));
    store.saveFolders(folders);
    assertEquals(folders, store.loadFolders());
    store.saveFolders(List.of());
    assertEquals(List.of(), store.loadFolders());
  }

  @Test
  void olderIndexesAreReadAgainAndDamagedOnesStartEmpty() throws Exception {
    IndexStore store = new IndexStore(dir);
    String row = "/d/a.dcm\t10\t20\t1.2\ts\to\tCT\tN\tI\t\\0\tM\t20240101\tD\tA";
    // Version 1: fourteen columns; a cut last line is left out.
    Files.writeString(store.indexFile(), "AO-PATIENT-INDEX\t1\n" + row + "\n/d/b.dcm\t10\t20\t1.3\n");
    IndexedFile f = store.loadIndex().getFirst();
    // The second row has only four columns and is dropped as a cut line.
    assertEquals(1, store.loadIndex().size());
    // Version 1 rows come back with modified set to READ_AGAIN, and the backslash-zero cell comes
    // back as null.
    assertEquals(new IndexedFile("/d/a.dcm", 10, IndexedFile.READ_AGAIN, "1.2", "s", "o", "CT", "N", "I", null, "M",
        "20240101", "D", "A"), f);
    // Version 2 adds the issuer column, and its rows are still marked READ_AGAIN.
    Files.writeString(store.indexFile(), "AO-PATIENT-INDEX\t2\n" + row + "\tH\t\n");
    assertEquals("H", store.loadIndex().getFirst().issuer());
    assertEquals(IndexedFile.READ_AGAIN, store.loadIndex().getFirst().modified());
    // An unknown version 9, or a non-numeric field, makes the whole index load as empty.
    for (String bad : List.of("AO-PATIENT-INDEX\t9\n" + row + "\t\t\t\n", "AO-PATIENT-INDEX\t1\n" + row.replace("10", "x"))) {
      Files.writeString(store.indexFile(), bad);
      assertEquals(List.of(), store.loadIndex(), bad);
    }
    Files.writeString(store.foldersFile(), "{ not json");
    assertEquals(List.of(), store.loadFolders());
  }
}
