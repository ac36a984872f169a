// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Reads a DICOM stream (PS3.5, PS3.10): a Part 10 file (preamble, "DICM", meta group) or a raw
 * dataset, in implicit VR little endian, explicit VR little endian or explicit VR big endian.
 * Lengths are checked against what is left of a file before anything is allocated; a truncated or
 * damaged stream gives an IOException.
 */
public class DicomInputStream extends FilterInputStream {
  static final String IMPLICIT_LE = "1.2.840.10008.1.2";
  static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
  static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
  private static final int MAX_DEPTH = 64;

  /** The file's size, or -1 for a stream of unknown size. */
  private final long size;
  private long pos;
  private boolean started;
  private Attributes fileMeta;
  private String transferSyntax;
  private boolean explicit = true;
  private boolean bigEndian;
  private int tag;
  private int length;
  private VR vr;

  public DicomInputStream(InputStream in) throws IOException {
    super(new BufferedInputStream(in));
    size = -1;
  }

  public DicomInputStream(File file) throws IOException {
    super(new BufferedInputStream(new FileInputStream(file)));
    size = file.length();
  }

  /** The file meta information, or null when the stream has none. */
  public Attributes readFileMetaInformation() throws IOException {
    start();
    return fileMeta;
  }

  public String getTransferSyntax() throws IOException {
    start();
    return transferSyntax;
  }

  /** The bytes consumed so far, preamble included. */
  public long getPosition() {
    return pos;
  }

  /** The tag of the last header read (-1 after the end of the stream). */
  public int tag() {
    return tag;
  }

  /** The value length of the last header read, -1 for an undefined length. */
  public int length() {
    return length;
  }

  /** The dataset up to the top-level Pixel Data header, whose tag and length are then current. */
  public Attributes readDatasetUntilPixelData() throws IOException {
    start();
    Attributes dataset = new Attributes();
    readElements(dataset, -1, 0, true);
    return dataset;
  }

  /** The whole dataset; encapsulated pixel data is kept as its raw items (no sequence delimiter). */
  public Attributes readDataset() throws IOException {
    Attributes dataset = new Attributes();
    readAttributes(dataset, -1, -1);
    return dataset;
  }

  /**
   * Reads the whole dataset into attrs (only len -1 and stopTag -1 are supported), so what was
   * read before a failure stays in attrs.
   */
  public void readAttributes(Attributes attrs, int len, int stopTag) throws IOException {
    start();
    readElements(attrs, -1, 0, false);
  }

  /** Reads the next element, item or delimiter header; false at the end of the stream. */
  public boolean readHeader() throws IOException {
    start();
    byte[] b = readNBytes(4);
    if (b.length == 0) {
      tag = -1;
      length = 0;
      vr = null;
      return false;
    }
    if (b.length < 4) {
      throw new EOFException("Cut inside an element header");
    }
    ByteBuffer h = order(b);
    tag = (h.getShort() & 0xFFFF) << 16 | (h.getShort() & 0xFFFF);
    if (tag >>> 16 == 0xFFFE || !explicit) {
      vr = tag >>> 16 == 0xFFFE ? null : implicitVR(tag);
      length = order(fully(4)).getInt();
    } else {
      byte[] code = fully(2);
      vr = vrOf(code);
      length = vr.longHeader() ? order(fully(6)).getInt(2) : order(fully(2)).getShort() & 0xFFFF;
    }
    if (length < -1) {
      throw new IOException("Bad value length of " + Integer.toHexString(tag));
    }
    return true;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) {
      pos += n;
    }
    return n;
  }

  /** Reads the preamble and meta group if present and settles the dataset's encoding. */
  private void start() throws IOException {
    if (started) {
      return;
    }
    started = true;
    in.mark(132);
    byte[] head = in.readNBytes(132);
    if (head.length == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M') {
      pos = 132;
    } else {
      in.reset();
    }
    byte[] first = peek(6);
    if (first.length >= 2 && first[0] == 2 && first[1] == 0) {
      fileMeta = new Attributes();
      while (true) {
        byte[] next = peek(2);
        if (next.length < 2 || next[0] != 2 || next[1] != 0) {
          break;
        }
        readHeader();
        readValue(fileMeta, -1, 0);
      }
      transferSyntax = fileMeta.getString(Tag.TransferSyntaxUID);
      first = peek(6);
    }
    if (transferSyntax == null) {
      if (first.length < 6) {
        if (fileMeta == null) {
          throw new EOFException("No DICOM data");
        }
        transferSyntax = EXPLICIT_LE;
      } else {
        // A raw dataset: the byte order from its group number, the encoding from VR letters.
        boolean be = first[0] == 0 && first[1] != 0;
        boolean letters = Character.isUpperCase(first[4]) && Character.isUpperCase(first[5]);
        transferSyntax = be ? EXPLICIT_BE : letters ? EXPLICIT_LE : IMPLICIT_LE;
      }
    }
    // Every transfer syntax other than implicit VR little endian and explicit VR big endian is
    // read as explicit VR little endian. The Deflated transfer syntax is therefore not inflated
    // here, unlike dcm4che, which inflates the dataset before parsing it.
    explicit = !IMPLICIT_LE.equals(transferSyntax);
    bigEndian = EXPLICIT_BE.equals(transferSyntax);
  }

  private byte[] peek(int n) throws IOException {
    in.mark(n);
    byte[] b = in.readNBytes(n);
    in.reset();
    return b;
  }

  /**
   * Reads elements into the dataset until {@code end} (a position), or, when it is -1, until an
   * item delimiter (in an item) or the end of the stream (at the top).
   */
  private void readElements(Attributes into, long end, int depth, boolean stopAtPixels)
      throws IOException {
    if (depth > MAX_DEPTH) {
      throw new IOException("Sequences nested too deep");
    }
    while (end < 0 || pos < end) {
      if (!readHeader()) {
        if (depth == 0) {
          return;
        }
        throw new EOFException("Cut inside an item");
      }
      if (tag == Tag.ItemDelimitationItem && depth > 0 && end < 0) {
        return;
      }
      if (tag >>> 16 == 0xFFFE) {
        if (depth == 0 && length == 0) {
          continue; // a stray delimiter at the top
        }
        throw new IOException("Unexpected item or delimiter");
      }
      if (depth == 0 && stopAtPixels && tag == Tag.PixelData) {
        return;
      }
      readValue(into, end, depth);
    }
    if (pos != end) {
      throw new IOException("An element overruns its item");
    }
  }

  /** Reads the value of the header just read into the dataset. */
  private void readValue(Attributes into, long end, int depth) throws IOException {
    int t = tag;
    int len = length;
    VR v = vr;
    if (len >= 0 && end >= 0 && len > end - pos) {
      throw new IOException("An element overruns its item");
    }
    if (v == VR.SQ || len == -1 && t != Tag.PixelData) {
      if (v != VR.SQ && v != VR.UN && explicit) {
        throw new IOException("Undefined length for " + v);
      }
      // PS3.5 6.2.2: a UN sequence of undefined length is encoded in implicit VR little endian.
      boolean wasExplicit = explicit;
      boolean wasBigEndian = bigEndian;
      explicit = explicit && v == VR.SQ;
      bigEndian = bigEndian && v == VR.SQ;
      readSequence(into.newSequence(t), len < 0 ? -1 : pos + len, depth);
      explicit = wasExplicit;
      bigEndian = wasBigEndian;
    } else if (len == -1) {
      // Fragments are gathered into one byte array with their item headers written again in little
      // endian, whereas dcm4che keeps encapsulated pixel data as a Fragments list.
      ByteArrayOutputStream items = new ByteArrayOutputStream();
      while (true) {
        if (!readHeader()) {
          throw new EOFException("Cut inside encapsulated pixel data");
        }
        if (tag == Tag.SequenceDelimitationItem) {
          break;
        }
        if (tag != Tag.Item || length < 0) {
          throw new IOException("Bad fragment in encapsulated pixel data");
        }
        items.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 0xFFFE).putShort((short) 0xE000).putInt(length).array());
        items.writeBytes(fully(length));
      }
      into.setBytes(t, v, items.toByteArray());
    } else {
      byte[] value = fully(len);
      if (bigEndian && v.unit() > 1) {
        swap(value, v.unit());
      }
      into.setBytes(t, v, value);
    }
  }

  private void readSequence(Sequence seq, long end, int depth) throws IOException {
    while (end < 0 || pos < end) {
      long at = pos;
      if (!readHeader()) {
        throw new EOFException("Cut inside a sequence");
      }
      if (tag == Tag.SequenceDelimitationItem && end < 0) {
        return;
      }
      if (tag != Tag.Item || end >= 0 && length > end - pos) {
        throw new IOException("Bad item in a sequence");
      }
      Attributes item = new Attributes();
      item.setItemPosition(at);
      seq.add(item);
      readElements(item, length < 0 ? -1 : pos + length, depth + 1, false);
    }
    if (pos != end) {
      throw new IOException("An item overruns its sequence");
    }
  }

  /** Exactly n bytes; refuses a length beyond the end of the file before allocating it. */
  private byte[] fully(int n) throws IOException {
    if (size >= 0 && n > size - pos) {
      throw new EOFException("Value beyond the end of the file");
    }
    // From a stream of unknown size the buffer grows only as bytes arrive.
    byte[] b = readNBytes(n);
    if (b.length < n) {
      throw new EOFException("Cut inside a value");
    }
    return b;
  }

  private ByteBuffer order(byte[] b) {
    return ByteBuffer.wrap(b).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }

  private static void swap(byte[] b, int unit) {
    for (int i = 0; i + unit <= b.length; i += unit) {
      for (int j = 0; j < unit / 2; j++) {
        byte x = b[i + j];
        b[i + j] = b[i + unit - 1 - j];
        b[i + unit - 1 - j] = x;
      }
    }
  }

  private static VR vrOf(byte[] code) throws IOException {
    try {
      return VR.valueOf(new String(code, StandardCharsets.US_ASCII));
    } catch (IllegalArgumentException e) {
      throw new IOException("Unknown VR");
    }
  }

  /** The VR of an implicit VR element, for the tags this program knows; UN for the others. */
  private static VR implicitVR(int tag) {
    if ((tag & 0xFFFF) == 0) {
      return VR.UL;
    }
    // Where dcm4che takes an implicit element's VR from its full dictionary, a standard tag
    // missing from this list gets UN here. getString still decodes UN as text, and an undefined
    // length still makes it a sequence.
    return switch (tag) {
      case Tag.ReferencedSOPClassUIDInFile,
          Tag.ReferencedSOPInstanceUIDInFile, Tag.ReferencedTransferSyntaxUIDInFile,
          Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.ReferencedSOPInstanceUID,
          Tag.StudyInstanceUID, Tag.SeriesInstanceUID -> VR.UI;
      case Tag.FileSetID, Tag.DirectoryRecordType, Tag.ReferencedFileID, Tag.SpecificCharacterSet,
          Tag.Modality, Tag.PatientSex, Tag.PatientIdentityRemoved, Tag.PhotometricInterpretation,
          Tag.UniversalEntityIDType, Tag.ContentLabel -> VR.CS;
      case Tag.StudyDate, Tag.SeriesDate, Tag.AcquisitionDate, Tag.ContentDate,
          Tag.PatientBirthDate, Tag.PresentationCreationDate -> VR.DA;
      case Tag.StudyTime, Tag.ContentTime, Tag.PresentationCreationTime -> VR.TM;
      case Tag.AccessionNumber, Tag.StudyID -> VR.SH;
      case Tag.InstitutionName, Tag.StudyDescription, Tag.SeriesDescription, Tag.PatientID,
          Tag.IssuerOfPatientID, Tag.OtherPatientIDs, Tag.DeidentificationMethod -> VR.LO;
      case Tag.ReferringPhysicianName, Tag.PerformingPhysicianName, Tag.OperatorsName,
          Tag.PatientName, Tag.OtherPatientNames -> VR.PN;
      case Tag.InstitutionAddress -> VR.ST;
      case Tag.UniversalEntityID -> VR.UT;
      case Tag.PatientAge -> VR.AS;
      case Tag.SeriesNumber, Tag.InstanceNumber, Tag.NumberOfFrames -> VR.IS;
      case Tag.FileSetConsistencyFlag, Tag.RecordInUseFlag, Tag.SamplesPerPixel, Tag.Rows,
          Tag.Columns, Tag.BitsAllocated -> VR.US;
      case Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity,
          Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity,
          Tag.OffsetOfTheNextDirectoryRecord, Tag.OffsetOfReferencedLowerLevelDirectoryEntity -> VR.UL;
      case Tag.DirectoryRecordSequence, Tag.ReferencedSeriesSequence, Tag.ReferencedImageSequence,
          Tag.IssuerOfPatientIDQualifiersSequence, Tag.ConceptNameCodeSequence -> VR.SQ;
      case Tag.PixelData -> VR.OW;
      default -> VR.UN;
    };
  }
}
