/*
 * Holds the program's one piece of shared UI state, the main window, which the start sets once and
 * any thread may read. Launch properties are read straight from the JVM system properties.
 */
package org.almelin.core.api.gui.util;

import java.awt.Window;
import java.util.Properties;

/** The program's UI core: the main window and the launch properties. */
public final class UICore {

  /**
   * Created eagerly when the class loads, so every getUICore call returns this same object.
   */
  static final UICore INSTANCE = new UICore();

  /**
   * Volatile, so a window set on the event thread is seen by other threads that read it.
   */
  private volatile Window applicationWindow;

  private UICore() {}

  /** The main window, or null before the start has made it (and in headless runs). */
  public Window getApplicationWindow() {
    return applicationWindow;
  }

  /** Registers the main window; called once by the start. */
  public void setApplicationWindow(Window window) {
    applicationWindow = window;
  }

  /** The properties the program was launched with. */
  public Properties getSystemPreferences() {
    // Returns the JVM's live system Properties object, so changes made through it affect the whole
    // JVM.
    return System.getProperties();
  }
}
