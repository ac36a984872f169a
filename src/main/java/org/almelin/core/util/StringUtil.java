package org.almelin.core.util;

/** Small string helpers. */
public final class StringUtil {

  private StringUtil() {}

  /** Whether the text is not null and holds at least one non-whitespace character. */
  public static boolean hasText(CharSequence text) {
    if (text == null) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }
}
