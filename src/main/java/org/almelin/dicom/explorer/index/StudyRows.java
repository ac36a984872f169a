package org.almelin.dicom.explorer.index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The visible, collapsible rows of the study view. One pure place that turns the grouped patients
 * into the exact sequence of rows the tree paints.
 *
 * <p>A patient with a single study collapses onto that study's own row; a merged patient nests its
 * studies behind one row per source.
 */
public final class StudyRows {

  /** One visible row: a patient header, a source header or a study. */
  public sealed interface Row permits PatientRow, SourceRow, StudyRow {
    PatientGrouper.PatientGroup patient();

    int level();
  }

  /** A patient header; {@code matching} counts how many of its studies pass the filter. */
  public record PatientRow(PatientGrouper.PatientGroup patient, boolean open, int matching)
      implements Row {
    @Override
    public int level() {
      return 0;
    }
  }

  /** A source-folder header inside a merged patient. */
  public record SourceRow(PatientGrouper.PatientGroup patient, PatientGrouper.SourceGroup source)
      implements Row {
    @Override
    public int level() {
      return 1;
    }
  }

  /** A study. Nested one level deeper when behind its source row. */
  public record StudyRow(
      PatientGrouper.PatientGroup patient,
      PatientGrouper.SourceGroup source,
      StudyEntry study,
      int level,
      boolean passes,
      boolean unchecked)
      implements Row {}

  /** The columns a click can sort by. */
  public enum SortBy {
    NAME,
    MRN,
    DATE,
    STUDY,
    MODALITY,
    IMAGES,
    WHERE
  }

  /** A column sort and its direction. */
  public record Sort(SortBy by, boolean ascending) {

    public static final Sort DEFAULT = new Sort(SortBy.DATE, false);

    /** Click a column: a new column starts ascending, the same one flips direction. */
    public Sort clicked(SortBy column) {
      // The same column flips direction and a new column starts ascending. For example, from
      // DEFAULT (DATE, descending), clicking DATE gives ascending and clicking NAME gives NAME
      // ascending.
      return new Sort(column, column != by || !ascending);
    }
  }

  private StudyRows() {}

  /**
   * Flattens the groups into rows. Only patients with at least one passing study are listed; among
   * them the chosen column sort applies, with the name and then the id as tie-breaks. {@code isOpen}
   * decides which expanded groups list their studies; {@code isMerged} never changes a single row,
   * it only nests.
   */
  public static List<Row> build(
      List<PatientGrouper.PatientGroup> patients,
      Predicate<StudyEntry> passes,
      Predicate<String> isOpen,
      Sort sort) {
    List<PatientRow> listed = new ArrayList<>();
    for (var p : patients) {
      // Counts passing studies; a patient with none gets no row at all.
      int matching = (int) p.studies().stream().filter(passes).count();
      if (matching > 0) {
        listed.add(new PatientRow(p, isOpen.test(p.id()), matching));
      }
    }
    // Only patient rows are sorted; source and study rows keep the order the groups already have.
    listed.sort(comparator(sort));
    List<Row> rows = new ArrayList<>();
    for (var row : listed) {
      var p = row.patient();
      if (isSingle(p)) {
        // one patient, one study - the study answers for its patient.
        var only = p.sources().getFirst();
        // The row is marked passing and checked without testing them, and sits at level 0 in place
        // of the patient header.
        rows.add(new StudyRow(p, only, only.studies().getFirst(), 0, true, false));
        continue;
      }
      rows.add(row);
      if (!row.open()) {
        continue;
      }
      for (var source : p.sources()) {
        // A merged patient gets a source header per source and its studies sit at level 2;
        // otherwise studies sit at level 1 directly under the patient.
        if (p.isMerged()) {
          rows.add(new SourceRow(p, source));
        }
        for (var s : source.studies()) {
          rows.add(
              new StudyRow(
                  p, source, s, p.isMerged() ? 2 : 1, passes.test(s),
                  source.unchecked().contains(s.studyUid())));
        }
      }
    }
    return rows;
  }

  /**
   * One patient with one study answers for the whole patient and shows as a single line.
   *
   * <p>A merged patient never is one: its source lines are always shown.
   */
  public static boolean isSingle(PatientGrouper.PatientGroup p) {
    return !p.isMerged() && p.studyCount() == 1;
  }

  private static Comparator<PatientRow> comparator(Sort sort) {
    Comparator<PatientRow> comparator =
        switch (sort.by()) {
          case NAME -> Comparator.comparing(r -> PatientMatcher.normalize(r.patient().name()));
          // Identifiers are compared normalized like names.
          case MRN -> Comparator.comparing(r -> PatientMatcher.normalize(r.patient().mrn()));
          case DATE -> Comparator.comparing(r -> r.patient().newestDate());
          case STUDY -> Comparator.comparing(r -> text(newest(r).studyDescription()));
          case MODALITY -> Comparator.comparing(r -> text(newest(r).modalities()));
          // Sums images over all the patient's studies, including those the filter hides.
          case IMAGES -> Comparator.comparingInt(StudyRows::images);
          case WHERE -> Comparator.comparing(r -> where(newest(r)));
        };
    if (!sort.ascending()) {
      // Only the chosen column is reversed; the name and id tie-breaks below stay ascending in
      // both directions.
      comparator = comparator.reversed();
    }
    // Ties fall back to the normalized name, then to the patient id.
    return comparator
        .thenComparing(r -> PatientMatcher.normalize(r.patient().name()))
        .thenComparing(r -> r.patient().id());
  }

  /** The patient's first listed study, which the study columns sort by. */
  private static StudyEntry newest(PatientRow r) {
    // A listed patient has at least one matching study, so this list is never empty here.
    return r.patient().studies().getFirst();
  }

  private static int images(PatientRow r) {
    return r.patient().studies().stream().mapToInt(StudyEntry::imageCount).sum();
  }

  private static String where(StudyEntry s) {
    // A study with no places sorts as an empty string.
    return s.places().isEmpty() ? "" : s.places().getFirst();
  }

  private static String text(String value) {
    // Null becomes an empty string so the comparator never meets null.
    return value == null ? "" : PatientMatcher.normalize(value);
  }
}
