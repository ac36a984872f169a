/*
 * Tests IndexScanner.read on DICOM bytes built by TestDicom. It must take identity and study
 * fields from both explicit and implicit encodings and decode names by their character set. It
 * must return null for input that is not a usable Part 10 file.
 */
package org.almelin.dicom.explorer.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.almelin.dicom.explorer.TestDicom;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;

class IndexScannerReadTest {

  private static IndexedFile read(byte[] bytes) throws IOException {
    // Reads from memory under the location "/x.dcm" with the full byte length.
    return IndexScanner.read(new ByteArrayInputStream(bytes), "/x.dcm", bytes.length, 7);
  }

  @Test
  void readsExplicitAndImplicitFilesWithTheirCharacterSets() throws IOException {
    // A sequence before the patient module must be stepped over, its UIDs not taken.
    TestDicom ref = TestDicom.item().set(Tag.SeriesInstanceUID, "UI", "9.9");
    IndexedFile utf8 = read(TestDicom.of("Müller^Zoë", "P1", "1.2.3", "1.2.3.4", "1.2.3.4.5")
        .set(Tag.SpecificCharacterSet, "CS", "ISO_IR 192").set(Tag.StudyDescription, "LO", "Chest ")
        .seq(Tag.ReferencedSeriesSequence, ref).bytes());
    assertEquals("Müller^Zoë", utf8.patientName());
    assertEquals("1.2.3.4", utf8.seriesUid());
    // The trailing space of "Chest " is trimmed.
    assertEquals("Chest", utf8.studyDescription());
    // Date and time come from TestDicom's defaults, not from this test.
    assertEquals("20240101", utf8.studyDate());
    assertEquals("101500", utf8.studyTime());
    // An absent issuer reads as an empty string, not null.
    assertEquals("", utf8.issuer());

    IndexedFile latin1 = read(TestDicom.of("Çelik^Ana", "P2", "7.1", "7.1.2", "7.1.2.3").implicit()
        .set(Tag.SpecificCharacterSet, "CS", "ISO_IR 100").seq(Tag.ReferencedSeriesSequence, ref).bytes());
    assertEquals("Çelik^Ana", latin1.patientName());
    assertEquals("P2", latin1.patientId());
    assertEquals("7.1", latin1.studyUid());
    assertEquals("7.1.2.3", latin1.sopUid());
    assertEquals("CT", latin1.modality());
  }

  @Test
  void refusesWhatIsNotPart10() throws IOException {
    assertNull(read("just some text, not an image".repeat(10).getBytes()));
    assertNull(read(TestDicom.item().set(Tag.StudyInstanceUID, "UI", "1.2").bytes()));
    // A Part 10 file whose study UID is empty is refused as well.
    assertNull(read(TestDicom.of("A", "B", "1", "2", "3").set(Tag.StudyInstanceUID, "UI", "").bytes()));
  }
}
