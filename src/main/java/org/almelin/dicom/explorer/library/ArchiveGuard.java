package org.almelin.dicom.explorer.library;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/**
 * Safety bounds for untrusted archives. Both reading and opening are bounded: by declared size AND
 * by what actually gets written (declarations can lie). Bounds are generous — a CT can
 * legitimately unpack to several GB.
 */
public final class ArchiveGuard {

  // The ratio check only applies above a floor, so well-compressed small archives
  // never look "suspicious".
  record Limits(
      int maxEntries,
      long maxEntryBytes,
      long maxTotalBytes,
      long ratioCheckAbove,
      int maxRatio) {}

  /**
   * 64 GiB per entry, 4 TiB in total, a ratio check above 2 GiB, and a ratio limit of 200.
   */
  static final Limits DEFAULT =
      new Limits(200_000, 64L << 30, 4_096L << 30, 2L << 30, 200);

  enum Verdict {
    SAFE,
    TOO_MANY_FILES,
    FILE_TOO_LARGE,
    TOO_LARGE,
    OVERLAPPING,
    SUSPICIOUS_RATIO
  }

  /** Refused by an extraction guard. */
  public static final class UnsafeArchive extends IOException {
    public UnsafeArchive(String message) {
      super(message);
    }
  }

  /**
   * The disk that pays for an archive, shared by every extractor that writes
   * into the folder being indexed: actual writing, not declared sizes, is what
   * fills a disk. A finished study hands its bytes back via
   * {@link #released(long)}.
   */
  public static final class Budget {
    private final AtomicLong diskLeft;
    private final AtomicLong archiveLeft;
    private final BooleanSupplier cancelled;

    public Budget(long bytes, BooleanSupplier cancelled) {
      this(bytes, bytes, cancelled);
    }

    /**
     * @param diskBytes bytes this library may take from the disk
     * @param archiveBytes unpacked bytes one archive may become
     */
    public Budget(long diskBytes, long archiveBytes, BooleanSupplier cancelled) {
      this.diskLeft = new AtomicLong(diskBytes);
      this.archiveLeft = new AtomicLong(archiveBytes);
      this.cancelled = cancelled;
    }

    /**
     * Everything the folder's disk can still give, less a reserve for other
     * writers.
     */
    public static Budget forFolder(Path folder, BooleanSupplier cancelled) throws IOException {
      // Keeps 200 MiB back for other writers. A disk with less than that clamps to 0, so the first
      // spent byte is refused.
      long spare = Files.getFileStore(folder).getUsableSpace() - (200L << 20);
      return new Budget(Math.max(spare, 0), DEFAULT.maxTotalBytes(), cancelled);
    }

    void spend(int bytes) throws IOException {
      if (cancelled.getAsBoolean()) {
        throw new InterruptedIOException("Stopped");
      }
      // Either counter going below zero refuses the archive. When the archive counter trips first,
      // the disk counter is not charged for these bytes.
      if (archiveLeft.addAndGet(-bytes) < 0 || diskLeft.addAndGet(-bytes) < 0) {
        throw new UnsafeArchive("The archive unpacks to more than can safely be written");
      }
    }

    /** Hands the bytes of a finished study back to the disk. */
    public void released(long bytes) {
      diskLeft.addAndGet(bytes);
    }
  }

  private ArchiveGuard() {}

  private static final int COPY_BUFFER = 64 << 10;

  /**
   * Copies an archive entry to {@code target}, charging every byte against the
   * budget as it is read - the unpacked size can exceed the declared one.
   */
  public static void copy(InputStream in, Path target, long declaredSize, Budget budget)
      throws IOException {
    var buffer = new byte[COPY_BUFFER];
    long written = 0;
    try (var out = Files.newOutputStream(target)) {
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        written += n;
        // Checked before spending and writing, so bytes past the declared size are neither charged
        // nor written.
        if (written > declaredSize) {
          throw new UnsafeArchive("An archive entry is larger than it declares");
        }
        budget.spend(n);
        out.write(buffer, 0, n);
      }
    }
  }

  /** Classifies the listing by its declared sizes. */
  static Verdict inspect(ZipFile zip, long archiveBytes, Limits limits) {
    return judge(zip.size(), zip.stream().map(e -> new long[] {e.getSize(), e.getCompressedSize()})
      .iterator(), archiveBytes, limits);
  }

  private static Verdict judge(
      int count, java.util.Iterator<long[]> sizes, long archiveBytes, Limits limits) {
    // The entry count is checked before any size is read.
    if (count > limits.maxEntries()) {
      return Verdict.TOO_MANY_FILES;
    }
    long total = 0;
    long compressed = 0;
    while (sizes.hasNext()) {
      long[] entry = sizes.next();
      // A negative size is unknown or corrupted: treat it as oversized rather than
      // letting it into the budget math below.
      if (entry[0] < 0 || entry[0] > limits.maxEntryBytes()) {
        return Verdict.FILE_TOO_LARGE;
      }
      // Saturates, so a huge sum still exceeds maxTotalBytes instead of wrapping negative and
      // passing.
      total = saturatingAdd(total, entry[0]);
      // An unknown (negative) compressed size counts as 0.
      compressed = saturatingAdd(compressed, Math.max(0, entry[1]));
    }
    if (total > limits.maxTotalBytes()) {
      return Verdict.TOO_LARGE;
    }
    // Entries claiming more compressed bytes than the archive holds must overlap.
    if (compressed > archiveBytes) {
      return Verdict.OVERLAPPING;
    }
    // Integer division, and Math.max avoids dividing by zero when every compressed size is 0 or
    // unknown. For example, 3 GiB from 10 MiB compressed gives 3072 / 10 = 307, which is above 200
    // and so suspicious.
    if (total > limits.ratioCheckAbove()
        && total / Math.max(1, compressed) > limits.maxRatio()) {
      return Verdict.SUSPICIOUS_RATIO;
    }
    return Verdict.SAFE;
  }

  private static long saturatingAdd(long a, long b) {
    long sum = a + b;
    // Both operands are non-negative here, so a negative sum can only mean overflow.
    return sum < 0 ? Long.MAX_VALUE : sum;
  }

  /** Tells whether the archive's listing breaks the default bounds. */
  public static boolean isRefused(File archive) {
    return isRefused(archive, DEFAULT);
  }

  static boolean isRefused(File archive, Limits limits) {
    // ISO-8859-1 decodes any entry name, so the listing never fails on its charset
    try (var zip = new ZipFile(archive, ZipFile.OPEN_READ, StandardCharsets.ISO_8859_1)) {
      // The file length on disk is what the summed compressed sizes are measured against.
      return inspect(zip, archive.length(), limits) != Verdict.SAFE;
    } catch (IOException | RuntimeException e) {
      // Any failure of the JDK reader, checked or unchecked, falls back to zip4j.
      return refusedByZip4j(archive, limits);
    }
  }

  private static boolean refusedByZip4j(File archive, Limits limits) {
    try (var zip = new net.lingala.zip4j.ZipFile(archive)) {
      var headers = zip.getFileHeaders();
      var sizes = headers.stream()
        .map(h -> new long[] {h.getUncompressedSize(), h.getCompressedSize()}).iterator();
      return judge(headers.size(), sizes, archive.length(), limits) != Verdict.SAFE;
    } catch (IOException | RuntimeException e) {
      // Neither reader opens it: the extraction cannot either and reports that.
      return false;
    }
  }
}
