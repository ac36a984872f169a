package org.almelin.dicom.explorer.library;

import java.nio.file.Path;

/** One stored image: its UIDs and its file. */
public record StoredInstance(String studyUid, String seriesUid, String sopUid, Path file) {}
