/*
 * Remembers the path a media was loaded from, possibly none, and returns it as an Optional so
 * callers must handle the missing case.
 */
package org.almelin.core.api.media.data;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Where a media's data was read from.
 */
public final class FileCache {

  private final Path originalFile;

  public FileCache(Path originalFile) {
    this.originalFile = originalFile;
  }

  /** The file the media was read from, if any. */
  public Optional<Path> getOriginalFile() {
    return Optional.ofNullable(originalFile);
  }
}
