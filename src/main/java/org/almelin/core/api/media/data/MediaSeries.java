package org.almelin.core.api.media.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A series node of the model tree with its media, kept in the order they were added.
 */
public class MediaSeries<E extends MediaElement> extends MediaSeriesGroup {

  private final List<E> medias = new ArrayList<>();

  public MediaSeries(String seriesUid) {
    super(seriesUid);
  }

  public synchronized void addMedia(E media) {
    medias.add(media);
  }

  /**
   * A copy of the media that pass the filter, sorted by the comparator; a null filter keeps all and
   * a null comparator keeps the order they were added in.
   */
  public synchronized List<E> copyOfMedias(Predicate<? super E> filter, Comparator<? super E> sort) {
    List<E> copy = new ArrayList<>(filter == null ? medias : medias.stream().filter(filter).toList());
    if (sort != null) {
      copy.sort(sort);
    }
    return copy;
  }

  public synchronized int size() {
    return medias.size();
  }
}
