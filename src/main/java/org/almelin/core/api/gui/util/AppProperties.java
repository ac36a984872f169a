/*
 * Fixes the per-user data folder and builds folders below it, and finds a class's OSGi bundle
 * context when the class was loaded by a bundle.
 */
package org.almelin.core.api.gui.util;

import java.nio.file.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** Where the program keeps its data, its name, and its OSGi context when it runs in a framework. */
public final class AppProperties {

  /** The program's name. */
  public static final String ALMELIN_NAME = "Almelin";

  /** The per-user data folder, {@code ~/.almelin}. */
  public static final Path ALMELIN_PATH = Path.of(System.getProperty("user.home"), ".almelin");

  private AppProperties() {}

  /** The context of the bundle holding the class, or null outside an OSGi framework. */
  public static BundleContext getBundleContext(Class<?> type) {
    Bundle bundle = FrameworkUtil.getBundle(type);
    // FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so plain classpath
    // runs get null here instead of an exception.
    return bundle == null ? null : bundle.getBundleContext();
  }

  /**
   * The folder for temporary files of one kind, {@code parts} below {@code ALMELIN_PATH}, where
   * the user can reach them; {@code FileUtil.createTempDir} makes a unique folder inside it.
   */
  public static Path buildAccessibleTempDirectory(String... parts) {
    Path dir = ALMELIN_PATH;
    // Each part adds one folder level: parts "export" and "dicom" give ~/.almelin/export/dicom,
    // and no parts give ALMELIN_PATH itself. Nothing is created on disk here.
    for (String part : parts) {
      dir = dir.resolve(part);
    }
    return dir;
  }
}
