/*
 * Builds the import bar and runs the import dialog that the bar and other callers share. The
 * constructor wires three controls: Import calls showAction with the default folder and files
 * allowed, Save hands over to OpenDisc, and the check box writes its state to DiscWatcher,
 * starting from the state DiscWatcher reports. showAction asks with a chooser and passes every
 * picked path, in one call, to the study library.
 */
package org.almelin.dicom.explorer.imp;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JToolBar;

import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.Messages;
import org.almelin.dicom.explorer.library.StudyLibrary;

/**
 * The import bar: Import asks for files, folders or zips and copies them into the study library;
 * Save keeps an opened CD in the library and is enabled only while one is unsaved; the check box
 * turns the opening of an inserted CD on or off.
 */
public final class ImportToolBar extends JToolBar {

  public ImportToolBar(DicomModel model) {
    setFloatable(false);
    JButton importButton = new JButton(Messages.getString("index.import"));
    importButton.addActionListener(e -> showAction(this, model, null, false));
    JButton save = new JButton(Messages.getString("OpenDisc.save"));
    save.addActionListener(e -> OpenDisc.saveOpened());
    // OpenDisc is handed the button itself; the constructor never sets its enabled state.
    OpenDisc.followUnsaved(save);
    JCheckBox autoOpen = new JCheckBox(Messages.getString("ImportToolBar.autoOpen"), DiscWatcher.isEnabled());
    autoOpen.addActionListener(e -> DiscWatcher.setEnabled(autoOpen.isSelected()));
    add(importButton);
    add(save);
    add(autoOpen);
  }

  /**
   * Asks for what to import (several at once) and imports it, folders with their subfolders, into
   * the study library, which reports the outcome.
   *
   * @param folder where the chooser opens; null for the default folder
   * @param foldersOnly whether only folders can be chosen, otherwise files (zips too) and folders
   */
  public static void showAction(
      Component parent, DicomModel model, File folder, boolean foldersOnly) {
    JFileChooser chooser = new JFileChooser(folder);
    chooser.setDialogTitle(Messages.getString("index.import"));
    chooser.setFileSelectionMode(
        foldersOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setMultiSelectionEnabled(true);
    // Cancel, closing the dialog or a chooser error all end here without importing anything.
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File[] picked = chooser.getSelectedFiles();
    // A name typed in the field may come back as the single selected file only.
    List<File> chosen = picked.length > 0 ? List.of(picked)
        : chooser.getSelectedFile() != null ? List.of(chooser.getSelectedFile()) : List.of();
    // An approved dialog that yielded no file at all imports nothing.
    if (!chosen.isEmpty()) {
      StudyLibrary.getInstance().importAndReport(chosen, true, parent, model);
    }
  }
}
