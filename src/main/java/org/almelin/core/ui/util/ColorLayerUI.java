/*
 * Dims a window behind a modal dialog by temporarily swapping its root pane's glass pane for one
 * that paints translucent black. showCenterScreen installs the dim pane and shows the dialog,
 * which blocks while it is modal. A finally block then restores the previous glass pane, even if
 * showing the dialog throws.
 */
package org.almelin.core.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Window;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import org.almelin.core.api.gui.util.GuiUtils;

/** Dims a window with a translucent layer while a modal dialog stands over it. */
public final class ColorLayerUI {

  private static final Color DIM = new Color(0, 0, 0, 80);

  private final JRootPane root;

  private ColorLayerUI(JRootPane root) {
    this.root = root;
  }

  /** A layer over the window holding the component (none when it is in no window). */
  public static ColorLayerUI createTransparentLayerUI(Component c) {
    // getRootPane returns null for a component outside any root pane; such a layer dims nothing.
    return new ColorLayerUI(SwingUtilities.getRootPane(c));
  }

  /**
   * Shows the (modal, packed) dialog centred over the layer's window (else the main window), with that
   * window dimmed until the dialog closes. Returns when it is closed.
   */
  public static void showCenterScreen(Dialog dialog, ColorLayerUI layer) {
    Window over = layer.root == null ? null : SwingUtilities.getWindowAncestor(layer.root);
    if (over == null) {
      over = GuiUtils.getUICore().getApplicationWindow();
    }
    // Centres over the dimmed window or else the main window; a null target centres the dialog on
    // the screen.
    dialog.setLocationRelativeTo(over);
    Component glass = layer.dim();
    try {
      // For a modal dialog setVisible blocks until it closes, so the finally runs after closing; a
      // non-modal dialog would return at once and undim straight away.
      dialog.setVisible(true);
    } finally {
      if (glass != null) {
        // setGlassPane gives the new pane the visibility of the pane it replaces, so hiding the
        // dim pane first leaves the restored glass pane hidden.
        layer.root.getGlassPane().setVisible(false);
        layer.root.setGlassPane(glass);
      }
    }
  }

  /** Puts the dimming pane over the window; returns the glass pane it replaced, or null. */
  private Component dim() {
    if (root == null) {
      return null;
    }
    Component old = root.getGlassPane();
    // A plain JComponent is not opaque, so the translucent fill lets the window show through.
    JComponent pane = new JComponent() {
      @Override
      protected void paintComponent(Graphics g) {
        g.setColor(DIM);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    };
    root.setGlassPane(pane);
    // Needed because setGlassPane copied the old glass pane's visibility onto this pane.
    pane.setVisible(true);
    return old;
  }
}
