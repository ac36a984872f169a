package org.almelin.dicom.explorer.library;

import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.exp.ExplorerTask;

/**
 * Runs one copy of study images into the library: the job runs on the given executor while this
 * task waits for it and shows its progress.
 */
final class RetainTask extends ExplorerTask<Void, String> {

  private static final Logger LOGGER = LoggerFactory.getLogger(RetainTask.class);

  /** Receives the loading start and stop events; may be null. */
  private final DataExplorerModel model;

  /** Runs the copy job. */
  private final ExecutorService executor;

  private final Job job;
  /** Run when the task is done, whatever the outcome. */
  private final Runnable finished;

  RetainTask(DataExplorerModel model, ExecutorService executor, Job job, Runnable finished) {
    super(Messages.getString("library.import.running"), false);
    this.model = model;
    this.executor = executor;
    this.job = job;
    this.finished = finished;
  }

  @Override
  protected Void doInBackground() {
    // Fired from the worker thread, before the job is submitted.
    fire(ObservableEvent.BasicAction.LOADING_START);
    // The executor does the copy; this worker only waits and shows the progress count.
    IntConsumer shown =
        count ->
            firePropertyChange(
                "step",
                null,
                MessageFormat.format(Messages.getString("library.import.progress"), count));
    // The job receives this task's isCancelled as its token. Cancelling this task stops the copy
    // only as far as the job polls that token.
    Future<?> copy = executor.submit(() -> job.run(this::isCancelled, shown));
    try {
      // This task finishes only after the copy has.
      copy.get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which catching the exception cleared.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      // Only the exception type is logged.
      LOGGER.error("The library copy failed: {}", e.getCause().getClass().getSimpleName());
    }
    // A failed copy is logged but not returned; the task ends normally either way.
    return null;
  }

  @Override
  protected void done() {
    // finished runs before LOADING_STOP is fired.
    finished.run();
    fire(ObservableEvent.BasicAction.LOADING_STOP);
  }

  private void fire(ObservableEvent.BasicAction action) {
    if (model != null) {
      model.firePropertyChange(new ObservableEvent(action, model, null, this));
    }
  }

  /**
   * Copies the images into the store, polling the cancellation token and reporting how many files
   * are done.
   */
  interface Job {
    void run(BooleanSupplier cancelled, IntConsumer progress);
  }
}
