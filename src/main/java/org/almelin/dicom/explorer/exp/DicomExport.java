/*
 * Builds the modal export dialog for one study: a CheckTreeModel of the study, a tabbed pane of
 * pages sorted by position, and a JTree that draws each node as a check box from the model's
 * ticks. The built-in folder and Telegram pages come first, and plugin pages are added from the
 * DicomExportFactory services. All pages share the one tree model, so ticks made once serve
 * whichever page exports. The Export button hands the tree model and the dialog's progress bar to
 * the page on show.
 */
package org.almelin.dicom.explorer.exp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.dcm4che3.data.Tag;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.TagReadable;
import org.almelin.dicom.codec.utils.DicomFileLabel;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.Messages;

/**
 * The dialog behind Export, Send, Telegram and Burn: the tree of the study with its ticks, and a
 * page per way of exporting (the folder and Telegram pages, and those plugins register as
 * {@link DicomExportFactory} services). Export runs the shown page on the ticked objects.
 */
public class DicomExport extends JDialog {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomExport.class);

  /** The burn plugin's page factory. */
  private static final String BURN_FILTER = "(component.name=org.almelin.dicom.burn.BurnDicomFactory)";

  private final CheckTreeModel treeModel;
  private final JTabbedPane pages = new JTabbedPane();
  private final JProgressBar progress = new JProgressBar();

  public DicomExport(Window parent, DicomModel model, String studyInstanceUid) {
    super(parent, Messages.getString("DicomExport.title"), ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    treeModel = new CheckTreeModel(model, studyInstanceUid);

    List<LocalExport> list = new ArrayList<>(List.of(new LocalExport(model, treeModel),
        new TelegramExport(model, treeModel)));
    BundleContext context = AppProperties.getBundleContext(DicomExport.class);
    // Without a bundle context only the two built-in pages appear.
    if (context != null) {
      try {
        for (ServiceReference<DicomExportFactory> ref
            : context.getServiceReferences(DicomExportFactory.class, null)) {
          // getService gives null for a service unregistered since the lookup; such a service is
          // skipped.
          DicomExportFactory factory = context.getService(ref);
          if (factory != null) {
            list.add(factory.createDicomExportPage(model, treeModel));
          }
        }
      } catch (InvalidSyntaxException | RuntimeException e) {
        LOGGER.warn("Cannot add the plugin pages: {}", e.getClass().getSimpleName());
      }
    }
    // List.sort is stable, so pages with equal positions keep the order they were added in,
    // built-in pages first.
    list.sort(Comparator.comparingInt(LocalExport::getPosition));
    list.forEach(p -> pages.addTab(p.getTitle(), p));

    JTree tree = new JTree(treeModel.getModel());
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new CheckRenderer());
    // getRowCount grows as rows expand, so the loop also reaches the rows it has just revealed and
    // opens the whole tree.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A press anywhere on a row toggles it, not only on the box; a press off every row gives a
        // null path, which toggle ignores.
        toggle(tree, tree.getPathForLocation(e.getX(), e.getY()));
      }
    });

    JButton export = new JButton(Messages.getString("DicomExport.export"));
    export.addActionListener(e -> exportSelected());
    JButton close = new JButton(Messages.getString("DicomExport.close"));
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttons.add(progress);
    buttons.add(export);
    buttons.add(close);

    JScrollPane treePane = new JScrollPane(tree);
    treePane.setPreferredSize(
        new Dimension(GuiUtils.getScaleLength(300), GuiUtils.getScaleLength(360)));
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, pages), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    // Enter runs Export.
    getRootPane().setDefaultButton(export);
    pack();
  }

  /** Whether a burn page is registered (only a plugin brings one). */
  public static boolean burnIsInstalled() {
    BundleContext context = AppProperties.getBundleContext(DicomExport.class);
    try {
      // The filter selects the burn factory by component name; a malformed filter, reported as
      // InvalidSyntaxException, gives false.
      return context != null
          && !context.getServiceReferences(DicomExportFactory.class, BURN_FILTER).isEmpty();
    } catch (InvalidSyntaxException e) {
      return false;
    }
  }

  public CheckTreeModel getTreeModel() {
    return treeModel;
  }

  /** Turns to the page with the title; the first page stays when none has it. */
  public void showPage(String pageTitle) {
    // indexOfTab gives the first tab with this title, or -1.
    int index = pages.indexOfTab(pageTitle);
    if (index >= 0) {
      pages.setSelectedIndex(index);
    }
  }

  private void exportSelected() {
    // With no pages the selected component is null, and nothing happens.
    if (pages.getSelectedComponent() instanceof LocalExport page) {
      try {
        page.exportDICOM(treeModel, progress);
      } catch (IOException e) {
        // Only an IOException thrown by exportDICOM itself reaches here; ExportOutcome.reason
        // turns it into the message.
        JOptionPane.showMessageDialog(this, ExportOutcome.reason(e), page.getTitle(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private void toggle(JTree tree, TreePath path) {
    if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode node) {
      treeModel.setChecked(node, !treeModel.isChecked(node));
      // The ticks live in the model, not in the nodes, so no tree event fires; the repaint redraws
      // them.
      tree.repaint();
    }
  }

  /** The text shown for a node of the export tree. */
  private static String label(DefaultMutableTreeNode node) {
    Object o = node.getUserObject();
    if (!(o instanceof TagReadable t)) {
      // Objects that cannot be read by tag, such as the hidden root's, show as their string value.
      return String.valueOf(o);
    }
    StringJoiner text = new StringJoiner("  ");
    // Level 1 is a patient, 2 a study, 3 a series, and anything deeper a PR, KO or SR object.
    switch (node.getLevel()) {
      case 1 -> {
        // Only the first component group of the name is kept, e.g. "DOE^JOHN=..." gives
        // "DOE^JOHN", before DicomFileLabel.fullName formats it.
        add(text, DicomFileLabel.fullName(value(t, Tag.PatientName).split("=")[0]));
        add(text, value(t, Tag.PatientID));
      }
      case 2 -> {
        add(text, value(t, Tag.StudyDate));
        add(text, value(t, Tag.StudyDescription));
      }
      case 3 -> {
        add(text, value(t, Tag.SeriesNumber));
        add(text, value(t, Tag.Modality));
        add(text, value(t, Tag.SeriesDescription));
        if (o instanceof MediaSeries<?> s) {
          // The number of the series' members.
          add(text, "(" + s.size() + ")");
        }
      }
      default -> {
        add(text, value(t, Tag.Modality));
        add(text, value(t, Tag.ContentLabel));
        add(text, value(t, Tag.InstanceNumber));
      }
    }
    return text.toString();
  }

  private static String value(TagReadable t, int tag) {
    Object v = t.getTagValue(tag);
    return v == null ? "" : v.toString();
  }

  private static void add(StringJoiner text, String part) {
    // Blank parts are skipped, so no doubled separators appear; e.g. series 3, CT, no description
    // and 120 members give "3  CT  (120)".
    if (!part.isBlank()) {
      text.add(part);
    }
  }

  /** Draws a node as a check box with its label. */
  private final class CheckRenderer implements TreeCellRenderer {
    private final JCheckBox box = new JCheckBox();

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      box.setText(label(node));
      box.setSelected(treeModel.isChecked(node));
      // Opaque only when the row is selected, so the selection colour shows behind the box.
      box.setOpaque(selected);
      return box;
    }
  }
}
