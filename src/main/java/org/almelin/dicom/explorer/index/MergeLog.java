package org.almelin.dicom.explorer.index;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.CRC32;

/**
 * The file that makes patient merges survive restarts.
 *
 * <p>One event per successful operation, appended as a TSV line whose last field checks the line against
 * everything written before it. The on-disk truth is CRC-32: tamper-evident, not tamper-proof. A crash mid-write
 * leaves a <em>torn tail</em> only, and that is the normal case, not an emergency. Any older damage or a
 * disappeared history is <em>distrusted</em>, which withdraws the merges.
 *
 * <p>Writes and reads coordinate through a file lock, polled for a bounded time.
 */
public final class MergeLog {

  /** Why a load decided the file cannot be trusted. */
  public enum Health {
    /** Every event was verified and will be seen; the log can be appended to. */
    OK,
    /** Only a final, incomplete line was found and cut off; no verified event was lost. */
    TORN_TAIL,
    /** Unreadable, damaged or disappeared. */
    DISTRUSTED
  }

  /** What a state change refused for. */
  public enum Refusal {
    /** The log is distrusted; nothing is written to it. */
    DISTRUSTED,
    /** Another quarantined patient on this view already holds the number. */
    MRN_TAKEN,
    /** The number belongs to a patient outside this view. */
    MRN_OF_ANOTHER,
    /** A study is already bound to a different quarantined patient. */
    BOUND_ELSEWHERE,
    /** A group number has to be given. */
    MRN_EMPTY,
    /** The quarantine changed since the state last saw it. The answer to this is to reload. */
    GONE,
    /** A merge needs at least two sources. */
    TOO_FEW,
    /** A new number has to be entered for the separation. */
    MRN_NEEDED,
    /** The log could not be read or written. */
    IO,
    /** The lock could not be obtained in time. */
    BUSY,
    /** The event reached the disk, but it could not be read back. */
    WRITTEN_UNREAD
  }

  /** Raised when a state change is refused; wraps a {@link Refusal}. */
  public static final class RefusedException extends Exception {
    private final transient Refusal refusal;

    RefusedException(Refusal refusal, Throwable cause) {
      super(refusal.name(), cause);
      this.refusal = refusal;
    }

    public Refusal refusal() {
      return refusal;
    }
  }

  private static final String HEADER = "AO-PATIENT-MERGE\t1";
  private static final char UNIT = '\u001F';

  /**
   * Serializes all instances of this view inside the JVM in front of the file lock, which is held per JVM and not
   * per channel.
   */
  private static final Object JVM_LOCK = new Object();

  private final Path dir;
  private final String user;
  private final String host;
  private final Clock clock;
  private volatile MergeState state = MergeState.EMPTY;
  private volatile Health health = Health.OK;
  private volatile boolean tornTailSeen;
  /**
   * Null until the first load, so the first reloadIfChanged or isStill always loads.
   */
  private volatile String stamp;
  private volatile long lockWaitMillis = 5000;

  public MergeLog(Path dir, String user, String host, Clock clock) {
    this.dir = dir;
    this.user = clean(user);
    this.host = clean(host);
    this.clock = clock;
  }

  /** Kept beside the main history as its compact count-and-checksum record. */
  Path lengthFile() {
    return dir.resolve("merge-log.length");
  }

  public Path file() {
    return dir.resolve("merge-log.tsv");
  }

  /** The most recently verified history. */
  public Path goodCopy() {
    return dir.resolve("merge-log.good.tsv");
  }

  /** Set when a damaged final line had to be cut off while loading ({@code torn-*.txt} holds the bytes). */
  public boolean tornTailSeen() {
    return tornTailSeen;
  }

  /** The last loaded state. */
  public MergeState state() {
    return state;
  }

  /** The state of the log's trustworthiness after the last load. */
  public Health health() {
    return health;
  }

  /**
   * Loads the history: verifies every line, truncates a torn tail to the last complete line (archiving the cut
   * bytes), and distrusts any other damage.
   */
  public Health load() {
    synchronized (JVM_LOCK) {
      // This path takes no file lock; it applies only when neither the log nor its length file nor
      // its good copy exists.
      if (!Files.isRegularFile(file()) && !hasTraces()) {
        // Never written: an empty history to append to.
        state = MergeState.EMPTY;
        health = Health.OK;
        stamp = stampNow();
        return health;
      }
      try (Held held = lock()) {
        read(true);
      } catch (BusyException busy) {
        // Not the file itself: state and health still describe what was last seen.
      } catch (IOException e) {
        // A history that existed and cannot be read withdraws every merge fact.
        state = MergeState.EMPTY;
        health = Health.DISTRUSTED;
      }
      return health;
    }
  }

  /** Reloads only if anything on disk changed since the last load; reports whether the view moved. */
  public boolean reloadIfChanged() {
    synchronized (JVM_LOCK) {
      if (stampNow().equals(stamp)) {
        return false;
      }
      MergeState before = state;
      Health healthBefore = health;
      load();
      // Compares by reference: every successful read builds a new MergeState, so any reread counts
      // as a move. A busy load changes neither field and reports false, and the unchanged stamp
      // makes the next call try again.
      return state != before || health != healthBefore;
    }
  }

  public enum Still {
    /** The group on disk equals the one that was shown. */
    YES,
    /** The log no longer contains that group as shown, or is distrusted. */
    NO,
    /** The log could not be loaded in time; the answer is unknown. */
    BUSY
  }

  /** Whether the group stored on disk under the shown id is still exactly the shown one. */
  public Still isStill(MergeState.Merged shown) {
    synchronized (JVM_LOCK) {
      if (!stampNow().equals(stamp)) {
        load();
      }
      // A load that met a busy lock leaves the stamp as it was, so a stamp that still differs
      // means the disk was not judged.
      if (!stampNow().equals(stamp)) {
        return Still.BUSY;
      }
      // A distrusted log confirms no group.
      return health != Health.DISTRUSTED && state.byId(shown.id()).map(shown::equals).orElse(false)
          ? Still.YES
          : Still.NO;
    }
  }

  /** Fingerprint of everything currently on disk that {@code load()} judges. */
  private String stampNow() {
    // Size and modification millis, as in "1234:" followed by the millis. "absent:true" differs
    // from "absent:false", so losing the main file while its traces remain changes the stamp.
    try {
      return Files.isRegularFile(file())
          ? Files.size(file()) + ":" + Files.getLastModifiedTime(file()).toMillis()
          : "absent:" + hasTraces();
    } catch (IOException e) {
      return "unreadable";
    }
  }

  /** Bound for waiting on the file lock. */
  void setLockWaitMillis(long millis) {
    this.lockWaitMillis = millis;
  }

  /** A file lock that could not be obtained within the wait bound; it must not demote the health. */
  private static final class BusyException extends IOException {
    BusyException() {
      super("busy");
    }
  }

  /** Closing the channel releases the exclusive file lock with it. */
  private record Held(FileChannel channel, FileLock lock) implements AutoCloseable {
    @Override
    public void close() throws IOException {
      channel.close();
    }
  }

  /**
   * Obtains the file lock within {@link #lockWaitMillis} by polling without blocking, so a held lock cannot hang
   * the view.
   */
  private Held lock() throws IOException {
    FileChannel channel = openLock();
    // The bound in nanoseconds: the default 5000 ms gives 5,000,000,000 ns, about a hundred polls
    // at 50 ms each.
    long until = System.nanoTime() + lockWaitMillis * 1_000_000;
    try {
      while (true) {
        try {
          // tryLock does not block; it returns null while another process holds the lock.
          FileLock lock = channel.tryLock();
          if (lock != null) {
            return new Held(channel, lock);
          }
        } catch (OverlappingFileLockException ignored) {
          // Held by another channel of this JVM; the poll retries until the bound is reached.
        }
        if (System.nanoTime() >= until) {
          throw new BusyException();
        }
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      channel.close();
      throw new BusyException();
    } catch (IOException | RuntimeException e) {
      channel.close();
      throw e;
    }
  }

  private FileChannel openLock() throws IOException {
    Files.createDirectories(dir);
    return FileChannel.open(dir.resolve("merge-log.lock"), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE);
  }

  private boolean hasTraces() {
    return Files.isRegularFile(goodCopy()) || Files.isRegularFile(lengthFile());
  }

  private void distrust() {
    state = MergeState.EMPTY;
    health = Health.DISTRUSTED;
  }

  /** Reads event count and chain checksum; an unreadable length file counts as an unreachable count. */
  private long[] readLength() {
    try {
      String[] p = Files.readString(lengthFile(), StandardCharsets.UTF_8).strip().split("\t");
      return new long[] {Long.parseLong(p[0]), Long.parseUnsignedLong(p[1], 16)};
    } catch (IOException | RuntimeException e) {
      // Long.MAX_VALUE is a count no file reaches, so an existing but unreadable length file
      // always fails the comparison in readNow; only a missing one yields null and skips it.
      return Files.exists(lengthFile()) ? new long[] {Long.MAX_VALUE, 0} : null;
    }
  }

  private void writeLength(int events, long crc) throws IOException {
    Path tmp = dir.resolve("merge-log.length.tmp");
    byte[] text = (events + "\t" + Long.toHexString(crc) + "\n").getBytes(StandardCharsets.UTF_8);
    try (FileChannel out =
        FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING)) {
      ByteBuffer buffer = ByteBuffer.wrap(text);
      while (buffer.hasRemaining()) {
        out.write(buffer);
      }
      // Forced before the rename, so the renamed file already has its content on disk.
      out.force(true);
    }
    IndexStore.userOnly(tmp);
    try {
      // Falls back to a plain replace where the file system cannot move atomically.
      Files.move(tmp, lengthFile(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp, lengthFile(), StandardCopyOption.REPLACE_EXISTING);
    }
    // Syncs the directory so the rename itself persists.
    forceDirectory();
  }

  /** Replaces the good copy atomically: it never exists only half-written. */
  private void writeCopy(byte[] bytes, int end) throws IOException {
    Path tmp = dir.resolve("merge-log.good.tmp");
    try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE,
        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
      ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, end);
      while (buffer.hasRemaining()) {
        out.write(buffer);
      }
      out.force(true);
    }
    IndexStore.userOnly(tmp);
    try {
      Files.move(tmp, goodCopy(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp, goodCopy(), StandardCopyOption.REPLACE_EXISTING);
    }
    forceDirectory();
  }

  private void forceDirectory() {
    try (FileChannel folder = FileChannel.open(dir, StandardOpenOption.READ)) {
      folder.force(true);
    } catch (IOException | RuntimeException ignored) {
      // Not every platform opens a directory for syncing.
    }
  }

  /** Whether the good copy holds lines, whose prefix is byte-identical, that the main file no longer has. */
  private boolean copyHoldsMore(byte[] bytes, int end) {
    try {
      // A copy no longer than the verified part cannot hold extra lines, so it is not read at all.
      if (!Files.isRegularFile(goodCopy()) || Files.size(goodCopy()) <= end) {
        return false;
      }
      byte[] copy = Files.readAllBytes(goodCopy());
      return Arrays.equals(copy, 0, end, bytes, 0, end);
    } catch (IOException e) {
      // An unreadable copy is no evidence of lost lines.
      return false;
    }
  }

  private long read(boolean keepCopy) throws IOException {
    try {
      return readNow(keepCopy);
    } finally {
      // Remember what was judged, even when reading failed.
      stamp = stampNow();
    }
  }

  private long readNow(boolean keepCopy) throws IOException {
    if (!Files.isRegularFile(file())) {
      if (hasTraces()) {
        distrust(); // The history only ever grows: it cannot vanish while its traces remain.
        return -1;
      }
      state = MergeState.EMPTY;
      health = Health.OK;
      return 0;
    }
    byte[] bytes = Files.readAllBytes(file());
    int end = bytes.length;
    boolean torn = end > 0 && bytes[end - 1] != '\n';
    if (torn) {
      end = lastNewline(bytes) + 1; // end == 0 when not even the header line is complete
    }
    String[] lines =
        end == 0 ? new String[0] : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n", -1);
    List<MergeState.Event> events = new ArrayList<>();
    long crc = 0;
    // With end == 0 there are no lines and the header check is skipped; that case is judged after
    // the loop.
    boolean bad = lines.length > 0 && !HEADER.equals(lines[0]);
    for (int i = 1; !bad && i < lines.length - 1; i++) {
      MergeState.Event e = parse(lines[i], crc, i);
      if (e == null) {
        bad = true;
      } else {
        events.add(e);
        crc = crcOf(lines[i]);
      }
    }
    // An incomplete first line is acceptable only as a prefix of the header, left by a killed first write.
    if (bad
        || (torn && end == 0 && bytes.length > 0 && !startsHeader(bytes))) {
      distrust();
      return -1;
    }
    long[] length = readLength();
    // More events than recorded are accepted: the recorded count can lag when a process stops
    // between an append and the read-back that updates it.
    if (length != null
        && (events.size() < length[0] || (events.size() == length[0] && crc != length[1]))) {
      // The file holds fewer events than were verified before, or a different last one.
      distrust();
      return -1;
    }
    if (copyHoldsMore(bytes, end)) {
      // The good copy holds a verified line that the main file no longer has.
      distrust();
      return -1;
    }
    // Every check that can distrust runs before this, so a file about to be distrusted is never
    // truncated. The cut bytes are archived before truncating so they survive it.
    if (torn) {
      tornTailSeen = true;
      Path aside = dir.resolve("merge-log.torn-" + clock.millis() + ".txt");
      Files.write(aside, Arrays.copyOfRange(bytes, end, bytes.length));
      IndexStore.userOnly(aside);
      try (FileChannel c = FileChannel.open(file(), StandardOpenOption.WRITE)) {
        c.truncate(end);
        c.force(true);
      }
    }
    state = new MergeState(events);
    health = torn ? Health.TORN_TAIL : Health.OK;
    // keepCopy is false for the read inside write, so the length record and good copy advance only
    // on the read-back after an append. The length file is rewritten only when its count differs.
    if (keepCopy && end > 0) {
      if (length == null || length[0] != events.size()) {
        writeLength(events.size(), crc);
      }
      writeCopy(bytes, end);
    }
    return crc;
  }

  /** Whether the whole file is a prefix of the header — what a first writer killed mid-flight leaves. */
  private static boolean startsHeader(byte[] bytes) {
    // A file holding only "AO-PAT" passes, as does an empty one; anything else without a newline
    // fails.
    return HEADER.startsWith(new String(bytes, StandardCharsets.UTF_8));
  }

  private static int lastNewline(byte[] bytes) {
    for (int i = bytes.length - 1; i >= 0; i--) {
      if (bytes[i] == '\n') {
        return i;
      }
    }
    return -1;
  }

  private static MergeState.Merged current(MergeState now, String id, MergeState.Merged shown) {
    // Any difference between the shown group and the stored one refuses as GONE; a null shown
    // skips the comparison.
    MergeState.Merged m = now.byId(id).orElseThrow(() -> new Refused(Refusal.GONE));
    if (shown != null && !m.equals(shown)) {
      throw new Refused(Refusal.GONE);
    }
    return m;
  }

  /** The intent itself names the patient: its absence is the GONE from {@link #current}. */
  private static String idOf(MergeState.Merged shown) throws RefusedException {
    if (shown == null) {
      throw new RefusedException(Refusal.GONE, null);
    }
    return shown.id();
  }

  /**
   * Merges {@code sources}, together with the groups that already hold them, under {@code mrn}.
   */
  public MergeState.Merged merge(List<MergeState.Source> sources, List<MergeState.Merged> shown,
      String mrn, Supplier<Set<String>> elsewhere) throws RefusedException {
    // Taken before locking, so the caller's list cannot change while the action runs.
    List<MergeState.Merged> asShown = List.copyOf(shown);
    // Checked before locking, so an empty number is refused without touching the disk.
    String number = requireMrn(mrn);
    return write(now -> {
      forbid(number, elsewhere.get());
      Set<SourceKey> passed = new LinkedHashSet<>();
      sources.forEach(s -> passed.add(s.key()));
      Map<SourceKey, MergeState.Source> all = new LinkedHashMap<>();
      Set<SourceKey> fresh = new LinkedHashSet<>();
      String id = null;
      for (MergeState.Source s : sources) {
        MergeState.Merged holder = holderOf(now, s);
        MergeState.Merged was =
            asShown.stream().filter(m -> m.source(s.key()).isPresent()).findFirst().orElse(null);
        for (MergeState.Merged owner : now.merged()) {
          // A group concerns a source by its key or by a shared study.
          boolean byKey = (owner == holder);
          if (!byKey && !bindsAStudyOf(owner, s)) {
            continue;
          }
          if (!asShown.contains(owner)) {
            // A group not on screen: bound elsewhere, unless it is the holder with an unchanged source or was
            // shown in an older form.
            boolean takenOut =
                !byKey || differs(s, owner.source(s.key()).orElse(s));
            throw new Refused(takenOut && asShown.stream().noneMatch(m -> m.id().equals(owner.id()))
                ? Refusal.BOUND_ELSEWHERE : Refusal.GONE);
          }
          // A shown group joins only whole: if any of its sources was not passed in, the request
          // and the screen disagree.
          if (!owner.sources().stream().allMatch(m -> passed.contains(m.key()))) {
            throw new Refused(Refusal.GONE);
          }
        }
        // A source shown in a group that no longer holds it means the screen is outdated.
        if (holder == null && was != null) {
          throw new Refused(Refusal.GONE);
        }
        if (holder == null) {
          all.putIfAbsent(s.key(), s);
          fresh.add(s.key());
          continue;
        }
        // The holder's group joins whole.
        holder.sources().forEach(member -> all.putIfAbsent(member.key(), member));
        MergeState.Source member = holder.source(s.key()).orElseThrow();
        // A changed source that is not an identity replaces the stored one.
        if (!s.key().isIdentity() && differs(s, member)) {
          all.put(s.key(), s);
          fresh.add(s.key());
        }
        // The first source already in a group gives the merged patient its id; otherwise a random
        // UUID is used below.
        if (id == null) {
          id = holder.id();
        }
      }
      // Counts distinct sources after whole groups were pulled in: one fresh source plus a group
      // of two gives three.
      if (all.size() < 2) {
        throw new Refused(Refusal.TOO_FEW);
      }
      // Studies brought by fresh members are taken away from the other members.
      Set<String> brought = new LinkedHashSet<>();
      fresh.forEach(key -> brought.addAll(all.get(key).studyUids()));
      // A study stays with one member only: fresh members keep theirs, older members lose any
      // study a fresh one brings.
      all.replaceAll((key, m) -> fresh.contains(key) ? m : m.withoutStudies(brought));
      String patient = id == null ? UUID.randomUUID().toString() : id;
      // The number must be free among the groups that are not absorbed.
      Set<String> absorbed = new LinkedHashSet<>();
      for (MergeState.Source s : all.values()) {
        MergeState.Merged holder = holderOf(now, s);
        if (holder != null) {
          absorbed.add(holder.id());
        }
      }
      // Compared stripped and case-insensitive; absorbed groups are skipped, so merging under an
      // absorbed group's own number is allowed.
      if (now.merged().stream().anyMatch(
          m -> !absorbed.contains(m.id()) && m.mrn().strip().equalsIgnoreCase(number))) {
        throw new Refused(Refusal.MRN_TAKEN);
      }
      return draft(MergeState.Type.MERGE, patient, number, "", List.copyOf(all.values()));
    }, true);
  }

  /** Whether any study of s is linked to m. */
  private static boolean bindsAStudyOf(MergeState.Merged m, MergeState.Source s) {
    return m.sources().stream()
        .anyMatch(mine -> mine.studyUids().stream().anyMatch(s.studyUids()::contains));
  }

  /**
   * Whether {@code now} contradicts {@code before} or differs from it in any written field.
   */
  private static boolean differs(MergeState.Source now, MergeState.Source before) {
    return before.contradictedBy(now.name(), now.mrn(), now.birthDate(), now.issuer(), now.institution())
        != null
        || !written(now.name()).equals(written(before.name()))
        || !written(now.mrn()).equals(written(before.mrn()))
        || !written(now.birthDate()).equals(written(before.birthDate()))
        || !written(now.issuer()).equals(written(before.issuer()))
        || !written(now.institution()).equals(written(before.institution()));
  }

  private static String written(String text) {
    return text == null ? "" : text.strip();
  }

  private static MergeState.Merged holderOf(MergeState now, MergeState.Source s) {
    for (MergeState.Merged m : now.merged()) {
      if (m.source(s.key()).isPresent()) {
        return m;
      }
    }
    return null;
  }

  /**
   * Why a separation needs a number different from the group's — or why its obvious choice is unusable; null
   * when none is needed.
   */
  public static Refusal separateNeedsNumber(MergeState now, MergeState.Merged m, SourceKey leaving,
      Set<String> elsewhere) {
    if (MergeState.needsNewMrn(m, leaving)) {
      return Refusal.MRN_NEEDED;
    }
    String after = MergeState.numberAfterSeparate(m, leaving);
    // With three or more sources, a changed number must be free.
    if (m.sources().size() >= 3 && !comparable(after).equals(comparable(m.mrn()))) {
      if (now.holderOfMrn(after, m.id()).isPresent()) {
        return Refusal.MRN_TAKEN;
      }
      return elsewhere.contains(comparable(after)) ? Refusal.MRN_OF_ANOTHER : null;
    }
    return null;
  }

  /**
   * Splits a source out of the group, using {@code newMrn} where the group needs a new number.
   */
  public void separate(MergeState.Merged shown, SourceKey key, String newMrn,
      Supplier<Set<String>> elsewhere) throws RefusedException {
    separate(idOf(shown), shown, key, newMrn, elsewhere);
  }

  private void separate(String patientId, MergeState.Merged shown, SourceKey key, String newMrn,
      Supplier<Set<String>> elsewhere) throws RefusedException {
    String number = clean(newMrn);
    write(now -> {
      MergeState.Merged m = current(now, patientId, shown);
      MergeState.Source s =
          m.source(key).orElseThrow(() -> new Refused(Refusal.GONE));
      Set<String> outside = elsewhere.get();
      String after = MergeState.numberAfterSeparate(m, key);
      Refusal why = separateNeedsNumber(now, m, key, outside);
      // The number change is recorded only when the computed number differs in comparable form;
      // otherwise both fields stay empty.
      if (why == null) {
        // In comparison, not by bytes: the suggestion may be spelled differently than the stored number.
        boolean same = comparable(after).equals(comparable(m.mrn()));
        return draft(MergeState.Type.SEPARATE, patientId, same ? "" : after, same ? "" : m.mrn(), List.of(s));
      }
      // An entered number equal to the computed one, or none, falls through to the refusal from
      // separateNeedsNumber.
      if (!number.isEmpty() && !comparable(number).equals(comparable(after))) {
        // The leaving source's own number is not a new one for the group.
        if (MergeState.isOnlyTheLeavingSourcesNumber(m, key, number)) {
          throw new Refused(Refusal.MRN_NEEDED);
        }
        // The group keeps its own number.
        if (comparable(number).equals(comparable(m.mrn()))) {
          return draft(MergeState.Type.SEPARATE, patientId, "", "", List.of(s));
        }
        if (now.holderOfMrn(number, patientId).isPresent()) {
          throw new Refused(Refusal.MRN_TAKEN);
        }
        forbid(number, outside);
        return draft(MergeState.Type.SEPARATE, patientId, number, m.mrn(), List.of(s));
      }
      throw new Refused(why);
    }, false);
  }

  /**
   * Undoes the last merge of the group, restoring the groups before it; their numbers must still be free.
   */
  public void undoLastMerge(MergeState.Merged shown, Supplier<Set<String>> elsewhere)
      throws RefusedException {
    undoLastMerge(idOf(shown), shown, elsewhere);
  }

  private void undoLastMerge(String patientId, MergeState.Merged shown, Supplier<Set<String>> elsewhere)
      throws RefusedException {
    write(now -> {
      MergeState.Merged m = current(now, patientId, shown);
      List<MergeState.Merged> restored = MergeState.undoPlan(m);
      // The supplier is asked only when there are groups to restore.
      Set<String> outside = restored.isEmpty() ? Set.of() : elsewhere.get();
      List<MergeState.Source> sources = new ArrayList<>();
      for (MergeState.Merged g : restored) {
        if (now.holderOfMrn(g.mrn(), patientId).isPresent()) {
          throw new Refused(Refusal.MRN_TAKEN);
        }
        forbid(g.mrn(), outside);
        Set<SourceKey> own = g.keys();
        for (MergeState.Source other : m.sources()) {
          // A restored group's number may not be the number of a source that ends up outside it.
          if (!own.contains(other.key()) && comparable(other.mrn()).equals(comparable(g.mrn()))) {
            throw new Refused(Refusal.MRN_OF_ANOTHER);
          }
        }
        sources.addAll(g.sources());
      }
      return draft(MergeState.Type.UNDO_MERGE, patientId, m.mrn(), MergeState.describeGroups(restored), sources);
    }, false);
  }

  public void dissolve(MergeState.Merged shown) throws RefusedException {
    dissolve(idOf(shown), shown);
  }

  private void dissolve(String patientId, MergeState.Merged shown) throws RefusedException {
    write(now -> {
      MergeState.Merged m = current(now, patientId, shown);
      return draft(MergeState.Type.DISSOLVE, patientId, m.mrn(), "", m.sources());
    }, false);
  }

  public void setMrn(MergeState.Merged shown, String mrn, Supplier<Set<String>> elsewhere)
      throws RefusedException {
    setMrn(idOf(shown), shown, mrn, elsewhere);
  }

  private void setMrn(String patientId, MergeState.Merged shown, String mrn,
      Supplier<Set<String>> elsewhere) throws RefusedException {
    String number = requireMrn(mrn); // an empty number is refused
    write(now -> {
      MergeState.Merged m = current(now, patientId, shown);
      forbid(number, elsewhere.get());
      if (now.holderOfMrn(number, patientId).isPresent()) {
        throw new Refused(Refusal.MRN_TAKEN);
      }
      return draft(MergeState.Type.SET_MRN, patientId, number, m.mrn(), List.of());
    }, false);
  }

  /**
   * Records that these sources were checked by hand, with the studies seen for each.
   */
  public void checked(MergeState.Merged shown, Map<SourceKey, Set<String>> seen)
      throws RefusedException {
    checked(idOf(shown), shown, seen);
  }

  private void checked(String patientId, MergeState.Merged shown, Map<SourceKey, Set<String>> seen)
      throws RefusedException {
    write(now -> {
      MergeState.Merged m = current(now, patientId, shown);
      List<MergeState.Source> sources = new ArrayList<>();
      for (Map.Entry<SourceKey, Set<String>> e : seen.entrySet()) {
        MergeState.Source s =
            m.source(e.getKey()).orElseThrow(() -> new Refused(Refusal.GONE));
        sources.add(new MergeState.Source(s.key(), s.name(), s.mrn(), s.issuer(), s.institution(),
            s.birthDate(), s.sex(), e.getValue()));
      }
      if (sources.isEmpty()) {
        // A confirmation without anything confirmed is not recorded.
        throw new Refused(Refusal.GONE);
      }
      return draft(MergeState.Type.CHECKED, patientId, "", "", sources);
    }, false);
  }

  /**
   * Records that two sources are not the same patient.
   */
  public void notSame(MergeState.Source a, MergeState.Source b) throws RefusedException {
    // Written without consulting the current state; the event carries no patient id and no number.
    write(now -> draft(MergeState.Type.NOT_SAME, "", "", "", List.of(a, b)), false);
  }

  /** The form in which numbers are compared. */
  public static String comparable(String number) {
    // Locale.ROOT keeps the upper-casing the same whatever the default locale.
    return number == null ? "" : number.strip().toUpperCase(Locale.ROOT);
  }

  /** A number the operator thought was new must not be taken by an unshown quarantined patient. */
  private static void forbid(String number, Set<String> elsewhere) {
    // Looks the number up in comparable form, so elsewhere has to hold numbers in that form.
    if (elsewhere.contains(comparable(number))) {
      throw new Refused(Refusal.MRN_OF_ANOTHER);
    }
  }

  private static String requireMrn(String mrn) throws RefusedException {
    String number = clean(mrn);
    if (number.isEmpty()) {
      throw new RefusedException(Refusal.MRN_EMPTY, null);
    }
    return number;
  }

  private static final class Refused extends RuntimeException {
    private final transient Refusal refusal;

    Refused(Refusal refusal) {
      super(refusal.name());
      this.refusal = refusal;
    }
  }

  private record Draft(
      MergeState.Type type, String patient, String mrn, String note, List<MergeState.Source> sources) {}

  private static Draft draft(MergeState.Type type, String patient, String mrn, String note,
      List<MergeState.Source> sources) {
    return new Draft(type, patient, mrn, note, sources);
  }

  /**
   * The only path on which anything changes. Appends an event and reads it back intact before it counts as done.
   */
  private MergeState.Merged write(Function<MergeState, Draft> action, boolean returnsPatient)
      throws RefusedException {
    MergeState.Merged merged;
    synchronized (JVM_LOCK) {
      try (Held held = lock()) {
        // Rereads under the lock so the draft is built on what is on disk now; the returned
        // checksum is the previous link for the new line.
        long crc = read(false);
        if (health == Health.DISTRUSTED) {
          throw new RefusedException(Refusal.DISTRUSTED, null);
        }
        Draft d = action.apply(state);
        // Sequence numbers start at 1 and follow the verified count: with 4 events on disk the new
        // line gets 5.
        long seq = state.events().size() + 1L;
        String body =
            String.join("\t", Long.toString(seq), Instant.now(clock).toString(), IndexStore.escape(user),
                IndexStore.escape(host), d.type().name(), IndexStore.escape(d.patient()),
                IndexStore.escape(d.mrn()), IndexStore.escape(d.note()),
                Integer.toString(d.sources().size()));
        StringBuilder line = new StringBuilder(body);
        for (MergeState.Source s : d.sources()) {
          line.append('\t').append(IndexStore.escape(format(s)));
        }
        String checksum = Long.toHexString(chain(crc, line.toString()));
        line.append('\t').append(checksum);

        // The header goes out in the same write as the first event; an empty file left behind gets
        // it as well.
        boolean fresh = !Files.isRegularFile(file()) || Files.size(file()) == 0;
        String text = (fresh ? HEADER + "\n" : "") + line + "\n";
        try (FileChannel out = FileChannel.open(file(), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
          ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
          while (buffer.hasRemaining()) {
            out.write(buffer);
          }
          out.force(true);
        }
        IndexStore.userOnly(file());
        try {
          read(true); // nothing counts before the new line has been read back intact
        } catch (IOException e) {
          // The event is on disk but unverified: this instance no longer trusts its view.
          distrust();
          throw new RefusedException(Refusal.WRITTEN_UNREAD, e);
        }
        // Only merge asks for the resulting group; the other operations return null.
        merged = returnsPatient ? state.byId(d.patient()).orElse(null) : null;
      } catch (Refused e) {
        throw new RefusedException(e.refusal, null);
      } catch (BusyException e) {
        throw new RefusedException(Refusal.BUSY, e);
      } catch (IOException e) {
        throw new RefusedException(Refusal.IO, e);
      }
    }
    return merged;
  }

  private static String format(MergeState.Source s) {
    // Fields are joined by U+001F, which clean turns into a space like every control character, so
    // no field can split the record. The key is Base64-encoded instead of cleaned, and study UIDs
    // are sorted so the same set always gives the same text.
    return String.join(String.valueOf(UNIT),
        Base64.getEncoder().encodeToString(s.key().value().getBytes(StandardCharsets.UTF_8)),
        clean(s.name()), clean(s.mrn()), clean(s.issuer()), clean(s.institution()),
        clean(s.birthDate()), clean(s.sex()),
        String.join("|", s.studyUids().stream().map(MergeLog::clean).sorted().toList()));
  }

  private static MergeState.Source parseSource(String field) {
    // The limit -1 keeps trailing empty fields, so a source with no studies still has eight.
    String[] p = IndexStore.unescape(field).split(String.valueOf(UNIT), -1);
    if (p.length != 8) {
      throw new IllegalArgumentException("source");
    }
    Set<String> uids = new LinkedHashSet<>();
    // An empty UID list splits into one empty string, which is dropped.
    for (String uid : p[7].split("\\|")) {
      if (!uid.isEmpty()) {
        uids.add(uid);
      }
    }
    return new MergeState.Source(
        new SourceKey(new String(Base64.getDecoder().decode(p[0]), StandardCharsets.UTF_8)), p[1],
        p[2], p[3], p[4], p[5], p[6], uids);
  }

  /**
   * Returns null instead of throwing for any malformed line, so readNow treats a bad checksum, a
   * wrong sequence number, a wrong field count or an unknown type alike as damage.
   */
  private static MergeState.Event parse(String line, long previousCrc, long expectedSeq) {
    try {
      int cut = line.lastIndexOf('\t');
      String body = line.substring(0, cut);
      if (Long.parseUnsignedLong(line.substring(cut + 1), 16) != chain(previousCrc, body)) {
        return null;
      }
      String[] p = body.split("\t", -1);
      int count = Integer.parseInt(p[8]);
      // The sequence number must equal the line's index after the header, so a removed or
      // reordered line fails even if its checksum happened to fit. Nine fixed fields precede the
      // sources, so an event with two sources splits into exactly 11 fields.
      if (Long.parseLong(p[0]) != expectedSeq || p.length != 9 + count) {
        return null;
      }
      List<MergeState.Source> sources = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        sources.add(parseSource(p[9 + i]));
      }
      return new MergeState.Event(expectedSeq, p[1], IndexStore.unescape(p[2]),
          IndexStore.unescape(p[3]), MergeState.Type.valueOf(p[4]), IndexStore.unescape(p[5]),
          IndexStore.unescape(p[6]), IndexStore.unescape(p[7]), sources);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Links each line to all earlier ones: the hash covers the previous line's checksum in hex, a
   * newline, then this line without its checksum. The first event chains from 0, so it hashes
   * "0\n" followed by its body.
   */
  private static long chain(long previousCrc, String body) {
    CRC32 crc = new CRC32();
    crc.update((Long.toHexString(previousCrc) + "\n" + body).getBytes(StandardCharsets.UTF_8));
    return crc.getValue();
  }

  private static long crcOf(String line) {
    return Long.parseUnsignedLong(line.substring(line.lastIndexOf('\t') + 1), 16);
  }

  private static String clean(String text) {
    // Tabs, newlines and other control characters become spaces before stripping, so no value can
    // break the TSV line or a source record.
    return text == null ? "" : text.replaceAll("\\p{Cntrl}", " ").strip();
  }
}
