/*
 * Builds the single main frame: a CardLayout switches between the start page and the viewer, and a
 * status line shows loading work. A model listener forwards LOADING_START and LOADING_STOP events
 * for ExplorerTasks to the event thread through GuiExecutor. There, started and stopped maintain
 * the running map and subscribe to each task's own property changes. step updates a task's text,
 * and showStatus always displays the text and percent of the newest task still running.
 */
package org.almelin.core.ui.util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.dicom.explorer.exp.ExplorerTask;

/**
 * The main window: the start page and the viewer as two cards, and a status line that shows the
 * running tasks of the model.
 */
public final class AppShell extends JFrame {

  private static final String START = "start";
  private static final String VIEWER = "viewer";

  /**
   * Volatile, so threads calling getInstance see the frame that create set.
   */
  private static volatile AppShell instance;

  private final CardLayout cards = new CardLayout();
  private final JPanel deck = new JPanel(cards);
  private final JLabel status = new JLabel(" ");
  /** The running tasks, the latest last, with the text each shows. */
  private final LinkedHashMap<ExplorerTask<?, ?>, String> running = new LinkedHashMap<>();
  /**
   * A single listener object is kept, so removePropertyChangeListener in stopped removes exactly
   * the listener added in started.
   */
  private final PropertyChangeListener stepListener = this::step;

  private AppShell(String title, JComponent startPage, JComponent viewer, DataExplorerModel model) {
    super(title);
    deck.add(startPage, START);
    deck.add(viewer, VIEWER);
    status.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    add(deck, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    model.addPropertyChangeListener(e -> {
      // Only ObservableEvents whose new value is an ExplorerTask matter; ADD, REMOVE and other
      // events fall through to the empty default.
      if (e instanceof ObservableEvent event && event.getNewValue() instanceof ExplorerTask<?, ?> task) {
        switch (event.getActionCommand()) {
          // Both handlers run on the event thread, where the status label and the running map are
          // changed.
          case LOADING_START -> GuiExecutor.execute(() -> started(task));
          case LOADING_STOP -> GuiExecutor.execute(() -> stopped(task));
          default -> { }
        }
      }
    });
  }

  /** Makes the main window and registers it as the application window. */
  public static AppShell create(String title, JComponent startPage, JComponent viewer, DataExplorerModel model) {
    AppShell shell = new AppShell(title, startPage, viewer, model);
    instance = shell;
    // Registered with UICore so WinUtil and ColorLayerUI can fall back to this frame when no
    // showing parent exists.
    GuiUtils.getUICore().setApplicationWindow(shell);
    return shell;
  }

  /** The main window, once the start has made it. */
  public static AppShell getInstance() {
    return instance;
  }

  public void showViewer() {
    cards.show(deck, VIEWER);
  }

  public void showStartPage() {
    cards.show(deck, START);
  }

  private void started(ExplorerTask<?, ?> task) {
    // Starts with the task's message. Putting a task that is already running does not move it,
    // because LinkedHashMap keeps a key's first position.
    running.put(task, task.getMessage());
    task.addPropertyChangeListener(stepListener);
    showStatus();
  }

  private void stopped(ExplorerTask<?, ?> task) {
    // Removing a task that is not in the map does nothing, so a stop without a start only
    // refreshes the status.
    task.removePropertyChangeListener(stepListener);
    running.remove(task);
    showStatus();
  }

  /**
   * A task's "step" text replaces its message while it runs; its "progress" is shown after it. A
   * SwingWorker tells its listeners on the event thread.
   */
  private void step(PropertyChangeEvent e) {
    if ("step".equals(e.getPropertyName()) && e.getNewValue() != null) {
      // computeIfPresent ignores steps from tasks already stopped, so a late event cannot bring a
      // finished task back.
      running.computeIfPresent((ExplorerTask<?, ?>) e.getSource(), (task, old) -> e.getNewValue().toString());
      showStatus();
    } else if ("progress".equals(e.getPropertyName())) {
      showStatus();
    }
  }

  private void showStatus() {
    if (running.isEmpty()) {
      // A single space rather than empty text keeps the label one text line high.
      status.setText(" ");
      return;
    }
    // The last entry is the most recently started task still running; when it stops, the task
    // started before it shows again.
    int percent = running.sequencedKeySet().getLast().getProgress();
    // A progress of 0 shows no percent, so "Loading" stays as is, while 42 gives "Loading 42 %".
    status.setText(running.sequencedValues().getLast() + (percent > 0 ? " " + percent + " %" : ""));
  }
}
