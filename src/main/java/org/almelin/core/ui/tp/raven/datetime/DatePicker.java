/*
 * Shows one month as a seven-column grid of day buttons under a header with previous and next
 * arrows, inside a popup that is made on first use. The shown month and the picked day are the
 * shared state: showPopup and the arrows change the month, a day click changes the pick, and each
 * then calls rebuild, which discards and recreates the whole grid. Day buttons read the picked day
 * and the accent colour from the enclosing picker when they paint. pick notifies listeners only
 * after the grid is rebuilt and the popup may have closed.
 */
package org.almelin.core.ui.tp.raven.datetime;

import com.formdev.flatlaf.util.UIScale;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import org.almelin.dicom.explorer.Messages;

/**
 * A month calendar that pops up under a field: previous and next month, the picked day marked
 * in the accent colour, today outlined. Weeks start on Sunday unless asked to start on Monday.
 */
public class DatePicker extends JPanel {

  /** Told when the user picks a day; the event's source is the picker. */
  @FunctionalInterface
  public interface DateSelectionListener {
    void dateSelected(EventObject e);
  }

  /**
   * Copy-on-write, so a listener added while pick iterates cannot disturb that iteration.
   */
  private final List<DateSelectionListener> listeners = new CopyOnWriteArrayList<>();
  private final JLabel title = new JLabel("", SwingConstants.CENTER);
  private final JPanel days = new JPanel(new GridLayout(0, 7, 2, 2));
  private LocalDate selected;
  /**
   * Only rebuild reads it, so changing it shows nothing until the next rebuild.
   */
  private YearMonth month = YearMonth.now();
  private boolean startWeekOnMonday;
  /**
   * False by default: the popup stays open after a pick unless this is enabled.
   */
  private boolean closeAfterSelected;
  private Color color;
  /**
   * Made on the first showPopup and reused after that.
   */
  private JPopupMenu popup;

  public DatePicker() {
    super(new BorderLayout(0, UIScale.scale(6)));
    Color accent = UIManager.getColor("Component.accentColor");
    // Falls back to a fixed blue when the look and feel defines no accent colour.
    color = accent != null ? accent : new Color(0x2675BF);
    title.setFont(title.getFont().deriveFont(Font.BOLD));
    JPanel header = new JPanel(new BorderLayout());
    header.setOpaque(false);
    header.add(arrow("\u2039", "DatePicker.previous", -1), BorderLayout.WEST);
    header.add(title, BorderLayout.CENTER);
    header.add(arrow("\u203A", "DatePicker.next", 1), BorderLayout.EAST);
    days.setOpaque(false);
    add(header, BorderLayout.NORTH);
    add(days, BorderLayout.CENTER);
    int pad = UIScale.scale(8);
    setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
  }

  /**
   * Builds a flat arrow button whose tooltip text also serves as its accessible name; each click
   * shifts the month by step (-1 or +1) and rebuilds at once.
   */
  private JButton arrow(String text, String tipKey, int step) {
    JButton button = new JButton(text);
    button.putClientProperty("JButton.buttonType", "toolBarButton");
    button.setToolTipText(Messages.getString(tipKey));
    button.getAccessibleContext().setAccessibleName(Messages.getString(tipKey));
    // Not focusable, so clicking an arrow leaves keyboard focus where it was.
    button.setFocusable(false);
    button.addActionListener(e -> {
      // plusMonths crosses year boundaries: December plus 1 gives January of the next year.
      month = month.plusMonths(step);
      rebuild();
    });
    return button;
  }

  public void setStartWeekOnMonday(boolean startWeekOnMonday) {
    // Takes effect at the next rebuild, that is, the next showPopup, arrow click or pick.
    this.startWeekOnMonday = startWeekOnMonday;
  }

  /** Whether the popup closes once a day is picked. */
  public void setCloseAfterSelected(boolean closeAfterSelected) {
    this.closeAfterSelected = closeAfterSelected;
  }

  /** Marks the day (none when null); listeners are not told. The popup shows its month. */
  public void setSelectedDate(LocalDate date) {
    // Nothing is rebuilt here, so an open popup keeps the old marking until its next rebuild.
    selected = date;
  }

  /** The picked day, or null. */
  public LocalDate getSelectedDate() {
    return selected;
  }

  public void addDateSelectionListener(DateSelectionListener listener) {
    listeners.add(listener);
  }

  /** The accent colour of the picked day and of today's outline. */
  public void setColor(Color color) {
    this.color = color;
    // repaint is enough because Day buttons read color while painting.
    repaint();
  }

  /** Shows the calendar in a popup under the component, on the picked day's month or today's. */
  public void showPopup(Component anchor) {
    // Created once; later calls reuse the popup, so the panel only ever has this one parent.
    if (popup == null) {
      popup = new JPopupMenu();
      popup.setLayout(new BorderLayout());
      popup.add(this);
    }
    // Resets the month each time the popup opens, dropping any month the arrows moved to before.
    month = YearMonth.from(selected != null ? selected : LocalDate.now());
    rebuild();
    // Anchored at the component's bottom-left corner, so the calendar opens just below it.
    popup.show(anchor, 0, anchor.getHeight());
  }

  private void pick(LocalDate date) {
    // Rebuild comes before closing and notifying, so the new pick is drawn and getSelectedDate
    // already returns it when listeners run.
    selected = date;
    rebuild();
    if (closeAfterSelected && popup != null) {
      popup.setVisible(false);
    }
    // One event object, carrying only the picker as source, is shared by all listeners; they read
    // the date through getSelectedDate.
    EventObject event = new EventObject(this);
    listeners.forEach(l -> l.dateSelected(event));
  }

  private void rebuild() {
    Locale locale = getLocale();
    // LLLL is the standalone full month name in the component's locale, followed by the four-digit
    // year.
    title.setText(DateTimeFormatter.ofPattern("LLLL yyyy", locale).format(month));
    title.setForeground(getForeground());
    // Every cell is removed and recreated, so no Day button outlives the month it belongs to.
    days.removeAll();
    DayOfWeek first = startWeekOnMonday ? DayOfWeek.MONDAY : DayOfWeek.SUNDAY;
    for (int i = 0; i < 7; i++) {
      JLabel name = new JLabel(
          first.plus(i).getDisplayName(TextStyle.SHORT, locale), SwingConstants.CENTER);
      name.setForeground(UIManager.getColor("Label.disabledForeground"));
      days.add(name);
    }
    // Counts the empty cells before day 1; getValue runs from Monday = 1 to Sunday = 7. A month
    // starting on Wednesday (3) with Sunday weeks (7) gives (3 - 7 + 7) % 7 = 3 blanks, and with
    // Monday weeks (1) gives (3 - 1 + 7) % 7 = 2. The +7 keeps the difference non-negative before
    // the modulo.
    int blank = (month.atDay(1).getDayOfWeek().getValue() - first.getValue() + 7) % 7;
    for (int i = 0; i < blank; i++) {
      days.add(new JLabel());
    }
    for (int d = 1; d <= month.lengthOfMonth(); d++) {
      days.add(new Day(month.atDay(d)));
    }
    // Six full weeks always, so the popup keeps its size from month to month.
    for (int i = blank + month.lengthOfMonth(); i < 42; i++) {
      // Fills up to 42 cells (6 weeks of 7); for example, 3 blanks and 30 days use 33 cells, so 9
      // empty labels follow. At most 6 + 31 = 37 cells hold days, so the loop always adds at least
      // 5 empty labels. The weekday row comes on top of these 42.
      days.add(new JLabel());
    }
    // After removeAll and add, revalidate is needed so the grid lays out the new cells.
    days.revalidate();
    days.repaint();
  }

  /** One day of the month: a flat button painted round when picked, outlined when today. */
  private final class Day extends JButton {

    private final LocalDate date;

    Day(LocalDate date) {
      super(Integer.toString(date.getDayOfMonth()));
      this.date = date;
      // The look and feel's button background, border and focus ring are turned off, so
      // paintComponent draws the only decoration.
      setContentAreaFilled(false);
      setBorderPainted(false);
      setFocusPainted(false);
      setRolloverEnabled(true);
      setMargin(new Insets(0, 0, 0, 0));
      setPreferredSize(new Dimension(UIScale.scale(32), UIScale.scale(28)));
      // White text over the filled accent background of the picked day. Other days take the
      // picker's foreground as it was at rebuild time.
      setForeground(date.equals(selected) ? Color.WHITE : DatePicker.this.getForeground());
      // Each button captures its own date, which pick then records.
      addActionListener(e -> pick(date));
    }

    @Override
    protected void paintComponent(Graphics g) {
      // Works on a copy of the Graphics so the antialiasing hint and colours do not leak into
      // super.paintComponent; the copy is disposed after use.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int arc = UIScale.scale(8);
      boolean picked = date.equals(selected);
      if (picked) {
        g2.setColor(color);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
      } else if (getModel().isRollover()) {
        // The same accent at alpha 40 of 255 gives a faint hover tint.
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 40));
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
      }
      // The picked day's fill already marks it, so today gets its outline only when not picked;
      // the -1 keeps the stroke inside the button's bounds.
      if (!picked && date.equals(LocalDate.now())) {
        g2.setColor(color);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
      }
      g2.dispose();
      // Called after the custom fill so the day number is drawn on top; with content filling off
      // it adds only the text.
      super.paintComponent(g);
    }
  }
}
