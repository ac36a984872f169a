/*
 * Gives typed access to DICOM tag values held by model objects, returning null instead of failing.
 */
package org.almelin.dicom.codec;

import org.almelin.core.api.media.data.TagReadable;

/**
 * Reads DICOM attributes from model objects.
 */
public final class TagD {

  private TagD() {
  }

  /** The value of the tag held by the source, as the given type, or null when it is absent or of another type. */
  public static <T> T getTagValue(TagReadable source, int dicomTag, Class<T> type) {
    Object value = source.getTagValue(dicomTag);
    // isInstance is false for null, so an absent tag and a value of another class both give null
    // rather than a ClassCastException; asking for String where an Integer is held yields null.
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
