/*
 * Gathers small Swing helpers: lengths in design pixels scaled through FlatLaf's UIScale, a spacer
 * of scaled width, and access to the single UICore.
 */
package org.almelin.core.api.gui.util;

import com.formdev.flatlaf.util.UIScale;
import javax.swing.Box;
import javax.swing.JComponent;

/** Scaling and layout helpers, and the UI core. */
public final class GuiUtils {

  private GuiUtils() {}

  /** The length scaled by the UI scale factor (HiDPI). */
  public static int getScaleLength(int length) {
    return UIScale.scale(length);
  }

  /** A horizontal spacer of the scaled width. */
  public static JComponent boxHorizontalStrut(int width) {
    // createHorizontalStrut returns a Box.Filler, which is a JComponent, so this cast holds.
    return (JComponent) Box.createHorizontalStrut(getScaleLength(width));
  }

  public static UICore getUICore() {
    return UICore.INSTANCE;
  }
}
