package org.almelin.dicom.codec;

import org.almelin.core.api.media.data.TagReadable;

/**
 * Reads DICOM attributes from model objects.
 */
public final class TagD {

  private TagD() {
  }

  /**
   * The value of the tag held by the source, as the given type, or null when it is absent or
   * cannot be given as that type. A text value is parsed for Integer, Long and Double.
   */
  public static <T> T getTagValue(TagReadable source, int dicomTag, Class<T> type) {
    Object value = source == null ? null : source.getTagValue(dicomTag);
    if (value == null || type.isInstance(value)) {
      return type.cast(value);
    }
    if (type == String.class) {
      return type.cast(value.toString());
    }
    try {
      String text = value.toString().trim();
      if (type == Integer.class) {
        return type.cast(Integer.valueOf(text));
      } else if (type == Long.class) {
        return type.cast(Long.valueOf(text));
      } else if (type == Double.class) {
        return type.cast(Double.valueOf(text));
      }
    } catch (NumberFormatException e) {
      // Not a number: absent as that type.
    }
    return null;
  }
}
