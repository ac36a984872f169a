package org.almelin.dicom.explorer.exp;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.almelin.dicom.codec.utils.DicomFileLabel;

/** Hands out file names for exported images and keeps them unique within one export. */
public final class ExportNaming {

  /**
   * Passed to the label builder to choose whether the patient goes into the stem.
   */
  private final boolean withPatient;
  private final boolean inPatientFolder;

  /** Names already handed out, in lower case. */
  private final Set<String> used = new HashSet<>();

  public ExportNaming(boolean withPatient, boolean inPatientFolder) {
    this.withPatient = withPatient;
    this.inPatientFolder = inPatientFolder;
  }

  public boolean inPatientFolder() {
    return inPatientFolder;
  }

  /** A stem built from the image's own tags, or the fallback when that label is empty. */
  public String stem(Attributes header, String fallback) {
    // An empty label falls back.
    String name = DicomFileLabel.imageLabel(header, withPatient);
    return name.isEmpty() ? fallback : name;
  }

  /**
   * A file in the folder that neither exists nor was handed out before, numbered " (2)", " (3)"...
   * when needed.
   */
  public File uniqueFile(File folder, String stem, String extension) {
    int n = 1;
    while (true) {
      // With stem "scan" and ".jpg" this tries scan.jpg, then scan (2).jpg, then scan (3).jpg. The
      // name is recorded before the existence check, so a name whose file already exists is never
      // offered again.
      File file = new File(folder, stem + (n == 1 ? "" : " (" + n + ")") + extension);
      // names differing only in case count as taken
      if (used.add(file.getPath().toLowerCase(Locale.ROOT)) && !file.exists()) {
        return file;
      }
      n++;
    }
  }
}
