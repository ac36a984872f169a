package org.almelin.dicom.explorer.index;

/**
 * The grain of the identity reasoning: one provenance = one detected patient. It is the identity
 * (normalised name, MRN, birth date) within a single authority as long as that identity is
 * trustworthy. Otherwise it is the study itself.
 */
public record SourceKey(String value) {
  private static final char SEP = '\u001F';
  private static final String IDENTITY = "I", STUDY = "S";

  public static SourceKey of(StudyEntry s) {
    String mrn = strip(s.patientId());
    String name = PatientMatcher.normalize(s.patientName());
    String born = strip(s.birthDate());
    String authority = authority(s.issuer(), s.institution());
    // Any missing or doubtful part makes the study its own provenance, so it never shares a key
    // with another study.
    if (s.isLocalPicture()
        || s.identityConflict()
        || mrn.isEmpty()
        || name.isEmpty()
        || !born.matches("\\d{8}")
        || authority == null) {
      return ofStudy(s.studyUid());
    }
    return new SourceKey(String.join(String.valueOf(SEP), IDENTITY, mrn, name, born, authority));
  }

  public static SourceKey ofStudy(String studyUid) {
    return new SourceKey(STUDY + SEP + studyUid);
  }

  /**
   * The authority an identifier belongs to. A null issuer gives no authority; a blank issuer
   * falls back to the institution, when there is one.
   */
  private static String authority(String issuer, String institution) {
    // A null issuer gives no authority even when an institution is known, unlike a blank one.
    if (issuer == null) return null;
    // The issuer is only stripped, not normalised, so a difference in case gives a different key.
    if (!issuer.isBlank()) return "issuer" + SEP + issuer.strip();
    String hospital = PatientMatcher.normalize(institution);
    return hospital.isEmpty() ? null : "hospital" + SEP + hospital;
  }

  public boolean isIdentity() {
    return value.startsWith(IDENTITY + SEP);
  }

  private static String strip(String s) {
    return s == null ? "" : s.strip();
  }
}
