package org.almelin.dicom.explorer.library;

import java.nio.file.Path;

/**
 * One study of the library as stored.
 *
 * @param folder the folder holding the study's DICOM files
 * @param studyKey the key the folder name closes with, derived from the Study Instance UID
 * @param images the number of DICOM files the folder holds
 * @param sizeBytes the size of those files
 */
public record StoredStudy(Path folder, String studyKey, int images, long sizeBytes) {}
