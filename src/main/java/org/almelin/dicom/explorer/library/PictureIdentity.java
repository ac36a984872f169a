package org.almelin.dicom.explorer.library;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * The identity a picture is kept under: never taken from the picture itself, but typed by the user
 * and confirmed. Everything is optional, so a picture can be kept anonymously. Blank values are kept
 * blank rather than replaced, so an unknown stays unknown.
 *
 * <p>The date, when there is one, must be strict, and must not be in the future. Names and
 * identifiers must not carry control characters.
 */
public record PictureIdentity(String patientName, String patientId, LocalDate dateTaken) {

  /**
   * uuuu rather than yyyy, because under STRICT yyyy also needs an era. Strict resolution refuses
   * days that do not exist, such as 2023-02-29, instead of moving them to the end of the month.
   */
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT); // NON-NLS

  /** Raised when the text does not describe an identity, with the message key to show. */
  public static final class Invalid extends Exception {
    public Invalid(String messageKey) {
      super(messageKey);
    }
  }

  /**
   * Parses what the user typed.
   *
   * @throws Invalid when the date is badly written or lies in the future, or when a name contains a
   *     control character.
   */
  public static PictureIdentity parse(String name, String id, String date, LocalDate today)
      throws Invalid {
    String patientName = clean(name);
    String patientId = clean(id);
    String text = date == null ? "" : date.strip();
    LocalDate taken = null;
    if (!text.isEmpty()) {
      try {
        taken = LocalDate.parse(text, DATE);
      } catch (DateTimeParseException e) {
        throw new Invalid("library.picture.date.invalid");
      }
      // today comes from the caller; a date equal to today is accepted and only a later one
      // refused.
      if (taken.isAfter(today)) {
        throw new Invalid("library.picture.date.future");
      }
    }
    return new PictureIdentity(patientName, patientId, taken);
  }

  private static String clean(String value) throws Invalid {
    // strip removes whitespace at both ends, tabs and line breaks included, before the check, so
    // only control characters inside the text are refused.
    String text = value == null ? "" : value.strip();
    // The value is written into the picture's record, so a control character typed into it is
    // refused rather than kept.
    if (text.chars().anyMatch(Character::isISOControl)) {
      throw new Invalid("library.picture.text.invalid");
    }
    return text;
  }

  /**
   * A picture that says nothing about whose it is: it remains anonymous, but the user must have
   * been asked and have accepted it.
   */
  public boolean isAnonymous() {
    // A date alone does not make a picture identified.
    return patientName.isEmpty() && patientId.isEmpty();
  }
}
