/*
 * Assembles DICOM byte streams element by element for tests: either a Part 10 file with a 128-byte
 * preamble, DICM marker and meta group, or a bare dataset. Builders record elements in a map kept
 * in unsigned tag order. Flags choose implicit VR, whether pixel data is appended and whether it
 * is encapsulated. bytes() then serialises everything in one pass, recursing through element for
 * sequences. Numbers are little endian, and every value is padded to an even length.
 */
package org.almelin.dicom.explorer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds small DICOM files byte by byte for tests (PS3.5, PS3.10), without the DICOM stand-in's
 * writer, so the reader is not tested only on what its own writer makes. Elements are written in tag
 * order; group 0002 elements set here go into the meta group and override its defaults.
 */
public final class TestDicom {
  /**
   * VRs whose explicit header has two reserved bytes and a 4-byte length instead of a 2-byte
   * length.
   */
  private static final Set<String> LONG_VRS =
      Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
  /**
   * Unsigned order puts a tag with the top bit set after lower groups; as a signed int it would
   * sort first.
   */
  private final TreeMap<Integer, Object[]> elements = new TreeMap<>(Integer::compareUnsigned);
  /**
   * Part 10 output gets a preamble and meta group, and starts with pixel data turned on.
   */
  private final boolean part10;
  private boolean implicit;
  private boolean pixels;
  private boolean encapsulated;

  private TestDicom(boolean part10) {
    this.part10 = part10;
    // Items start without pixels and Part 10 files with them, until noPixels changes it.
    this.pixels = part10;
  }

  /** A Part 10 CT image with the usual defaults and 4 bytes of native pixel data. */
  public static TestDicom of(String patientName, String patientId, String studyUid, String seriesUid, String sopUid) {
    // The only way to get a Part 10 builder. It always sets the SOP class and instance UIDs, which
    // bytes() reads without a null check to fill the meta group.
    return new TestDicom(true).set(0x00100010, "PN", patientName).set(0x00100020, "LO", patientId)
        .set(0x0020000D, "UI", studyUid).set(0x0020000E, "UI", seriesUid).set(0x00080018, "UI", sopUid)
        .set(0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.2").set(0x00080060, "CS", "CT")
        .set(0x00080020, "DA", "20240101").set(0x00080030, "TM", "101500").set(0x00280010, "US", "2")
        .set(0x00280011, "US", "2").set(0x00280100, "US", "8").set(0x00280002, "US", "1")
        .set(0x00280004, "CS", "MONOCHROME2");
  }

  /** A sequence item (or a raw dataset without preamble and meta group) with no defaults. */
  public static TestDicom item() {
    return new TestDicom(false);
  }

  /** Adds or replaces an element; US and UL values are written as binary numbers. */
  public TestDicom set(int tag, String vr, String value) {
    // Keyed by tag, so a later set for the same tag replaces the earlier value.
    elements.put(tag, new Object[] {vr, value});
    return this;
  }

  /** Adds or replaces an element with a raw value (such as a defined-length sequence's items). */
  public TestDicom set(int tag, String vr, byte[] value) {
    elements.put(tag, new Object[] {vr, value});
    return this;
  }

  public TestDicom seq(int tag, TestDicom... items) {
    // The item builders are kept as given and serialised only when bytes() runs, so later changes
    // to an item still show up.
    elements.put(tag, new Object[] {"SQ", List.of(items)});
    return this;
  }

  public TestDicom implicit() {
    implicit = true;
    return this;
  }

  public TestDicom noPixels() {
    pixels = false;
    return this;
  }

  public TestDicom encapsulated() {
    encapsulated = true;
    return this;
  }

  public byte[] bytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Object[] cs = elements.get(0x00080005);
    // No specific character set element means an empty string, which falls through to US-ASCII.
    String charset = cs == null ? "" : (String) cs[1];
    // Chosen by substring of the character set value: containing 192 gives UTF-8, containing 100
    // gives Latin-1, anything else gives US-ASCII.
    Charset chars = charset.contains("192") ? StandardCharsets.UTF_8
        : charset.contains("100") ? StandardCharsets.ISO_8859_1 : StandardCharsets.US_ASCII;
    if (part10) {
      // The transfer syntax follows the flags; encapsulated takes precedence over implicit.
      String ts = encapsulated ? "1.2.840.10008.1.2.4.50" : implicit ? "1.2.840.10008.1.2" : "1.2.840.10008.1.2.1";
      TestDicom meta = item().set(0x00020002, "UI", (String) elements.get(0x00080016)[1])
          .set(0x00020003, "UI", (String) elements.get(0x00080018)[1]).set(0x00020010, "UI", ts)
          .set(0x00020012, "UI", "1.2.3.4.5");
      // The version element goes straight into the map because its value is raw bytes. Group 0002
      // elements from this builder are then copied over, replacing any default with the same tag.
      meta.elements.put(0x00020001, new Object[] {"OB", new byte[] {0, 1}});
      // The group is the upper 16 bits, so t >>> 16 == 2 selects tags 0x0002xxxx.
      elements.forEach((t, e) -> { if (t >>> 16 == 2) meta.elements.put(t, e); });
      ByteArrayOutputStream group = new ByteArrayOutputStream();
      // The meta group is always explicit VR, whatever implicit says. It is serialised into its
      // own buffer first so its length is known.
      meta.elements.forEach((t, e) -> element(group, t, (String) e[0], e[1], false, chars));
      out.writeBytes(new byte[128]);
      out.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
      // The group length is the byte count of the rest of the group, written before it.
      element(out, 0x00020000, "UL", String.valueOf(group.size()), false, chars);
      out.writeBytes(group.toByteArray());
    }
    // Group 0002 elements are always skipped here. On an item() builder they are therefore never
    // written at all.
    elements.forEach((t, e) -> { if (t >>> 16 != 2) element(out, t, (String) e[0], e[1], implicit, chars); });
    if (pixels && encapsulated) {
      // Encapsulated pixel data, always explicit VR with undefined length. It holds an empty
      // offset table item, one 6-byte fragment and then the sequence delimiter.
      header(out, 0x7FE00010, "OB", -1, false);
      header(out, 0xFFFEE000, null, 0, true);
      header(out, 0xFFFEE000, null, 6, true);
      out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
      header(out, 0xFFFEE0DD, null, 0, true);
    } else if (pixels) {
      // Native pixel data of 4 bytes, matching the 2 by 2 rows and columns at 8 bits that of()
      // sets.
      element(out, 0x7FE00010, "OB", new byte[] {0, 1, 2, 3}, implicit, chars);
    }
    return out.toByteArray();
  }

  public Path write(Path file) throws IOException {
    Files.createDirectories(file.toAbsolutePath().getParent());
    return Files.write(file, bytes());
  }

  /** Where the part first starts in the data; fails the test when it is not there. */
  public static int indexOf(byte[] data, byte[] part) {
    // Compares the byte range at each offset, so the first match wins. A part longer than data
    // skips the loop and fails.
    for (int i = 0; i <= data.length - part.length; i++) {
      if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
        return i;
      }
    }
    throw new AssertionError("not found");
  }

  private void element(ByteArrayOutputStream out, int tag, String vr, Object value, boolean impl, Charset chars) {
    // Sequences and their items always use undefined length. Item headers and delimiters have no
    // VR, so header writes them in the implicit layout.
    if (value instanceof List<?> items) {
      header(out, tag, vr, -1, impl);
      for (Object i : items) {
        header(out, 0xFFFEE000, null, -1, true);
        ((TestDicom) i).elements.forEach((t, e) -> element(out, t, (String) e[0], e[1], impl, chars));
        header(out, 0xFFFEE00D, null, 0, true);
      }
      header(out, 0xFFFEE0DD, null, 0, true);
      return;
    }
    byte[] bytes = value instanceof byte[] b ? b : encode(vr, (String) value, chars);
    // The length is rounded up to even: a 13-byte value is declared as 14 and followed by one pad
    // byte.
    header(out, tag, vr, bytes.length + bytes.length % 2, impl);
    out.writeBytes(bytes);
    if (bytes.length % 2 != 0) {
      // UI and OB are padded with NUL, every other VR with a space.
      out.write(vr.equals("UI") || vr.equals("OB") ? 0 : ' ');
    }
  }

  private static byte[] encode(String vr, String value, Charset chars) {
    return switch (vr) {
      case "US" -> le(Integer.parseInt(value), 2);
      // Parsed as a long so values up to 2^32-1 fit; the cast to int keeps the low 32 bits for le.
      case "UL" -> le((int) Long.parseLong(value), 4);
      default -> value.getBytes(chars);
    };
  }

  /** Tag, VR (explicit only; none for items and delimiters) and length (-1 = undefined). */
  private static void header(ByteArrayOutputStream out, int tag, String vr, int length, boolean impl) {
    // Group then element, each a little-endian 16-bit number: tag 0x00100020 becomes 10 00 20 00.
    out.writeBytes(le(tag >>> 16, 2));
    out.writeBytes(le(tag, 2));
    if (impl || vr == null) {
      // No VR and a 4-byte length. A length of -1 becomes FF FF FF FF, the undefined length.
      out.writeBytes(le(length, 4));
    } else if (LONG_VRS.contains(vr)) {
      out.writeBytes(vr.getBytes(StandardCharsets.US_ASCII));
      out.writeBytes(new byte[2]);
      out.writeBytes(le(length, 4));
    } else {
      out.writeBytes(vr.getBytes(StandardCharsets.US_ASCII));
      out.writeBytes(le(length, 2));
    }
  }

  /**
   * Low byte first; only the lowest n bytes of v are kept.
   */
  private static byte[] le(int v, int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (v >>> (8 * i));
    }
    return b;
  }
}
