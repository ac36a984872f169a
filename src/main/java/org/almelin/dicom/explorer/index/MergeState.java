package org.almelin.dicom.explorer.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The current identity of every person in the database, replayed from the merge log: plain data. */
public final class MergeState {

    /** The kinds of entry the log accepts. */
    public enum Type { MERGE, SEPARATE, DISSOLVE, UNDO_MERGE, SET_MRN, CHECKED, NOT_SAME }

    /** One person joined from several source groups, under a single identity. */
    public record Merged(String id, String mrn, List<Source> sources, List<Merged> before) {
        public Merged {
            sources = List.copyOf(sources);
            before = List.copyOf(before);
        }
        public Merged(String id, String mrn, List<Source> sources) { this(id, mrn, sources, List.of()); }
        Set<SourceKey> keys() {
            Set<SourceKey> keys = new LinkedHashSet<>();
            sources.forEach(source -> keys.add(source.key()));
            return keys;
        }
        /** The source with a given key (linear), or empty. */
        public Optional<Source> source(SourceKey key) {
            return sources.stream().filter(source -> source.key().equals(key)).findFirst();
        }
    }

    /** A source's confirmed identity, with the study UIDs bound to it. */
    public record Source(SourceKey key, String name, String mrn, String issuer, String institution,
                         String birthDate, String sex, Set<String> studyUids) {
        /**
         * Set.copyOf rejects null UIDs and doesn't keep the order of the given set.
         */
        public Source { studyUids = Set.copyOf(studyUids); }

        /**
         * What, if any, contradicts this confirmed source: [Contradiction#IDENTITY] when the name, number or
         * birth date differ, [Contradiction#HOSPITAL] when the issuer or institution differ. Empty text on either
         * side of the issuer or institution isn't a contradiction.
         */
        public Contradiction contradictedBy(String nowName, String nowMrn, String nowBirthDate,
                                            String nowIssuer, String nowHospital) {
            // Names are compared normalized. Number and birth date are only stripped, so a
            // difference in case still contradicts. Null counts as empty.
            if (!PatientMatcher.normalize(name).equals(PatientMatcher.normalize(nowName))
                    || !strip(mrn).equals(strip(nowMrn)) || !strip(birthDate).equals(strip(nowBirthDate))) {
                return Contradiction.IDENTITY;
            }
            return recordedAndDifferent(issuer, nowIssuer) || recordedAndDifferent(institution, nowHospital)
                    ? Contradiction.HOSPITAL : null;
        }

        private static boolean recordedAndDifferent(String confirmed, String now) {
            String confirmedNormalized = PatientMatcher.normalize(confirmed);
            String nowNormalized = PatientMatcher.normalize(now);
            return !confirmedNormalized.isEmpty() && !nowNormalized.isEmpty()
                    && !confirmedNormalized.equals(nowNormalized);
        }

        /** The same source with some studies less. */
        Source withoutStudies(Set<String> gone) {
            // Returns the same instance when nothing would be removed.
            if (!studyUids.stream().anyMatch(gone::contains)) { return this; }
            Set<String> left = new LinkedHashSet<>(studyUids);
            left.removeAll(gone);
            return new Source(key, name, mrn, issuer, institution, birthDate, sex, left);
        }

        /** The same source with more studies. */
        Source withStudies(Set<String> more) {
            Set<String> all = new LinkedHashSet<>(studyUids);
            all.addAll(more);
            return new Source(key, name, mrn, issuer, institution, birthDate, sex, all);
        }
    }

    /** The kind of contradiction against a confirmed source — see [org.almelin.dicom.explorer.index.PatientGrouper.Why]. */
    public enum Contradiction { IDENTITY, HOSPITAL }

    /** One log line: an act with the sources it touched. */
    public record Event(long seq, String time, String user, String host, Type type,
                        String patient, String mrn, String note, List<Source> sources) {
        public Event { sources = List.copyOf(sources); }
    }

    public static final MergeState EMPTY = new MergeState(List.of());

    private final Map<String, Merged> byId = new LinkedHashMap<>();
    private final Set<String> notSame = new LinkedHashSet<>();
    private final List<Event> events;

    public MergeState(List<Event> events) {
        this.events = List.copyOf(events);
        // State is rebuilt by replaying every event in log order. Each one applies to what the
        // earlier ones left.
        this.events.forEach(this::apply);
    }

    private void apply(Event e) {
        switch (e.type()) {
            case MERGE -> {
                // A merge of fewer than two sources changes nothing.
                if (e.sources().size() < 2) { return; }
                // Every group already holding this id, one of these source keys, or one of their
                // study UIDs is absorbed and kept in `before`, so an undo can bring it back. For
                // example, A{k1,k2} and B{k3,k4} merged as P with k2 and k3 leave only P, with
                // before = [A, B].
                List<Merged> before = byId.values().stream()
                    .filter(existing -> existing.id().equals(e.patient()) || overlaps(existing, e.sources()))
                    .toList();
                before.forEach(existing -> byId.remove(existing.id()));
                byId.put(e.patient(), new Merged(e.patient(), e.mrn(), e.sources(), before));
            }
            case SEPARATE -> {
                Merged m = byId.get(e.patient());
                if (m == null || e.sources().isEmpty()) { return; }
                SourceKey gone = e.sources().getFirst().key();
                List<Source> left = m.sources().stream().filter(s -> !s.key().equals(gone)).toList();
                if (left.size() < 2) { byId.remove(m.id()); return; } // a single source left is no merge
                // When an earlier group had exactly the remaining keys, its history is taken over,
                // so a later undo steps back past it rather than to it.
                Merged earlier = earlierWith(m, keysOf(left));
                // A blank number in the event keeps the group's current one.
                byId.put(m.id(), new Merged(m.id(), e.mrn().isBlank() ? m.mrn() : e.mrn(), left,
                    earlier == null ? m.before() : earlier.before()));
            }
            case DISSOLVE -> byId.remove(e.patient());
            case UNDO_MERGE -> {
                // The groups restored come from the event's note and sources, not from `before`;
                // `before` only gives each one its own history back. A note that can't be read
                // restores nothing, so the group simply disappears.
                Merged m = byId.remove(e.patient());
                if (m == null) { return; }
                for (Merged restored : groupsOf(e)) {
                    Merged earlier = m.before().stream().filter(b -> b.id().equals(restored.id())).findFirst().orElse(null);
                    byId.put(restored.id(), new Merged(restored.id(), restored.mrn(), restored.sources(),
                        earlier == null ? List.of() : earlier.before()));
                }
            }
            // An unknown id is left untouched.
            case SET_MRN -> byId.computeIfPresent(e.patient(),
                (id, m) -> new Merged(m.id(), e.mrn(), m.sources(), m.before()));
            case CHECKED -> {
                Merged m = byId.get(e.patient());
                if (m == null || e.sources().isEmpty()) { return; }
                List<Source> sources = new ArrayList<>();
                for (Source s : m.sources()) {
                    // Sources are matched by key. Event sources that aren't in the group are
                    // ignored. Studies are only ever added here, never removed.
                    Source seen = e.sources().stream().filter(x -> x.key().equals(s.key())).findFirst().orElse(null);
                    sources.add(seen == null ? s : s.withStudies(seen.studyUids()));
                }
                byId.put(m.id(), new Merged(m.id(), m.mrn(), sources, m.before()));
            }
            case NOT_SAME -> {
                // Needs exactly two sources. No event type removes a pair once recorded.
                if (e.sources().size() == 2) { notSame.add(pair(e.sources().get(0).key(), e.sources().get(1).key())); }
            }
        }
    }

    /** Whether any of the sources is one of the group's, or shares a study with one of them. */
    private static boolean overlaps(Merged m, List<Source> sources) {
        for (Source mine : m.sources()) {
            for (Source other : sources) {
                if (mine.key().equals(other.key()) || mine.studyUids().stream().anyMatch(other.studyUids()::contains)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String pair(SourceKey a, SourceKey b) {
        // The two values are put in order, so (a, b) and (b, a) give the same entry.
        return a.value().compareTo(b.value()) <= 0 ? a.value() + '\u001E' + b.value()
            : b.value() + '\u001E' + a.value();
    }

    private static Set<SourceKey> keysOf(List<Source> sources) {
        Set<SourceKey> keys = new LinkedHashSet<>();
        sources.forEach(source -> keys.add(source.key()));
        return keys;
    }

    /** The earlier group that had exactly these sources, or null. */
    private static Merged earlierWith(Merged m, Set<SourceKey> keys) {
        // Set equality, so the order of the sources doesn't matter.
        return m.before().stream().filter(b -> b.keys().equals(keys)).findFirst().orElse(null);
    }

    /**
     * The group's number after separating a source: the number of the earlier group made of exactly the
     * remaining sources, if one is known, and the group's current number otherwise.
     */
    public static String numberAfterSeparate(Merged m, SourceKey leaving) {
        Set<SourceKey> left = m.keys();
        left.remove(leaving);
        Merged earlier = earlierWith(m, left);
        return earlier == null ? m.mrn() : earlier.mrn();
    }

    /**
     * Whether separating this source needs a new number: at least two sources remain, the number after
     * separating is the leaving source's own, and no remaining source carries it.
     */
    public static boolean needsNewMrn(Merged m, SourceKey leaving) {
        Source gone = m.source(leaving).orElse(null);
        // With fewer than three sources, separating leaves one source, and SEPARATE then drops the
        // whole group, so no number is needed.
        if (gone == null || m.sources().size() < 3) { return false; }
        String number = numberAfterSeparate(m, leaving).strip();
        // Numbers are compared stripped and without regard to case.
        return number.equalsIgnoreCase(MergeState.strip(gone.mrn()))
            && m.sources().stream().noneMatch(s -> !s.key().equals(leaving)
                && number.equalsIgnoreCase(MergeState.strip(s.mrn())));
    }

    /**
     * Whether the number is the leaving source's own and no remaining source of the group carries it.
     */
    public static boolean isOnlyTheLeavingSourcesNumber(Merged m, SourceKey leaving, String number) {
        Source gone = m.source(leaving).orElse(null);
        String wanted = strip(number);
        // An empty or blank number never qualifies.
        return gone != null && !wanted.isEmpty() && wanted.equalsIgnoreCase(strip(gone.mrn()))
            && m.sources().stream().noneMatch(s -> !s.key().equals(leaving) && wanted.equalsIgnoreCase(strip(s.mrn())));
    }

    /**
     * What undoing a merge restores of each group it joined: each source keeps the studies now attributed to it,
     * and only groups with at least two remaining sources come back.
     */
    public static List<Merged> undoPlan(Merged m) {
        List<Merged> restored = new ArrayList<>();
        for (Merged earlier : m.before()) {
            List<Source> kept = new ArrayList<>();
            for (Source then : earlier.sources()) {
                // Sources that have left the current group are dropped. Those kept have their
                // current studies added to the ones they had then.
                m.source(then.key()).ifPresent(now -> kept.add(then.withStudies(now.studyUids())));
            }
            // A group left with fewer than two sources is no merge, so it isn't restored.
            if (kept.size() >= 2) { restored.add(new Merged(earlier.id(), earlier.mrn(), kept, earlier.before())); }
        }
        return restored;
    }

    /** The sources that undoing the merge would leave in no restored group. */
    public static List<Source> aloneAfterUndo(Merged m) {
        Set<SourceKey> grouped = new LinkedHashSet<>();
        undoPlan(m).forEach(g -> grouped.addAll(g.keys()));
        return m.sources().stream().filter(s -> !grouped.contains(s.key())).toList();
    }

    /** What [#undoPlan] restores, in the log's shape: `id|mrn(base64)|sources` joined with `;`. */
    static String describeGroups(List<Merged> groups) {
        StringBuilder out = new StringBuilder();
        for (Merged g : groups) {
            // Each group is written as id|Base64 number|source count. Base64 keeps any '|' or ';'
            // in the number from breaking the split. The sources themselves must travel in the
            // event's source list, in this same order.
            out.append(out.isEmpty() ? "" : ";")
               .append(g.id()).append('|').append(Base64.getEncoder().encodeToString(g.mrn().getBytes(StandardCharsets.UTF_8)))
               .append('|').append(g.sources().size());
        }
        return out.toString();
    }

    private static List<Merged> groupsOf(Event e) {
        List<Merged> groups = new ArrayList<>();
        int next = 0;
        try {
            // The counts consume the event's sources in order. For example, "g1|…|2;g2|…|3" gives
            // sources 0–1 to g1 and 2–4 to g2.
            for (String part : e.note().isBlank() ? new String[0] : e.note().split(";")) {
                String[] p = part.split("\\|");
                int count = Integer.parseInt(p[2]);
                groups.add(new Merged(p[0], new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8),
                    e.sources().subList(next, next + count)));
                next += count;
            }
        } catch (RuntimeException broken) {
            return List.of(); // a malformed note restores nothing
        }
        return groups;
    }

    private static String strip(String text) { return text == null ? "" : text.strip(); }

    /**
     * A snapshot copy, so callers can't change the state.
     */
    public List<Merged> merged() { return List.copyOf(byId.values()); }
    public Optional<Merged> byId(String id) { return Optional.ofNullable(byId.get(id)); }
    public boolean saidNotSame(SourceKey a, SourceKey b) { return notSame.contains(pair(a, b)); }

    /** The group that holds that number, except the given one. */
    public Optional<Merged> holderOfMrn(String mrn, String exceptId) {
        String wanted = mrn == null ? "" : mrn.strip();
        return byId.values().stream()
            .filter(m -> !m.id().equals(exceptId) && m.mrn().strip().equalsIgnoreCase(wanted))
            .findFirst();
    }

    public List<Event> events() { return events; }
    public List<Event> eventsOf(String patientId) {
        return events.stream().filter(e -> patientId.equals(e.patient())).toList();
    }
}
