/*
 * Turns file errors into short user messages and shows save results. reason walks an exception and
 * its causes and returns a localized category for the first one it recognises, otherwise the
 * deepest non-blank message. showSaved adds an open-folder button only when the desktop can open
 * the folder, and it opens the folder off the event thread.
 */
package org.almelin.core.ui.util;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import org.almelin.dicom.explorer.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Telling the user about files saved or not saved. */
public final class SavedFile {

  private static final Logger LOGGER = LoggerFactory.getLogger(SavedFile.class);

  private SavedFile() {}

  /**
   * A short readable reason for a failure to read or write a file: disk full, access denied, not
   * found or name too long when the error or one of its causes says so, else the most specific
   * message. Never null.
   */
  public static String reason(Throwable error) {
    String message = null;
    int depth = 0;
    // At most 16 links of the cause chain are read, which also stops a cyclic chain from looping
    // forever.
    for (Throwable t = error; t != null && depth < 16; t = t.getCause(), depth++) {
      // A FileSystemException's reason is used without the file path that getMessage would
      // prepend.
      String text = t instanceof FileSystemException fs && fs.getReason() != null
          ? fs.getReason() : t.getMessage();
      // The root locale keeps lower-casing the same in every user locale; a null message matches
      // none of the checks.
      String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
      // Within each link the checks run disk full, name too long, access denied, then not found,
      // and the first matching link wins. An outer access-denied error therefore beats a disk-full
      // cause.
      if (lower.contains("no space left") || lower.contains("not enough space")
          || lower.contains("disk full") || lower.contains("quota exceeded")) {
        return Messages.getString("SavedFile.diskFull");
      }
      if (lower.contains("name too long") || lower.contains("name or extension is too long")) {
        return Messages.getString("SavedFile.nameTooLong");
      }
      if (t instanceof AccessDeniedException || t instanceof SecurityException
          || lower.contains("permission denied") || lower.contains("access is denied")
          || lower.contains("access denied")) {
        return Messages.getString("SavedFile.denied");
      }
      // Not-found is judged by exception type only, never by text.
      if (t instanceof NoSuchFileException || t instanceof FileNotFoundException) {
        return Messages.getString("SavedFile.notFound");
      }
      // Later links overwrite earlier ones: a wrapper "Save failed" caused by "bad header" yields
      // "bad header".
      if (text != null && !text.isBlank()) {
        message = text;
      }
    }
    if (message != null) {
      return message;
    }
    // With no usable text, the outer error's class name is returned, such as "IOException".
    return error == null ? "" : error.getClass().getSimpleName();
  }

  /**
   * Shows the message with a button that opens the folder in the desktop's file manager (when
   * the folder exists and the desktop can open it).
   */
  public static void showSaved(
      Component parent, String title, String message, File folder, int messageType) {
    // Without an existing directory or desktop OPEN support, only a plain message dialog is shown.
    boolean canOpen = folder != null && folder.isDirectory() && Desktop.isDesktopSupported()
        && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
    if (!canOpen) {
      JOptionPane.showMessageDialog(parent, message, title, messageType);
      return;
    }
    String open = Messages.getString("SavedFile.openFolder");
    String ok = UIManager.getString("OptionPane.okButtonText");
    // Open comes first, so index 0 means it; OK is the initial choice.
    Object[] options = {open, ok};
    int chosen = JOptionPane.showOptionDialog(
        parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, ok);
    // OK yields 1 and closing the dialog yields CLOSED_OPTION (-1); neither opens anything.
    if (chosen == 0) {
      // Desktop.open may block while the file manager starts.
      Thread.ofVirtual().start(() -> {
        try {
          Desktop.getDesktop().open(folder);
        } catch (IOException | RuntimeException e) {
          // Only the exception's class name is logged, not its message.
          LOGGER.warn("Cannot open the folder: {}", e.getClass().getSimpleName());
        }
      });
    }
  }
}
