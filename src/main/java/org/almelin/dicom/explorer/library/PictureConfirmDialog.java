package org.almelin.dicom.explorer.library;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.dicom.explorer.Messages;

/**
 * Shows the pictures found together so one identity and date can be confirmed for a group of them
 * before anything is kept. Each group is asked about with empty fields.
 */
final class PictureConfirmDialog {

  /** A sensible width for the name, identifier and date fields. */
  private static final int FIELD_COLUMNS = 28;
  /** A thumbnail's size, before display scaling. */
  private static final int THUMBNAIL = 96;
  /** The number of thumbnails per row. */
  private static final int COLUMNS = 4;
  /** The width and height the set of thumbnails is given, so large sets scroll. */
  private static final int LIST_WIDTH = 520;

  private static final int LIST_HEIGHT = 190;

  /** A piece of the set: its pictures and the identity they all share. */
  record Assignment(List<Path> pictures, PictureIdentity identity) {}

  private PictureConfirmDialog() {}

  /**
   * Asks for a confirmation per {@link Assignment} until every picture has one, or until the user
   * stops.
   *
   * @param parent the window the dialogs are positioned over
   * @param pictures the files to offer
   * @param tickFirst whether the first round starts with every picture ticked
   * @return the confirmed assignments, in the order they were made; empty when the user stops at
   *     once. Pictures already assigned are not offered again.
   */
  static List<Assignment> review(Component parent, List<Path> pictures, boolean tickFirst) {
    List<Assignment> kept = new ArrayList<>();
    List<Path> left = new ArrayList<>(pictures);
    boolean tick = tickFirst;
    while (!left.isEmpty()) {
      // Whether anything has been kept so far picks the label of the second button.
      Optional<Assignment> one = ask(parent, left, tick, !kept.isEmpty());
      if (one.isEmpty()) {
        break;
      }
      kept.add(one.get());
      // removeAll drops every equal path, so a file listed twice leaves together with its twin.
      // Each round removes at least one picture, since an empty selection is refused, so the loop
      // ends.
      left.removeAll(one.get().pictures());
      // Later rounds start with nothing ticked.
      tick = false;
    }
    return kept;
  }

  /**
   * Why the current selection cannot be confirmed, or {@code null} when it can.
   *
   * <p>Several pictures always carry the same identity, so a group of more than one is kept only
   * once its members have been declared to be of the same patient.
   */
  static String selectionProblem(int ticked, boolean sameConfirmed) {
    // The result is a message key, looked up by warn, not text to show.
    if (ticked == 0) {
      return "library.picture.none";
    }
    return ticked > 1 && !sameConfirmed ? "library.picture.same.required" : null;
  }

  private static Optional<Assignment> ask(
      Component parent, List<Path> pictures, boolean tick, boolean someKept) {
    Map<Path, JCheckBox> boxes = new LinkedHashMap<>();
    Map<Path, JLabel> previews = new LinkedHashMap<>();
    // Zero rows lets GridLayout add as many rows as needed, with COLUMNS thumbnails in each.
    JPanel grid = new JPanel(new GridLayout(0, COLUMNS, 8, 8));
    for (Path picture : pictures) {
      JCheckBox box = new JCheckBox(picture.getFileName().toString(), tick);
      JLabel preview = new JLabel(Messages.getString("library.picture.no.preview"));
      preview.setHorizontalAlignment(SwingConstants.CENTER);
      preview.setPreferredSize(
          new Dimension(GuiUtils.getScaleLength(THUMBNAIL), GuiUtils.getScaleLength(THUMBNAIL)));
      // Clicking the picture ticks its box, because a thumbnail is what someone looks at.
      preview.addMouseListener(
          new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
              // doClick goes through the box itself, so it toggles and fires exactly as a click on
              // it would.
              box.doClick();
            }
          });
      JPanel cell = new JPanel(new BorderLayout());
      cell.add(preview, BorderLayout.CENTER);
      cell.add(box, BorderLayout.SOUTH);
      grid.add(cell);
      boxes.put(picture, box);
      previews.put(picture, preview);
    }

    JScrollPane list = new JScrollPane(grid);
    list.setPreferredSize(
        new Dimension(GuiUtils.getScaleLength(LIST_WIDTH), GuiUtils.getScaleLength(LIST_HEIGHT)));

    JButton all = new JButton(Messages.getString("library.picture.select.all"));
    all.addActionListener(event -> boxes.values().forEach(b -> b.setSelected(true)));
    JButton none = new JButton(Messages.getString("library.picture.select.none"));
    none.addActionListener(event -> boxes.values().forEach(b -> b.setSelected(false)));

    JTextField name = new JTextField(FIELD_COLUMNS);
    JTextField id = new JTextField(FIELD_COLUMNS);
    JTextField date = new JTextField(FIELD_COLUMNS);
    JCheckBox same = new JCheckBox(Messages.getString("library.picture.same"));
    JPanel fields =
        new JPanel(new GridLayout(0, 1, 0, GuiUtils.getScaleLength(4))); // NON-NLS
    fields.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    fields.add(labelled("library.picture.name", name));
    fields.add(name);
    fields.add(labelled("library.picture.id", id));
    fields.add(id);
    fields.add(labelled("library.picture.date", date));
    fields.add(date);
    // Several pictures always share an identity, so the program cannot tell from what they
    // contain whether two of them are of the same patient. The user asserts it, or keeps them
    // one at a time.
    fields.add(same);

    String intro =
        MessageFormat.format(Messages.getString("library.picture.intro"), pictures.size());
    JPanel selection = new JPanel();
    selection.add(all);
    selection.add(none);
    // The same components are shown on every pass of the loop below, so ticks and typed text
    // survive a warning.
    Object[] content = {
      intro, list, selection, fields, Messages.getString("library.picture.note")
    };
    String keep = Messages.getString("library.picture.keep");
    String no = Messages.getString(someKept ? "library.picture.more" : "library.picture.decline");
    String title = Messages.getString("library.picture.title");
    AtomicBoolean closed = new AtomicBoolean();
    // Started before the dialog opens, because showOptionDialog blocks until the user answers;
    // thumbnails fill in while it is shown.
    loadPreviews(previews, closed);

    try {
      while (true) {
        int choice =
            JOptionPane.showOptionDialog(
                parent,
                content,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[] {keep, no},
                no);
        // keep is option 0, which equals OK_OPTION; the second button gives 1 and closing the
        // window gives CLOSED_OPTION, and both end this round with nothing kept.
        if (choice != JOptionPane.OK_OPTION) {
          return Optional.empty();
        }
        List<Path> ticked =
            boxes.entrySet().stream()
                .filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey)
                .toList();
        String problem = selectionProblem(ticked.size(), same.isSelected());
        if (problem != null) {
          warn(parent, title, problem);
          // The dialog is shown again with everything as the user left it.
          continue;
        }
        try {
          // The date is read again on each attempt, so the future-date check uses the day of
          // confirmation.
          PictureIdentity identity =
              PictureIdentity.parse(name.getText(), id.getText(), date.getText(), LocalDate.now());
          // An anonymous identity needs a second yes; a no returns to the dialog rather than
          // stopping.
          if (identity.isAnonymous() && !confirmedAnonymous(parent, title)) {
            continue;
          }
          return Optional.of(new Assignment(ticked, identity));
        } catch (PictureIdentity.Invalid e) {
          warn(parent, title, e.getMessage());
        }
      }
    } finally {
      // Every exit, an exception included, stops the loader once it finishes the picture it is on.
      closed.set(true);
    }
  }

  private static void warn(Component parent, String title, String key) {
    JOptionPane.showMessageDialog(
        parent, Messages.getString(key), title, JOptionPane.WARNING_MESSAGE);
  }

  /** Fills the previews in, one at a time, in the background, until the dialog is closed. */
  private static void loadPreviews(Map<Path, JLabel> previews, AtomicBoolean closed) {
    int size = GuiUtils.getScaleLength(THUMBNAIL);
    new SwingWorker<Void, Object[]>() {
      @Override
      protected Void doInBackground() {
        for (Map.Entry<Path, JLabel> e : previews.entrySet()) {
          if (closed.get()) {
            break;
          }
          BufferedImage image = thumbnail(e.getKey(), size);
          if (image != null) {
            // The array of arrays is itself the varargs array, so exactly one Object[] of label
            // and image is published, the shape process expects.
            publish(new Object[][] {{e.getValue(), image}});
          }
        }
        return null;
      }

      @Override
      protected void process(List<Object[]> ready) {
        for (Object[] item : ready) {
          JLabel label = (JLabel) item[0];
          // process runs on the event thread, so the label is changed there; clearing the text
          // leaves only the icon.
          label.setText(null);
          label.setIcon(new ImageIcon((BufferedImage) item[1]));
        }
      }
    }.execute();
  }

  /**
   * A small display image, without reading the picture at full size only to shrink it again.
   *
   * <p>Reading only every {@code n}th column and row loads roughly {@code 1/n²} of the data. Any
   * failure gives {@code null}, so the picture is still offered, without its preview.
   */
  static BufferedImage thumbnail(Path file, int size) {
    try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
      // createImageInputStream gives null when nothing can open the file; a null resource is
      // skipped when try-with-resources closes.
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext()) {
        return null;
      }
      ImageReader reader = readers.next();
      try {
        // Forward-only and ignoring metadata: only the first image is read.
        reader.setInput(in, true, true);
        int width = reader.getWidth(0);
        int height = reader.getHeight(0);
        // With size 96, a 4000 by 3000 picture gives step 4000 / 192 = 20, reading 200 by 150
        // pixels, which fit then shrinks to 96 by 72. Anything no larger than twice size reads
        // with step 1.
        int step = Math.max(1, Math.max(width, height) / (size * 2));
        ImageReadParam param = reader.getDefaultReadParam();
        param.setSourceSubsampling(step, step, 0, 0);
        return fit(reader.read(0, param), size);
      } finally {
        // Disposed before try-with-resources closes the stream.
        reader.dispose();
      }
    } catch (IOException | RuntimeException | OutOfMemoryError e) {
      // A picture that will not draw is still a picture; the preview is the part that is absent.
      return null;
    }
  }

  private static BufferedImage fit(BufferedImage image, int size) {
    // Never enlarges: the scale is at most 1, so a picture smaller than size keeps its dimensions.
    double scale = Math.min(1d, size / (double) Math.max(image.getWidth(), image.getHeight()));
    // Max 1 keeps a thin picture drawable: 1000 by 1 at size 96 would otherwise give a height of
    // 0.
    int width = Math.max(1, (int) (image.getWidth() * scale));
    int height = Math.max(1, (int) (image.getHeight() * scale));
    // No alpha channel, so the thumbnail is opaque whatever the source.
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = result.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, width, height, null);
    g.dispose();
    return result;
  }

  private static JLabel labelled(String key, JTextField field) {
    JLabel label = new JLabel(Messages.getString(key));
    label.setLabelFor(field);
    return label;
  }

  private static boolean confirmedAnonymous(Component parent, String title) {
    return JOptionPane.showConfirmDialog(
            parent,
            Messages.getString("library.picture.anonymous"),
            title,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE)
        == JOptionPane.YES_OPTION;
  }
}
