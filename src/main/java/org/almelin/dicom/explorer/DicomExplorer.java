/*
 * Starts the desktop program: on the Swing event thread it builds one model, the main window with
 * the studies home page and the viewer, wires file dropping into the model, and starts the disc
 * watcher. Closing the window runs one ordered shutdown: confirm if disc copies are still being
 * saved, stop the background services, close the model so its close hooks run, then dispose the
 * window and exit the process.
 */
package org.almelin.dicom.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import com.formdev.flatlaf.FlatLightLaf;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.ui.util.AppShell;
import org.almelin.dicom.explorer.imp.DiscWatcher;
import org.almelin.dicom.explorer.imp.LocalOpen;
import org.almelin.dicom.explorer.imp.OpenDisc;
import org.almelin.dicom.explorer.index.PatientIndexService;
import org.almelin.dicom.explorer.index.StudiesHome;
import org.almelin.dicom.viewer.ViewerStandIn;

/**
 * The start: the main window on the start page, the viewer beside it, and the disc watcher.
 */
public final class DicomExplorer {

  private DicomExplorer() {
  }

  public static void main(String[] args) {
    // All window building happens on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeLater(DicomExplorer::start);
  }

  static AppShell start() {
    // The look and feel is installed before any component exists, so every component picks it up.
    FlatLightLaf.setup();
    DicomModel model = new DicomModel();
    // One model instance is shared by the home page, the drop handler and the viewer, so all of
    // them see the same loaded objects.
    AppShell shell = AppShell.create(AppProperties.ALMELIN_NAME, new StudiesHome(model, new FileDrop(model)),
        new ViewerStandIn(model), model);
    // The window never closes by itself; the listener below decides, and its early return keeps
    // the window open.
    shell.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    shell.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Quitting while discs are handed to the library would lose what is not copied yet.
        if (OpenDisc.isSaving() && JOptionPane.showConfirmDialog(shell, Messages.getString("DicomExplorer.saving"),
            AppProperties.ALMELIN_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
            != JOptionPane.YES_OPTION) {
          return;
        }
        // Background services are stopped before the model is emptied, and the process exits only
        // after the window is disposed.
        DiscWatcher.stop();
        PatientIndexService.getInstance().stop();
        // As "Close all" does: the copies extracted for the viewer are removed.
        model.close();
        shell.dispose();
        System.exit(0);
      }
    });
    shell.setSize(1280, 800);
    shell.setLocationRelativeTo(null);
    shell.setVisible(true);
    // The watcher starts only once the window is shown, and feeds the same model.
    DiscWatcher.start(model);
    return shell;
  }

  /** Dropped files and folders are opened: loaded in the viewer and kept in the library. */
  static final class FileDrop extends TransferHandler {

    private final DicomModel model;

    FileDrop(DicomModel model) {
      this.model = model;
    }

    @Override
    public boolean canImport(TransferSupport support) {
      // Only lists of files are accepted; text or image drops are refused.
      return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
      if (!canImport(support)) {
        return false;
      }
      try {
        // getTransferData returns Object, so the list is cast and then each element is cast to
        // File.
        List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        LocalOpen.open(files.stream().map(File.class::cast).toArray(File[]::new), true, model);
        return true;
      } catch (UnsupportedFlavorException | IOException e) {
        // A drop whose data cannot be fetched is reported as not imported.
        return false;
      }
    }
  }
}
