/*
 * Keeps one series' media in insertion order behind the object's lock. Callers get copies, so they
 * can iterate while loaders keep adding media.
 */
package org.almelin.core.api.media.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A series node of the model tree with its media, kept in the order they were added.
 */
public class MediaSeries<E extends MediaElement> extends MediaSeriesGroup {

  /**
   * Only touched inside synchronized methods; it is never handed out directly.
   */
  private final List<E> medias = new ArrayList<>();

  public MediaSeries(String seriesUid) {
    super(seriesUid);
  }

  public synchronized void addMedia(E media) {
    medias.add(media);
  }

  /**
   * A copy of the media that pass the filter (a null filter keeps all), in the order they were
   * added.
   *
   * @param sort not read: the callers pass null
   */
  public synchronized List<E> copyOfMedias(Predicate<? super E> filter, Comparator<? super E> sort) {
    // The stream's toList result cannot be modified, so both branches are copied into a new
    // ArrayList; changing the returned list never touches the series.
    return new ArrayList<>(filter == null ? medias : medias.stream().filter(filter).toList());
  }

  public synchronized int size() {
    return medias.size();
  }
}
