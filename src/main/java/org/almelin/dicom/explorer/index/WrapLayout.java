/*
 * Computes a FlowLayout's size as the rows it will actually need in the container's current width,
 * so a wrapping row of components makes its parent taller rather than being cut off. Preferred and
 * minimum sizes go through one walk over the visible components, differing only in which component
 * size they read; the placing itself stays with FlowLayout.
 */
package org.almelin.dicom.explorer.index;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout, leading-aligned, that wraps its components onto more lines when the container
 * is too narrow and reports the height of all the lines as its preferred size, so the container
 * grows when the window narrows.
 */
final class WrapLayout extends FlowLayout {

  WrapLayout(int gap) {
    super(FlowLayout.LEADING, gap, gap);
  }

  @Override
  public Dimension preferredLayoutSize(Container target) {
    return layoutSize(target, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container target) {
    return layoutSize(target, false);
  }

  /**
   * The size of the lines that FlowLayout lays out in the container's current width; all on one
   * line while the container has no width yet.
   */
  private Dimension layoutSize(Container target, boolean preferred) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int hgap = getHgap();
      int vgap = getVgap();
      int width = target.getWidth();
      // Example: width 300, no insets, gap 5 gives 290; components 100 wide then fill 100, then
      // 205, and the third (205 + 100 > 290) opens a second row.
      int maxWidth = width > 0 ? width - insets.left - insets.right - 2 * hgap : Integer.MAX_VALUE;
      int widest = 0;
      int height = 0;
      int rowWidth = 0;
      int rowHeight = 0;
      int rows = 0;
      for (Component c : target.getComponents()) {
        if (!c.isVisible()) {
          continue;
        }
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        // The same rule as FlowLayout.layoutContainer, which leaves the gap out of the test: a
        // line always takes its first component.
        if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
          widest = Math.max(widest, rowWidth);
          height += rowHeight;
          rows++;
          rowWidth = 0;
          rowHeight = 0;
        }
        rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      if (rowWidth > 0) {
        widest = Math.max(widest, rowWidth);
        height += rowHeight;
        rows++;
      }
      // Rows are separated by vgap, and the outer 2 * hgap and 2 * vgap below are the margins
      // FlowLayout leaves around all rows.
      height += Math.max(rows - 1, 0) * vgap;
      return new Dimension(widest + insets.left + insets.right + 2 * hgap,
          height + insets.top + insets.bottom + 2 * vgap);
    }
  }
}
