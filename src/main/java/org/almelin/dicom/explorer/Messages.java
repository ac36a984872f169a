/*
 * Maps a key to a user-visible text from one resource bundle loaded once at class initialisation;
 * a key the bundle lacks gives a marked text instead of an exception.
 */
package org.almelin.dicom.explorer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from the bundle {@code org/almelin/dicom/explorer/messages.properties}.
 */
public final class Messages {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.almelin.dicom.explorer.messages");

  private Messages() {
  }

  /**
   * The text for the key; a key the bundle lacks shows as {@code !key!}, never null.
   */
  public static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // Example: an absent key "x.y" returns "!x.y!", which shows on screen.
      return '!' + key + '!';
    }
  }
}
