/*
 * Builds DICOM files byte by byte with TestDicom and checks what StudyStore reads from them. The
 * tests cover the completeness check, header reading in explicit and implicit encodings, and a
 * content digest that leaves the file meta group out. They also check how StoreNaming builds
 * folder and file names from a dataset and reads the SOP UID back out of a file name. A damaged
 * length field must make a file count as incomplete and unreadable at once.
 */
package org.almelin.dicom.explorer.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.almelin.dicom.explorer.TestDicom;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StudyStore and StoreNaming on DICOM files built byte by byte. */
class DicomFilesTest {
  @TempDir Path dir;

  private static TestDicom image() {
    return TestDicom.of("Doe^John", "MRN7", "1.2.3", "1.2.3.4", "1.2.3.4.5");
  }

  /**
   * Writes a copy missing its last drop bytes under a cut- name, so the complete original stays on
   * disk.
   */
  private Path cut(Path file, int drop) throws IOException {
    byte[] b = Files.readAllBytes(file);
    return Files.write(dir.resolve("cut-" + file.getFileName()), Arrays.copyOf(b, b.length - drop));
  }

  @Test
  void completeFilesPassAndTruncatedOrDamagedOnesDoNot() throws IOException {
    Path nativePixels = image().write(dir.resolve("n.dcm"));
    Path encapsulated = image().encapsulated().write(dir.resolve("e.dcm"));
    Path implicit = image().implicit().write(dir.resolve("i.dcm"));
    assertTrue(StudyStore.isComplete(nativePixels));
    assertTrue(StudyStore.isComplete(encapsulated));
    assertTrue(StudyStore.isComplete(implicit));
    assertTrue(StudyStore.isComplete(image().noPixels().write(dir.resolve("np.dcm"))));
    assertFalse(StudyStore.isComplete(cut(nativePixels, 1)));
    assertFalse(StudyStore.isComplete(cut(implicit, 3)));
    // Without its sequence delimiter, then cut inside the last fragment.
    assertFalse(StudyStore.isComplete(cut(encapsulated, 8)));
    assertFalse(StudyStore.isComplete(cut(encapsulated, 10)));
    // A patient name claiming nearly 2 GiB, more than the file holds, makes the file incomplete.
    byte[] b = Files.readAllBytes(image().set(Tag.PatientName, "UT", "Doe").write(dir.resolve("d.dcm")));
    int at = TestDicom.indexOf(b, new byte[] {0x10, 0, 0x10, 0, 'U', 'T'});
    // After the tag and VR come 2 reserved bytes and a 4-byte little-endian length, so offset 11
    // is its top byte. Setting it to 0x7F makes the length at least 0x7F000000.
    b[at + 11] = 0x7F;
    Path damaged = Files.write(dir.resolve("d.dcm"), b);
    assertFalse(StudyStore.isComplete(damaged));
    assertNull(StudyStore.readHeader(damaged));
  }

  @Test
  void readsARawDatasetInEitherEncoding() throws IOException {
    // The same raw dataset with no meta header, once in explicit and once in implicit VR encoding.
    for (TestDicom raw : new TestDicom[] {TestDicom.item(), TestDicom.item().implicit()}) {
      Path file = raw.set(Tag.SOPInstanceUID, "UI", "5.6.7").set(Tag.Rows, "US", "512")
          .set(Tag.PatientName, "PN", "Roe^Jane").write(dir.resolve(raw.hashCode() + ".dcm"));
      Attributes header = StudyStore.readHeader(file);
      assertEquals("5.6.7", header.getString(Tag.SOPInstanceUID));
      assertEquals("Roe^Jane", header.getString(Tag.PatientName));
      assertEquals(512, header.getInt(Tag.Rows, 0));
    }
  }

  @Test
  void contentDigestIgnoresTheMetaHeader() throws IOException {
    Path plain = image().write(dir.resolve("a.dcm"));
    // Group 0002 belongs to the file meta header. A longer value there changes the file size but
    // must leave the digest alone.
    Path otherMeta = image().set(0x00020013, "SH", "OTHER_WRITER").write(dir.resolve("b.dcm"));
    Path otherContent = image().set(Tag.PatientID, "LO", "MRN8").write(dir.resolve("c.dcm"));
    assertNotEquals(Files.size(plain), Files.size(otherMeta));
    assertEquals(StudyStore.contentDigest(plain), StudyStore.contentDigest(otherMeta));
    assertNotEquals(StudyStore.contentDigest(plain), StudyStore.contentDigest(otherContent));
  }

  @Test
  void namesFoldersAndFilesFromTheDataset() throws IOException {
    // The name carries a prefix component and, after "=", an ideographic group.
    Attributes d = StudyStore.readHeader(image().set(Tag.PatientBirthDate, "DA", "19800315")
        .set(Tag.PatientName, "PN", "Doe^John^^Dr=ドウ^ジョン").write(dir.resolve("x.dcm")));
    String folder = StoreNaming.folderName(d, true, "1.2.3");
    // Only "Doe John" appears, with the carets turned into spaces. The birth date 1980-03-15
    // against the study date 2024-01-01 gives 43 full years, since the birthday has not yet come.
    assertEquals("Doe John_43Y_MRN7_2024-01-01_" + StoreNaming.studyKey("1.2.3"), folder);
    // false leaves out the name and keeps the rest unchanged.
    assertEquals("43Y_MRN7_2024-01-01_" + StoreNaming.studyKey("1.2.3"), StoreNaming.folderName(d, false, "1.2.3"));
    assertEquals("Doe John_43Y_MRN7_2024-01-01_1.2.3.4.5.dcm", StoreNaming.fileName(d, true, "1.2.3.4.5", 100));
    // Parsing the generated name must return the SOP UID it was built with.
    assertEquals("1.2.3.4.5", StoreNaming.sopUidOfFile(StoreNaming.fileName(d, true, "1.2.3.4.5", 100)).get());
    Attributes bare = StudyStore.readHeader(image().set(Tag.PatientName, "PN", "a/b:c*?").set(Tag.PatientID, "LO", "")
        .set(Tag.StudyDate, "DA", "").set(Tag.SeriesDate, "DA", "20230102").write(dir.resolve("y.dcm")));
    // "/", ":" and "*?" become spaces and are collapsed and trimmed. The empty MRN and the age
    // drop out, the series date stands in for the empty study date, and the study UID appears.
    assertEquals("a b c_2023-01-02_1.2.3_" + StoreNaming.studyKey("1.2.3"), StoreNaming.folderName(bare, true, "1.2.3"));
  }
}
