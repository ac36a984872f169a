/*
 * Builds the Swing side of patient merging: the action buttons in a patient's details panel, the
 * merge comparison dialog, the confirmations for separate, undo, number change and "not the same",
 * and a list of merged groups with their history. Every change goes through write(), which hands
 * an action to one shared MergeWorker, shows a wait cursor and switches off the buttons in the
 * panel last filled by fillActions until the worker calls back. Buttons are enabled only when
 * usable() holds: the log is not distrusted and no write is pending. Numbers held by other
 * patients are checked twice: from the current patient list before a dialog closes, and again
 * through a supplier read on the event dispatch thread when the write itself runs.
 */
package org.almelin.dicom.explorer.index;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.almelin.core.api.gui.util.GuiExecutor;
import org.almelin.dicom.explorer.Messages;

/**
 * The merging interface: the buttons on a patient, the search for another patient, the comparison
 * table, and the list that shows what has been merged with undo and history.
 *
 * <p>A merge, separate or other change is appended to the merge log on a background thread. If the
 * log refuses the write, the user is told and nothing changes.
 */
final class PatientMergeUi {

  /** Client property holding the number behind a radio button. */
  private static final String NUMBER = "ao.merge.number";

  /**
   * MAX_SUGGESTIONS caps the suggestions shown in the details panel; MAX_FOUND caps the candidate
   * list in the merge dialog, both for suggestions and for typed searches.
   */
  private static final int MAX_SUGGESTIONS = 5;
  private static final int MAX_FOUND = 50;
  /**
   * Used by historyText to show event times in the system zone; Locale.ROOT keeps the output
   * independent of the user's default locale.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ROOT);

  /**
   * Dialogs are shown over this component, its window parents the merge dialog, and its cursor is
   * the one switched to waiting during a write.
   */
  private final JComponent owner;
  private final PatientIndexService service;
  /**
   * Read afresh on every number check, so the check sees the latest patient list rather than the
   * one captured when a panel or dialog was built.
   */
  private final Supplier<List<PatientGrouper.PatientGroup>> current;
  private final MergeWorker worker;

  /**
   * The panel the buttons are on, while one patient is open in the details window. Its buttons are
   * switched off while a write is pending.
   */
  private JPanel actions;

  PatientMergeUi(
      JComponent owner,
      PatientIndexService service,
      Supplier<List<PatientGrouper.PatientGroup>> current) {
    this.owner = owner;
    this.service = service;
    this.current = current;
    // One worker per UI, so pending() covers every write started from any dialog of this instance;
    // GuiExecutor::execute is the second argument handed to it.
    this.worker = new MergeWorker(service.mergeIo(), GuiExecutor::execute);
  }

  private MergeLog log() {
    return service.merges();
  }

  /**
   * Both conditions disable buttons, but buttons are only given this value when they are built, so
   * a panel built during a pending write stays disabled until it is filled again.
   */
  private boolean usable() {
    return log().health() != MergeLog.Health.DISTRUSTED && !worker.pending();
  }

  /**
   * Runs an append off the screen. While it is pending, the wait cursor is shown and the action
   * buttons are switched off. A refused append is reported, and the index is refreshed afterwards.
   *
   * <p>{@code parent} is the component the refusal is shown over.
   */
  private void write(Component parent, MergeWorker.Action action, Consumer<Boolean> done) {
    // The callback receives null when the append succeeded, or the refusal exception otherwise;
    // done is told true only for the null case.
    boolean started =
        worker.run(
            action,
            refusal -> {
              // The cursor is reset before the refusal dialog, so the wait cursor does not stay
              // over the owner while that modal dialog waits.
              owner.setCursor(null);
              done.accept(refusal == null);
              if (refusal != null) {
                refused(parent, refusal);
              }
              // Runs after success and refusal alike; on a refusal refused() has already called it
              // once.
              service.mergesChanged();
            });
    // The second check keeps the wait cursor and disabled buttons from being applied when the
    // write is no longer pending by the time run() returns; nothing in this class switches these
    // buttons back on, new ones come only from fillActions.
    if (started && worker.pending()) {
      owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Null until fillActions has run; the merge dialog switches off its own button in merge().
      if (actions != null) {
        for (Component c : actions.getComponents()) {
          c.setEnabled(false);
        }
      }
    }
  }

  /**
   * Shorthand that shows any refusal over the owner and ignores whether the append was recorded.
   */
  private void write(MergeWorker.Action action) {
    write(owner, action, ignored -> {});
  }

  /**
   * Without arguments the pattern is returned as it is, so a text containing apostrophes or braces
   * is not subjected to MessageFormat's quoting rules.
   */
  private static String text(String key, Object... args) {
    String pattern = Messages.getString(key);
    return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
  }

  /** "Unknown" for an empty value, so the comparison table never shows a blank cell. */
  static String orUnknown(String value) {
    // A present value is stripped: "  Doe " becomes "Doe", while null or "   " becomes the
    // "unknown" text.
    return value == null || value.isBlank() ? Messages.getString("index.unknown") : value.strip();
  }

  /** Why something is being offered, in plain words. */
  static String describe(PatientSuggester.Match match) {
    // Message keys are formed from enum constant names, so a new strength or note constant needs a
    // matching key; the strength comes first, then each note, joined by spaces.
    StringJoiner words = new StringJoiner(" ");
    words.add(text("merge.strength." + match.strength().name()));
    for (PatientSuggester.Note note : match.notes()) {
      words.add(text("merge.note." + note.name()));
    }
    return words.toString();
  }

  /** One captured row, readable: hospital, patient number, issuer, what was recorded. */
  static String sourceLine(MergeState.Source s) {
    // The issuer is added in parentheses only when present: number "123" with issuer " X " gives
    // "123 (X)", and a blank number with that issuer gives the unknown text followed by " (X)".
    String issuer =
        s.issuer() == null || s.issuer().isBlank() ? "" : " (" + s.issuer().strip() + ")";
    return text(
        "merge.source.line",
        orUnknown(s.institution()),
        orUnknown(s.mrn()) + issuer,
        orUnknown(PatientMatcher.displayName(s.name())));
  }

  /** One patient, described from their first capture: name, number, birth date. */
  private static String patientLine(PatientGrouper.PatientGroup p) {
    // getFirst requires at least one source; a group with none would throw NoSuchElementException.
    MergeState.Source first = p.sources().getFirst().identity();
    return text(
        "merge.patient.line",
        orUnknown(PatientMatcher.displayName(p.name())),
        orUnknown(p.mrn()),
        orUnknown(PatientMatcher.displayDate(first.birthDate())));
  }

  /** The record of everything that has been done to a patient, with dates and who did it. */
  static String historyText(List<MergeState.Event> events) {
    StringBuilder out = new StringBuilder();
    for (MergeState.Event e : events) {
      // Starts as the stored text, so a time that is not an ISO-8601 instant is shown exactly as
      // recorded instead of failing the whole history.
      String when = e.time();
      try {
        when = WHEN.format(Instant.parse(e.time()).atZone(ZoneId.systemDefault()));
      } catch (DateTimeParseException ignored) {
        // shown as recorded
      }
      // Each event becomes one line of time, user, host and event text, followed by its sources
      // indented four spaces and a blank line; stripTrailing drops the blank lines after the last
      // event, and an empty list gives "".
      out.append(
          text(
              "merge.history.line",
              when,
              orUnknown(e.user()),
              orUnknown(e.host()),
              text(eventKey(e), e.mrn(), e.note())));
      for (MergeState.Source s : e.sources()) {
        out.append("\n    ").append(sourceLine(s));
      }
      out.append("\n\n");
    }
    return out.toString().stripTrailing();
  }

  private static String eventKey(MergeState.Event e) {
    // isBlank is only reached for SEPARATE events, so only those need a non-null number; a
    // separation that assigned a number uses the "_MRN" variant of the message.
    boolean renumbered = e.type() == MergeState.Type.SEPARATE && !e.mrn().isBlank();
    return "merge.event." + e.type().name() + (renumbered ? "_MRN" : "");
  }

  /** A handful of patients named plainly, with the rest counted. */
  static String linesOf(List<PatientGrouper.PatientGroup> patients) {
    StringJoiner lines = new StringJoiner("\n");
    // The limit of five is written here directly, apart from MAX_SUGGESTIONS; seven patients give
    // five lines and a "more" line counting 2.
    patients.stream().limit(5).forEach(p -> lines.add(patientLine(p)));
    if (patients.size() > 5) {
      lines.add(text("merge.more", patients.size() - 5));
    }
    return lines.toString();
  }

  /**
   * The studies taken out of one patient, explained both on the patient they came from and on the
   * patient they were left with.
   */
  static List<String> takenOutNotes(PatientGrouper.PatientGroup p) {
    List<String> notes = new ArrayList<>();
    // cameFrom holds studies shown on this patient that were taken from another one, described
    // with that patient's first captured name and number.
    for (PatientGrouper.TakenOut t : p.cameFrom()) {
      notes.add(
          text(
              "merge.takenOut.here",
              PatientMatcher.displayDate(t.study().studyDate()),
              orUnknown(
                  PatientMatcher.displayName(t.from().sources().getFirst().name())),
              t.from().mrn(),
              sourceLine(t.confirmed()),
              text("merge.takenOut.why." + t.why().name())));
    }
    // takenOut holds studies taken out of this patient, described with the study's own name,
    // identifier, birth date and hospital.
    for (PatientGrouper.TakenOut t : p.takenOut()) {
      notes.add(
          text(
              "merge.takenOut.left",
              PatientMatcher.displayDate(t.study().studyDate()),
              sourceLine(t.confirmed()),
              orUnknown(t.study().displayName()),
              orUnknown(t.study().patientId()),
              orUnknown(PatientMatcher.displayDate(t.study().birthDate())),
              text("merge.takenOut.why." + t.why().name()),
              orUnknown(t.study().institution())));
    }
    return notes;
  }

  /** Fills the details window for the patient the user has selected. */
  void fillActions(JPanel panel, StudyRows.Row row, List<PatientGrouper.PatientGroup> all) {
    // Single column filling the width; the panel is remembered so write() can switch off its
    // buttons while an append is pending.
    panel.setLayout(new MigLayout("wrap 1, fillx, ins 0, gapy 6lp", "[grow,fill]"));
    this.actions = panel;
    PatientGrouper.PatientGroup p = row.patient();
    // Read once, so every button in this panel shares the same state for as long as the panel
    // lives.
    boolean usable = usable();

    if (!usable) {
      // Shown whenever usable() is false, with the log's file and its good copy as message
      // arguments.
      panel.add(note(text("merge.distrusted", log().file(), log().goodCopy())), "wmin 0");
    }
    // other patients known by the same number, when a merge is involved
    List<PatientGrouper.PatientGroup> sameNumber =
        PatientGrouper.othersWithNumber(p.mrn(), all, Set.of(p.id())).stream()
            .filter(other -> p.isMerged() || other.isMerged())
            .toList();
    if (!sameNumber.isEmpty()) {
      panel.add(note(text("merge.mrn.shared", p.mrn(), linesOf(sameNumber))), "wmin 0");
    }
    // studies taken out of or left with this patient
    for (String explanation : takenOutNotes(p)) {
      panel.add(note(explanation), "wmin 0");
    }
    // sources not yet marked as checked
    if (p.hasUnchecked()) {
      panel.add(note(text("merge.unchecked.text")), "wmin 0");
      panel.add(button("merge.unchecked.done", usable, () -> markChecked(p)));
    }
    panel.add(button("merge.action", usable, () -> openMerge(p, null, all)));
    if (p.isMerged()) {
      panel.add(button("merge.mrn.change", usable, () -> changeMrn(p)));
      // Separate is offered only when the selected row is a source row, since it needs that
      // source's key.
      if (row instanceof StudyRows.SourceRow source) {
        panel.add(button("merge.separate", usable, () -> separate(p, source.source())));
      }
      // With earlier merges behind this one, undo restores them, and separating everything is
      // offered as well.
      boolean earlier = !MergeState.undoPlan(p.merged()).isEmpty();
      panel.add(
          button(
              earlier ? "merge.undoLast" : "merge.undo",
              usable,
              () -> undo(p.merged(), () -> {})));
      if (earlier) {
        panel.add(
            button("merge.separateAll", usable, () -> separateAll(p.merged())));
      }
      // Enabled even when the log is distrusted or a write is pending, because it only reads the
      // log state.
      panel.add(button("merge.history", true, () -> showHistory(p.merged().id())));
    }

    // A suggestion only leads to the comparison, or to marking the two as not the same.
    List<PatientSuggester.Suggestion> suggestions = PatientSuggester.suggest(p, all, log().state());
    if (!suggestions.isEmpty()) {
      JLabel title = new JLabel(text("merge.suggest.title"));
      panel.add(title, "gaptop 8lp");
      for (PatientSuggester.Suggestion s :
          suggestions.subList(0, Math.min(MAX_SUGGESTIONS, suggestions.size()))) {
        panel.add(note(patientLine(s.patient()) + "\n" + describe(s.match())), "wmin 0");
        JPanel buttons =
            new JPanel(new MigLayout("ins 0, fillx", "[grow,fill][grow,fill]"));
        buttons.setOpaque(false);
        buttons.add(
            button("merge.suggest.compare", usable, () -> openMerge(p, s.patient(), all)));
        buttons.add(button("merge.suggest.notSame", usable, () -> notSame(p, s.patient())));
        panel.add(buttons);
      }
      panel.add(note(text("merge.suggest.caution")), "wmin 0");
    }
  }

  /**
   * Uses StudiesHome.valueArea so notes look like the other value areas of the details panel.
   */
  private static JTextArea note(String text) {
    JTextArea area = StudiesHome.valueArea();
    area.setText(text);
    return area;
  }

  private static JButton button(String key, boolean enabled, Runnable action) {
    JButton b = new JButton(text(key));
    b.setEnabled(enabled);
    b.addActionListener(event -> action.run());
    return b;
  }

  private void openMerge(
      PatientGrouper.PatientGroup base,
      PatientGrouper.PatientGroup other,
      List<PatientGrouper.PatientGroup> all) {
    // The dialog is application-modal, so setVisible blocks here until the dialog is disposed.
    MergeDialog dialog =
        new MergeDialog(SwingUtilities.getWindowAncestor(owner), base, other, all);
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
  }

  private boolean confirm(String message) {
    // Cancel is the initial option, so pressing Enter does not confirm; closing the dialog returns
    // -1, which counts as not confirmed, and only index 0 confirms.
    Object[] options = {text("merge.confirm.yes"), text("merge.cancel")};
    return JOptionPane.showOptionDialog(
            owner,
            message,
            text("merge.title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[1])
        == 0;
  }

  private void refused(Component parent, MergeLog.RefusedException e) {
    // The message key is chosen by the refusal's enum name and is given the log file as its
    // argument.
    JOptionPane.showMessageDialog(
        parent,
        text("merge.refused." + e.refusal().name(), log().file()),
        text("merge.title"),
        JOptionPane.WARNING_MESSAGE);
    service.mergesChanged();
  }

  private void markChecked(PatientGrouper.PatientGroup p) {
    write(
        () -> {
          // Built inside the action, so it is collected when the worker runs it, from the group
          // captured when the button was clicked; sources with nothing unchecked are left out.
          Map<SourceKey, Set<String>> seen = new LinkedHashMap<>();
          for (PatientGrouper.SourceGroup s : p.sources()) {
            if (!s.unchecked().isEmpty()) {
              seen.put(s.key(), s.unchecked());
            }
          }
          log().checked(p.merged(), seen);
        });
  }

  private void separate(PatientGrouper.PatientGroup p, PatientGrouper.SourceGroup source) {
    // When the log says the group needs another number after the separation, it is chosen in
    // the same dialog and written with the separation.
    String question = text("merge.separate.confirm", sourceLine(source.identity()));
    // Stays null when the log says no new number is needed, and is passed to separate() as such.
    String newMrn = null;
    Set<String> inside = Set.of(p.id());
    // A null reason means no number is needed; MRN_NEEDED and any other refusal pick different
    // explanations in the dialog.
    MergeLog.Refusal reason =
        MergeLog.separateNeedsNumber(log().state(), p.merged(), source.key(), elsewhere(inside));
    if (reason != null) {
      // The number the group keeps after the separation, shown in the explanation.
      String after = MergeState.numberAfterSeparate(p.merged(), source.key()).strip();
      // The chooser withholds the numbers the leaving source may not take; its change callback
      // does nothing because this dialog has no button to enable.
      Set<String> notOffered = numbersNotOffered(p.merged(), source.key());
      MrnChooser chooser = new MrnChooser(List.of(p), notOffered, () -> {});
      JPanel panel = new JPanel(new BorderLayout(0, 8));
      JTextArea why =
          new JTextArea(
              question
                  + "\n\n"
                  + text(
                      reason == MergeLog.Refusal.MRN_NEEDED
                          ? "merge.separate.mrn"
                          : "merge.separate.mrn.back",
                      after),
              6,
              48);
      why.setEditable(false);
      why.setLineWrap(true);
      why.setWrapStyleWord(true);
      why.setOpaque(false);
      panel.add(why, BorderLayout.NORTH);
      panel.add(chooser, BorderLayout.CENTER);
      Object[] options = {text("merge.separate.do"), text("merge.cancel")};
      // Cancel, closing the dialog, or a number another patient already holds all return without
      // writing anything.
      if (JOptionPane.showOptionDialog(
              owner,
              panel,
              text("merge.separate"),
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[1])
              != 0
          || !numberAccepted(chooser.chosen(), List.of(p))) {
        return;
      }
      newMrn = chooser.chosen();
    } else if (!confirm(question)) {
      return;
    }
    // Copied into an effectively final local so the lambda can capture it, since newMrn is
    // assigned twice.
    String number = newMrn;
    // The check before the dialog used the numbers held then; the write receives a supplier so it
    // sees the numbers held when it actually runs.
    write(() -> log().separate(p.merged(), source.key(), number, elsewhereAtWrite(inside)));
  }

  private void undo(MergeState.Merged merged, Runnable after) {
    if (confirm(undoQuestion(merged))) {
      // Created before the write so the merged group's own id is excluded from the numbers
      // checked.
      Supplier<Set<String>> elsewhere = elsewhereAtWrite(Set.of(merged.id()));
      // The done callback ignores the outcome, so after runs on success and refusal alike.
      write(
          owner,
          () -> log().undoLastMerge(merged, elsewhere),
          done -> after.run());
    }
  }

  /** What an undo will leave behind, said before it is asked to confirm. */
  static String undoQuestion(MergeState.Merged merged) {
    // With no earlier groups to restore, the question simply lists all sources; otherwise each
    // restored group is listed with its number and indented sources, followed by the sources left
    // alone.
    List<MergeState.Merged> restored = MergeState.undoPlan(merged);
    if (restored.isEmpty()) {
      return text("merge.undo.confirm", linesOfSources(merged.sources()));
    }
    StringJoiner again = new StringJoiner("\n");
    for (MergeState.Merged g : restored) {
      again.add(text("merge.undoLast.group", g.mrn()));
      g.sources().forEach(s -> again.add("    " + sourceLine(s)));
    }
    List<MergeState.Source> alone = MergeState.aloneAfterUndo(merged);
    return text(
        "merge.undoLast.confirm",
        again.toString(),
        alone.isEmpty() ? text("merge.undoLast.none") : linesOfSources(alone));
  }

  private static String linesOfSources(List<MergeState.Source> sources) {
    StringJoiner lines = new StringJoiner("\n");
    sources.forEach(s -> lines.add(sourceLine(s)));
    return lines.toString();
  }

  private void separateAll(MergeState.Merged merged) {
    // Reuses the plain undo question listing every source, then dissolves the whole group in one
    // write.
    if (confirm(text("merge.undo.confirm", linesOfSources(merged.sources())))) {
      write(() -> log().dissolve(merged));
    }
  }

  private void notSame(PatientGrouper.PatientGroup a, PatientGrouper.PatientGroup b) {
    if (confirm(text("merge.notSame.confirm", patientLine(a), patientLine(b)))) {
      // The source lists are taken before the write, and every pair is marked: two sources against
      // three give six notSame calls inside one action.
      List<MergeState.Source> mine = a.toMerge();
      List<MergeState.Source> theirs = b.toMerge();
      write(
          () -> {
            for (MergeState.Source x : mine) {
              for (MergeState.Source y : theirs) {
                log().notSame(x, y);
              }
            }
          });
    }
  }

  private void changeMrn(PatientGrouper.PatientGroup p) {
    // Nothing is excluded here, because the patient keeps all its sources; an empty choice or
    // Cancel writes nothing.
    MrnChooser chooser = new MrnChooser(List.of(p), Set.of(), () -> {});
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.add(new JLabel(text("merge.mrn.change.text", p.mrn())), BorderLayout.NORTH);
    panel.add(chooser, BorderLayout.CENTER);
    if (JOptionPane.showConfirmDialog(
                owner,
                panel,
                text("merge.mrn.change"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE)
            == JOptionPane.OK_OPTION
        && !chooser.chosen().isEmpty()
        && numberAccepted(chooser.chosen(), List.of(p))) {
      String number = chooser.chosen();
      // The patient's own id is excluded so its current number does not count as held elsewhere.
      write(() -> log().setMrn(p.merged(), number, elsewhereAtWrite(Set.of(p.id()))));
    }
  }

  /** Refuses a number another patient is already known by, before anything is written. */
  private boolean numberAccepted(String number, List<PatientGrouper.PatientGroup> inside) {
    // Read from current at call time, excluding the given patients by id, so a merge of two
    // patients may take either one's number.
    List<PatientGrouper.PatientGroup> others =
        PatientGrouper.othersWithNumber(number, current.get(), idsOf(inside));
    if (others.isEmpty()) {
      return true;
    }
    JOptionPane.showMessageDialog(
        owner,
        text("merge.mrn.other", number, linesOf(others)),
        text("merge.title"),
        JOptionPane.WARNING_MESSAGE);
    return false;
  }

  private static Set<String> idsOf(List<PatientGrouper.PatientGroup> patients) {
    Set<String> ids = new LinkedHashSet<>();
    patients.forEach(p -> ids.add(p.id()));
    return ids;
  }

  /** The numbers held by the patients other than the given ones. */
  private Set<String> elsewhere(Set<String> insideIds) {
    // Reads the current patient list, so it must run on the event dispatch thread like the rest of
    // the Swing state.
    return PatientGrouper.numbersOutside(current.get(), insideIds);
  }

  /**
   * The numbers held outside the given patients, read when the write runs. The list is always
   * read on the event dispatch thread, waiting for it when called from another thread.
   */
  private Supplier<Set<String>> elsewhereAtWrite(Set<String> insideIds) {
    // On the event dispatch thread the list is read directly; from the worker, invokeAndWait
    // blocks until the dispatch thread has read it, so the list is never read concurrently with
    // Swing updates.
    return () -> {
      if (SwingUtilities.isEventDispatchThread()) {
        return elsewhere(insideIds);
      }
      AtomicReference<Set<String>> numbers = new AtomicReference<>();
      try {
        SwingUtilities.invokeAndWait(() -> numbers.set(elsewhere(insideIds)));
      } catch (InterruptedException e) {
        // The interrupt flag is restored before wrapping, so code further up the worker thread can
        // still see it.
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw new IllegalStateException(e);
      }
      return numbers.get();
    };
  }

  /** The numbers a source may not simply take along when it leaves its group. */
  static Set<String> numbersNotOffered(MergeState.Merged merged, SourceKey leaving) {
    Set<String> numbers = new LinkedHashSet<>();
    // The number the group keeps after the separation; the leaving source cannot take it along.
    numbers.add(MergeState.numberAfterSeparate(merged, leaving).strip());
    // Its own number is held back too when only the leaving source carries it
    String own = merged.source(leaving).map(s -> orEmpty(s.mrn())).orElse("");
    if (MergeState.isOnlyTheLeavingSourcesNumber(merged, leaving, own)) {
      numbers.add(own);
    }
    // Removes the blank entry that a missing or blank number leaves behind, so blank is never
    // passed as an exclusion.
    numbers.remove("");
    return numbers;
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value.strip();
  }

  private void showHistory(String patientId) {
    // Shows only the events recorded for this patient id, formatted by historyText.
    showText(
        text("merge.history"), historyText(log().state().eventsOf(patientId)));
  }

  private void showText(String title, String body) {
    JTextArea area = new JTextArea(body, 16, 64);
    area.setEditable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    JOptionPane.showMessageDialog(owner, new JScrollPane(area), title, JOptionPane.PLAIN_MESSAGE);
  }

  /** The list of what has been merged, with undo and a history per patient. */
  void showMergedPatients(List<PatientGrouper.PatientGroup> all) {
    DefaultListModel<MergeState.Merged> model = new DefaultListModel<>();
    // Filled once from the log state when the list opens; only the undo callback reloads it
    // afterwards.
    log().state().merged().forEach(model::addElement);
    JList<MergeState.Merged> list = new JList<>(model);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setVisibleRowCount(10);
    list.setCellRenderer(
        new DefaultListCellRenderer() {
          @Override
          public Component getListCellRendererComponent(
              JList<?> l, Object v, int index, boolean selected, boolean focus) {
            MergeState.Merged m = (MergeState.Merged) v;
            // Sums the study counts of the groups in all whose id equals the merged group's id,
            // giving 0 when that group is not in the list passed in.
            int here =
                all.stream()
                    .filter(p -> p.id().equals(m.id()))
                    .mapToInt(PatientGrouper.PatientGroup::studyCount)
                    .sum();
            String label =
                text(
                    "merge.list.line",
                    orUnknown(
                        PatientMatcher.displayName(m.sources().getFirst().name())),
                    m.mrn(),
                    m.sources().size(),
                    here);
            // The formatted label is handed to the default renderer, so selection colours and
            // focus stay as usual.
            return super.getListCellRendererComponent(l, label, index, selected, focus);
          }
        });

    JButton history = new JButton(text("merge.history"));
    history.addActionListener(
        e -> {
          if (list.getSelectedValue() != null) {
            showHistory(list.getSelectedValue().id());
          }
        });
    JButton undo = new JButton(text("merge.undo"));
    // Decided once when the list opens; it is not updated while the list stays open.
    undo.setEnabled(usable());
    undo.addActionListener(
        e -> {
          if (list.getSelectedValue() != null) {
            undo(
                list.getSelectedValue(),
                () -> {
                  // Reloads the list from the log state after an undo, whether the undo was
                  // recorded or refused.
                  model.clear();
                  log().state().merged().forEach(model::addElement);
                });
          }
        });
    JButton everything = new JButton(text("merge.history.all"));
    everything.addActionListener(
        e -> showText(text("merge.history.all"), historyText(log().state().events())));
    JPanel buttons = new JPanel();
    buttons.add(history);
    buttons.add(undo);
    buttons.add(everything);

    JPanel panel = new JPanel(new BorderLayout(0, 8));
    // A log that is not usable replaces the intro text with the distrusted message, even when the
    // list itself has entries.
    String top =
        usable()
            ? text(model.isEmpty() ? "merge.list.none" : "merge.list.text")
            : text("merge.distrusted", log().file(), log().goodCopy());
    JTextArea head = new JTextArea(top, 3, 56);
    head.setEditable(false);
    head.setLineWrap(true);
    head.setWrapStyleWord(true);
    head.setOpaque(false);
    panel.add(head, BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(list);
    scroll.setPreferredSize(new Dimension(620, 220));
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    JOptionPane.showMessageDialog(
        owner, panel, text("merge.list.title"), JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Where the merged patient's number is chosen: one of the numbers the patients already carry,
   * or one typed by the user.
   */
  private static final class MrnChooser extends JPanel {
    private final ButtonGroup group = new ButtonGroup();
    private final List<JRadioButton> known = new ArrayList<>();
    /**
     * Selecting this button means chosen() returns the typed text instead of a listed number.
     */
    private final JRadioButton other = new JRadioButton(text("merge.mrn.typed"));
    private final JTextField typed = new JTextField(14);

    MrnChooser(
        List<PatientGrouper.PatientGroup> patients, Set<String> excluded, Runnable changed) {
      super(new MigLayout("wrap 1, ins 0, gapy 2lp"));
      add(new JLabel(text("merge.mrn.choose")));
      // Maps each stripped number to its label in insertion order; putIfAbsent keeps the first
      // label, so the merged group's current number comes before source numbers, and number 123
      // seen at hospitals A and B gives one button labelled with A.
      Map<String, String> numbers = new LinkedHashMap<>();
      for (PatientGrouper.PatientGroup p : patients) {
        if (p.isMerged()) {
          numbers.putIfAbsent(p.mrn().strip(), text("merge.mrn.choice.now", p.mrn().strip()));
        }
        for (PatientGrouper.SourceGroup s : p.sources()) {
          String number = orEmpty(s.identity().mrn());
          String hospital = orEmpty(s.identity().institution());
          numbers.putIfAbsent(
              number,
              text(
                  "merge.mrn.choice",
                  number,
                  hospital.isEmpty() ? text("merge.row.hospital.unknown") : hospital));
        }
      }
      // Blank numbers are never offered, then the caller's exclusions are removed.
      numbers.remove("");
      // numbers the caller does not want offered
      excluded.forEach(numbers::remove);
      for (Map.Entry<String, String> number : numbers.entrySet()) {
        JRadioButton b = new JRadioButton(number.getValue());
        // The bare number is stored on the button, since its text is a formatted label; chosen()
        // reads it back.
        b.putClientProperty(NUMBER, number.getKey());
        b.addActionListener(event -> changed.run());
        group.add(b);
        known.add(b);
        add(b);
      }
      // Joining the same group means selecting the typed option deselects every listed number.
      group.add(other);
      other.addActionListener(
          event -> {
            typed.requestFocusInWindow();
            changed.run();
          });
      JPanel line = new JPanel(new MigLayout("ins 0"));
      line.add(other);
      line.add(typed);
      add(line);
      typed
          .getDocument()
          .addDocumentListener(
              new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                  // Typing selects the typed option so the text counts, while deleting leaves the
                  // selection alone; an emptied field then makes chosen() return "".
                  other.setSelected(true);
                  changed.run();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                  changed.run();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                  changed.run();
                }
              });
      add(new JLabel(text("merge.mrn.hint")));
    }

    /** The number the user chose, or empty when none is. */
    String chosen() {
      // With nothing selected in the group, the stream finds no button and "" is returned.
      if (other.isSelected()) {
        return typed.getText().strip();
      }
      return known.stream()
          .filter(AbstractButton::isSelected)
          .map(b -> (String) b.getClientProperty(NUMBER))
          .findFirst()
          .orElse("");
    }
  }

  /**
   * Puts a patient and a candidate side by side and merges them once a number is chosen and the
   * user has confirmed the check.
   */
  private final class MergeDialog extends JDialog {

    /** The patient the merge was opened from. */
    private final transient PatientGrouper.PatientGroup base;

    /**
     * The list passed when the dialog opened; search and suggestions use it, while the number
     * check in merge() reads current instead.
     */
    private final transient List<PatientGrouper.PatientGroup> all;
    private final DefaultListModel<PatientGrouper.PatientGroup> found = new DefaultListModel<>();
    private final JList<PatientGrouper.PatientGroup> candidates = new JList<>(found);
    private final JTextField search = new JTextField();
    /**
     * Every cell is read-only, so the comparison cannot be edited.
     */
    private final DefaultTableModel compare =
        new DefaultTableModel() {
          @Override
          public boolean isCellEditable(int row, int column) {
            return false;
          }
        };
    private final JTextArea conflict = new JTextArea();
    private final JPanel numberHolder = new JPanel(new BorderLayout());
    private final JCheckBox checkedBox = new JCheckBox(text("merge.checked"));
    private final JButton mergeButton = new JButton(text("merge.do"));
    /**
     * Replaced on each candidate change; it is null until showCandidate first runs, which is why
     * enableMerge checks for null.
     */
    private transient MrnChooser chooser;

    MergeDialog(
        Window window,
        PatientGrouper.PatientGroup base,
        PatientGrouper.PatientGroup other,
        List<PatientGrouper.PatientGroup> all) {
      // Application-modal, so openMerge waits until dispose() closes the dialog.
      super(window, text("merge.title"), Dialog.ModalityType.APPLICATION_MODAL);
      this.base = base;
      this.all = all;

      JTextArea warning = wrapped(text("merge.warning"));
      warning.setFont(warning.getFont().deriveFont(Font.BOLD));
      conflict.setEditable(false);
      conflict.setLineWrap(true);
      conflict.setWrapStyleWord(true);
      conflict.setOpaque(false);

      candidates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      candidates.setCellRenderer(
          new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                JList<?> l, Object v, int index, boolean selected, boolean focus) {
              return super.getListCellRendererComponent(
                  l, patientLine((PatientGrouper.PatientGroup) v), index, selected, focus);
            }
          });
      // Every selection change rebuilds the comparison, the conflict notes and the number chooser.
      candidates.addListSelectionListener(e -> showCandidate());
      // Each edit of the search text reruns find().
      search
          .getDocument()
          .addDocumentListener(
              new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                  find();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                  find();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                  find();
                }
              });
      checkedBox.addActionListener(e -> enableMerge());
      mergeButton.addActionListener(e -> merge());
      JButton cancel = new JButton(text("merge.cancel"));
      cancel.addActionListener(e -> dispose());

      JPanel left = new JPanel(new MigLayout("wrap 1, fill, ins 0", "[grow,fill]", "[][][grow,fill]"));
      left.add(wrapped(text("merge.with", patientLine(base))), "wmin 0");
      left.add(search);
      left.add(new JScrollPane(candidates), "w 260lp, hmin 120lp");
      search.setToolTipText(text("merge.search.tip"));
      search.putClientProperty("JTextField.placeholderText", text("merge.search"));

      JTable table = new JTable(compare);
      table.setRowSelectionAllowed(false);
      table.setFocusable(false);
      table.getTableHeader().setReorderingAllowed(false);
      JPanel right = new JPanel(new MigLayout("wrap 1, fill, ins 0", "[grow,fill]", "[grow,fill][][][]"));
      right.add(new JScrollPane(table), "hmin 150lp, wmin 300lp");
      right.add(conflict, "wmin 0, hidemode 3");
      right.add(numberHolder);
      right.add(checkedBox);

      JPanel buttons = new JPanel(new MigLayout("ins 0, fillx", "push[][]"));
      buttons.add(mergeButton);
      buttons.add(cancel);

      JPanel content =
          new JPanel(new MigLayout("fill, ins 12lp, wrap 2", "[260lp!][grow,fill]", "[][grow,fill][]"));
      content.add(warning, "span 2, growx, wmin 0");
      content.add(left, "grow");
      content.add(right, "grow");
      content.add(buttons, "span 2, growx");
      setContentPane(content);
      // Cancel is the default button, so pressing Enter never merges.
      getRootPane().setDefaultButton(cancel);
      setPreferredSize(new Dimension(940, 600));
      pack();
      // An empty search fills the list with suggestions first, so a given candidate can then be
      // selected in it.
      find();
      if (other != null) {
        candidates.setSelectedValue(other, true);
      }
      // Called directly because the selection listener does not fire when nothing ends up
      // selected, and the base patient must still be shown alone.
      showCandidate();
    }

    private static JTextArea wrapped(String text) {
      JTextArea area = new JTextArea(text);
      area.setEditable(false);
      area.setFocusable(false);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setOpaque(false);
      return area;
    }

    /** The suggestions when nothing is typed, otherwise the patients matching every word. */
    private void find() {
      // The selection is remembered because clearing the model drops it.
      PatientGrouper.PatientGroup selected = candidates.getSelectedValue();
      List<String> words = PatientMatcher.words(search.getText());
      found.clear();
      // With no words, the list is the suggestions for the base, at most MAX_FOUND; with words, a
      // patient other than the base is listed when any one of its studies, prepared with the
      // group's number, matches every word.
      if (words.isEmpty()) {
        PatientSuggester.suggest(base, all, log().state()).stream()
            .limit(MAX_FOUND)
            .forEach(s -> found.addElement(s.patient()));
      } else {
        for (PatientGrouper.PatientGroup p : all) {
          // Once MAX_FOUND patients are listed, the loop still runs but only skips the rest.
          if (found.size() >= MAX_FOUND || p.id().equals(base.id())) {
            continue;
          }
          boolean match =
              p.studies().stream()
                  .anyMatch(s -> PatientMatcher.Prepared.of(s, p.mrn()).matchesAll(words));
          if (match) {
            found.addElement(p);
          }
        }
      }
      // The earlier candidate is kept only if it is still listed; otherwise nothing stays selected
      // and the base is shown alone.
      if (selected != null && found.contains(selected)) {
        candidates.setSelectedValue(selected, true);
      }
    }

    private void showCandidate() {
      PatientGrouper.PatientGroup other = candidates.getSelectedValue();
      // Base sources come first; ofBase is the base's count only when a candidate exists, so
      // column headers can tell the two apart.
      List<PatientGrouper.SourceGroup> sources = new ArrayList<>(base.sources());
      if (other != null) {
        sources.addAll(other.sources());
      }
      fillComparison(sources, other == null ? 0 : base.sources().size());
      // Notes are stacked one per line: the "not the same" mark, file conflicts, sources bound
      // elsewhere, then sex or birth differences.
      String said = other != null && saidNotSame(other) ? text("merge.conflict.notSame") : "";
      if (base.hasConflict() || (other != null && other.hasConflict())) {
        said =
            said.isEmpty()
                ? text("merge.conflict.files")
                : said + "\n" + text("merge.conflict.files");
      }
      // sources of either patient already bound into another merged group
      List<MergeState.Merged> elsewhere = new ArrayList<>();
      if (other != null) {
        elsewhere.addAll(base.boundElsewhere(other));
        elsewhere.addAll(other.boundElsewhere(base));
      }
      for (MergeState.Merged from : elsewhere) {
        String line =
            text(
                "merge.conflict.boundElsewhere",
                orUnknown(PatientMatcher.displayName(from.sources().getFirst().name())),
                from.mrn());
        said = said.isEmpty() ? line : said + "\n" + line;
      }
      String differs = conflictText(sources);
      conflict.setText(
          said.isEmpty() || differs.isEmpty() ? said + differs : said + "\n" + differs);
      // Hidden when empty; its layout hidemode 3 makes the hidden area take no space.
      conflict.setVisible(!conflict.getText().isEmpty());
      // A new chooser drops the earlier choice, and the check box is cleared too, so each
      // candidate must be confirmed again.
      chooser =
          new MrnChooser(
              other == null ? List.of(base) : List.of(base, other), Set.of(), this::enableMerge);
      numberHolder.removeAll();
      numberHolder.add(chooser, BorderLayout.CENTER);
      checkedBox.setSelected(false);
      enableMerge();
      numberHolder.revalidate();
      numberHolder.repaint();
    }

    private boolean saidNotSame(PatientGrouper.PatientGroup other) {
      MergeState state = log().state();
      // True when any source of the base and any source of the candidate were marked as not the
      // same.
      return base.sources().stream()
          .anyMatch(
              x ->
                  other.sources().stream().anyMatch(y -> state.saidNotSame(x.key(), y.key())));
    }

    private void fillComparison(List<PatientGrouper.SourceGroup> sources, int ofBase) {
      List<String> header = new ArrayList<>();
      header.add("");
      // The first column holds row labels; with base sources 2 and candidate sources 1, the
      // headers read this 1, this 2, other 3, and without a candidate every column is "this".
      for (int i = 0; i < sources.size(); i++) {
        header.add(
            text(
                i < ofBase || ofBase == 0 ? "merge.col.this" : "merge.col.other",
                i + 1));
      }
      header.add(text("merge.col.check"));
      // Resetting with empty data replaces both columns and rows before the new rows are added.
      compare.setDataVector(new Object[0][0], header.toArray());
      // Only name, birth date and sex are compared; identifier, issuer, hospital and studies are
      // listed without a verdict.
      addRow("index.col.patient", sources, s -> PatientMatcher.displayName(s.identity().name()), true);
      addRow("index.col.id", sources, s -> s.identity().mrn(), false);
      addRow("merge.col.issuer", sources, s -> s.identity().issuer(), false);
      addRow("merge.col.hospital", sources, s -> s.identity().institution(), false);
      addRow("index.col.birth", sources, s -> PatientMatcher.displayDate(s.identity().birthDate()), true);
      addRow("index.col.sex", sources, s -> s.identity().sex(), true);
      addRow("merge.col.studies", sources, MergeDialog::studiesOf, false);
    }

    private static String studiesOf(PatientGrouper.SourceGroup s) {
      StringJoiner dates = new StringJoiner(", ");
      // Each study gives its date and modalities stripped, joined by commas; a source with no
      // studies shows the empty-source text instead.
      s.studies()
          .forEach(
              e -> dates.add(
                      (PatientMatcher.displayDate(e.studyDate()) + " " + orEmpty(e.modalities())).strip()));
      return s.studies().isEmpty() ? text("merge.source.empty") : dates.toString();
    }

    private void addRow(
        String key,
        List<PatientGrouper.SourceGroup> sources,
        Function<PatientGrouper.SourceGroup, String> value,
        boolean compared) {
      List<Object> row = new ArrayList<>();
      row.add(text(key));
      Set<String> distinct = new LinkedHashSet<>();
      boolean blank = false;
      for (PatientGrouper.SourceGroup s : sources) {
        // A null value becomes "", shown as unknown; distinct collects only normalized non-empty
        // values.
        String v = orEmpty(value.apply(s));
        row.add(orUnknown(v));
        blank |= v.isEmpty();
        if (!v.isEmpty()) {
          distinct.add(PatientMatcher.normalize(v));
        }
      }
      // Only rows marked as compared get a verdict
      String check = "";
      // More than one distinct value gives "differs"; otherwise any blank gives "missing";
      // otherwise "same". Names "DOE" and blank give "missing", and a single source gets no
      // verdict.
      if (compared && sources.size() > 1) {
        check =
            distinct.size() > 1
                ? text("merge.check.differs")
                : blank ? text("merge.check.missing") : text("merge.check.same");
      }
      row.add(check);
      compare.addRow(row.toArray());
    }

    private static String conflictText(List<PatientGrouper.SourceGroup> sources) {
      Set<String> sexes = new LinkedHashSet<>();
      Set<String> births = new LinkedHashSet<>();
      for (PatientGrouper.SourceGroup s : sources) {
        // Only M and F count for the sex check, so other or blank values never raise it; birth
        // dates compare as raw stripped strings.
        String sex = orEmpty(s.identity().sex()).toUpperCase(Locale.ROOT);
        if (sex.equals("M") || sex.equals("F")) {
          sexes.add(sex);
        }
        if (!orEmpty(s.identity().birthDate()).isEmpty()) {
          births.add(orEmpty(s.identity().birthDate()));
        }
      }
      StringJoiner lines = new StringJoiner("\n");
      if (sexes.size() > 1) {
        lines.add(text("merge.conflict.sex"));
      }
      if (births.size() > 1) {
        lines.add(text("merge.conflict.birth"));
      }
      return lines.toString();
    }

    /**
     * The merge button is on only with a usable log, a selected candidate, no conflicts, no
     * sources bound elsewhere, a chosen number and the check box ticked.
     */
    private void enableMerge() {
      // Recomputed on selection change, chooser change and ticking; usable() is read here each
      // time.
      mergeButton.setEnabled(
          usable()
              && candidates.getSelectedValue() != null
              && !base.hasConflict()
              && !candidates.getSelectedValue().hasConflict()
              && base.boundElsewhere(candidates.getSelectedValue()).isEmpty()
              && candidates.getSelectedValue().boundElsewhere(base).isEmpty()
              && chooser != null
              && !chooser.chosen().isEmpty()
              && checkedBox.isSelected());
    }

    private void merge() {
      PatientGrouper.PatientGroup other = candidates.getSelectedValue();
      if (other == null) {
        return;
      }
      // The number is checked again against the current patient list, excluding both patients, in
      // case another patient took it meanwhile.
      if (!numberAccepted(chooser.chosen(), List.of(base, other))) {
        return;
      }
      List<MergeState.Source> sources = new ArrayList<>(base.toMerge());
      sources.addAll(other.toMerge());
      String number = chooser.chosen();
      // The merged groups the two patients already belong to are handed to the log together with
      // their sources.
      List<MergeState.Merged> shown = new ArrayList<>();
      for (PatientGrouper.PatientGroup g : List.of(base, other)) {
        if (g.isMerged()) {
          shown.add(g.merged());
        }
      }
      Supplier<Set<String>> elsewhere = elsewhereAtWrite(idsOf(List.of(base, other)));
      // Switched off at once so a second click cannot start another merge before the worker takes
      // over.
      mergeButton.setEnabled(false);
      // The refusal is shown over this dialog; a recorded merge closes it, a refused one
      // recomputes the merge button.
      write(
          this,
          () -> log().merge(sources, shown, number, elsewhere),
          recorded -> {
            if (recorded) {
              dispose();
            } else {
              enableMerge();
            }
          });
    }
  }
}
