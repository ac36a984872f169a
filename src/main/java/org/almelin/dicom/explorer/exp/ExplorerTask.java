/*
 * A SwingWorker base that adds one message, fixed at construction, for the main window to show
 * while the task runs.
 */
package org.almelin.dicom.explorer.exp;

import javax.swing.SwingWorker;

/**
 * A background task of the explorer, with the message the main window shows while it runs.
 */
public abstract class ExplorerTask<T, V> extends SwingWorker<T, V> {

  private final String message;

  /**
   * @param interruptible whether the task may be interrupted while it runs; no task here is.
   */
  protected ExplorerTask(String message, boolean interruptible) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
