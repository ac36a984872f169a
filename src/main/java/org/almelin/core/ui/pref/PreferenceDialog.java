/*
 * Builds a modal preferences dialog from a static registry of page factories that plugins fill
 * through registerPage. Each new dialog asks every factory for a fresh component, in registration
 * order, and shows the components as tabs on the left; showPage then selects one by title.
 * Registration and dialog building lock the same map, so registering from another thread cannot
 * disturb a dialog being built. A close button and Enter dispose the dialog.
 */
package org.almelin.core.ui.pref;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.dicom.explorer.Messages;

/**
 * The preferences: one titled page per registered plugin. The program ships no page of its own;
 * plugins hand theirs in through {@link #registerPage}.
 */
public class PreferenceDialog extends JDialog {

  /**
   * LinkedHashMap keeps registration order, which becomes tab order; re-registering a title
   * replaces its factory but keeps its original position.
   */
  private static final Map<String, Supplier<JComponent>> PAGES = new LinkedHashMap<>();

  private final JTabbedPane pages = new JTabbedPane(JTabbedPane.LEFT);

  public PreferenceDialog(Window owner) {
    super(owner, Messages.getString("PreferenceDialog.title"), ModalityType.APPLICATION_MODAL);
    // Closing through the window frame disposes the dialog just as the close button does; the
    // dialog is not kept hidden for reuse.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    synchronized (PAGES) {
      // Each dialog builds fresh pages, so a page shows the current settings.
      PAGES.forEach((title, page) -> pages.addTab(title, page.get()));
    }
    JButton close = new JButton(Messages.getString("PreferenceDialog.close"));
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttons.add(close);
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(pages, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    // Enter anywhere in the dialog triggers the default button and so closes it.
    getRootPane().setDefaultButton(close);
    // 520 by 360 design pixels scaled for HiDPI; pack may size the window larger but never below
    // this minimum.
    setMinimumSize(new Dimension(GuiUtils.getScaleLength(520), GuiUtils.getScaleLength(360)));
    pack();
  }

  /**
   * Adds a page under the title, built anew for each dialog. A later page with the same title
   * replaces the earlier one.
   */
  public static void registerPage(String title, Supplier<JComponent> page) {
    synchronized (PAGES) {
      PAGES.put(title, page);
    }
  }

  /** Turns to the page with the title; the first page stays when none has it. */
  public void showPage(String title) {
    // indexOfTab returns -1 for an unknown title. Null is checked first and treated the same way,
    // so the current tab stays selected.
    int index = title == null ? -1 : pages.indexOfTab(title);
    if (index >= 0) {
      pages.setSelectedIndex(index);
    }
  }
}
