/*
 * Gathers exported files into an in-memory tree of directory records, one level each for patient,
 * study, series and instance, and writes that tree as a DICOMDIR. add reads each file's own meta
 * information for its UIDs and transfer syntax, and creates any missing record from the header's
 * keys; a key already met reuses its record. write lists the records depth first and encodes them
 * once with zero offsets. It then reads that encoding back to learn where each record starts,
 * fills in the sibling, child and root offsets, and encodes again. Calling keepExisting before any
 * add puts the earlier DICOMDIR's files first in record order.
 */
package org.almelin.dicom.explorer.exp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.dicom.explorer.imp.DicomDirImport;
import org.almelin.dicom.explorer.library.StudyStore;

/**
 * Writes the DICOMDIR of a file-set (PS3.10, PS3.3 F): a PATIENT &gt; STUDY &gt; SERIES &gt;
 * instance hierarchy of directory records, each instance record (IMAGE, PRESENTATION, KEY OBJECT
 * DOC or SR DOCUMENT) naming its file by path components relative to the DICOMDIR.
 */
public final class DicomDirWriter {

  /** Media Storage Directory Storage. */
  private static final String DIRECTORY_CLASS = "1.2.840.10008.1.3.10";
  /**
   * The DICOMDIR's own transfer syntax, given to its file meta information in write.
   */
  private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
  /**
   * The trailing dot makes this a prefix for the whole family: "...1.1.11.1" matches, while a
   * class such as "...1.1.110" does not.
   */
  private static final String PR_CLASSES = "1.2.840.10008.5.1.4.1.1.11.";
  private static final String KO_CLASS = "1.2.840.10008.5.1.4.1.1.88.59";
  /**
   * This prefix also covers KO_CLASS, which is why recordType tests for KO before SR.
   */
  private static final String SR_CLASSES = "1.2.840.10008.5.1.4.1.1.88.";

  // Record keys not named in Tag.
  private static final int INSTANCE_CREATION_DATE = 0x00080012;
  private static final int CONTENT_DESCRIPTION = 0x00700081;
  private static final int CONTENT_CREATOR_NAME = 0x00700084;
  private static final int COMPLETION_FLAG = 0x0040A491;
  private static final int VERIFICATION_FLAG = 0x0040A493;

  /** A record key: tag, VR and whether it must be present (empty when the header lacks it). */
  private record Key(int tag, VR vr, boolean required) {}

  /**
   * Each array lists the keys record() copies for one record type. A required key missing from the
   * header becomes a zero-length value, unless it is a sequence, which is left out; a missing
   * optional key is left out. Example: a header without AccessionNumber gives a STUDY record with
   * an empty AccessionNumber, and one without PatientSex gives a PATIENT record with no
   * PatientSex.
   */
  private static final Key[] PATIENT = {
      new Key(Tag.PatientName, VR.PN, true), new Key(Tag.PatientID, VR.LO, true),
      new Key(Tag.PatientBirthDate, VR.DA, false), new Key(Tag.PatientSex, VR.CS, false)};
  private static final Key[] STUDY = {
      new Key(Tag.StudyDate, VR.DA, true), new Key(Tag.StudyTime, VR.TM, true),
      new Key(Tag.AccessionNumber, VR.SH, true), new Key(Tag.StudyDescription, VR.LO, true),
      new Key(Tag.StudyInstanceUID, VR.UI, true), new Key(Tag.StudyID, VR.SH, true)};
  private static final Key[] SERIES = {
      new Key(Tag.Modality, VR.CS, true), new Key(Tag.SeriesInstanceUID, VR.UI, true),
      new Key(Tag.SeriesNumber, VR.IS, true)};
  private static final Key[] IMAGE = {new Key(Tag.InstanceNumber, VR.IS, true)};
  private static final Key[] PRESENTATION = {
      new Key(Tag.InstanceNumber, VR.IS, true), new Key(Tag.ReferencedSeriesSequence, VR.SQ, true),
      new Key(Tag.ContentLabel, VR.CS, true), new Key(CONTENT_DESCRIPTION, VR.LO, true),
      new Key(Tag.PresentationCreationDate, VR.DA, true),
      new Key(Tag.PresentationCreationTime, VR.TM, true),
      new Key(CONTENT_CREATOR_NAME, VR.PN, true)};
  private static final Key[] KEY_OBJECT = {
      new Key(Tag.ContentDate, VR.DA, true), new Key(Tag.ContentTime, VR.TM, true),
      new Key(Tag.InstanceNumber, VR.IS, true), new Key(Tag.ConceptNameCodeSequence, VR.SQ, true)};
  private static final Key[] SR_DOCUMENT = {
      new Key(Tag.ContentDate, VR.DA, true), new Key(Tag.ContentTime, VR.TM, true),
      new Key(Tag.InstanceNumber, VR.IS, true), new Key(COMPLETION_FLAG, VR.CS, true),
      new Key(VERIFICATION_FLAG, VR.CS, true), new Key(Tag.ConceptNameCodeSequence, VR.SQ, true),
      new Key(INSTANCE_CREATION_DATE, VR.DA, false)};

  /** A node of the record tree, with its children in the order they were first met. */
  private static final class Node {
    /**
     * Null only for the root, which stands for the DICOMDIR itself and is never encoded.
     */
    final Attributes record;
    /**
     * Insertion order becomes the order of the records in the file and of the sibling links
     * between them.
     */
    final Map<String, Node> children = new LinkedHashMap<>();

    Node(Attributes record) {
      this.record = record;
    }
  }

  private final File folder;
  private final Node root = new Node(null);

  /** @param folder the folder that will hold the DICOMDIR; every file added lies below it */
  public DicomDirWriter(File folder) {
    this.folder = folder;
  }

  /**
   * Adds the files that a DICOMDIR already in the folder names and that are there, so that the
   * DICOMDIR written next lists them too.
   */
  public DicomDirWriter keepExisting() throws IOException {
    File existing = new File(folder, "DICOMDIR");
    if (existing.isFile()) {
      // Each listed file is read again, so its records and its Referenced File ID are rebuilt from
      // its own header and its path relative to this folder.
      for (File file : DicomDirImport.loadDicomDir(existing, null, true, false).referenced()) {
        Attributes header = StudyStore.readHeader(file.toPath());
        // A file whose header cannot be read is skipped, so it drops out of the next DICOMDIR.
        if (header != null) {
          add(file, header);
        }
      }
    }
    return this;
  }

  /**
   * Adds a written file. Its SOP class and instance are read from its own meta information (the
   * dataset's when it has none), its transfer syntax from the file; the records' keys come from
   * {@code header}.
   */
  public void add(File file, Attributes header) throws IOException {
    Attributes meta;
    String tsuid;
    try (DicomInputStream in = new DicomInputStream(file)) {
      // Meta is null for a file without a file meta group, and the UIDs then fall back to the
      // dataset's.
      meta = in.readFileMetaInformation();
      tsuid = in.getTransferSyntax();
    }
    String cuid = meta == null ? null : meta.getString(Tag.MediaStorageSOPClassUID);
    String iuid = meta == null ? null : meta.getString(Tag.MediaStorageSOPInstanceUID);
    // Empty strings when neither source holds a UID, so recordType never gets null; an empty class
    // gives an IMAGE record.
    cuid = cuid == null ? header.getString(Tag.SOPClassUID, "") : cuid;
    iuid = iuid == null ? header.getString(Tag.SOPInstanceUID, "") : iuid;

    // The patient record is keyed by ID and name together, e.g. "123\DOE^JOHN", so a shared ID
    // with a different name makes a second PATIENT record.
    Node patient = child(root, header.getString(Tag.PatientID, "") + '\\'
        + header.getString(Tag.PatientName, ""), "PATIENT", PATIENT, header);
    Node study = child(patient, header.getString(Tag.StudyInstanceUID, ""), "STUDY", STUDY, header);
    Node series = child(study, header.getString(Tag.SeriesInstanceUID, ""), "SERIES", SERIES, header);
    String type = recordType(cuid);
    Key[] keys = switch (type) {
      case "PRESENTATION" -> PRESENTATION;
      case "KEY OBJECT DOC" -> KEY_OBJECT;
      case "SR DOCUMENT" -> SR_DOCUMENT;
      default -> IMAGE;
    };
    // A second file with an instance UID already met reuses that record, and the four referenced
    // values below are overwritten with the later file's.
    Node instance = child(series, iuid, type, keys, header);
    Attributes r = instance.record;
    r.setString(Tag.ReferencedFileID, VR.CS, fileId(file));
    r.setString(Tag.ReferencedSOPClassUIDInFile, VR.UI, cuid);
    r.setString(Tag.ReferencedSOPInstanceUIDInFile, VR.UI, iuid);
    r.setString(Tag.ReferencedTransferSyntaxUIDInFile, VR.UI, tsuid);
  }

  /** The record type of an instance, by its SOP class. */
  private static String recordType(String sopClass) {
    if (sopClass.startsWith(PR_CLASSES)) {
      return "PRESENTATION";
    }
    if (sopClass.equals(KO_CLASS)) {
      return "KEY OBJECT DOC";
    }
    if (sopClass.startsWith(SR_CLASSES)) {
      return "SR DOCUMENT";
    }
    return "IMAGE";
  }

  /** The file's path below the folder, as backslash-separated components. */
  private String fileId(File file) {
    // Both paths are made absolute and normalized, so relative and ".." forms of one location
    // compare. For example, folder /x and file /x/DICOM/P0000001/I0000001 give
    // "DICOM\P0000001\I0000001".
    Path base = folder.toPath().toAbsolutePath().normalize();
    Path path = file.toPath().toAbsolutePath().normalize();
    List<String> parts = new ArrayList<>();
    base.relativize(path).forEach(p -> parts.add(p.toString()));
    return String.join("\\", parts);
  }

  private static Node child(Node parent, String key, String type, Key[] keys, Attributes header) {
    // The record is built only for the first file with this key; later headers with the same key
    // never change its values.
    return parent.children.computeIfAbsent(key, k -> new Node(record(type, keys, header)));
  }

  /** A directory record of the type with the keys copied from the header (as encoded there). */
  private static Attributes record(String type, Key[] keys, Attributes header) {
    Attributes r = new Attributes();
    // The zero offsets are placeholders that linkSiblings fills in; 0xFFFF marks the record as in
    // use.
    r.setInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
    r.setInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
    r.setInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
    r.setString(Tag.DirectoryRecordType, VR.CS, type);
    // The raw Specific Character Set travels with the copied keys, so their text keeps its
    // encoding.
    byte[] charset = header.getBytes(Tag.SpecificCharacterSet);
    if (charset != null) {
      r.setBytes(Tag.SpecificCharacterSet, VR.CS, charset);
    }
    for (Key k : keys) {
      Sequence items = header.getSequence(k.tag());
      byte[] value = header.getBytes(k.tag());
      if (items != null) {
        Sequence copy = r.newSequence(k.tag());
        for (Attributes item : items) {
          // Each item is copied into new Attributes rather than added as it is, so the record
          // shares no item objects with the header.
          Attributes c = new Attributes();
          c.addAll(item);
          copy.add(c);
        }
      } else if (value != null) {
        r.setBytes(k.tag(), k.vr(), value);
      } else if (k.required() && k.vr() != VR.SQ) {
        r.setBytes(k.tag(), k.vr(), new byte[0]);
      }
    }
    return r;
  }

  /** Writes {@code DICOMDIR} in the folder (replacing one there, see {@link #keepExisting()}). */
  public void write() throws IOException {
    Attributes dataset = new Attributes();
    // Upper-cased with Locale.ROOT, so the ID does not change with the user's locale (such as the
    // Turkish dotted i).
    dataset.setString(Tag.FileSetID, VR.CS,
        AppProperties.ALMELIN_NAME.toUpperCase(Locale.ROOT));
    // Zero placeholders; they are set below once positions are known.
    dataset.setInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
    dataset.setInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
    dataset.setInt(Tag.FileSetConsistencyFlag, VR.US, 0);
    Sequence seq = dataset.newSequence(Tag.DirectoryRecordSequence);
    List<Node> order = new ArrayList<>();
    // Records enter the sequence in the same order as they enter order, so index i of both refers
    // to the same node in the loop below.
    addDepthFirst(root, seq, order);
    // One meta, with one new UID, serves both encodings, so the second encoding places every
    // record at the same byte as the first.
    Attributes meta = Attributes.createFileMetaInformation(newUid(), DIRECTORY_CLASS, EXPLICIT_LE);

    // The offsets are 4-byte values, so filling them in leaves every position unchanged: a first
    // encoding with zeros, read back, gives where each record starts.
    Sequence read;
    try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(encode(meta, dataset)))) {
      read = in.readDataset().getSequence(Tag.DirectoryRecordSequence);
    }
    Map<Node, Long> offsets = new LinkedHashMap<>();
    for (int i = 0; i < order.size(); i++) {
      // getItemPosition is the position recorded for the item while the first encoding was read
      // back.
      offsets.put(order.get(i), read.get(i).getItemPosition());
    }
    linkSiblings(root, offsets);
    List<Node> top = new ArrayList<>(root.children.values());
    // An empty tree leaves both root offsets at zero, giving a DICOMDIR without records.
    if (!top.isEmpty()) {
      dataset.setInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL,
          offsets.get(top.getFirst()).intValue());
      dataset.setInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL,
          offsets.get(top.getLast()).intValue());
    }
    File out = new File(folder, "DICOMDIR");
    // The temporary file sits in the same folder, so the move stays on one file system. If writing
    // or moving fails, the finally removes it; after a successful move it no longer exists.
    Path tmp = folder.toPath().resolve("DICOMDIR.tmp");
    try {
      Files.write(tmp, encode(meta, dataset));
      Files.move(tmp, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(tmp);
    }
  }

  private static void addDepthFirst(Node node, Sequence seq, List<Node> order) {
    // Pre-order: every record precedes its children, and a node's next sibling follows its whole
    // subtree, e.g. PATIENT, STUDY, SERIES, IMAGE, IMAGE, SERIES, IMAGE.
    for (Node c : node.children.values()) {
      seq.add(c.record);
      order.add(c);
      addDepthFirst(c, seq, order);
    }
  }

  /** Sets each record's next-record and lower-level offsets (0 where there is none). */
  private static void linkSiblings(Node node, Map<Node, Long> offsets) {
    List<Node> kids = new ArrayList<>(node.children.values());
    for (int i = 0; i < kids.size(); i++) {
      Node k = kids.get(i);
      // Zero marks the last sibling; a record without children likewise gets a zero lower-level
      // offset.
      long next = i + 1 < kids.size() ? offsets.get(kids.get(i + 1)) : 0;
      long lower = k.children.isEmpty() ? 0 : offsets.get(k.children.values().iterator().next());
      k.record.setInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, (int) next);
      k.record.setInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, (int) lower);
      linkSiblings(k, offsets);
    }
  }

  private static byte[] encode(Attributes meta, Attributes dataset) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DicomOutputStream out = new DicomOutputStream(bytes)) {
      out.writeDataset(meta, dataset);
    }
    return bytes.toByteArray();
  }

  /** A new UID under the 2.25 root (PS3.5 B.2), from a random UUID. */
  private static String newUid() {
    UUID u = UUID.randomUUID();
    // The UUID's 128 bits, big-endian and read as an unsigned BigInteger, give a decimal of at
    // most 39 digits. With the "2.25." root the UID is therefore at most 44 characters, under the
    // 64 allowed.
    byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
        .putLong(u.getLeastSignificantBits()).array();
    return "2.25." + new BigInteger(1, b);
  }
}
