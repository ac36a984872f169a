/*
 * Builds a DICOM zip of the checked items in a background task, puts the finished zip on the
 * system clipboard as a file list, and then offers to open Telegram or the folder that holds the
 * zip. exportDICOM reads the check boxes made by getAdditionalOption, so that method must run
 * first. It then picks a free zip path and starts the task. The task writes DICOM files with a
 * DICOMDIR into a temporary folder, may add the portable viewer, zips the folder and deletes it in
 * a finally block. done then reports through ready on success, or through an error dialog that
 * gives the first reason found.
 */
package org.almelin.dicom.explorer.exp;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.gui.util.WinUtil;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.Messages;

/**
 * Copies the selection for Telegram: a zip of DICOM files is built in a folder
 * under the user's home and copied to the clipboard, so it can be pasted in a
 * chat. Telegram is then opened without an address.
 */
public class TelegramExport extends LocalExport {

  private static final Logger LOGGER = LoggerFactory.getLogger(TelegramExport.class);

  /** The size above which the zip is reported as too big for Telegram. */
  static final long TELEGRAM_LIMIT = 2000L * 1024 * 1024;

  /** The folder the zips are written to, under Documents when there is one. */
  static final String FOLDER = "Sample Clinic Telegram";

  /** The name when asked not to give the name of the patient. */
  static final String ANONYMOUS = "DICOM";

  private JCheckBox checkBoxName;
  private JCheckBox checkBoxViewer;
  private JCheckBox checkBoxDeid;

  public TelegramExport(DicomModel dicomModel, CheckTreeModel treeModel) {
    super(Messages.getString("TelegramExport.title"), 10, dicomModel, treeModel);
  }

  @Override
  protected List<JComponent> getAdditionalOption() {
    // Only a zip is offered.
    comboBoxImgFormat.setModel(new DefaultComboBoxModel<>(new Format[] {Format.DICOM_ZIP}));

    checkBoxName = new JCheckBox(Messages.getString("TelegramExport.name"), true);
    checkBoxViewer = new JCheckBox(Messages.getString("PortableViewer.add"));
    checkBoxViewer.setToolTipText(Messages.getString("PortableViewer.tip"));
    // The box is greyed out when no portable viewer is installed, and exportDICOM checks isEnabled
    // as well, so a stale tick is ignored.
    checkBoxViewer.setEnabled(PortableViewer.installed().isPresent());
    checkBoxDeid = new JCheckBox(Messages.getString("LocalExport.deidentify"), false);
    checkBoxDeid.setToolTipText(Messages.getString("LocalExport.deidentify_tip"));
    checkBoxDeid.addActionListener(e -> {
      // De-identifying removes the name too, so the name option is turned off.
      if (checkBoxDeid.isSelected()) {
        checkBoxName.setSelected(false);
      }
      // Unticking de-identification enables the name box again but leaves it unticked.
      checkBoxName.setEnabled(!checkBoxDeid.isSelected());
    });
    return List.of(GuiUtils.boxHorizontalStrut(10), checkBoxName, GuiUtils.boxHorizontalStrut(10),
        checkBoxDeid, GuiUtils.boxHorizontalStrut(10), checkBoxViewer);
  }

  /** The output folder, inside Documents when there is one. */
  static Path outbox(Path home) {
    Path documents = home.resolve("Documents");
    // With home /h holding a Documents folder this gives /h/Documents/FOLDER, otherwise /h/FOLDER;
    // the folder is not created here.
    return (Files.isDirectory(documents) ? documents : home).resolve(FOLDER);
  }

  /** A file name that is not already used in the folder. */
  static Path freeName(Path folder, String label) {
    // Example: if "Ann.zip" and "Ann (2).zip" exist, the loop returns "Ann (3).zip".
    Path file = folder.resolve(label + ".zip");
    int i = 2;
    while (Files.exists(file)) {
      file = folder.resolve(label + " (" + i + ").zip");
      i++;
    }
    return file;
  }

  static String label(String patientLabel) {
    // A null label, meaning the name was not wanted, gives ANONYMOUS; any other label is made
    // valid as a file name.
    return patientLabel == null ? ANONYMOUS : FileUtil.getValidFileNameWithoutHTML(patientLabel);
  }

  @Override
  public void exportDICOM(CheckTreeModel model, JProgressBar info) throws IOException {
    // Nothing is written when the selection is not confirmed.
    if (!confirmSelection(model)) {
      return;
    }
    // The name is chosen before the export starts.
    boolean deid = checkBoxDeid.isSelected();
    setDeidentify(deid);
    // The patient label is used only when the export is not de-identified and the name box is
    // ticked.
    String patient = !deid && checkBoxName.isSelected() ? getSelectedPatientLabel(model) : null;

    // Falls back to the working directory when user.home is not set.
    Path folder = outbox(Path.of(System.getProperty("user.home", ".")));
    Files.createDirectories(folder);
    // The zip path is fixed before the task starts, so done can look for that exact file.
    Path zip = freeName(folder, label(patient));
    Optional<Path> viewer = checkBoxViewer.isEnabled() && checkBoxViewer.isSelected()
        ? PortableViewer.installed()
        : Optional.empty();

    ExportOutcome outcome = new ExportOutcome();
    ExplorerTask<Boolean, String> task =
        new ExplorerTask<>(Messages.getString("LocalExport.exporting"), false) {
          // Keeps done from reporting twice.
          private boolean reported;

          @Override
          protected Boolean doInBackground() throws Exception {
            // Paired with the LOADING_STOP fired in done.
            dicomModel.firePropertyChange(
                new ObservableEvent(ObservableEvent.BasicAction.LOADING_START, dicomModel, null, this));

            // The forced DICOMDIR and CD settings go into a fresh Properties, so the map returned
            // by getPreferences is not changed.
            Properties pref = new Properties();
            pref.putAll(getPreferences());
            pref.setProperty(DICOMDIR, Boolean.TRUE.toString());
            pref.setProperty(CD, Boolean.TRUE.toString());

            File dir = FileUtil.createTempDir(AppProperties
                .buildAccessibleTempDirectory("tmp", "tg")).toFile();
            try {
              writeDicom(this, dir, model, pref, outcome, null);
              // Any status other than COMPLETED returns before zipping, so no zip exists and done
              // reports a failure.
              if (isCancelled() || outcome.status(false, null) != ExportOutcome.Status.COMPLETED) {
                return false;
              }
              if (viewer.isPresent()) {
                // The viewer is copied next to the DICOM files so that it ends up inside the zip.
                PortableViewer.copyTo(viewer.get(), dir.toPath());
              }
              publishZip(dir.toPath(), zip);
              return true;
            } finally {
              // Removes the temporary folder whether the zip was made, skipped or failed with an
              // exception.
              FileUtil.recursiveDelete(dir.toPath());
            }
          }

          @Override
          protected void done() {
            dicomModel
                .firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.LOADING_STOP, dicomModel, null, this));
            // A cancelled export ends without any message.
            if (reported || isCancelled()) {
              return;
            }
            reported = true;
            Optional<Throwable> error = failure(this);
            // A zip on the disk means the export got as far as writing it.
            if (error.isEmpty() && Files.isRegularFile(zip)) {
              ready(zip, outcome);
              return;
            }
            // The reason shown is the exception's reason if there was one, else the first problem
            // when files failed, else the "nothing" message.
            String reason = error.map(ExportOutcome::reason).orElseGet(
                () -> outcome.failed() > 0 ? outcome.firstProblem()
                    : Messages.getString("TelegramExport.nothing"));
            error.ifPresent(
                e -> LOGGER.error("Cannot make the zip: {}", e.getClass().getSimpleName()));
            JOptionPane.showMessageDialog(parent(),
                MessageFormat.format(Messages.getString("TelegramExport.failed"), reason),
                Messages.getString("TelegramExport.title"), JOptionPane.ERROR_MESSAGE);
          }
        };
    task.execute();
  }

  private Component parent() {
    return WinUtil.getValidComponent(WinUtil.getParentWindow(this));
  }

  private void ready(Path zip, ExportOutcome outcome) {
    // A failed clipboard copy still shows the dialog, using the "saved" wording instead of
    // "copied".
    boolean copied = copyToClipboard(zip.toFile());
    long size = sizeOf(zip);
    StringBuilder text = new StringBuilder(
        MessageFormat.format(Messages.getString(copied ? "TelegramExport.copied" : "TelegramExport.saved"),
            zip.getFileName(), megabytes(size), zip.getParent()));
    // The check uses the raw byte count, not the rounded megabytes.
    if (size > TELEGRAM_LIMIT) {
      text.append("\n\n").append(Messages.getString("TelegramExport.tooBig"));
    }
    // Say how many images were left out by the de-identification.
    if (outcome.leftOutCount() > 0) {
      text.append("\n\n")
          .append(MessageFormat.format(Messages.getString("LocalExport.deid_left_out"),
              outcome.leftOutCount()));
    }
    // Say how many were not de-identified.
    if (outcome.notDeidentifiedCount() > 0) {
      text.append("\n\n")
          .append(MessageFormat.format(Messages.getString("LocalExport.deid_not_stamped"),
              outcome.notDeidentifiedCount()));
    }
    String openTelegram = Messages.getString("TelegramExport.open");
    String showFolder = Messages.getString("TelegramExport.folder");
    String close = Messages.getString("TelegramExport.close");
    Object[] options = {openTelegram, showFolder, close};
    int choice = JOptionPane.showOptionDialog(parent(), text.toString(),
        Messages.getString("TelegramExport.title"), JOptionPane.DEFAULT_OPTION,
        JOptionPane.INFORMATION_MESSAGE, null, options, openTelegram);
    // The choice index follows the order of options: 0 opens Telegram and 1 shows the folder,
    // while Close or dismissing the dialog (-1) does nothing.
    if (choice == 0) {
      browse(URI.create("tg://resolve"), zip);
    } else if (choice == 1) {
      showInFolder(zip);
    }
  }

  static String megabytes(long bytes) {
    // Example: 1,572,864 bytes gives "1.5 MB"; Locale.ROOT keeps a decimal point in every locale.
    return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
  }

  private static long sizeOf(Path zip) {
    try {
      return Files.size(zip);
    } catch (IOException e) {
      // An unreadable size counts as 0, so the message shows 0.0 MB and no too-big warning.
      return 0;
    }
  }

  static boolean copyToClipboard(File file) {
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard()
          .setContents(new FileSelection(file), null);
      return true;
    } catch (RuntimeException e) {
      LOGGER.warn("Cannot copy the zip: {}", e.getClass().getSimpleName());
      // Returning false makes ready use the "saved" wording.
      return false;
    }
  }

  private void browse(URI telegram, Path zip) {
    try {
      Desktop.getDesktop().browse(telegram);
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Cannot open Telegram: {}", e.getClass().getSimpleName());
      JOptionPane.showMessageDialog(parent(), Messages.getString("TelegramExport.noTelegram"),
          Messages.getString("TelegramExport.title"), JOptionPane.WARNING_MESSAGE);
      showInFolder(zip);
    }
  }

  private void showInFolder(Path zip) {
    try {
      Desktop desktop = Desktop.getDesktop();
      // BROWSE_FILE_DIR points at the zip itself in the file manager; otherwise only its folder is
      // opened.
      if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
        desktop.browseFileDirectory(zip.toFile());
      } else {
        desktop.open(zip.getParent().toFile());
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Cannot open the folder: {}", e.getClass().getSimpleName());
      // As a last resort the folder path is shown as text.
      JOptionPane.showMessageDialog(parent(), zip.getParent().toString(),
          Messages.getString("TelegramExport.folder"), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /** Puts the file on the clipboard as a file list. */
  public record FileSelection(File file) implements Transferable {
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // The file list is the only flavor offered, so paste targets that accept files receive the
      // zip.
      return new DataFlavor[] {DataFlavor.javaFileListFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      // The list has one element, the zip file.
      return List.of(file);
    }
  }
}
