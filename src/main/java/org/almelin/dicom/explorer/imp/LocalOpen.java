package org.almelin.dicom.explorer.imp;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.DiscDrive;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.library.StudyLibrary;

/**
 * Opens what was asked to be opened: a file on a disc opens the disc, the rest
 * is loaded in the viewer and kept in the library.
 */
public final class LocalOpen {

  private LocalOpen() {
  }

  /**
   * Discs are opened only when the model is a DicomModel; with any other model they are dropped.
   */
  public static void open(File[] files, boolean recursive, DataExplorerModel model) {
    open(files,
        recursive,
        (f, r) -> DicomModel.LOADING_EXECUTOR.execute(new LoadLocalDicom(f, r, model,
            HangingProtocols.OpeningViewer.ALL_PATIENTS).withArchiveFailuresReportedByLibrary()),
        (f, r) -> StudyLibrary.getInstance().retainDropped(f, r, GuiUtils.getUICore().getApplicationWindow(), model),
        LocalOpen::discOf,
        disc -> {
          if (model instanceof DicomModel dicom) {
            OpenDisc.openDisc(disc, dicom);
          }
        });
  }

  private static File discOf(File file) {
    Path path = file.toPath();
    // Files on one disc all map to the same mount point, so the disc is opened once.
    return DiscDrive.isOnDisc(path) ? DiscDrive.mountPoint(path).toFile() : null;
  }

  /**
   * The effects are given as functions so the routing can be tested on its own.
   */
  static void open(File[] files, boolean recursive, Viewer viewer, Library library,
      Function<File, File> discOf, Consumer<File> discOpener) {
    // Nothing happens for a null or empty array.
    if (files == null || files.length == 0) {
      return;
    }
    // Keeps each disc once, in the order it was first met.
    Set<File> discs = new LinkedHashSet<>();
    List<File> sources = new ArrayList<>();
    // Null entries are skipped.
    for (File f : Arrays.stream(files).filter(Objects::nonNull).toList()) {
      File disc = discOf.apply(f);
      if (disc != null) {
        discs.add(disc);
      } else {
        sources.add(f);
      }
    }
    // The discs are opened first.
    discs.forEach(discOpener);
    if (!sources.isEmpty()) {
      // The viewer and the library get the same list, with discs already taken out.
      viewer.load(sources.toArray(File[]::new), recursive);
      library.retain(sources, recursive);
    }
  }

  /** Loads the sources in the viewer. */
  @FunctionalInterface
  interface Viewer {
    void load(File[] files, boolean recursive);
  }

  /** Keeps the sources in the library, so that they can be found again. */
  @FunctionalInterface
  interface Library {
    void retain(List<File> files, boolean recursive);
  }
}
