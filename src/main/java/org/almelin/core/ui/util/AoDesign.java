/*
 * Applies a light colour scheme to Swing trees and to single widgets. lightSurface walks a
 * component tree depth-first, parent before children, setting each component's font and work
 * colours unless code has already set its own. The other methods style one button, menu or date
 * picker through FlatLaf style strings or direct setters. Children can take their parent's
 * background only because the parent is styled first, which the recursion order ensures.
 */
package org.almelin.core.ui.util;

import com.formdev.flatlaf.FlatClientProperties;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;
import org.almelin.core.ui.tp.raven.datetime.DatePicker;

/**
 * The colours and styles of the light work surface. Its class loader also loads the icons under
 * {@code ao/icons/}.
 */
public final class AoDesign {

  public static final Color WORK_PAGE = new Color(0xF4F6F8);
  public static final Color WORK_CARD = new Color(0xFFFFFF);
  public static final Color WORK_TEXT = new Color(0x1C2430);
  public static final Color WORK_TEXT_SECONDARY = new Color(0x5F6B7A);
  public static final Color WORK_HAIRLINE = new Color(0xDCE1E7);
  public static final Color WORK_SELECTION = new Color(0xE3F2EA);
  public static final Color GREEN = new Color(0x1A8754);

  /** Client property: a component marked {@code Boolean.TRUE} keeps its font in lightSurface. */
  private static final String KEEP_FONT = "ao.keepFont";

  /**
   * Hover and pressed shades of GREEN, kept as FlatLaf style colour strings rather than Color
   * objects.
   */
  private static final String GREEN_HOVER = "#157347";
  private static final String GREEN_PRESSED = "#11603B";

  private AoDesign() {}

  /**
   * Restyles the component and everything in it for the light work surface: the UI font (except
   * for components marked {@link #KEEP_FONT}), and the text and background colours the look and
   * feel chose (colours set by the code stay). Called again on rebuilt components.
   */
  public static void lightSurface(JComponent root) {
    style(root);
  }

  private static void style(Component c) {
    // Components marked KEEP_FONT, such as buttons styled by primary, keep their semibold font
    // across repeated lightSurface calls.
    if (c instanceof JComponent jc && !Boolean.TRUE.equals(jc.getClientProperty(KEEP_FONT))) {
      // Table headers get 12 pt semibold and everything else 13 pt regular, both scaled by
      // AoFonts.
      jc.setFont(jc instanceof JTableHeader ? AoFonts.semibold(12) : AoFonts.regular(13));
    }
    // A FlatLaf style sets its own text colour, which also counts as a UIResource.
    if ((!c.isForegroundSet() || c.getForeground() instanceof UIResource)
        && !(c instanceof JProgressBar) && !(c instanceof JComponent jc
            && jc.getClientProperty(FlatClientProperties.STYLE) != null)) {
      // Reached only when no colour was set, or the set colour came from the look and feel.
      // Progress bars and FlatLaf-styled components are skipped, so their own colours show.
      c.setForeground(c instanceof JSeparator ? WORK_HAIRLINE
          : c instanceof JTableHeader ? WORK_TEXT_SECONDARY : WORK_TEXT);
    }
    // The same rule for backgrounds: a UIResource colour is a look-and-feel default, so replacing
    // it leaves colours set by code alone.
    if (!c.isBackgroundSet() || c.getBackground() instanceof UIResource) {
      if (c instanceof JTextComponent || c instanceof JTable || c instanceof JList
          || c instanceof JViewport || c instanceof JTableHeader) {
        c.setBackground(WORK_CARD);
      } else if (!(c instanceof AbstractButton) && !(c instanceof JComboBox)) {
        Container parent = c.getParent();
        // Takes the parent's background, which is already restyled because parents come first; a
        // root without a parent gets WORK_PAGE. A panel inside a viewport therefore turns
        // WORK_CARD.
        c.setBackground(parent == null ? WORK_PAGE : parent.getBackground());
      }
    }
    // Only a grid colour that came from the look and feel is replaced.
    if (c instanceof JTable table && table.getGridColor() instanceof UIResource) {
      table.setGridColor(WORK_HAIRLINE);
    }
    if (c instanceof Container container) {
      // Children are visited after this component's colours are set, which the parent-background
      // rule above depends on.
      for (Component child : container.getComponents()) {
        style(child);
      }
    }
  }

  /** The accent button: white semibold text on green. */
  public static void primary(AbstractButton b) {
    // FlatLaf reads this STYLE client property. Because it is non-null, lightSurface later leaves
    // this button's text colour alone.
    b.putClientProperty(FlatClientProperties.STYLE,
        "background:#1A8754; foreground:#FFFFFF; hoverBackground:" + GREEN_HOVER
            + "; pressedBackground:" + GREEN_PRESSED + "; borderColor:#1A8754;"
            + " hoverBorderColor:" + GREEN_HOVER + "; focusedBorderColor:" + GREEN_PRESSED);
    b.setFont(AoFonts.semibold(13));
    // Marked so a later lightSurface call does not replace the semibold font with the regular one.
    b.putClientProperty(KEEP_FONT, Boolean.TRUE);
  }

  /** A round period chip, green when selected. */
  public static void chip(AbstractButton b) {
    // arc:999 rounds the ends into a pill. The non-null STYLE also exempts the chip's text colour
    // from lightSurface.
    b.putClientProperty(FlatClientProperties.STYLE,
        "arc:999; background:#FFFFFF; selectedBackground:#1A8754; selectedForeground:#FFFFFF;"
            + " borderColor:#DCE1E7; selectedBorderColor:#1A8754; margin:2,10,2,10");
    b.setFocusPainted(false);
  }

  /** A popup menu on the card colour with a hairline border. */
  public static void lightMenu(JPopupMenu m) {
    // Only the items present now are styled; items added later keep their defaults, so the menu
    // must be filled first.
    m.setBackground(WORK_CARD);
    m.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(WORK_HAIRLINE),
        BorderFactory.createEmptyBorder(4, 0, 4, 0)));
    for (Component item : m.getComponents()) {
      item.setBackground(WORK_CARD);
      item.setForeground(WORK_TEXT);
      item.setFont(AoFonts.regular(13));
    }
  }

  /** The date picker on the card colour, the picked day in green. */
  public static void lightPicker(DatePicker p) {
    p.setBackground(WORK_CARD);
    // Day buttons take this foreground at their next rebuild; setColor already repaints for the
    // new accent.
    p.setForeground(WORK_TEXT);
    p.setColor(GREEN);
  }
}
