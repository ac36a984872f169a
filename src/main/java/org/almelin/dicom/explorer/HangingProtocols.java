/*
 * Names the choices loaders accept for what happens to the views after loading.
 */
package org.almelin.dicom.explorer;

/**
 * How loaded studies are shown.
 */
public final class HangingProtocols {

  private HangingProtocols() {
  }

  /** What a load does with the views once something is loaded. */
  public enum OpeningViewer {
    /** Shows the viewer, with every loaded patient. */
    ALL_PATIENTS,
    /** Loads into the model without switching views. */
    NONE
  }
}
