package org.almelin.dicom.explorer.imp;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.DiscDrive;
import org.almelin.dicom.explorer.LocalPersistence;

/**
 * Opens, on its own, a CD/DVD that is put in the drive while the application
 * runs.
 */
public final class DiscWatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(DiscWatcher.class);

  /** The preference deciding whether a new CD/DVD is opened for viewing. */
  private static final String AUTO_IMPORT = "cd.auto.import";

  private static final long PERIOD_SECONDS = 3;

  /**
   * Only read or changed inside the synchronized start and stop.
   */
  private static ScheduledExecutorService executor;

  /**
   * The keys of the discs seen at the previous look. A concurrent set, since a look that runs on
   * after stop() can overlap the first look of the next start.
   */
  private static final Set<String> seen = ConcurrentHashMap.newKeySet();

  private DiscWatcher() {}

  /** On by default: an inserted disc is opened unless the user turns it off. */
  public static boolean isEnabled() {
    return LocalPersistence.getProperties().getBooleanProperty(AUTO_IMPORT, true);
  }

  public static void setEnabled(boolean enabled) {
    LocalPersistence.getProperties().putBooleanProperty(AUTO_IMPORT, enabled);
  }

  /** Starts looking. The disc already in the drive at startup is not opened. */
  public static synchronized void start(DicomModel dicomModel) {
    // A second start does nothing until stop is called.
    if (executor != null) {
      return;
    }
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "CD/DVD watcher");
      // A daemon thread, so the watcher never keeps the application from exiting.
      t.setDaemon(true);
      t.setPriority(Thread.MIN_PRIORITY);
      return t;
    });
    // The first look only records what is already mounted.
    executor.execute(() -> look(dicomModel, false));
    // Each look starts 3 seconds after the previous one ends. On the single thread, the first look
    // always runs before this one.
    executor.scheduleWithFixedDelay(() -> look(dicomModel, true), PERIOD_SECONDS, PERIOD_SECONDS,
        TimeUnit.SECONDS);
  }

  public static synchronized void stop() {
    if (executor != null) {
      // Interrupts a look that is running. The seen set is static and survives a restart, but the
      // first look after start replaces it.
      executor.shutdownNow();
      executor = null;
    }
  }

  private static void look(DicomModel dicomModel, boolean open) {
    try {
      Set<String> now = new HashSet<>();
      for (File root : DiscDrive.mountedRoots()) {
        File dicomDir = DiscDrive.findDiscDicomDir(root);
        // Roots with no DICOMDIR that are not on a disc are left out of the key set.
        if (dicomDir == null && !DiscDrive.isOnDisc(root.toPath())) {
          continue;
        }
        // The DICOMDIR when there is one; otherwise the disc itself.
        File marker = dicomDir != null ? dicomDir : root;
        // The size and the date help tell another disc apart.
        String key = marker.getPath() + "|" + marker.length() + "|" + marker.lastModified();
        now.add(key);
        // The preference is read for each new disc. A disc inserted while the option is off is
        // still recorded, so turning it on later does not open that disc.
        if (open && !seen.contains(key) && isEnabled()) {
          try {
            openDisc(root, dicomDir, dicomModel);
          } catch (RuntimeException e) {
            // A failure on one disc must not stop the watcher.
            LOGGER.error("Cannot open the CD/DVD: {}", e.getClass().getSimpleName());
          }
        }
      }
      // A disc that has been taken out and put back is opened again.
      seen.clear();
      seen.addAll(now);
    } catch (Exception e) {
      // The watcher must not die on one failed look.
      LOGGER.error("Cannot look for a CD/DVD: {}", e.getClass().getSimpleName());
    }
  }

  private static void openDisc(File root, File dicomDir, DicomModel dicomModel) {
    LOGGER.info("CD/DVD inserted, opening it for viewing");
    OpenDisc.openInserted(root, dicomDir, dicomModel);
  }
}
