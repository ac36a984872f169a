// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.data;

/** Value representations (PS3.5 6.2): header form in explicit VR, padding, binary unit size. */
public enum VR {
  AE, AS, AT(2), CS, DA, DS, DT, FD(8), FL(4), IS, LO, LT, OB(1, true), OD(8, true), OF(4, true),
  OL(4, true), OV(8, true), OW(2, true), PN, SH, SL(4), SQ(0, true), SS(2), ST, SV(8, true), TM,
  UC(0, true), UI, UL(4), UN(1, true), UR(0, true), US(2), UT(0, true), UV(8, true);

  private final int unit;
  private final boolean longHeader;

  VR() {
    this(0, false);
  }

  VR(int unit) {
    this(unit, false);
  }

  VR(int unit, boolean longHeader) {
    this.unit = unit;
    this.longHeader = longHeader;
  }

  /** Whether explicit VR encoding gives this VR two reserved bytes and a 32-bit length. */
  public boolean longHeader() {
    return longHeader;
  }

  /** Bytes per binary number (byte order matters from 2 on); 0 for text and sequences. */
  public int unit() {
    return unit;
  }

  /** Whether the value is text (decoded with the Specific Character Set where it applies). */
  public boolean isText() {
    return unit == 0 && this != SQ;
  }

  /** The byte that pads a value to an even length. */
  public int padding() {
    return this == UI || unit == 1 ? 0 : ' ';
  }
}
