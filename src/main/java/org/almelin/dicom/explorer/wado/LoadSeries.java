/*
 * Reads the header of every listed file in instance-number order, adds each readable file to the
 * model and counts the failures. The callable given to FutureTask is never used: run is overridden
 * and completes the future itself with whether at least one file loaded. The series UID, when not
 * given, comes from the first file the model accepts, and getDicomSeries looks the series up in
 * the model by that UID.
 */
package org.almelin.dicom.explorer.wado;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.mf.SopInstance;

/**
 * Loads the files of one series that a DICOMDIR lists into the model. It is a future: it runs when
 * {@link #run()} is called and completes when every file was tried.
 */
public final class LoadSeries extends FutureTask<Boolean> {

  private final Instances instances;
  private final DicomModel model;
  private volatile String seriesUid;
  private volatile int errors;

  /**
   * @param seriesUid the Series Instance UID of the index, or null (then that of the first file read)
   */
  public LoadSeries(String seriesUid, List<SopInstance> instances, DicomModel model) {
    super(() -> false);
    this.seriesUid = seriesUid;
    this.instances = new Instances(instances);
    this.model = model;
  }

  /** The instances the index lists for the series. */
  public static final class Instances {

    private final List<SopInstance> sorted;

    Instances(List<SopInstance> instances) {
      sorted = instances.stream().sorted(SopInstance.BY_NUMBER).toList();
    }

    /** The instances in instance-number order. */
    public List<SopInstance> getSortedList() {
      return sorted;
    }
  }

  @Override
  public void run() {
    int loaded = 0;
    for (SopInstance sop : instances.getSortedList()) {
      // A cancelled task stops between files; cancel has already completed the future, so set is
      // not reached.
      if (isCancelled()) {
        return;
      }
      Attributes header = StudyStore.readHeader(sop.getFile().toPath());
      // A file counts as an error when its header cannot be read or the model returns null for it.
      if (header == null || model.add(sop.getFile().toPath(), header) == null) {
        errors++;
      } else {
        loaded++;
        if (seriesUid == null) {
          seriesUid = header.getString(Tag.SeriesInstanceUID);
        }
      }
    }
    set(loaded > 0);
  }

  /** How many of the listed files could not be read. */
  public int errorCount() {
    return errors;
  }

  public Instances getSeriesInstanceList() {
    return instances;
  }

  /** The series node this task fills, or an empty one while none of its files is in the model. */
  public MediaSeries<MediaElement> getDicomSeries() {
    String uid = seriesUid;
    MediaSeries<MediaElement> series = uid == null ? null : model.getSeries(uid);
    // The empty series is a new object on each call and is not added to the model; its UID is null
    // when no file loaded and none was given.
    return series != null ? series : new MediaSeries<>(uid);
  }
}
