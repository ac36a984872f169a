package org.almelin.core.api.media.data;

/**
 * Something whose DICOM attributes can be read by tag number (the dcm4che {@code Tag} constants).
 */
public interface TagReadable {

  /** The value of the tag, or null when it is absent. */
  Object getTagValue(int tag);
}
