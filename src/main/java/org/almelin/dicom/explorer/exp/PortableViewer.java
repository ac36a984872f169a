/*
 * Finds an installed Windows copy of the application through the local codebase preference and
 * copies it into a "viewer" folder beside exported images, then writes an autorun file, a launcher
 * batch file and a licence note at the export root. installed() supplies the application directory
 * that copyTo expects. launcher() picks the executable that both the autorun entry and the batch
 * file start, so they name the same program. The autorun and batch texts use CRLF line ends and
 * ISO-8859-1; the licence note uses UTF-8.
 */
package org.almelin.dicom.explorer.exp;

import com.formdev.flatlaf.util.SystemInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.util.StringUtil;

/**
 * The portable viewer that goes along with exported images: finding the installed application
 * and copying it, with an autorun file, a launcher batch file and a licence note, next to the
 * images.
 */
public final class PortableViewer {

  /** Where the source of the viewer's libraries is published. */
  public static final String SOURCE_URL = "https://source.example/viewer/source/";

  /**
   * The autorun and batch texts build their paths from this name, but the licence note spells
   * "viewer" out literally, so a change here must be matched there.
   */
  static final String FOLDER = "viewer";
  static final String AUTORUN = "AUTORUN.INF";
  static final String RUN = "RUN.BAT";
  static final String LICENCE = "LICENCE.TXT";
  /**
   * Passed to the launcher by both the autorun entry and RUN.BAT; the batch file doubles its
   * percent signs before use.
   */
  private static final String OPEN_HERE =
      "almelin://%24dicom%3Aget%20-p%20%24weasis%3Aconfig%20pro%3D%22weasis.portable.dir%20.%22";

  private PortableViewer() {}

  /**
   * The directory of the installed application, on Windows only, when
   * {@code almelin.codebase.local} points into it and it holds a launcher.
   */
  public static Optional<Path> installed() {
    String codebase =
        GuiUtils.getUICore().getSystemPreferences().getProperty("almelin.codebase.local", null);
    return appImage(codebase, SystemInfo.isWindows);
  }

  /**
   * The codebase's parent directory is taken as the application image, e.g. C:\App\lib gives
   * C:\App, and it is accepted only when a launcher is found there.
   */
  static Optional<Path> appImage(String codebase, boolean windows) {
    if (!windows || !StringUtil.hasText(codebase)) {
      return Optional.empty();
    }
    Path image = Path.of(codebase).getParent();
    return image != null && launcher(image).isPresent() ? Optional.of(image) : Optional.empty();
  }

  /** The first .exe file of the directory in natural order, uninstallers excluded. */
  static Optional<String> launcher(Path image) {
    // A missing directory gives empty here instead of letting Files.list throw.
    if (!Files.isDirectory(image)) {
      return Optional.empty();
    }
    try (Stream<Path> files = Files.list(image)) {
      // Natural order compares names case-sensitively, so "App.exe" comes before "app.exe"; the
      // "unins" prefix is skipped whatever its case.
      return files
          .filter(Files::isRegularFile)
          .map(p -> p.getFileName().toString())
          .filter(n -> n.toLowerCase(Locale.ROOT).endsWith(".exe"))
          .filter(n -> !n.toLowerCase(Locale.ROOT).startsWith("unins"))
          .min(Comparator.naturalOrder());
    } catch (IOException e) {
      // A directory that cannot be listed counts as having no launcher.
      return Optional.empty();
    }
  }

  public static void copyTo(Path image, Path root) throws IOException {
    copyTo(
        image,
        root,
        licenceNote(AppProperties.ALMELIN_NAME, version(), LocalDate.now()));
  }

  static void copyTo(Path image, Path root, String licenceNote) throws IOException {
    // The launcher is resolved before anything is copied, so a directory without one leaves the
    // export root untouched.
    String exe = launcher(image).orElseThrow(() -> new IOException("No viewer program in " + image));
    copyFolder(image, root.resolve(FOLDER));
    // Drops the four-character ".exe" suffix: "Viewer.exe" gives "Viewer", used for the action
    // text and the icon file name.
    String base = exe.substring(0, exe.length() - 4);
    Files.writeString(root.resolve(AUTORUN), autorun(exe, base), StandardCharsets.ISO_8859_1);
    Files.writeString(root.resolve(RUN), runBat(exe), StandardCharsets.ISO_8859_1);
    Files.writeString(root.resolve(LICENCE), licenceNote, StandardCharsets.UTF_8);
  }

  /** The version, with the build number when one is configured. */
  static String version() {
    // With no build preference, or a blank one, the bare version string is returned.
    String build = GuiUtils.getUICore().getSystemPreferences().getProperty("addisortho.build", null);
    return StringUtil.hasText(build)
        ? "1.1 (build " + build + ")"
        : "1.1";
  }

  static String autorun(String exe, String base) {
    // The empty last element makes the text end with a CRLF.
    return String.join(
        "\r\n",
        "[autorun]",
        "Open=\"" + FOLDER + "\\" + exe + "\" " + OPEN_HERE,
        "Action=Open the images with " + base,
        "Icon=" + FOLDER + "\\" + base + ".ico",
        "Label=Northwind Imaging",
        "");
  }

  static String runBat(String exe) {
    // The batch file first changes to its own folder, so the relative viewer path resolves
    // wherever the disc or folder is mounted.
    return String.join(
        "\r\n",
        "@echo off",
        "REM Opens the images of this disc or folder in the viewer.",
        "cd /d \"%~dp0\"",
        // % is doubled so that cmd does not expand it
        "start \"\" \"" + FOLDER + "\\" + exe + "\" \""
            + OPEN_HERE.replace("%", "%%") + "\"",
        "");
  }

  /** The licence note that goes with the copied viewer. */
  static String licenceNote(String name, String version, LocalDate made) {
    // The date is printed by LocalDate.toString in ISO year-month-day form.
    return String.join(
        "\r\n",
        name + " " + version,
        "",
        "The folder \"viewer\" holds " + name + ", which Northwind Imaging licenses free of",
        "charge under its licence agreement (viewer\\app\\resources\\legal\\Licence.txt).",
        "You may pass this copy on, unchanged and with this file, to the patient whose images are",
        "with it or to the clinicians treating them. You may not sell it.",
        "",
        "Some libraries in it are open source; their licences are in",
        "viewer\\app\\resources\\legal (THIRD-PARTY-NOTICES.txt and the licenses folder).",
        "For at least three years from " + made + ", anyone who has this copy can download the",
        "source code of its libraries under the LGPL and the Eclipse Public License, and of its",
        "Java runtime, free of charge from",
        SOURCE_URL,
        "",
        "To open the images: double-click RUN.BAT. The viewer starts from here and installs",
        "nothing. It is not a certified medical device and must not be used for primary",
        "diagnosis.",
        "");
  }

  /** Copies the folder tree, keeping file attributes. */
  private static void copyFolder(Path source, Path target) throws IOException {
    Files.walkFileTree(
        source,
        new SimpleFileVisitor<>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
              throws IOException {
            // The relative part is resolved as a string, so the source and target may lie on
            // different file system providers without a provider mismatch.
            Files.createDirectories(target.resolve(source.relativize(dir).toString()));
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Without REPLACE_EXISTING, a file already present at the target makes Files.copy
            // throw and ends the walk.
            Files.copy(
                file,
                target.resolve(source.relativize(file).toString()),
                StandardCopyOption.COPY_ATTRIBUTES);
            return FileVisitResult.CONTINUE;
          }
        });
  }
}
