// Stand-in for the image viewer, a renderer that is not rebuilt here: it lists what the model
// holds (patients, studies, series and their instance counts) instead of showing the images.
package org.almelin.dicom.viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.util.AppShell;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.imp.ImportToolBar;
import org.dcm4che3.data.Tag;

/**
 * The viewer card of the main window: the model's tree as text, "Close all", a way back, and the
 * import toolbar (Import, and Save for an opened CD).
 */
public class ViewerStandIn extends JPanel {

  private final DicomModel model;
  private final JTextArea list = new JTextArea();
  private boolean queued;

  public ViewerStandIn(DicomModel model) {
    super(new BorderLayout());
    this.model = model;
    list.setEditable(false);
    JButton back = new JButton("Start page");
    back.addActionListener(e -> AppShell.getInstance().showStartPage());
    JButton closeAll = new JButton("Close all");
    closeAll.addActionListener(e -> DicomModel.LOADING_EXECUTOR.execute(model::close));
    JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING));
    bar.add(back);
    bar.add(closeAll);
    bar.add(new ImportToolBar(model));
    add(bar, BorderLayout.NORTH);
    add(new JScrollPane(list), BorderLayout.CENTER);
    model.addPropertyChangeListener(e -> refreshLater());
    refresh();
  }

  /** Many changes arrive while a study loads; they are shown together. */
  private synchronized void refreshLater() {
    if (!queued) {
      queued = true;
      SwingUtilities.invokeLater(this::refresh);
    }
  }

  private void refresh() {
    synchronized (this) {
      queued = false;
    }
    StringBuilder text = new StringBuilder();
    for (MediaSeriesGroup patient : model.getChildren(null)) {
      text.append(value(patient, Tag.PatientName)).append("  [").append(value(patient, Tag.PatientID)).append("]\n");
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        text.append("    Study ").append(value(study, Tag.StudyDate)).append("  ")
            .append(value(study, Tag.StudyDescription)).append("  ").append(study.getKey()).append('\n');
        for (MediaSeriesGroup series : model.getChildren(study)) {
          int count = series instanceof MediaSeries<?> s ? s.size() : 0;
          text.append("        Series ").append(value(series, Tag.SeriesNumber)).append(' ')
              .append(value(series, Tag.Modality)).append("  ").append(value(series, Tag.SeriesDescription))
              .append("  ").append(count).append(count == 1 ? " instance\n" : " instances\n");
        }
      }
    }
    list.setText(text.isEmpty() ? "Nothing is open." : text.toString());
    list.setCaretPosition(0);
  }

  private static String value(MediaSeriesGroup node, int tag) {
    Object v = node.getTagValue(tag);
    return v == null ? "" : v.toString();
  }
}
