/*
 * Pairs one DICOM header with a FileCache of its source path and answers tag lookups from that
 * header, so it is read through the same TagReadable calls as the tree nodes.
 */
package org.almelin.core.api.media.data;

import java.nio.file.Path;

import org.dcm4che3.data.Attributes;

/**
 * One DICOM instance of the model: its header (read up to the pixel data) and the file it came
 * from. Its tag values are those of the header, as strings.
 */
public class MediaElement implements TagReadable {

  private final Attributes header;
  private final FileCache fileCache;

  public MediaElement(Path file, Attributes header) {
    this.header = header;
    this.fileCache = new FileCache(file);
  }

  public FileCache getFileCache() {
    return fileCache;
  }

  @Override
  public Object getTagValue(int tag) {
    // Attributes.getString returns null for an absent tag and the first value of a multi-valued
    // one.
    return header.getString(tag);
  }
}
