/*
 * Holds every loaded DICOM object in a patient, study, series and media tree that add builds on
 * demand, and lets the views query it and listen to changes. The tree lives in lookup maps by key
 * plus identity maps for levels, parents and children, all guarded by the model's own lock;
 * getters return copies so callers iterate without holding it. close empties everything, bumps a
 * counter callers can compare, then runs the hooks loaders registered and fires REMOVE.
 */
package org.almelin.dicom.explorer;

import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.util.StringUtil;
import org.almelin.dicom.codec.DicomSpecialElement;

/**
 * The loaded DICOM objects, as a tree patient &gt; study &gt; series &gt; media. Patients are keyed
 * by Patient ID and its issuer (by name when there is no ID), studies and series by their UIDs,
 * media by SOP Instance UID within their series. Thread-safe; listeners are called on the thread
 * that changed the model.
 */
public class DicomModel implements DataExplorerModel {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomModel.class);

  /** A level of the tree. */
  public enum Level {
    PATIENT,
    STUDY,
    SERIES
  }

  /**
   * Shorthand constants for the levels passed to getParent.
   */
  public static final Level patient = Level.PATIENT;
  public static final Level study = Level.STUDY;

  /**
   * Runs the loading tasks one after another on a single daemon thread, in the order they were
   * queued; a task's data is in the model when its run() returns.
   */
  public static final ExecutorService LOADING_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "DICOM loading");
    t.setDaemon(true);
    return t;
  });

  /**
   * Copy-on-write, so firing iterates a snapshot without the lock and a listener may be added
   * while events are being fired.
   */
  private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Guarded by this; emptied by each close.
   */
  private final List<Runnable> closeHooks = new ArrayList<>();
  /**
   * Insertion order is kept, so getChildren(null) lists patients in the order they were first
   * loaded.
   */
  private final Map<String, MediaSeriesGroup> patients = new LinkedHashMap<>();
  private final Map<String, MediaSeriesGroup> studies = new HashMap<>();
  private final Map<String, MediaSeries<MediaElement>> seriesByUid = new HashMap<>();
  /** The media by series UID and SOP instance UID. */
  private final Map<String, MediaElement> medias = new HashMap<>();
  /**
   * Identity maps: nodes are told apart as objects, whatever equals MediaSeriesGroup defines.
   */
  private final Map<MediaSeriesGroup, MediaSeriesGroup> parents = new IdentityHashMap<>();
  private final Map<MediaSeriesGroup, List<MediaSeriesGroup>> children = new IdentityHashMap<>();
  /**
   * Every node made by node() has a level and a child list; a node missing here is not in the
   * current tree.
   */
  private final Map<MediaSeriesGroup, Level> levels = new IdentityHashMap<>();
  /**
   * Only grows; read through closeCount.
   */
  private long closes;

  /**
   * Puts one read object into the tree, creating its patient, study and series as needed, and
   * fires ADD with the new media as new value. PR, KO and SR objects become
   * {@link DicomSpecialElement}s.
   *
   * @return the new media, the media already held for that SOP instance (no event then), or null
   *     when the header lacks a study, series or SOP instance UID
   */
  public MediaElement add(Path file, Attributes header) {
    // The UIDs are read and checked before the lock is taken; an object lacking one is refused
    // with null and no event.
    String studyUid = header.getString(Tag.StudyInstanceUID);
    String seriesUid = header.getString(Tag.SeriesInstanceUID);
    String sopUid = header.getString(Tag.SOPInstanceUID);
    if (!StringUtil.hasText(studyUid) || !StringUtil.hasText(seriesUid)
        || !StringUtil.hasText(sopUid)) {
      return null;
    }
    MediaElement media;
    // Lookup and creation happen under one lock, so two threads adding objects of one new series
    // create a single series, study and patient.
    synchronized (this) {
      // An existing series keeps its study and patient, even if a later header names others.
      MediaSeries<MediaElement> s = seriesByUid.get(seriesUid);
      if (s == null) {
        MediaSeriesGroup st = studies.get(studyUid);
        if (st == null) {
          // The patient is looked up only for a new study, so a study stays with the patient of
          // its first object.
          String key = patientKey(header);
          MediaSeriesGroup p = patients.get(key);
          if (p == null) {
            p = node(new MediaSeriesGroup(key), null, Level.PATIENT);
            patients.put(key, p);
            // Tags are copied only when a node is created, so later objects never change a node's
            // values.
            copy(header, p, Tag.PatientName, Tag.PatientID);
          }
          st = node(new MediaSeriesGroup(studyUid), p, Level.STUDY);
          studies.put(studyUid, st);
          copy(header, st, Tag.StudyInstanceUID, Tag.StudyDate, Tag.StudyDescription);
        }
        s = node(new MediaSeries<>(seriesUid), st, Level.SERIES);
        seriesByUid.put(seriesUid, s);
        copy(header, s, Tag.SeriesInstanceUID, Tag.Modality, Tag.SeriesNumber, Tag.SeriesDescription);
      }
      // UIDs hold only digits and dots, so '/' cannot make two pairs collide; series '1.2' with
      // SOP '3' gives '1.2/3'.
      String key = seriesUid + '/' + sopUid;
      MediaElement held = medias.get(key);
      // A duplicate SOP instance in the same series returns what is held, adds nothing and fires
      // nothing, so loading a file twice does not double it.
      if (held != null) {
        return held;
      }
      // The class is decided once here; the element is never converted later.
      media = DicomSpecialElement.isSpecial(header) ? new DicomSpecialElement(file, header)
          : new MediaElement(file, header);
      medias.put(key, media);
      s.addMedia(media);
    }
    // Fired after the lock is released, so listeners run without blocking adds from other threads.
    firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.ADD, this, null, media));
    return media;
  }

  /** The patient's ID with its issuer; a patient without an ID is told apart by name. */
  private static String patientKey(Attributes header) {
    String id = header.getString(Tag.PatientID);
    if (!StringUtil.hasText(id)) {
      // Without an ID the key is the raw name, such as 'name:Doe^John'; the prefixes keep a name
      // key from ever equalling an ID key.
      return "name:" + header.getString(Tag.PatientName, "");
    }
    // The ID is trimmed, so ' 123 ' and '123' are one patient, but the issuer tells patients
    // apart: 'id:123\A' differs from 'id:123\' without an issuer.
    return "id:" + id.trim() + "\\" + header.getString(Tag.IssuerOfPatientID, "").trim();
  }

  /**
   * Registers the node's level and an empty child list and links it under its parent; the parent
   * must already have been made by node, or children.get(parent) is null.
   */
  private <N extends MediaSeriesGroup> N node(N node, MediaSeriesGroup parent, Level level) {
    levels.put(node, level);
    children.put(node, new ArrayList<>());
    if (parent != null) {
      parents.put(node, parent);
      children.get(parent).add(node);
    }
    return node;
  }

  private static void copy(Attributes header, MediaSeriesGroup node, int... tags) {
    for (int tag : tags) {
      node.setTagNoNull(tag, header.getString(tag));
    }
  }

  /** The ancestor of the node at the given level (the node itself when it is at that level), or null. */
  public synchronized MediaSeriesGroup getParent(MediaSeriesGroup child, Level level) {
    // Walks up through the parents until the level matches: a series node asked for PATIENT steps
    // series, study, patient. A node not in the tree has no level and no parent, so the walk ends
    // at null.
    MediaSeriesGroup node = child;
    while (node != null && levels.get(node) != level) {
      node = parents.get(node);
    }
    return node;
  }

  /** The children of the node (a copy); null stands for the root, whose children are the patients. */
  public synchronized List<MediaSeriesGroup> getChildren(MediaSeriesGroup parent) {
    if (parent == null) {
      // Copies are returned so callers can iterate while other threads add.
      return new ArrayList<>(patients.values());
    }
    List<MediaSeriesGroup> list = children.get(parent);
    // A node unknown to the tree, such as one from before a close, has no entry and gets an empty
    // list.
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  /** The study loaded for that UID, or null. */
  public synchronized MediaSeriesGroup getStudyNode(String studyInstanceUid) {
    return studies.get(studyInstanceUid);
  }

  /** The series loaded for that UID, or null. */
  public synchronized MediaSeries<MediaElement> getSeries(String seriesInstanceUid) {
    return seriesByUid.get(seriesInstanceUid);
  }

  /** Moves each time the model is closed. */
  public synchronized long closeCount() {
    // Comparing two reads tells whether a close happened in between.
    return closes;
  }

  /** Runs the task (e.g. removing a temporary folder) when the model is next closed. */
  public synchronized void addCloseHook(Runnable hook) {
    // Each hook runs once, on the next close only.
    closeHooks.add(hook);
  }

  /** Empties the tree, moves {@link #closeCount()}, runs the close hooks and fires REMOVE. */
  public void close() {
    List<Runnable> hooks;
    // The tree is emptied and the hooks are taken under the lock but run outside it, so a slow
    // hook does not block the model, and a hook added meanwhile waits for the next close.
    synchronized (this) {
      patients.clear();
      studies.clear();
      seriesByUid.clear();
      medias.clear();
      parents.clear();
      children.clear();
      levels.clear();
      closes++;
      hooks = new ArrayList<>(closeHooks);
      closeHooks.clear();
    }
    for (Runnable hook : hooks) {
      // A hook that throws is logged, and the remaining hooks and the REMOVE event still run.
      try {
        hook.run();
      } catch (RuntimeException e) {
        LOGGER.warn("A close task failed: {}", e.getClass().getSimpleName());
      }
    }
    firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.REMOVE, this, null, null));
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

  @Override
  public void firePropertyChange(ObservableEvent event) {
    // Listeners are called in the order they were added; one that throws ends the loop and the
    // exception reaches the caller of add or close.
    for (PropertyChangeListener l : listeners) {
      l.propertyChange(event);
    }
  }
}
