package org.almelin.dicom.explorer.imp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.Messages;

/**
 * Copies a disc to a temporary folder and loads it from there, so the viewer
 * keeps working while the disc is not in the drive.
 */
public class LoadDisc extends LoadLocalDicom {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadDisc.class);

  private final Path disc;

  private final int unavailable;
  private final String firstUnavailable;
  private final BiConsumer<Path, Copied> whenCopied;

  public LoadDisc(Path disc, DicomModel dicomModel, int unavailable, String firstUnavailable,
      BiConsumer<Path, Copied> whenCopied) {
    // No files are given here; the copy folder is returned by filesToLoad instead.
    super(new File[0], true, dicomModel, HangingProtocols.OpeningViewer.ALL_PATIENTS);
    this.disc = disc;
    this.unavailable = unavailable;
    this.firstUnavailable = firstUnavailable;
    this.whenCopied = whenCopied;
  }

  @Override
  protected File[] filesToLoad() throws IOException {
    // The folder is not deleted here: the disc is loaded from it.
    Path dir = FileUtil.createTempDir(
        AppProperties.buildAccessibleTempDirectory("tmp", "disc"));
    long start = System.nanoTime();
    Copied copied = copyReportingFailure(disc, dir,
        percent -> showProgress(Messages.getString("LoadDisc.copying"), percent),
        this::isCancelled);
    LOGGER.info("Copied the disc in {} ms", (System.nanoTime() - start) / 1_000_000);
    // Tells the caller what was copied, counting the files that were not available.
    if (!isCancelled()) {
      whenCopied.accept(dir, new Copied(copied.copied(),
          copied.failed() + unavailable,
          copied.firstFailed() != null ? copied.firstFailed() : firstUnavailable));
    }
    return new File[] {dir.toFile()};
  }

  /** An unreadable disc is reported rather than opening an empty viewer. */
  static Copied copyReportingFailure(Path disc, Path dir, IntConsumer progress,
      BooleanSupplier cancelled) {
    try {
      return copy(disc, dir, progress, cancelled);
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Cannot read the disc: {}", e.getClass().getSimpleName());
      // Counts as 0 copied and 1 failed, even if some files were copied before the error.
      return new Copied(0, 1, Messages.getString("LoadDisc.unreadable"));
    }
  }

  /**
   * How many files were copied and how many failed, with the name of the first
   * that failed.
   */
  public record Copied(int copied, int failed, String firstFailed) {
  }

  /**
   * Copies the regular files of the disc, except the skipped ones. Links are not
   * followed and count as failed. Everything is walked before copying so the
   * progress can be measured in bytes.
   */
  static Copied copy(Path disc, Path dir, IntConsumer progress, BooleanSupplier cancelled)
      throws IOException {
    int done = 0;
    int failed = 0;
    String firstFailed = null;
    List<Path> files;
    // Files.walk does not follow links, so nothing behind a link is walked.
    try (Stream<Path> walk = Files.walk(disc)) {
      List<Path> all = walk.toList();
      // A link is not copied, so it counts as failed.
      for (Path link : all.stream().filter(Files::isSymbolicLink).toList()) {
        failed++;
        firstFailed = firstFailed == null ? link.getFileName().toString() : firstFailed;
      }
      // Sorted so the files are copied in a stable order.
      files = all.stream().filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
          .filter(f -> !isSkipped(disc.relativize(f).toString())).sorted().toList();
    }
    // At least 1, so the percentages below never divide by zero when there are no bytes.
    long total = Math.max(1, files.stream().mapToLong(LoadDisc::size).sum());
    long bytes = 0;
    progress.accept(0);
    for (Path file : files) {
      if (cancelled.getAsBoolean()) {
        // Stops early, keeping what was already copied.
        return new Copied(done, failed, firstFailed);
      }
      // Resolved as a string, so a disc path from another file system can still be placed under
      // dir.
      Path target = dir.resolve(disc.relativize(file).toString());
      Files.createDirectories(target.getParent());
      // A file that cannot be read does not stop the copy.
      try {
        // Without REPLACE_EXISTING, an existing target throws and counts as a failed file.
        Files.copy(file, target);
        done++;
      } catch (IOException e) {
        LOGGER.warn("Cannot copy a file from the disc: {}", e.getClass().getSimpleName());
        failed++;
        firstFailed = firstFailed == null ? file.getFileName().toString() : firstFailed;
      }
      long before = bytes;
      // Failed files are counted too, so the progress still reaches 100.
      bytes += size(file);
      // Sent only when the whole percent changes. With a total of 1000, going from 5 to 12 bytes
      // sends 1.
      if (bytes * 100 / total != before * 100 / total) {
        progress.accept((int) (bytes * 100 / total));
      }
    }
    return new Copied(done, failed, firstFailed);
  }

  /** The DICOMDIR is not copied, nor what DicomZipMediaIO skips. */
  static boolean isSkipped(String relativePath) {
    // Only the base name is compared, so a DICOMDIR in any folder is skipped.
    String base = Path.of(relativePath).getFileName().toString();
    return base.equalsIgnoreCase("DICOMDIR") || base.equalsIgnoreCase("DICOMDIR.")
        || DicomZipMediaIO.isSkipped(relativePath);
  }

  private static long size(Path file) {
    try {
      return Files.size(file);
    } catch (IOException e) {
      return 0;
    }
  }
}
