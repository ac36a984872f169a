/*
 * Holds on-disk constants of the DICOM format; the extensions are meant to be compared without the
 * dot and in lower case.
 */
package org.almelin.dicom.codec;

/** Constants of the DICOM file format as the program meets it on disk. */
public final class DicomCodec {

  /** File name extensions of DICOM files, lower case, without the dot. */
  public static final String[] FILE_EXTENSIONS = {"dcm", "dicom", "dic", "dcm30"};

  private DicomCodec() {}
}
