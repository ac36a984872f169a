/*
 * Builds a Swing tree of one study from the DicomModel and keeps the ticks in a set beside it, so
 * the nodes carry only the model objects. The constructor ticks every node, unticks what
 * MarksExportDefaults returns and keeps the result as the default. After that, setChecked follows
 * the dialog's clicks and getCheckingPaths is what the export pages read. The methods touching the
 * set are synchronized, so a reader on a worker thread shares one lock with the changes.
 */
package org.almelin.dicom.explorer.exp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.dicom.codec.DicomSpecialElement;
import org.almelin.dicom.explorer.DicomModel;

/**
 * The export tree of one study: root &gt; patient &gt; study &gt; series &gt; the series' PR, KO
 * and SR objects, with a tick on each node. A ticked series exports its images, a ticked child
 * its object. Every node is ticked at first, except what {@link MarksExportDefaults} leaves out.
 */
public final class CheckTreeModel {

  /**
   * The key of the value the viewer puts on a series drawn on during this session (group FFFF,
   * which no DICOM attribute uses).
   */
  public static final int SourceSeriesForPR = 0xFFFF0001;

  private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
  private final DefaultTreeModel model = new DefaultTreeModel(root);
  /** The ticked nodes (tree nodes are equal only to themselves). */
  private final Set<DefaultMutableTreeNode> checked = new HashSet<>();
  private final List<TreePath> defaultPaths;

  public CheckTreeModel(DicomModel dicomModel, String studyInstanceUid) {
    MediaSeriesGroup study = dicomModel.getStudyNode(studyInstanceUid);
    // An unknown study leaves only the root, so the ticked and the default path lists are both
    // empty.
    if (study != null) {
      DefaultMutableTreeNode patientNode =
          new DefaultMutableTreeNode(dicomModel.getParent(study, DicomModel.patient));
      DefaultMutableTreeNode studyNode = new DefaultMutableTreeNode(study);
      root.add(patientNode);
      patientNode.add(studyNode);
      for (MediaSeriesGroup s : dicomModel.getChildren(study)) {
        DefaultMutableTreeNode seriesNode = new DefaultMutableTreeNode(s);
        // Only a MediaSeries gets child nodes, and only its DicomSpecialElement members become
        // children; its images are exported through the series node itself.
        if (s instanceof MediaSeries<?> series) {
          for (MediaElement m : series.copyOfMedias(e -> e instanceof DicomSpecialElement, null)) {
            // Created with allowsChildren false, so these nodes are always leaves.
            seriesNode.add(new DefaultMutableTreeNode(m, false));
          }
        }
        studyNode.add(seriesNode);
      }
      nodes(root).forEach(checked::add);
      for (TreePath p : MarksExportDefaults.toUntick(root)) {
        // Unticked through setChecked rather than the set, so a study or patient left with no
        // ticked child loses its tick too.
        setChecked((DefaultMutableTreeNode) p.getLastPathComponent(), false);
      }
    }
    defaultPaths = getCheckingPaths();
  }

  public DefaultTreeModel getModel() {
    return model;
  }

  /** The paths ticked by default (the root left out): empty when the study is not loaded. */
  public List<TreePath> getDefaultSelectedPaths() {
    return Collections.unmodifiableList(defaultPaths);
  }

  /** The paths ticked now, root left out, in tree order. */
  public synchronized List<TreePath> getCheckingPaths() {
    List<TreePath> paths = new ArrayList<>();
    for (DefaultMutableTreeNode n : nodes(root)) {
      if (n != root && checked.contains(n)) {
        paths.add(new TreePath(n.getPath()));
      }
    }
    return paths;
  }

  public synchronized boolean isChecked(DefaultMutableTreeNode node) {
    return checked.contains(node);
  }

  /**
   * Ticks or unticks the node with everything below it. A ticked node ticks its ancestors; above
   * the series, a node stays ticked only while one of its children is.
   */
  public synchronized void setChecked(DefaultMutableTreeNode node, boolean on) {
    for (DefaultMutableTreeNode n : nodes(node)) {
      if (on) {
        checked.add(n);
      } else {
        checked.remove(n);
      }
    }
    // Walks from the parent up to the root, handling each ancestor after its child, so the
    // any-child test sees the child's new state.
    for (TreeNode p = node.getParent(); p instanceof DefaultMutableTreeNode parent; p = p.getParent()) {
      if (on) {
        checked.add(parent);
      } else if (parent.getLevel() < MarksExportDefaults.SERIES_LEVEL) {
        boolean any = false;
        for (Object c : Collections.list(parent.children())) {
          any |= checked.contains(c);
        }
        if (!any) {
          checked.remove(parent);
        }
      }
    }
  }

  /** The node and everything below it, in tree order. */
  private static List<DefaultMutableTreeNode> nodes(DefaultMutableTreeNode from) {
    List<DefaultMutableTreeNode> out = new ArrayList<>();
    // Preorder lists a node before its children, so paths come parent first, in the order the tree
    // shows them.
    Enumeration<TreeNode> e = from.preorderEnumeration();
    while (e.hasMoreElements()) {
      out.add((DefaultMutableTreeNode) e.nextElement());
    }
    return out;
  }
}
