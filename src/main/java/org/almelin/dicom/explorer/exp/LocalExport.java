/*
 * Provides the folder page of the export dialog, and the writing that other pages build on. The
 * constructor loads six options from the local preferences, falling back to DEFAULTS, and keep
 * saves every change on the page at once. exportDICOM checks the ticks, asks for a folder,
 * snapshots the options and runs a background task. That task calls writeDicom on the folder, or
 * on a temporary folder whose content publishZip turns into a zip; done then fires the loading
 * events, and report shows the outcome. writeDicom reads each source file, de-identifies it when
 * asked, names it through CdLayout or ExportNaming, writes it, adds it to a DicomDirWriter and
 * tallies it in ExportOutcome.
 */
package org.almelin.dicom.explorer.exp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.explorer.ObservableEvent;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.gui.util.WinUtil;
import org.almelin.core.api.media.data.MediaElement;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.util.FileUtil;
import org.almelin.dicom.codec.DicomSpecialElement;
import org.almelin.dicom.codec.utils.DicomFileLabel;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.LocalPersistence;
import org.almelin.dicom.explorer.Messages;

/**
 * The export dialog's page that writes the ticked objects to a folder chosen by the user, as
 * DICOM files or as a zip of them, with a DICOMDIR and CD layout and de-identification when asked.
 * The options are kept in the local preferences.
 */
public class LocalExport extends JPanel {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalExport.class);

  /** What the page writes. */
  public enum Format {
    DICOM("LocalExport.format_dicom"),
    DICOM_ZIP("LocalExport.format_zip");

    private final String key;

    Format(String key) {
      this.key = key;
    }

    @Override
    public String toString() {
      return Messages.getString(key);
    }
  }

  static final String DICOMDIR = "exp.include.dicomdir";
  static final String CD = "exp.cd";
  private static final String NAME = "exp.patient.name";
  private static final String DEIDENTIFY = "exp.deidentify";
  private static final String FORMAT = "exp.format";
  private static final String FOLDER = "exp.folder";

  /** The options and their defaults. */
  private static final Map<String, String> DEFAULTS = Map.of(DICOMDIR, "true", CD, "false",
      NAME, "true", DEIDENTIFY, "false", FORMAT, Format.DICOM.name(), FOLDER, "");

  private static final String METHOD = "Names, IDs, addresses, private data removed; dates, UIDs kept";

  /** Classes whose content cannot be cleaned: SR and KO documents, encapsulated documents and secondary captures. */
  private static final String[] NOT_ANONYMOUS_CLASSES = {"1.2.840.10008.5.1.4.1.1.88.",
      "1.2.840.10008.5.1.4.1.1.104.", "1.2.840.10008.5.1.4.1.1.7."};
  private static final int BURNED_IN_ANNOTATION = 0x00280301;

  /** Attributes removed by the de-identification (PS3.15 E.1-1, those that name or locate people). */
  private static final Set<Integer> REMOVED = Set.of(Tag.InstitutionName, Tag.InstitutionAddress,
      0x00080092, 0x00080094, 0x00080096, 0x00081010, 0x00081040, 0x00081048, 0x00081049,
      Tag.PerformingPhysicianName, 0x00081052, 0x00081060, 0x00081062, Tag.OperatorsName,
      0x00081072, 0x00081080, 0x00081120, Tag.IssuerOfPatientID,
      Tag.IssuerOfPatientIDQualifiersSequence, 0x00100032, 0x00100050, Tag.OtherPatientIDs,
      Tag.OtherPatientNames, 0x00101002, 0x00101005, 0x00101040, 0x00101060, 0x00101090,
      0x00102154, 0x00102180, 0x001021B0, 0x00104000, 0x00181000, 0x00204000, 0x00321032,
      0x00321033, 0x00380010, 0x00400006, 0x00400253, 0x00400275, 0x00401001, 0x00402016,
      0x00402017, 0x0040A123, 0x04000561);
  /** Attributes kept empty (the IODs require them to be present). */
  private static final Set<Integer> EMPTIED = Set.of(Tag.AccessionNumber, Tag.ReferringPhysicianName,
      Tag.PatientBirthDate, Tag.StudyID, 0x00700084);
  /** Text VRs whose values can hold a name or an ID. */
  private static final Set<VR> FREE_TEXT =
      Set.of(VR.AE, VR.LO, VR.LT, VR.PN, VR.SH, VR.ST, VR.UC, VR.UT, VR.UN);
  /**
   * Draws the eight-digit pseudonym IDs.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String title;
  private final int position;
  protected final DicomModel dicomModel;
  protected final JComboBox<Format> comboBoxImgFormat = new JComboBox<>(Format.values());
  private final Properties preferences = new Properties();
  /**
   * Volatile because setDeidentify runs on the event thread while writeDicom reads the flag on the
   * worker thread.
   */
  private volatile boolean deidentify;

  /** The local folder page. */
  public LocalExport(DicomModel dicomModel, CheckTreeModel treeModel) {
    // Position 0 puts this page ahead of any page with a higher position.
    this(Messages.getString("LocalExport.local_dev"), 0, dicomModel, treeModel);
  }

  /**
   * @param title the page title, by which the dialog selects it
   * @param position the page's place among the dialog's pages (lower first)
   */
  public LocalExport(String title, int position, DicomModel dicomModel, CheckTreeModel treeModel) {
    this.title = title;
    this.position = position;
    this.dicomModel = dicomModel;
    LocalPersistence.Preferences saved = LocalPersistence.getProperties();
    // A saved value wins over the default for each key; other saved properties are not copied in.
    DEFAULTS.forEach((k, v) -> preferences.setProperty(k, saved.getProperty(k, v)));
    // An unknown or stale saved name selects DICOM.
    comboBoxImgFormat.setSelectedItem(format(preferences.getProperty(FORMAT)));

    setLayout(new BorderLayout());
    JPanel formatRow = new JPanel(new FlowLayout(FlowLayout.LEADING));
    formatRow.add(new JLabel(Messages.getString("LocalExport.format")));
    formatRow.add(comboBoxImgFormat);
    JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING));
    getAdditionalOption().forEach(options::add);
    // The Telegram page offers only the zip; its list must not overwrite the folder page's format.
    if (comboBoxImgFormat.getItemCount() > 1) {
      // Saved on every selection, so the next dialog opens with the same format.
      comboBoxImgFormat.addActionListener(e -> {
        if (comboBoxImgFormat.getSelectedItem() instanceof Format f) {
          keep(FORMAT, f.name());
        }
      });
    }
    add(formatRow, BorderLayout.NORTH);
    add(options, BorderLayout.CENTER);
  }

  private static Format format(String name) {
    try {
      // e.g. "DICOM_ZIP" gives DICOM_ZIP; a name no constant has gives DICOM.
      return Format.valueOf(name);
    } catch (IllegalArgumentException e) {
      return Format.DICOM;
    }
  }

  public String getTitle() {
    return title;
  }

  public int getPosition() {
    return position;
  }

  /** The export settings, kept in the local preferences when changed on the page. */
  protected Properties getPreferences() {
    return preferences;
  }

  private void keep(String key, String value) {
    preferences.setProperty(key, value);
    // Written both to the page's copy, which this export reads, and to the persistent store, which
    // the next dialog reads.
    LocalPersistence.getProperties().setProperty(key, value);
  }

  /** The option boxes the page shows: DICOMDIR, CD layout, name in file names, de-identify. */
  protected List<JComponent> getAdditionalOption() {
    // A page overriding this shows other boxes, but the values loaded for all six keys stay in its
    // preferences and writeDicom still reads them.
    return List.of(option("LocalExport.dicomdir", DICOMDIR), option("LocalExport.cd", CD),
        option("LocalExport.patient_name", NAME), option("LocalExport.deidentify", DEIDENTIFY));
  }

  private JCheckBox option(String text, String key) {
    JCheckBox box = new JCheckBox(Messages.getString(text),
        Boolean.parseBoolean(preferences.getProperty(key)));
    // Each click saves the new state at once; there is no Apply step.
    box.addActionListener(e -> keep(key, Boolean.toString(box.isSelected())));
    return box;
  }

  /** The next {@link #writeDicom} de-identifies what it writes. */
  protected void setDeidentify(boolean deidentify) {
    this.deidentify = deidentify;
  }

  /** False, after telling the user, when nothing is ticked. */
  protected boolean confirmSelection(CheckTreeModel model) {
    // Also empty when the ticked series hold no images and none of their PR, KO or SR children is
    // ticked.
    if (selectedMedias(model).isEmpty()) {
      JOptionPane.showMessageDialog(this, Messages.getString("LocalExport.none_ticked"), title,
          JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  /** The readable name of the ticked patient, or null when none is ticked or it has no name. */
  protected String getSelectedPatientLabel(CheckTreeModel model) {
    for (TreePath p : model.getCheckingPaths()) {
      // A path of two components is root and patient; the first ticked patient in tree order is
      // used, and only when its name is a String.
      if (p.getPathCount() == 2
          && ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject()
              instanceof MediaSeriesGroup patient
          && patient.getTagValue(Tag.PatientName) instanceof String name) {
        // Keeps the first component group of the name (before '='), formatted by
        // DicomFileLabel.fullName.
        String label = DicomFileLabel.fullName(name.split("=")[0]);
        return label.isBlank() ? null : label;
      }
    }
    return null;
  }

  /** The ticked objects: the images of each ticked series, then its ticked PR, KO and SR objects. */
  private static List<MediaElement> selectedMedias(CheckTreeModel model) {
    List<MediaElement> out = new ArrayList<>();
    for (TreePath p : model.getCheckingPaths()) {
      Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
      // A series node adds all its non-special members, that is its images. A deeper node adds
      // only its own PR, KO or SR object, so an object under a ticked series is exported only when
      // ticked itself. Paths come in preorder, so a series' images precede its objects.
      if (p.getPathCount() == MarksExportDefaults.SERIES_LEVEL + 1 && o instanceof MediaSeries<?> s) {
        out.addAll(s.copyOfMedias(m -> !(m instanceof DicomSpecialElement), null));
      } else if (p.getPathCount() > MarksExportDefaults.SERIES_LEVEL + 1 && o instanceof MediaElement m) {
        out.add(m);
      }
    }
    return out;
  }

  /**
   * Exports the ticked objects to a folder the user chooses, in the background, and reports the
   * outcome when done.
   */
  public void exportDICOM(CheckTreeModel model, JProgressBar info) throws IOException {
    if (!confirmSelection(model)) {
      return;
    }
    // The chooser opens at the folder of the last export.
    JFileChooser chooser = new JFileChooser(preferences.getProperty(FOLDER));
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle(Messages.getString("LocalExport.folder"));
    if (chooser.showDialog(this, Messages.getString("DicomExport.export"))
        != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
      return;
    }
    File folder = chooser.getSelectedFile();
    keep(FOLDER, folder.getPath());
    // May throw; DicomExport then reports the error in a message box, before any background work
    // starts.
    Files.createDirectories(folder.toPath());
    // Set now from the saved option; writeDicom reads the flag on the worker thread.
    setDeidentify(Boolean.parseBoolean(preferences.getProperty(DEIDENTIFY)));
    boolean zip = comboBoxImgFormat.getSelectedItem() == Format.DICOM_ZIP;
    // A copy, so boxes clicked while the export runs do not change this run.
    Properties pref = new Properties();
    pref.putAll(preferences);
    // No patient name goes into file names when de-identifying or when the name option is off.
    String patient = deidentify || !Boolean.parseBoolean(preferences.getProperty(NAME))
        ? null : getSelectedPatientLabel(model);
    // The zip name is chosen before anything is written, so report can name the target whether or
    // not the zip is made.
    File target = zip
        ? TelegramExport.freeName(folder.toPath(), TelegramExport.label(patient)).toFile() : folder;
    ExportOutcome outcome = new ExportOutcome();
    ExplorerTask<Boolean, String> task =
        new ExplorerTask<>(Messages.getString("LocalExport.exporting"), false) {
          @Override
          protected Boolean doInBackground() throws Exception {
            // LOADING_START here and LOADING_STOP in done bracket the task; done also runs after a
            // failure or a cancel, so the stop event always follows.
            dicomModel.firePropertyChange(new ObservableEvent(
                ObservableEvent.BasicAction.LOADING_START, dicomModel, null, this));
            if (!zip) {
              // Returns true even when files failed; those are tallied in outcome and shown by
              // report.
              writeDicom(this, folder, model, pref, outcome, info);
              return true;
            }
            // Files go first to a fresh temporary folder, which the finally removes whatever the
            // outcome.
            Path dir = FileUtil.createTempDir(
                AppProperties.buildAccessibleTempDirectory("tmp", "export"));
            try {
              writeDicom(this, dir.toFile(), model, pref, outcome, info);
              // No zip is made when the task was cancelled or nothing was written.
              if (isCancelled() || outcome.written() == 0) {
                return false;
              }
              try {
                publishZip(dir, target.toPath());
              } catch (IOException e) {
                // A failed zip is recorded in outcome through lostAll rather than thrown, so
                // report shows it.
                outcome.lostAll(e);
                return false;
              }
              return true;
            } finally {
              FileUtil.recursiveDelete(dir);
            }
          }

          @Override
          protected void done() {
            dicomModel.firePropertyChange(new ObservableEvent(
                ObservableEvent.BasicAction.LOADING_STOP, dicomModel, null, this));
            // done runs on the event thread, where report may show its dialog.
            report(this, outcome, target);
          }
        };
    task.execute();
  }

  private void report(SwingWorker<?, ?> task, ExportOutcome outcome, File target) {
    Optional<Throwable> error = failure(task);
    // The status comes from the outcome together with the cancel flag and any thrown error.
    ExportOutcome.Status status = outcome.status(task.isCancelled(), error.orElse(null));
    error.ifPresent(e -> LOGGER.error("Export failed: {}", e.getClass().getSimpleName()));
    // A cancelled export shows no message.
    if (status == ExportOutcome.Status.CANCELLED) {
      return;
    }
    // The reason is the thrown error's, else the first per-file problem, else the text for nothing
    // exported.
    String reason = error.map(ExportOutcome::reason).orElseGet(() -> outcome.firstProblem() != null
        ? outcome.firstProblem() : Messages.getString("TelegramExport.nothing"));
    StringBuilder text = new StringBuilder(switch (status) {
      // MessageFormat formats the count by locale, e.g. 1234 as "1,234" in English.
      case COMPLETED -> MessageFormat.format(Messages.getString("LocalExport.done"),
          outcome.written(), target);
      case PARTIAL -> MessageFormat.format(Messages.getString("LocalExport.partial"),
          outcome.written(), target, reason);
      default -> MessageFormat.format(Messages.getString("LocalExport.failed"), reason);
    });
    // These counts arise only when de-identifying: objects canBeAnonymous refused, and objects
    // stamped with PatientIdentityRemoved NO.
    if (outcome.leftOutCount() > 0) {
      text.append("\n\n").append(MessageFormat.format(
          Messages.getString("LocalExport.deid_left_out"), outcome.leftOutCount()));
    }
    if (outcome.notDeidentifiedCount() > 0) {
      text.append("\n\n").append(MessageFormat.format(
          Messages.getString("LocalExport.deid_not_stamped"), outcome.notDeidentifiedCount()));
    }
    JOptionPane.showMessageDialog(WinUtil.getValidComponent(WinUtil.getParentWindow(this)),
        text.toString(), title,
        status == ExportOutcome.Status.COMPLETED ? JOptionPane.INFORMATION_MESSAGE
            : JOptionPane.WARNING_MESSAGE);
  }

  /** What the finished task's doInBackground threw, unwrapped; empty on success or cancel. */
  protected static Optional<Throwable> failure(SwingWorker<?, ?> task) {
    try {
      // Called from done, so get returns at once.
      task.get();
      return Optional.empty();
    } catch (ExecutionException e) {
      // A null cause gives an empty Optional.
      return Optional.ofNullable(e.getCause());
    } catch (CancellationException e) {
      // get throws CancellationException for a cancelled task; that is not a failure, and callers
      // use isCancelled instead.
      return Optional.empty();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
      return Optional.empty();
    }
  }

  /**
   * Writes the ticked objects into {@code dir}: named through {@link ExportNaming}, or with
   * {@code exp.cd} under DICOM/ with short IDs, and with {@code exp.include.dicomdir} a DICOMDIR
   * (which implies the short IDs). De-identifies when {@link #setDeidentify} said so. Stops
   * between files once the task is cancelled; tallies every file in {@code outcome}.
   *
   * @param progress shows the files done, or null
   */
  protected void writeDicom(SwingWorker<?, ?> task, File dir, CheckTreeModel model,
      Properties pref, ExportOutcome outcome, JProgressBar progress) throws IOException {
    // Options come from pref, the caller's snapshot, not from the page.
    boolean cd = Boolean.parseBoolean(pref.getProperty(CD));
    boolean withDicomdir = Boolean.parseBoolean(pref.getProperty(DICOMDIR));
    boolean anonymous = deidentify;
    List<MediaElement> medias = selectedMedias(model);
    // In the CD layout the files go below DICOM/ while the DICOMDIR stays in dir, so its File IDs
    // begin with "DICOM\".
    File base = cd ? new File(dir, "DICOM") : dir;
    ExportNaming naming = new ExportNaming(
        !anonymous && Boolean.parseBoolean(pref.getProperty(NAME)), false);
    // A DICOMDIR also brings the short-ID layout, so every File ID component is a letter and seven
    // digits.
    CdLayout layout = cd || withDicomdir ? new CdLayout(base) : null;
    // keepExisting makes an export into a folder that already holds a DICOMDIR extend that
    // DICOMDIR's list rather than replace it.
    DicomDirWriter dicomdir = withDicomdir ? new DicomDirWriter(dir).keepExisting() : null;
    // Shared by every file of this call, so all files of one patient get the same pseudonym.
    Map<String, String[]> pseudonyms = new HashMap<>();
    int notClean = 0;
    int done = 0;
    for (MediaElement media : medias) {
      // Checked only between files, so the file in progress is finished.
      if (task.isCancelled()) {
        break;
      }
      Path source = media.getFileCache().getOriginalFile().orElseThrow();
      String what = source.getFileName().toString();
      File target = null;
      boolean clean = true;
      try {
        Attributes meta;
        Attributes data;
        String syntax;
        // The whole dataset, pixel data included, is read into memory.
        try (DicomInputStream in = new DicomInputStream(source.toFile())) {
          meta = in.readFileMetaInformation();
          syntax = in.getTransferSyntax();
          data = in.readDataset();
        }
        if (anonymous) {
          if (!canBeAnonymous(data)) {
            outcome.leftOut();
            // A refused object counts as left out, not as failed; the finally still advances the
            // progress.
            continue;
          }
          // Written even when a trace remains; it is then stamped NO and counted below.
          clean = deidentify(data, pseudonyms);
        }
        // The dataset's UIDs win over the source meta's; de-identification keeps them.
        String cuid = data.getString(Tag.SOPClassUID, meta == null ? null
            : meta.getString(Tag.MediaStorageSOPClassUID));
        String iuid = data.getString(Tag.SOPInstanceUID, meta == null ? null
            : meta.getString(Tag.MediaStorageSOPInstanceUID));
        // Without the layout the name comes from ExportNaming, given "IMG_" plus the instance UID
        // as the fallback stem and the ".dcm" extension.
        target = layout != null ? layout.file(data)
            : naming.uniqueFile(base, naming.stem(data, "IMG_" + iuid), ".dcm");
        Files.createDirectories(target.getParentFile().toPath());
        try (DicomOutputStream out = new DicomOutputStream(target)) {
          // New meta information from these UIDs and the source's transfer syntax, so the data is
          // written in the encoding it was read in.
          out.writeDataset(Attributes.createFileMetaInformation(iuid, cuid, syntax), data);
        }
        if (dicomdir != null) {
          // Added only once the file is complete, and from the possibly de-identified dataset, so
          // the DICOMDIR's keys carry the pseudonyms.
          dicomdir.add(target, data);
        }
        outcome.saved();
        if (!clean) {
          notClean++;
        }
      } catch (IOException | RuntimeException e) {
        LOGGER.warn("Cannot export a file: {}", e.getClass().getSimpleName());
        outcome.failed(what, e);
        // A half-written file is deleted, so no broken file stays in the export.
        if (target != null) {
          Files.deleteIfExists(target.toPath());
        }
      } finally {
        // Counts every file, left-out and failed ones included, so the bar reaches its maximum; n
        // is a final copy for the lambda that runs on the event thread.
        int n = ++done;
        if (progress != null) {
          SwingUtilities.invokeLater(() -> {
            progress.setMaximum(medias.size());
            progress.setValue(n);
          });
        }
      }
    }
    if (anonymous) {
      outcome.notDeidentified(notClean);
    }
    // No DICOMDIR is written after a cancel or when no file was written; an existing one is then
    // left as it was.
    if (dicomdir != null && !task.isCancelled() && outcome.written() > 0) {
      try {
        dicomdir.write();
      } catch (IOException | RuntimeException e) {
        // Without its DICOMDIR the file-set cannot be opened as one.
        outcome.lostAll(e);
      }
    }
  }

  /** Whether the object's content can be cleaned (no burned-in text, no free-text document). */
  private static boolean canBeAnonymous(Attributes data) {
    String cuid = data.getString(Tag.SOPClassUID, "");
    for (String c : NOT_ANONYMOUS_CLASSES) {
      // The prefixes end in a dot and one is appended here, so a listed class and its sub-classes
      // match, but a longer number does not: "...1.1.7" and "...1.1.7.2" match "...1.1.7.", while
      // "...1.1.77" does not.
      if ((cuid + '.').startsWith(c)) {
        return false;
      }
    }
    // An object whose Burned In Annotation is YES, in any case, is refused; an absent value lets
    // it through.
    return !"YES".equalsIgnoreCase(data.getString(BURNED_IN_ANNOTATION, ""));
  }

  /**
   * Removes or replaces the attributes that identify the patient (and private attributes), then
   * looks for the patient's name and ID in the text that is left. The object is stamped as
   * de-identified only when none is found.
   *
   * @param pseudonyms the replacement name and ID per patient, shared by one export
   * @return whether no trace of the patient's name or ID was found
   */
  private static boolean deidentify(Attributes data, Map<String, String[]> pseudonyms) {
    String name = data.getString(Tag.PatientName, "");
    String id = data.getString(Tag.PatientID, "");
    // One pseudonym per ID and name, chosen on first sight: "ANONYMOUS" and "ANON" with eight
    // digits, e.g. 4217 gives "ANON00004217".
    String[] pseudo = pseudonyms.computeIfAbsent(id + '\\' + name,
        k -> new String[] {"ANONYMOUS", String.format("ANON%08d", RANDOM.nextInt(100_000_000))});
    // The name and ID were read before cleaning, so the search below looks for the original
    // values.
    clean(data, pseudo);
    List<Pattern> traces = new ArrayList<>();
    // The name's first group and the ID are split on carets and whitespace, e.g. "DOE^JOHN" and
    // "12345" give DOE, JOHN and 12345; parts shorter than three characters are not searched.
    for (String part : (name.split("=")[0] + "^" + id).split("[\\^\\s]+")) {
      // A part equal to a pseudonym would match the replacement values themselves, so it is
      // skipped.
      if (part.length() >= 3 && !part.equalsIgnoreCase(pseudo[0]) && !part.equalsIgnoreCase(pseudo[1])) {
        // The lookarounds forbid a letter or digit on either side, so "DOE" matches in "Dr. Doe,"
        // but not in "DOES"; case is ignored.
        traces.add(Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(part)
            + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
      }
    }
    boolean clean = !holds(data, traces);
    // The stamp records the search result; the method text is written either way.
    data.setString(Tag.PatientIdentityRemoved, VR.CS, clean ? "YES" : "NO");
    data.setString(Tag.DeidentificationMethod, VR.LO, METHOD);
    return clean;
  }

  private static void clean(Attributes data, String[] pseudo) {
    for (int tag : data.tags()) {
      Sequence items = data.getSequence(tag);
      // tag >>> 16 is the group, and an odd group is private, so e.g. 0x00291010 is removed; a
      // removed sequence goes whole.
      if ((tag >>> 16) % 2 == 1 || REMOVED.contains(tag)) {
        data.remove(tag);
      } else if (EMPTIED.contains(tag)) {
        // Emptied values keep their VR, at every depth, since nested items pass through here too.
        data.setBytes(tag, data.getVR(tag), new byte[0]);
      } else if (tag == Tag.PatientName) {
        data.setString(tag, VR.PN, pseudo[0]);
      } else if (tag == Tag.PatientID) {
        data.setString(tag, VR.LO, pseudo[1]);
      } else if (items != null) {
        // Items are cleaned recursively, so names and IDs inside sequences are replaced as well.
        items.forEach(item -> clean(item, pseudo));
      }
    }
  }

  /** Whether a free-text value here or in a nested item matches one of the patterns. */
  private static boolean holds(Attributes data, List<Pattern> traces) {
    for (int tag : data.tags()) {
      Sequence items = data.getSequence(tag);
      if (items != null) {
        for (Attributes item : items) {
          // A match in any nested item settles the answer.
          if (holds(item, traces)) {
            return true;
          }
        }
        continue;
      }
      byte[] value = data.getBytes(tag);
      // Only free-text VRs are searched, and pixel data is skipped even when its VR is UN.
      if (value == null || !FREE_TEXT.contains(data.getVR(tag)) || tag == Tag.PixelData) {
        continue;
      }
      // Read in the dataset's own character set (LT, ST, UT whole; other VRs their first value),
      // and as UTF-8 and Latin-1 for a value whose declared character set is wrong or missing.
      for (String text : new String[] {data.getString(tag, ""),
          new String(value, StandardCharsets.UTF_8), new String(value, StandardCharsets.ISO_8859_1)}) {
        for (Pattern p : traces) {
          if (p.matcher(text).find()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Zips the folder's content into {@code zip}; the zip is written under a temporary name in the
   * same folder and then moved into place, so it appears under its name only once complete.
   */
  protected void publishZip(Path dir, Path zip) throws IOException {
    // The partial file sits beside the zip under a dot-prefixed name, e.g. "study.zip" is written
    // as ".study.zip.part".
    Path part = zip.resolveSibling("." + zip.getFileName() + ".part");
    try {
      try (OutputStream file = Files.newOutputStream(part);
          ZipOutputStream out = new ZipOutputStream(file);
          Stream<Path> walk = Files.walk(dir)) {
        // Sorted, so the entry order does not depend on the directory listing.
        for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
          // Entry names use '/' as zip requires, e.g. "DICOM\P0000001" on Windows becomes
          // "DICOM/P0000001".
          out.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
          Files.copy(f, out);
          out.closeEntry();
        }
      }
      // ATOMIC_MOVE fails rather than copying when the file system cannot move the file
      // atomically.
      Files.move(part, zip, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a failure the part file is removed; after a successful move it no longer exists.
      Files.deleteIfExists(part);
    }
  }

  /**
   * The short-ID layout (PS3.12, PS3.11) below its base (DICOM/ in the CD layout, else the chosen
   * folder): a folder per patient, study and series and a file per instance, each named by a
   * letter and seven digits, unique within its folder.
   */
  private static final class CdLayout {
    private final File base;
    /**
     * Keyed by parent path and key, so one patient, study or series reuses its folder within this
     * export.
     */
    private final Map<String, File> folders = new HashMap<>();
    /**
     * The last number used in each folder.
     */
    private final Map<File, Integer> counts = new HashMap<>();

    CdLayout(File base) {
      this.base = base;
    }

    File file(Attributes data) {
      // Patients are keyed by ID and name together, as in DicomDirWriter; study and series folders
      // both use the letter 'S'.
      File patient = folder(base, 'P', data.getString(Tag.PatientID, "") + '\\'
          + data.getString(Tag.PatientName, ""));
      File study = folder(patient, 'S', data.getString(Tag.StudyInstanceUID, ""));
      File series = folder(study, 'S', data.getString(Tag.SeriesInstanceUID, ""));
      return next(series, 'I');
    }

    private File folder(File parent, char letter, String key) {
      return folders.computeIfAbsent(parent.getPath() + '|' + key, k -> next(parent, letter));
    }

    /** The next name in the folder that no file has yet (an earlier export's files stay). */
    private File next(File parent, char letter) {
      File file;
      do {
        // Numbers start at 1 and skip names already on disk. With P0000001 left by an earlier
        // export, a new patient gets P0000002, so earlier folders are never merged into. "%c%07d"
        // yields eight characters.
        file = new File(parent, String.format("%c%07d", letter, counts.merge(parent, 1, Integer::sum)));
      } while (file.exists());
      return file;
    }
  }
}
