/*
 * Holds the three values a DICOMDIR entry gives for one instance, unchanged, with a comparator
 * that orders instances for loading.
 */
package org.almelin.dicom.mf;

import java.io.File;
import java.util.Comparator;

/**
 * One instance a DICOMDIR lists: its SOP Instance UID, its instance number and the file that holds
 * it.
 */
public final class SopInstance {

  /** By instance number, instances without one last; equal numbers keep their order. */
  public static final Comparator<SopInstance> BY_NUMBER =
      Comparator.comparing(SopInstance::getInstanceNumber, Comparator.nullsLast(Comparator.naturalOrder()));

  private final String sopInstanceUID;
  private final Integer instanceNumber;
  private final File file;

  /**
   * No argument is checked; the UID and the number may be null, and BY_NUMBER puts a null number
   * after all others.
   */
  public SopInstance(String sopInstanceUID, Integer instanceNumber, File file) {
    this.sopInstanceUID = sopInstanceUID;
    this.instanceNumber = instanceNumber;
    this.file = file;
  }

  /** The SOP Instance UID the index gives, or null. */
  public String getSopInstanceUID() {
    return sopInstanceUID;
  }

  /** The Instance Number the index gives, or null. */
  public Integer getInstanceNumber() {
    return instanceNumber;
  }

  /**
   * Returned as given; nothing here checks that the file exists.
   */
  public File getFile() {
    return file;
  }
}
