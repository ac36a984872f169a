/*
 * Runs prepared LoadSeries tasks in order on the worker thread, bracketed by LOADING_START and
 * LOADING_STOP events on the model. The result is whether any series ended up holding media, and
 * only then, when ALL_PATIENTS was asked, is the viewer brought up on the GUI thread.
 */
package org.almelin.dicom.explorer;

import java.util.List;

import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.ui.util.AppShell;
import org.almelin.dicom.explorer.exp.ExplorerTask;
import org.almelin.dicom.explorer.wado.LoadSeries;

/**
 * Loads the series a DICOMDIR lists (prepared by DicomDirImport), one after another, and shows the
 * viewer as asked. Read errors are not reported here: the caller counts them from the series.
 */
public class LoadDicomDir extends ExplorerTask<Boolean, String> {

  private final List<LoadSeries> series;
  private final DicomModel model;
  private final HangingProtocols.OpeningViewer opening;

  public LoadDicomDir(List<LoadSeries> series, DicomModel model, HangingProtocols.OpeningViewer opening) {
    super(Messages.getString("LoadDicomDir.loading"), false);
    // An unmodifiable copy, so later changes to the caller's list do not affect the run.
    this.series = List.copyOf(series);
    this.model = model;
    this.opening = opening;
  }

  @Override
  protected Boolean doInBackground() {
    model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.LOADING_START, model, null, this));
    boolean loaded = false;
    try {
      // Cancellation is checked before each series; a series already running is not interrupted.
      for (int i = 0; i < series.size() && !isCancelled(); i++) {
        // Progress is set before each series: with 4 series it reports 0, 25, 50 and 75.
        setProgress(i * 100 / series.size());
        LoadSeries s = series.get(i);
        s.run();
        // A series counts when it holds media after its run; an empty one leaves loaded unchanged.
        loaded |= s.getDicomSeries().size() > 0;
      }
    } finally {
      // A series never run still completes, so whoever waits on it is released.
      series.forEach(s -> s.cancel(false));
      // Fired in finally, so STOP follows START even when a series throws.
      model.firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.LOADING_STOP, model, null, this));
    }
    // Nothing loaded means no switch to the viewer.
    if (opening == HangingProtocols.OpeningViewer.ALL_PATIENTS && loaded) {
      GuiExecutor.execute(() -> AppShell.getInstance().showViewer());
    }
    return loaded;
  }
}
