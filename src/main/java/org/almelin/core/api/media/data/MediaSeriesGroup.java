/*
 * A tree node keyed by a string with a lock-guarded map of DICOM tag values, filled
 * first-value-wins. It does not override equals or hashCode, so nodes compare by identity.
 */
package org.almelin.core.api.media.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the model tree (a patient, a study or a series), holding the tag values that describe
 * it. Two nodes are equal only when they are the same object.
 */
public class MediaSeriesGroup implements TagReadable {

  private final String key;
  /**
   * Maps tag number to value; every access is synchronized because a HashMap is not thread-safe.
   */
  private final Map<Integer, Object> tags = new HashMap<>();

  /** @param key what identifies the node among its kind, e.g. the study instance UID */
  public MediaSeriesGroup(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public synchronized Object getTagValue(int tag) {
    return tags.get(tag);
  }

  /** Sets the value of a tag only when the node has none yet and the value is not null. */
  public synchronized void setTagNoNull(int tag, Object value) {
    if (value != null) {
      // The first value wins: setting a tag to "A" and then "B" keeps "A". Null is never stored,
      // so a null from getTagValue always means the tag is absent.
      tags.putIfAbsent(tag, value);
    }
  }

  @Override
  public String toString() {
    return key;
  }
}
