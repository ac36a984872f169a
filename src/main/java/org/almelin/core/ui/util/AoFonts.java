/*
 * Derives fonts from the look and feel's default font, so text follows the theme, scaling the
 * requested point size through UIScale on each call.
 */
package org.almelin.core.ui.util;

import com.formdev.flatlaf.util.UIScale;
import java.awt.Font;
import javax.swing.UIManager;

/** The UI font in the weights the work surface uses, at sizes given in unscaled points. */
public final class AoFonts {

  private AoFonts() {}

  public static Font semibold(int size) {
    Font font = UIManager.getFont("semibold.font");
    // Without a "semibold.font" entry, the regular base in bold is used.
    Font base = font != null ? font : regularBase().deriveFont(Font.BOLD);
    // The scaled integer size becomes a float, so 12 at 200 % scale gives 24.
    return base.deriveFont((float) UIScale.scale(size));
  }

  public static Font regular(int size) {
    return regularBase().deriveFont(Font.PLAIN, (float) UIScale.scale(size));
  }

  private static Font regularBase() {
    // Falls back from FlatLaf's defaultFont to the label font, then to a plain 13 pt sans-serif,
    // so a font is always returned.
    Font font = UIManager.getFont("defaultFont");
    if (font == null) {
      font = UIManager.getFont("Label.font");
    }
    return font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
  }
}
