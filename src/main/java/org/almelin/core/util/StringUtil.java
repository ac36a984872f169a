/*
 * Gives a null-tolerant test for text being present, used to reject missing or blank header
 * values.
 */
package org.almelin.core.util;

/** Small string helpers. */
public final class StringUtil {

  private StringUtil() {}

  /** Whether the text is not null and holds at least one non-whitespace character. */
  public static boolean hasText(String text) {
    // isBlank treats any whitespace character as blank, so tabs or line breaks alone count as no
    // text.
    return text != null && !text.isBlank();
  }
}
