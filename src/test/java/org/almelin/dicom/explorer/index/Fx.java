/*
 * Builds test study entries and DICOM files for the index tests. Fx starts from a study UID with
 * one default patient identity. Each setter changes one field and returns the same builder, and
 * get turns the builder into a StudyEntry. Studies built without changes therefore group as one
 * patient. groupOf and dicom support the grouping and scanning tests.
 */
package org.almelin.dicom.explorer.index;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.almelin.dicom.explorer.TestDicom;

/** Test studies: {@code Fx.s("u1").name("DOE^JOHN").get()}; one identity unless a field is changed. */
final class Fx {
  String uid, name = "DOE^JOHN", mrn = "12", born = "19700101", date = "20240110", desc = "CT HEAD", acc = "A1",
      mod = "CT", issuer = "H", inst = "", sex = "M";
  int images = 1;
  boolean conflict;

  static Fx s(String uid) { Fx f = new Fx(); f.uid = uid; return f; }
  Fx name(String v) { name = v; return this; }
  Fx mrn(String v) { mrn = v; return this; }
  Fx born(String v) { born = v; return this; }
  Fx date(String v) { date = v; return this; }
  Fx desc(String v) { desc = v; return this; }
  Fx acc(String v) { acc = v; return this; }
  Fx mod(String v) { mod = v; return this; }
  Fx issuer(String v) { issuer = v; return this; }
  Fx inst(String v) { inst = v; return this; }
  Fx images(int v) { images = v; return this; }
  Fx sex(String v) { sex = v; return this; }
  Fx conflict() { conflict = true; return this; }

  StudyEntry get() {
    // Each entry lists one file, "/d/" + uid + ".dcm", in folder "/d"; images sets only the count,
    // not the number of paths.
    return new StudyEntry(uid, name, mrn, born, sex, date, desc, acc, mod, 1, images, List.of("/d/" + uid + ".dcm"),
        List.of("/d"), false, issuer, inst, conflict, null);
  }

  /** The group holding the study with this UID. */
  static PatientGrouper.PatientGroup groupOf(List<PatientGrouper.PatientGroup> groups, String uid) {
    // Throws NoSuchElementException when no group holds the UID, which fails the calling test.
    return groups.stream().filter(g -> g.studies().stream().anyMatch(s -> s.studyUid().equals(uid)))
        .findFirst().orElseThrow();
  }

  /** A DICOM file (or, for a ".zip", an archive of one DICOM member and a DICOMDIR) a minute old. */
  static Path dicom(Path file, String studyUid, String sopUid) throws IOException {
    // Patient name and ID are fixed, and the series UID is the study UID with ".1" appended.
    byte[] bytes = TestDicom.of("DOE^JOHN", "12", studyUid, studyUid + ".1", sopUid).bytes();
    Files.createDirectories(file.getParent());
    if (file.toString().endsWith(".zip")) {
      try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
        // Both members carry the same bytes; the scanner tests expect only IMG1 to be indexed.
        for (String name : List.of("IMG1", "A/DICOMDIR")) {
          zip.putNextEntry(new ZipEntry(name));
          zip.write(bytes);
        }
      }
    } else {
      Files.write(file, bytes);
    }
    // Dating the file a minute back keeps a scan from treating it as still being copied, as it
    // does with fresh.dcm.
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
    return file;
  }
}
