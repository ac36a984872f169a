package org.almelin.core.api.gui.util;

import com.formdev.flatlaf.util.UIScale;
import java.awt.Dimension;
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
    Dimension size = new Dimension(getScaleLength(width), 0);
    return new Box.Filler(size, size, new Dimension(size.width, Short.MAX_VALUE));
  }

  public static UICore getUICore() {
    return UICore.INSTANCE;
  }
}
