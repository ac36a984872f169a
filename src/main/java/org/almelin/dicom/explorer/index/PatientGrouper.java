package org.almelin.dicom.explorer.index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The three-level view of [StudyEntry]: people → groups of the same origin → studies, newest first. */
public final class PatientGrouper {

    /**
     * Why a study was taken out of the merged person its UID was bound to: an identity conflict in the study
     * itself, another identity, or another hospital than the confirmed source.
     */
    public enum Why { CONFLICT, IDENTITY, HOSPITAL }

    /** A study kept out of the merged group it was bound to, with the confirmed source and the reason. */
    public record TakenOut(StudyEntry study, MergeState.Merged from, MergeState.Source confirmed, Why why) { }

    /** A person as it shows up in the view: its source groups, merged or not. */
    public record PatientGroup(String id, MergeState.Merged merged, List<SourceGroup> sources) {
        public boolean isMerged() { return merged != null; }
        /** All its studies, newest-first (for the flat view). */
        public List<StudyEntry> studies() {
            List<StudyEntry> all = new ArrayList<>();
            sources.forEach(source -> all.addAll(source.studies()));
            all.sort(NEWEST_FIRST);
            return all;
        }
        public int studyCount() { return sources.stream().mapToInt(s -> s.studies().size()).sum(); }
        /** Best-known identity fields for the row header. */
        public String name() { return sources.getFirst().identity().name(); }
        public String mrn() { return merged != null ? merged.mrn() : sources.getFirst().identity().mrn(); }

        /** Newest dated study anywhere in the group; empty when nothing carries a real date. */
        public String newestDate() {
            String newest = "";
            for (SourceGroup s : sources) {
                for (StudyEntry e : s.studies()) {
                    // Eight-digit dates compare correctly as text.
                    if (isDate(e.studyDate()) && e.studyDate().compareTo(newest) > 0) { newest = e.studyDate(); }
                }
            }
            return newest;
        }
        /** Studies taken out of this group's sources because the data contradicted them. */
        public List<TakenOut> takenOut() {
            return sources.stream().flatMap(s -> s.takenOut().stream()).toList();
        }
        /** Studies shown here that were taken out of the merged group they were bound to. */
        public List<TakenOut> cameFrom() {
            return sources.stream().flatMap(s -> s.cameFrom().stream()).toList();
        }
        /** The other merged groups these studies used to belong to (`except` is this one). */
        public List<MergeState.Merged> boundElsewhere(PatientGroup except) {
            return cameFrom().stream().map(TakenOut::from)
                .filter(from -> except == null || !from.id().equals(except.id()))
                .distinct().toList();
        }
        public boolean hasConflict() {
            return sources.stream().anyMatch(s -> s.studies().stream().anyMatch(StudyEntry::identityConflict));
        }
        public boolean hasUnchecked() {
            return sources.stream().anyMatch(s -> !s.unchecked().isEmpty());
        }
        /**
         * The identity of every source with the study UIDs bound to it: those of the merged group when merged,
         * otherwise all the studies shown.
         */
        public List<MergeState.Source> toMerge() {
            List<MergeState.Source> out = new ArrayList<>();
            for (SourceGroup s : sources) {
                Set<String> bound = new LinkedHashSet<>();
                if (merged != null) {
                    // Only the UIDs confirmed for this source. Unchecked studies shown alongside
                    // aren't bound.
                    merged.source(s.key()).ifPresent(m -> bound.addAll(m.studyUids()));
                } else {
                    s.studies().forEach(e -> bound.add(e.studyUid()));
                }
                MergeState.Source i = s.identity();
                out.add(new MergeState.Source(i.key(), i.name(), i.mrn(), i.issuer(), i.institution(),
                    i.birthDate(), i.sex(), bound));
            }
            return out;
        }
    }

    /** The studies of one source. */
    public record SourceGroup(MergeState.Source identity, List<StudyEntry> studies, Set<String> unchecked,
                              List<TakenOut> takenOut, List<TakenOut> cameFrom) {
        public SourceKey key() { return identity.key(); }
        /** Why the study with this UID was taken out of its merged group, if it was. */
        public Optional<TakenOut> cameFrom(String studyUid) {
            return cameFrom.stream().filter(t -> t.study().studyUid().equals(studyUid)).findFirst();
        }
    }

    /**
     * Date, with anything that isn't eight digits sorting as empty, then display time, both
     * reversed so the newest come first and undated ones last. Ties go by UID ascending, since
     * that step comes after the reversal.
     */
    static final Comparator<StudyEntry> NEWEST_FIRST = Comparator
        .comparing((StudyEntry s) -> isDate(s.studyDate()) ? s.studyDate() : "")
        .thenComparing(s -> PatientMatcher.displayTime(s.studyTime()))
        .reversed().thenComparing(StudyEntry::studyUid);

    private PatientGrouper() { }

    private static boolean isDate(String date) { return date != null && date.matches("\\d{8}"); }

    /**
     * Groups by the current merge state: every study falls under the merged group its UID is bound to, or
     * that its identity belongs to, and otherwise under its own source.
     */
    public static List<PatientGroup> group(List<StudyEntry> studies, MergeState state) {
        Map<String, MergeState.Merged> byUid = new LinkedHashMap<>();
        Map<SourceKey, MergeState.Merged> byIdentity = new LinkedHashMap<>();
        Map<String, MergeState.Source> sourceOfUid = new LinkedHashMap<>();
        for (MergeState.Merged m : state.merged()) {
            for (MergeState.Source s : m.sources()) {
                // A UID bound in several merged groups ends up with the last one in state order.
                s.studyUids().forEach(uid -> byUid.put(uid, m));
                s.studyUids().forEach(uid -> sourceOfUid.put(uid, s));
                // Only identity keys pull every study of that identity into a merged group. Other
                // keys bind through study UIDs alone.
                if (s.key().isIdentity()) { byIdentity.put(s.key(), m); }
            }
        }
        Map<String, Map<SourceKey, List<StudyEntry>>> patients = new LinkedHashMap<>();
        Map<String, MergeState.Merged> mergedOf = new LinkedHashMap<>();
        Map<SourceKey, Set<String>> unchecked = new LinkedHashMap<>();
        List<TakenOut> takenOut = new ArrayList<>();
        for (StudyEntry s : studies) {
            MergeState.Merged bound = byUid.get(s.studyUid());
            // The bound UID decides, unless the study's data contradicts the confirmed source.
            Why why = bound == null ? null : contradiction(sourceOfUid.get(s.studyUid()), s);
            // A study taken out stands alone under a key of its own.
            SourceKey own = why != null ? SourceKey.ofStudy(s.studyUid()) : SourceKey.of(s);
            if (why != null) {
                takenOut.add(new TakenOut(s, bound, sourceOfUid.get(s.studyUid()), why));
                bound = null;
            }
            // Join the group the UID is bound to. Otherwise, unless the study was taken out, join
            // the merged group that owns its identity key.
            MergeState.Merged joined = bound != null ? bound : why != null ? null : byIdentity.get(own);
            // A bound study files under the source it was confirmed with, even when its own data
            // would give another key.
            SourceKey key = bound != null ? sourceOfUid.get(s.studyUid()).key() : own;
            String id = joined != null ? joined.id() : own.value();
            if (joined != null) {
                mergedOf.put(id, joined);
                // Joined through identity but not through a bound UID: shown in the group, yet not
                // confirmed as one of its studies.
                if (bound == null) { unchecked.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(s.studyUid()); }
            }
            patients.computeIfAbsent(id, pid -> new LinkedHashMap<>())
                .computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }

        List<PatientGroup> out = new ArrayList<>();
        patients.forEach((patientId, bySource) -> {
            MergeState.Merged merged = mergedOf.get(patientId);
            List<SourceGroup> sources = new ArrayList<>();
            if (merged != null) {
                // Every source of a merged group gets a row, with an empty list when none of its
                // studies is present.
                for (MergeState.Source source : merged.sources()) { // in the merged group's source order
                    List<StudyEntry> list = bySource.getOrDefault(source.key(), List.of());
                    List<TakenOut> left = takenOut.stream()
                        .filter(t -> t.from().id().equals(merged.id()) && t.confirmed().key().equals(source.key()))
                        .toList();
                    sources.add(sourceGroup(source.key(), source, list, unchecked.getOrDefault(source.key(), Set.of()),
                        left, takenOut));
                }
            } else {
                bySource.forEach((groupKey, groupStudies) ->
                    sources.add(sourceGroup(groupKey, null, groupStudies, Set.of(), List.of(), takenOut)));
            }
            out.add(new PatientGroup(patientId, merged, sources));
        });
        return out;
    }

    /** Why a bound study is contradicted by its own data, or null. */
    private static Why contradiction(MergeState.Source confirmed, StudyEntry now) {
        // Checked before the confirmed source, so a study in conflict is taken out even when its
        // identity matches.
        if (now.identityConflict()) { return Why.CONFLICT; } // a conflict in the study itself always counts
        var c = confirmed.contradictedBy(now.patientName(), now.patientId(),
            now.birthDate(), now.issuer(), now.institution());
        return c == null ? null : c == MergeState.Contradiction.IDENTITY ? Why.IDENTITY : Why.HOSPITAL;
    }

    private static String strip(String text) { return text == null ? "" : text.strip(); }

    /**
     * The groups outside `inside` that answer to this number, by the group's number or by one of its sources'.
     */
    public static List<PatientGroup> othersWithNumber(String number, List<PatientGroup> all, Set<String> inside) {
        String wanted = strip(number);
        List<PatientGroup> others = new ArrayList<>();
        // An empty number answers to no group.
        if (wanted.isEmpty()) { return others; }
        for (PatientGroup p : all) {
            if (inside.contains(p.id())) { continue; }
            if (wanted.equalsIgnoreCase(strip(p.mrn()))
                || p.sources().stream().anyMatch(s -> wanted.equalsIgnoreCase(strip(s.identity().mrn())))) {
                others.add(p);
            }
        }
        return others;
    }

    /**
     * The comparable numbers of every group not in `inside`: the group's number and its sources' numbers.
     * Empty texts don't enter.
     */
    public static Set<String> numbersOutside(List<PatientGroup> all, Set<String> inside) {
        Set<String> numbers = new LinkedHashSet<>();
        for (PatientGroup p : all) {
            if (inside.contains(p.id())) { continue; }
            numbers.add(MergeLog.comparable(p.mrn()));
            p.sources().forEach(s -> numbers.add(MergeLog.comparable(s.identity().mrn())));
        }
        // Entries that MergeLog.comparable turns into empty text are dropped here, after all the
        // adding.
        numbers.remove("");
        return numbers;
    }

    private static SourceGroup sourceGroup(SourceKey key, MergeState.Source snapshot, List<StudyEntry> studies,
                                           Set<String> unchecked, List<TakenOut> left, List<TakenOut> allTakenOut) {
        List<StudyEntry> sorted = new ArrayList<>(studies);
        sorted.sort(NEWEST_FIRST);
        MergeState.Source identity = snapshot;
        // Name, number, birth date and sex stay those confirmed. The UID set is cleared, since
        // this identity only labels the row.
        if (snapshot != null && !sorted.isEmpty()) {
            // Fill the snapshot's empty issuer and institution from the newest study.
            StudyEntry s = sorted.getFirst();
            identity = new MergeState.Source(key, snapshot.name(), snapshot.mrn(),
                strip(snapshot.issuer()).isEmpty() ? s.issuer() : snapshot.issuer(),
                strip(snapshot.institution()).isEmpty() ? s.institution() : snapshot.institution(),
                snapshot.birthDate(), snapshot.sex(), Set.of());
        } else if (!sorted.isEmpty()) {
            StudyEntry s = sorted.getFirst();
            identity = new MergeState.Source(key, s.patientName(), s.patientId(),
                s.issuer(), s.institution(), s.birthDate(), s.sex(), Set.of());
        }
        // Studies shown here that were taken out of some merged group, matched by StudyEntry
        // equality.
        List<TakenOut> arrived = allTakenOut.stream().filter(t -> studies.contains(t.study())).toList();
        return new SourceGroup(identity, List.copyOf(sorted), Set.copyOf(unchecked),
            List.copyOf(left), arrived);
    }
}
