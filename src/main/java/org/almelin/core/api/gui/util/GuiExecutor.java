/*
 * Lets any thread hand UI work to the Swing event thread, skipping the queue when the caller is
 * already on it.
 */
package org.almelin.core.api.gui.util;

import java.awt.EventQueue;

/** Runs tasks on the Swing event thread. */
public final class GuiExecutor {

  private GuiExecutor() {}

  /** Runs the task on the event thread: at once when called on it, later otherwise. */
  public static void execute(Runnable task) {
    if (EventQueue.isDispatchThread()) {
      // Run inline, the task has finished before execute returns.
      task.run();
    } else {
      EventQueue.invokeLater(task);
    }
  }
}
