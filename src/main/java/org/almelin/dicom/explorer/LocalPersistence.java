/*
 * Keeps the user's local preferences in a properties file under the program's data folder. One
 * shared instance is made lazily, loads the file once, and writes the whole file back whenever a
 * value actually changes. Reads and writes of values hold the instance's lock, which also covers
 * the save, so two saves never interleave.
 */
package org.almelin.dicom.explorer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.almelin.core.api.gui.util.AppProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The local preferences, kept in {@code local.properties} in the data folder. */
public final class LocalPersistence {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalPersistence.class);

  /**
   * Made on the first call and kept for the process; guarded by the class lock.
   */
  private static Preferences properties;

  private LocalPersistence() {}

  /** The local preferences, read from the file on first use. */
  public static synchronized Preferences getProperties() {
    if (properties == null) {
      properties = new Preferences(AppProperties.ALMELIN_PATH.resolve("local.properties"));
    }
    return properties;
  }

  /** Preferences saved to their file on each change, so a choice survives a restart. */
  public static final class Preferences {

    private final Path file;
    private final Properties values = new Properties();

    /**
     * A missing file starts empty; an unreadable or malformed one is logged rather than thrown,
     * and the getters fall back to their defaults.
     */
    Preferences(Path file) {
      this.file = file;
      try (InputStream in = Files.newInputStream(file)) {
        values.load(in);
      } catch (NoSuchFileException e) {
        // Nothing saved yet.
      } catch (IOException | IllegalArgumentException e) {
        LOGGER.warn("Cannot read the preferences: {}", e.getClass().getSimpleName());
      }
    }

    public synchronized String getProperty(String key, String def) {
      return values.getProperty(key, def);
    }

    public synchronized void setProperty(String key, String value) {
      // put returns the previous value, so setting the value already held does not write: putting
      // 'true' where 'true' is stored leaves the file alone.
      if (!value.equals(values.put(key, value))) {
        save();
      }
    }

    public synchronized boolean getBooleanProperty(String key, boolean def) {
      String value = values.getProperty(key);
      // Parsed leniently: only 'true', in any case, is true, and anything else is false.
      return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    /**
     * Goes through setProperty for the lock and the change check.
     */
    public void putBooleanProperty(String key, boolean value) {
      setProperty(key, Boolean.toString(value));
    }

    /** Writes a temporary file and moves it over the old one, so a crash leaves one of the two. */
    private void save() {
      try {
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target in the same folder, as an atomic move needs.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
          // A null comment writes no comment of its own, only the date line that store always
          // adds, then the entries.
          values.store(out, null);
        }
        // Replacing in one step means the file on disk is always the old or the new content, never
        // a partial write.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
        LOGGER.warn("Cannot save the preferences: {}", e.getClass().getSimpleName());
      }
    }
  }
}
