/*
 * Picks a component that a dialog can be placed against, falling back to the main window
 * registered in UICore.
 */
package org.almelin.core.api.gui.util;

import java.awt.Component;
import java.awt.Window;
import javax.swing.SwingUtilities;

/** Finding the window to own a dialog. */
public final class WinUtil {

  private WinUtil() {}

  /** The window holding the component, or null. */
  public static Window getParentWindow(Component c) {
    return SwingUtilities.getWindowAncestor(c);
  }

  /**
   * The component when it is showing, else the main window; the component itself when there is
   * no main window either.
   */
  public static Component getValidComponent(Component c) {
    // isShowing is false until the component sits in a visible window, so a dialog from a hidden
    // component is placed against the main window.
    if (c != null && c.isShowing()) {
      return c;
    }
    Window main = GuiUtils.getUICore().getApplicationWindow();
    // When there is no main window either, c comes back as is, even if it is null or hidden.
    return main != null ? main : c;
  }
}
