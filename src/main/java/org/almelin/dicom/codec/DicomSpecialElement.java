/*
 * Models DICOM objects without pixel data as media of their own kind, and decides from a header
 * whether an object is one of them. The model calls isSpecial while adding an object and then
 * builds this element. Its reader hands back the very header the element was built with, since for
 * these objects the header is the whole dataset.
 */
package org.almelin.dicom.codec;

import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.dicom.explorer.library.CatalogStudy;

/**
 * A DICOM object that is not an image: a presentation state (PR), a key object selection (KO) or a
 * structured report (SR). Its reader gives the whole dataset.
 */
public class DicomSpecialElement extends MediaElement {

  /** PR storage classes start with the first prefix, KO and SR classes with the second. */
  private static final String[] SOP_CLASS_PREFIXES = {"1.2.840.10008.5.1.4.1.1.11.", "1.2.840.10008.5.1.4.1.1.88."};

  /**
   * Built once from the constructor's header; it returns that same Attributes instance, so changes
   * to the header are seen through the reader.
   */
  private final Reader reader;

  public DicomSpecialElement(Path file, Attributes header) {
    super(file, header);
    this.reader = new Reader(header);
  }

  public Reader getMediaReader() {
    return reader;
  }

  /** Whether the header is of a PR, KO or SR object, by its modality or its SOP class. */
  public static boolean isSpecial(Attributes header) {
    // The modality is tried first, then the SOP class; either one alone suffices, and a header
    // with neither is not special.
    String modality = header.getString(Tag.Modality);
    if (modality != null && CatalogStudy.NOT_IMAGES.contains(modality)) {
      return true;
    }
    String sopClass = header.getString(Tag.SOPClassUID);
    if (sopClass != null) {
      // A prefix match covers every storage class under each root, and the trailing dot keeps
      // '…1.1.11.' from matching a class under '…1.1.110'.
      for (String prefix : SOP_CLASS_PREFIXES) {
        if (sopClass.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Gives the dataset of the object (these objects have no pixel data, so the header is all). */
  public static final class Reader {
    private final Attributes dataset;

    /**
     * Package-private: readers are only made by the element itself.
     */
    Reader(Attributes dataset) {
      this.dataset = dataset;
    }

    public Attributes getDicomObject() {
      return dataset;
    }
  }
}
