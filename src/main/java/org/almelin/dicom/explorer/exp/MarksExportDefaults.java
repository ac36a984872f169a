package org.almelin.dicom.explorer.exp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.almelin.core.api.media.data.TagReadable;
import org.almelin.dicom.codec.DicomSpecialElement;
import org.almelin.dicom.codec.TagD;

/**
 * Which tree nodes an export leaves unticked by default: series drawn on during this session in a
 * study that holds marks, and every marks presentation state that is not the newest one for any
 * of the images it references.
 */
public final class MarksExportDefaults {

  /** Depth of the series nodes in the export tree. */
  static final int SERIES_LEVEL = 3;

  /** How to read, from a node's user object, what the defaults need. */
  record Probe(
      Function<Object, Attributes> presentation,
      Function<Object, String> seriesUid,
      Predicate<Object> isDrawnNow) {}

  /** The probe for the export tree's user objects. */
  static final Probe EXPORT_TREE =
      new Probe(
          o ->
              o instanceof DicomSpecialElement element && element.getMediaReader() != null
                  ? element.getMediaReader().getDicomObject()
                  : null,
          o -> o instanceof TagReadable t ? TagD.getTagValue(t, Tag.SeriesInstanceUID, String.class) : null,
          o -> o instanceof TagReadable t && t.getTagValue(CheckTreeModel.SourceSeriesForPR) != null);

  private MarksExportDefaults() {}

  public static List<TreePath> toUntick(DefaultMutableTreeNode root) {
    return toUntick(root, EXPORT_TREE);
  }

  /**
   * The probe decides how node user objects are read, so this works on any tree of the same depth.
   */
  static List<TreePath> toUntick(DefaultMutableTreeNode root, Probe probe) {
    // collect the marks presentation states per study and the series drawn on now
    Map<DefaultMutableTreeNode, List<Marks>> marksByStudy = new HashMap<>();
    List<DefaultMutableTreeNode> drawnNow = new ArrayList<>();
    for (DefaultMutableTreeNode series : seriesNodes(root)) {
      if (probe.isDrawnNow().test(series.getUserObject())) {
        drawnNow.add(series);
      }
      for (DefaultMutableTreeNode child : children(series)) {
        Attributes pr = probe.presentation().apply(child.getUserObject());
        // Only presentation states labelled AO_MARKS count; other children are ignored.
        if (pr != null && "AO_MARKS".equals(pr.getString(Tag.ContentLabel))) {
          // Keyed by the series' parent, which is the study node.
          marksByStudy
              .computeIfAbsent((DefaultMutableTreeNode) series.getParent(), k -> new ArrayList<>())
              .add(new Marks(child, pr));
        }
      }
    }

    List<TreePath> off = new ArrayList<>();
    for (DefaultMutableTreeNode series : drawnNow) {
      // A series drawn on now is unticked only when its study holds marks.
      if (marksByStudy.containsKey(series.getParent())) {
        off.add(new TreePath(series.getPath()));
      }
    }
    // keep only the newest version per referenced image; untick the others
    for (List<Marks> marks : marksByStudy.values()) {
      Set<DefaultMutableTreeNode> keep = new HashSet<>();
      // A marks state that references no images is never newest, so it is always unticked.
      newestPerImage(marks).forEach(m -> keep.add(m.node()));
      Map<DefaultMutableTreeNode, List<DefaultMutableTreeNode>> oldBySeries = new HashMap<>();
      for (Marks m : marks) {
        if (!keep.contains(m.node())) {
          oldBySeries
              .computeIfAbsent((DefaultMutableTreeNode) m.node().getParent(), k -> new ArrayList<>())
              .add(m.node());
        }
      }
      oldBySeries.forEach(
          (series, old) -> {
            // a series whose every child would be unticked is unticked as a whole
            if (old.size() == series.getChildCount()) {
              off.add(new TreePath(series.getPath()));
            } else {
              old.forEach(node -> off.add(new TreePath(node.getPath())));
            }
          });
    }
    return off;
  }

  /** PresentationCreationDate then PresentationCreationTime give the creation order. */
  record Marks(DefaultMutableTreeNode node, Attributes pr) {
    String created() {
      // Compared as text. Date and time are fixed width, so "20200101" + "093000" sorts before
      // "20200101" + "101500". A missing part is empty, which sorts before any value.
      return pr.getString(Tag.PresentationCreationDate, "") + pr.getString(Tag.PresentationCreationTime, "");
    }

    List<String> referencedSeries() {
      List<String> uids = new ArrayList<>();
      Sequence seq = pr.getSequence(Tag.ReferencedSeriesSequence);
      if (seq != null) {
        seq.forEach(s -> uids.add(s.getString(Tag.SeriesInstanceUID)));
      }
      return uids;
    }

    List<String> referencedImages() {
      List<String> sops = new ArrayList<>();
      Sequence seq = pr.getSequence(Tag.ReferencedSeriesSequence);
      if (seq != null) {
        for (Attributes series : seq) {
          Sequence images = series.getSequence(Tag.ReferencedImageSequence);
          if (images != null) {
            images.forEach(i -> sops.add(i.getString(Tag.ReferencedSOPInstanceUID)));
          }
        }
      }
      return sops;
    }
  }

  /** The marks that are the newest version for at least one referenced image. */
  private static List<Marks> newestPerImage(List<Marks> marks) {
    Map<String, Marks> newest = new HashMap<>();
    for (Marks m : marks) {
      for (String sop : m.referencedImages()) {
        Marks held = newest.get(sop);
        // Strictly greater, so on equal creation text the earlier one in the list stays.
        if (held == null || m.created().compareTo(held.created()) > 0) {
          newest.put(sop, m);
        }
      }
    }
    // One state can be newest for several images, so duplicates are dropped. The order follows the
    // map and carries no meaning.
    return new ArrayList<>(new LinkedHashSet<>(newest.values()));
  }

  private static boolean holdsMarks(DefaultMutableTreeNode series, List<Marks> marks) {
    return marks.stream().anyMatch(m -> m.node().getParent() == series);
  }

  private static List<DefaultMutableTreeNode> seriesNodes(DefaultMutableTreeNode root) {
    List<DefaultMutableTreeNode> out = new ArrayList<>();
    Enumeration<TreeNode> e = root.breadthFirstEnumeration();
    while (e.hasMoreElements()) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
      // The root is level 0, so series nodes sit three levels below it.
      if (n.getLevel() == SERIES_LEVEL) {
        out.add(n);
      }
    }
    return out;
  }

  private static List<DefaultMutableTreeNode> children(DefaultMutableTreeNode node) {
    List<DefaultMutableTreeNode> out = new ArrayList<>();
    for (Object c : Collections.list(node.children())) {
      out.add((DefaultMutableTreeNode) c);
    }
    return out;
  }
}
