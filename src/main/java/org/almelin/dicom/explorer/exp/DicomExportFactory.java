package org.almelin.dicom.explorer.exp;

import org.almelin.dicom.explorer.DicomModel;

/**
 * The OSGi service type under which plugins add pages (such as Send or Burn) to the export
 * dialog.
 */
public interface DicomExportFactory {

  /** A new page working on the dialog's model and tree; its title names it in the dialog. */
  LocalExport createDicomExportPage(DicomModel model, CheckTreeModel treeModel);
}
