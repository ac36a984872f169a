package org.almelin.dicom.explorer.library;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads what can still be unpacked out of ZIP bytes whose central directory is lost or damaged —
 * for instance a file that ends mid-entry. This walks the local headers instead and stops cleanly
 * where the data dies.
 */
public final class ArchiveSalvage {

  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveSalvage.class);

  /** The archive ends or is damaged here; entries read so far were unaffected. */
  @SuppressWarnings("serial")
  public static final class CutShort extends IOException {
    CutShort(IOException cause) {
      super("The archive ends or is damaged here", cause);
    }
  }

  private static final int END_SIGNATURE = 0x06054b50;
  private static final int ENTRY_SIGNATURE = 0x04034b50;
  private static final int END_RECORD = 22;
  private static final int MAX_COMMENT = 0xFFFF;
  private static final long ZIP64_FIELD = 0xFFFFFFFFL;

  private ArchiveSalvage() {
  }

  /**
   * Tells whether a file that starts like a ZIP needs salvaging: its end of central directory is
   * missing or misplaced, or neither the JDK reader nor zip4j opens its listing.
   */
  public static boolean needsSalvage(File archive) {
    if (!startsWithEntry(archive)) {
      return false;
    }
    if (!endsWithDirectory(archive)) {
      return true;
    }
    try {
      // ISO-8859-1 decodes any entry name, so the listing never fails on its charset.
      new ZipFile(archive, ZipFile.OPEN_READ, StandardCharsets.ISO_8859_1).close();
      return false;
    } catch (IOException | RuntimeException e) {
      // A directory the JDK rejects may still be opened by zip4j.
      try (var zip = new net.lingala.zip4j.ZipFile(archive)) {
        zip.getFileHeaders();
        return false;
      } catch (IOException | RuntimeException zip4jError) {
        return true;
      }
    }
  }

  /**
   * Tells whether an end of central directory record points exactly at a directory block of the
   * right size, searching the tail of the file that may hold the record and its comment.
   */
  static boolean endsWithDirectory(File archive) {
    try (var channel = FileChannel.open(archive.toPath())) {
      long length = channel.size();
      // The record is 22 bytes and its comment at most 0xFFFF, so the record can only start in the
      // last 65,557 bytes.
      int tail = (int) Math.min(length, END_RECORD + (long) MAX_COMMENT);
      var buffer = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
      // Positional reads leave the channel position alone; this stops when the buffer is full or
      // at end of file.
      while (buffer.hasRemaining() && channel.read(buffer, length - tail + buffer.position()) >= 0) {
        // filling the buffer is the whole loop
      }
      boolean zip64 = false;
      boolean entryFollows = false;
      // Scans backwards from the last place a whole record fits, so the record nearest the end is
      // tried first.
      for (int at = buffer.position() - END_RECORD; at >= 0; at--) {
        if (buffer.getInt(at) != END_SIGNATURE) {
          continue;
        }
        long directorySize = Integer.toUnsignedLong(buffer.getInt(at + 12));
        long directoryStart = Integer.toUnsignedLong(buffer.getInt(at + 16));
        if (directorySize != ZIP64_FIELD && directoryStart != ZIP64_FIELD) {
          // The record's absolute offset must equal the directory start plus its size. For
          // example, a directory at 1000 of 200 bytes needs the record at 1200.
          if (length - tail + at - directorySize - directoryStart == 0) {
            return true;
          }
        } else {
          // ZIP64 fields: accepted when the record and its comment end exactly at the end of the
          // file; otherwise remember whether a local entry header follows the comment.
          int after = at + END_RECORD + Short.toUnsignedInt(buffer.getShort(at + 20));
          if (after == tail) {
            return true;
          }
          zip64 = true;
          // The bound check keeps the 4-byte read inside the buffer.
          entryFollows |= after + 4 <= tail && buffer.getInt(after) == ENTRY_SIGNATURE;
        }
      }
      // A ZIP64 record was found and no entry header follows any of them.
      return zip64 && !entryFollows;
    } catch (IOException e) {
      return false;
    }
  }

  private static boolean startsWithEntry(File archive) {
    try (InputStream in = Files.newInputStream(archive.toPath())) {
      byte[] magic = in.readNBytes(4);
      return magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
    } catch (IOException e) {
      return false;
    }
  }

  @FunctionalInterface
  public interface EntryReader {
    /**
     * Reads one entry file, or skips it; returns whether the walk goes on to the next entry (the
     * rest of this entry is then drained).
     */
    boolean read(String name, long size, InputStream data) throws IOException;
  }

  /** Walks the archive for its damage alone: every whole entry is drained, nothing is kept. */
  public static void check(File archive, ArchiveGuard.Limits limits, BooleanSupplier cancelled)
      throws IOException {
    read(archive, limits, cancelled, (name, size, data) -> true);
  }

  public static int read(File archive, BooleanSupplier cancelled, EntryReader reader)
      throws IOException {
    return read(archive, ArchiveGuard.DEFAULT, cancelled, reader);
  }

  public static int read(File archive, ArchiveGuard.Limits limits, EntryReader reader)
      throws IOException {
    return read(archive, limits, () -> false, reader);
  }

  /**
   * Feeds every intact entry to {@code reader} and tolerates a cut or damaged end. Returns how
   * many entries were handed over whole.
   */
  public static int read(
      File archive, ArchiveGuard.Limits limits, BooleanSupplier cancelled, EntryReader reader)
      throws IOException {
    var expansion = new Expansion(archive.length(), limits, cancelled);
    int read = 0;
    int seen = 0;
    try (var zip = new ZipInputStream(Files.newInputStream(archive.toPath()), StandardCharsets.ISO_8859_1)) {
      for (var entry = next(zip); entry != null; entry = next(zip)) {
        // Counted as entries are met, since a damaged archive offers no reliable total up front.
        if (++seen > limits.maxEntries()) {
          throw new ArchiveGuard.UnsafeArchive("The archive holds too many files");
        }
        // Directory entries are drained through the meter too, so any bytes they carry count
        // against the bounds.
        if (entry.isDirectory()) {
          new EntryStream(zip, expansion).transferTo(OutputStream.nullOutputStream());
          if (expansion.cut) {
            break;
          }
          continue;
        }
        if (entry.getSize() > limits.maxEntryBytes()) {
          // An oversized entry refuses the whole archive, not just this entry.
          throw new ArchiveGuard.UnsafeArchive("An archive entry is too large");
        }
        var data = new EntryStream(zip, expansion);
        // The reader may leave part of the entry unread; returning true drains the rest below so
        // the next header is reached.
        boolean consumed = reader.read(entry.getName(), entry.getSize(), data);
        if (consumed && !expansion.cut) {
          data.transferTo(OutputStream.nullOutputStream());
        }
        if (expansion.cut) {
          // the damage surfaced mid-entry: this entry is incomplete and the walk cannot continue
          break;
        }
        read++;
        // An entry whose reader returns false still counts as handed over before the walk stops.
        if (!consumed) {
          return read;
        }
      }
    } catch (CutShort e) {
      // Only a cut ends the walk quietly. Size refusals and cancellation are other IOExceptions
      // and propagate to the caller.
      LOGGER.info("An archive ends early or is damaged after {} entries: {}", read, e.getCause().getMessage());
    }
    return read;
  }

  private static ZipEntry next(ZipInputStream zip) throws CutShort {
    try {
      return zip.getNextEntry();
    } catch (IOException | RuntimeException e) {
      // Runtime failures from the decoder are wrapped, so every failure to find the next header
      // becomes a cut.
      throw new CutShort(e instanceof IOException io ? io : new IOException(e));
    }
  }

  /**
   * Aggregate bounds across every entry of one archive walk: declared sizes can lie, so the bytes
   * actually read are what is counted.
   */
  private static final class Expansion {
    private final long archiveBytes;
    private final ArchiveGuard.Limits limits;
    private final BooleanSupplier cancelled;
    private long total;
    private boolean cut;

    Expansion(long archiveBytes, ArchiveGuard.Limits limits, BooleanSupplier cancelled) {
      this.archiveBytes = archiveBytes;
      this.limits = limits;
      this.cancelled = cancelled;
    }

    /** Charges the unpacked bytes against the total and ratio bounds. */
    void add(int bytes) throws IOException {
      if (cancelled.getAsBoolean()) {
        throw new InterruptedIOException("Stopped");
      }
      // The ratio uses the whole archive file length, not per-entry compressed sizes. For example,
      // with DEFAULT a 10 MiB archive stops just past 2 GiB, because 2048 / 10 = 204 is above 200.
      total += bytes;
      if (total > limits.maxTotalBytes()
          || (total > limits.ratioCheckAbove()
          && total / Math.max(1, archiveBytes) > limits.maxRatio())) {
        throw new ArchiveGuard.UnsafeArchive("The archive unpacks to more than is safe");
      }
    }
  }

  /** The current entry's stream, metered against the bounds; a read failure marks the cut. */
  private static final class EntryStream extends FilterInputStream {
    private final Expansion expansion;
    private long entryBytes;

    EntryStream(ZipInputStream zip, Expansion expansion) {
      super(zip);
      this.expansion = expansion;
    }

    /**
     * Single-byte reads go through the bulk read, so they are metered and cut-detected too.
     */
    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
      int n;
      try {
        n = in.read(b, off, len);
      } catch (IOException | RuntimeException e) {
        // The flag is set before throwing, so the walk still stops if the reader swallows the
        // exception.
        expansion.cut = true;
        throw new CutShort(e instanceof IOException io ? io : new IOException(e));
      }
      if (n > 0) {
        entryBytes += n;
        if (entryBytes > expansion.limits.maxEntryBytes()) {
          // declared sizes can lie: the bytes actually read are checked too
          throw new ArchiveGuard.UnsafeArchive("An archive entry is too large");
        }
        expansion.add(n);
      }
      return n;
    }

    @Override public long skip(long n) throws IOException {
      if (n <= 0) {
        return 0;
      }
      // Skipping reads the bytes in chunks of at most 8 KiB instead of seeking, so skipped data is
      // still metered.
      byte[] buffer = new byte[(int) Math.min(n, 8192)];
      long skipped = 0;
      while (skipped < n) {
        int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
        if (r < 0) {
          break;
        }
        skipped += r;
      }
      return skipped;
    }

    @Override public boolean markSupported() {
      return false;
    }

    @Override public void close() {
      // The archive stream belongs to the walk, not to one entry.
    }
  }
}
