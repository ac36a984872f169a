package org.almelin.dicom.explorer.exp;

import org.almelin.core.ui.util.SavedFile;

/** Tally of the files written, failed and left out during an export, and the resulting status. */
public final class ExportOutcome {

  private int written;
  private int failed;
  private String firstProblem;
  private int leftOut;
  private int notDeidentified;

  /**
   * CANCELLED wins over the counts; FAILED means nothing was written.
   */
  public enum Status { COMPLETED, PARTIAL, FAILED, CANCELLED }

  /** A file that was not sent at all - skipped, not failed. */
  public synchronized void leftOut() {
    leftOut++;
  }

  public synchronized int leftOutCount() {
    return leftOut;
  }

  /** Sets the count as a whole rather than adding to it. */
  public synchronized void notDeidentified(int count) {
    // A later call replaces the earlier count.
    notDeidentified = count;
  }

  public synchronized int notDeidentifiedCount() {
    return notDeidentified;
  }

  public synchronized void saved() {
    written++;
  }

  public synchronized void failed(String what, Throwable error) {
    failed++;
    // Only the first failure's text is kept.
    if (firstProblem == null) {
      firstProblem = what + ": " + reason(error);
    }
  }

  /** Every file written so far counts as failed. */
  public synchronized void lostAll(Throwable error) {
    // Afterwards status gives FAILED unless cancelled. The problem text is replaced even if one
    // was already set.
    failed += written;
    written = 0;
    firstProblem = reason(error);
  }

  public synchronized int written() {
    return written;
  }

  public synchronized int failed() {
    return failed;
  }

  public synchronized String firstProblem() {
    return firstProblem;
  }

  public synchronized Status status(boolean cancelled, Throwable thrown) {
    if (cancelled) {
      return Status.CANCELLED;
    }
    // Nothing written counts as FAILED even with no failure recorded, for example when every file
    // was left out.
    if (written == 0) {
      return Status.FAILED;
    }
    // An exception with at least one file written gives PARTIAL.
    return failed == 0 && thrown == null ? Status.COMPLETED : Status.PARTIAL;
  }

  /** Readable text for an error. */
  public static String reason(Throwable error) {
    return SavedFile.reason(error);
  }
}
