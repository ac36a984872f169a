// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Writes a Part 10 file (PS3.10): a 128-byte zero preamble, "DICM", the meta group in explicit
 * VR little endian with its group length, then the dataset in explicit VR little endian (implicit
 * VR little endian when the meta names it). Sequences and items are written with undefined
 * lengths: an item takes an 8-byte header, its elements and an 8-byte delimiter. Under any
 * transfer syntax other than the three uncompressed ones, a Pixel Data value that starts with an
 * item tag is taken to be its raw items (as {@link DicomInputStream#readDataset()} keeps them) and
 * is written encapsulated.
 * Group length elements of the dataset are left out.
 */
public class DicomOutputStream extends FilterOutputStream {
  /** An item tag, (FFFE,E000), as little endian bytes. */
  private static final byte[] ITEM = {(byte) 0xFE, (byte) 0xFF, 0, (byte) 0xE0};

  private boolean implicit;

  public DicomOutputStream(OutputStream out) {
    super(new BufferedOutputStream(out));
  }

  public DicomOutputStream(File file) throws IOException {
    this(new FileOutputStream(file));
  }

  /** Writes the file: the preamble, the meta group (from the given meta) and the dataset. */
  public void writeDataset(Attributes fileMeta, Attributes dataset) throws IOException {
    Attributes meta = new Attributes();
    meta.addAll(fileMeta);
    String syntax = meta.getString(Tag.TransferSyntaxUID, DicomInputStream.EXPLICIT_LE);
    // An explicit VR big endian syntax is written here as explicit VR little endian, and the
    // meta's transfer syntax UID is changed to match. dcm4che instead writes the dataset in big
    // endian under that syntax.
    if (syntax.equals(DicomInputStream.EXPLICIT_BE)) {
      // Only little endian is written.
      meta.setString(Tag.TransferSyntaxUID, VR.UI, DicomInputStream.EXPLICIT_LE);
    }
    boolean implicitDataset = syntax.equals(DicomInputStream.IMPLICIT_LE);
    boolean encapsulated = !implicitDataset && !syntax.equals(DicomInputStream.EXPLICIT_LE)
        && !syntax.equals(DicomInputStream.EXPLICIT_BE);
    ByteArrayOutputStream group = new ByteArrayOutputStream();
    OutputStream target = out;
    out = group;
    for (int tag : meta.tags()) {
      element(meta, tag, false);
    }
    out = target;
    out.write(new byte[128]);
    out.write("DICM".getBytes(StandardCharsets.US_ASCII));
    header(Tag.FileMetaInformationGroupLength, VR.UL, 4);
    out.write(le(group.size(), 4));
    group.writeTo(out);
    implicit = implicitDataset;
    elements(dataset, encapsulated);
    out.flush();
  }

  private void elements(Attributes dataset, boolean encapsulated) throws IOException {
    for (int tag : dataset.tags()) {
      if (tag >>> 16 != 2 && (tag & 0xFFFF) != 0) {
        element(dataset, tag, encapsulated);
      }
    }
  }

  private void element(Attributes dataset, int tag, boolean encapsulated) throws IOException {
    Sequence items = dataset.getSequence(tag);
    if (items != null) {
      header(tag, VR.SQ, -1);
      for (Attributes item : items) {
        header(Tag.Item, null, -1);
        elements(item, encapsulated);
        header(Tag.ItemDelimitationItem, null, 0);
      }
      header(Tag.SequenceDelimitationItem, null, 0);
      return;
    }
    VR vr = dataset.getVR(tag);
    byte[] value = dataset.getBytes(tag);
    // Native pixel data (an icon's, say) is a plain value.
    if (encapsulated && tag == Tag.PixelData && Arrays.equals(value, 0, Math.min(4, value.length), ITEM, 0, 4)) {
      header(tag, VR.OB, -1);
      out.write(value);
      header(Tag.SequenceDelimitationItem, null, 0);
      return;
    }
    int padded = value.length + value.length % 2;
    if (!implicit && !vr.longHeader() && padded > 0xFFFF) {
      throw new IOException("Value too long for " + vr + " in " + Integer.toHexString(tag));
    }
    header(tag, vr, padded);
    out.write(value);
    if (padded > value.length) {
      out.write(vr.padding());
    }
  }

  /** Tag, VR (explicit VR, not for items and delimiters) and length (-1 = undefined). */
  private void header(int tag, VR vr, int length) throws IOException {
    out.write(le(tag >>> 16, 2));
    out.write(le(tag, 2));
    if (vr == null || implicit) {
      out.write(le(length, 4));
    } else {
      out.write(vr.name().getBytes(StandardCharsets.US_ASCII));
      if (vr.longHeader()) {
        out.write(new byte[2]);
      }
      out.write(le(length, vr.longHeader() ? 4 : 2));
    }
  }

  private static byte[] le(int value, int bytes) {
    ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    return Arrays.copyOf(b.array(), bytes);
  }
}
