// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DICOM dataset: elements by tag, each with its VR and its value, held as the encoded bytes
 * (little endian) or as a {@link Sequence}. Text is decoded with the Specific Character Set of
 * the dataset or of the dataset that holds it.
 */
public class Attributes {
  /** The Implementation Class UID written into new file meta information (a UUID-derived UID). */
  private static final String IMPLEMENTATION_UID = "2.25.184604636881708971036453559641829684845";

  private record Element(VR vr, Object value) {}

  private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
  Attributes parent;
  private long itemPosition = -1;

  /** File meta information (group 0002) for a Part 10 file; its group length is left to the writer. */
  public static Attributes createFileMetaInformation(String sopInstanceUid, String sopClassUid,
      String transferSyntax) {
    Attributes meta = new Attributes();
    meta.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
    meta.setString(Tag.MediaStorageSOPClassUID, VR.UI, sopClassUid);
    meta.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, sopInstanceUid);
    meta.setString(Tag.TransferSyntaxUID, VR.UI, transferSyntax);
    meta.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_UID);
    return meta;
  }

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  /** The tags held, in ascending (unsigned) order. */
  public int[] tags() {
    return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public VR getVR(int tag) {
    Element e = elements.get(tag);
    return e == null ? null : e.vr();
  }

  /** The raw value (little endian; encapsulated pixel data as its items), or null. */
  public byte[] getBytes(int tag) {
    Element e = elements.get(tag);
    return e != null && e.value() instanceof byte[] b ? b : null;
  }

  /** The first value with its padding trimmed, or null when absent or empty. */
  public String getString(int tag) {
    Element e = elements.get(tag);
    if (e == null || !(e.value() instanceof byte[] b) || b.length == 0) {
      return null;
    }
    VR vr = e.vr();
    String s;
    if (vr.isText() || vr == VR.UN) {
      s = new String(b, vr == VR.UI ? StandardCharsets.US_ASCII : charset());
      if (vr != VR.LT && vr != VR.ST && vr != VR.UT && vr != VR.UR) {
        int cut = s.indexOf('\\');
        s = (cut < 0 ? s : s.substring(0, cut)).stripLeading();
      }
      s = s.replaceAll("[\\s\\x00]+$", "");
    } else if (vr.unit() > 1 && b.length >= vr.unit()) {
      ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      // Only US and UL become text here; other binary VRs such as SS, SL, FL and FD give null,
      // unlike dcm4che, whose getString converts them too.
      s = switch (vr) {
        case US -> String.valueOf(buf.getShort() & 0xFFFF);
        case UL -> String.valueOf(buf.getInt() & 0xFFFFFFFFL);
        default -> null;
      };
    } else {
      return null;
    }
    return s == null || s.isEmpty() ? null : s;
  }

  public String getString(int tag, String defaultValue) {
    String s = getString(tag);
    return s == null ? defaultValue : s;
  }

  /** The first value as an int: US / UL numbers, or IS / DS text; the default when absent or unreadable. */
  public int getInt(int tag, int defaultValue) {
    String s = getString(tag);
    if (s == null) {
      return defaultValue;
    }
    try {
      return (int) Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public Sequence getSequence(int tag) {
    Element e = elements.get(tag);
    return e != null && e.value() instanceof Sequence s ? s : null;
  }

  /** The first item of the sequence, or null. */
  public Attributes getNestedDataset(int tag) {
    Sequence s = getSequence(tag);
    return s == null || s.isEmpty() ? null : s.getFirst();
  }

  /** Sets a text value, encoded with this dataset's character set (null counts as empty). */
  public void setString(int tag, VR vr, String value) {
    String s = value == null ? "" : value;
    setBytes(tag, vr, s.getBytes(vr == VR.UI ? StandardCharsets.US_ASCII : charset()));
  }

  /** Sets a binary number: US (2 bytes), else UL (4 bytes). */
  public void setInt(int tag, VR vr, int value) {
    // Every VR other than US is written as four little-endian bytes here, whereas dcm4che encodes
    // by the given VR, for instance IS as text and SS in two bytes.
    setBytes(tag, vr, vr == VR.US
        ? ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array()
        : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
  }

  public void setBytes(int tag, VR vr, byte[] value) {
    elements.put(tag, new Element(vr, value));
  }

  /** A new empty sequence at the tag, replacing what was there. */
  public Sequence newSequence(int tag) {
    Sequence s = new Sequence(this);
    elements.put(tag, new Element(VR.SQ, s));
    return s;
  }

  public void remove(int tag) {
    elements.remove(tag);
  }

  /** Copies every element of the other dataset into this one; sequences are copied item by item. */
  public void addAll(Attributes other) {
    for (Map.Entry<Integer, Element> e : other.elements.entrySet()) {
      if (e.getValue().value() instanceof Sequence items) {
        Sequence copy = newSequence(e.getKey());
        for (Attributes item : items) {
          Attributes c = new Attributes();
          c.addAll(item);
          copy.add(c);
        }
      } else {
        elements.put(e.getKey(), e.getValue());
      }
    }
  }

  /** The file offset of this item's header when it was read from a file, else -1. */
  public long getItemPosition() {
    return itemPosition;
  }

  public void setItemPosition(long position) {
    itemPosition = position;
  }

  /** The character set of the Specific Character Set here or in an enclosing dataset. */
  private Charset charset() {
    for (Attributes a = this; a != null; a = a.parent) {
      byte[] cs = a.getBytes(Tag.SpecificCharacterSet);
      if (cs != null) {
        return charsetOf(new String(cs, StandardCharsets.US_ASCII));
      }
    }
    return StandardCharsets.ISO_8859_1;
  }

  /**
   * The Java character set for the first named term (PS3.3 C.12.1.1.2); the default repertoire
   * is read as Latin-1 so that stray 8-bit bytes still show.
   */
  private static Charset charsetOf(String value) {
    // Only the first named term chooses the character set here, and ISO 2022 escape sequences
    // between several terms are not followed, unlike dcm4che, which switches code extensions
    // inside a value.
    for (String term : value.split("\\\\")) {
      String t = term.trim().replace("ISO 2022 IR ", "ISO_IR ");
      if (t.isEmpty()) {
        continue;
      }
      String name = switch (t) {
        case "ISO_IR 192" -> "UTF-8";
        case "ISO_IR 101" -> "ISO-8859-2";
        case "ISO_IR 109" -> "ISO-8859-3";
        case "ISO_IR 110" -> "ISO-8859-4";
        case "ISO_IR 144" -> "ISO-8859-5";
        case "ISO_IR 127" -> "ISO-8859-6";
        case "ISO_IR 126" -> "ISO-8859-7";
        case "ISO_IR 138" -> "ISO-8859-8";
        case "ISO_IR 148" -> "ISO-8859-9";
        case "ISO_IR 203" -> "ISO-8859-15";
        case "GB18030", "GBK" -> t;
        default -> "ISO-8859-1";
      };
      return Charset.forName(name);
    }
    return StandardCharsets.ISO_8859_1;
  }
}
