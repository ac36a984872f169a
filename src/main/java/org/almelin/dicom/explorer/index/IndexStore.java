package org.almelin.dicom.explorer.index;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persists the search state in a directory: a tab-separated, versioned index and the list of indexed folders as JSON.
 * The index is a cache - a version it does not know is discarded on load, and the search starts empty. The index is
 * written atomically (temp file + move) with owner-only permissions, as it holds patient metadata.
 */
public final class IndexStore {

  /**
   * Column order here must match saveIndex and the positional reads in loadIndex.
   */
  private static final String HEADER = "AO-PATIENT-INDEX\t3";
  private static final int FIELDS = 17;
  private static final String HEADER_2 = "AO-PATIENT-INDEX\t2";
  private static final int FIELDS_2 = 16;
  private static final String HEADER_1 = "AO-PATIENT-INDEX\t1";
  private static final int FIELDS_1 = 14;

  private final Path dir;

  public IndexStore(Path dir) {
    this.dir = dir;
  }

  public Path indexFile() {
    return dir.resolve("patient-index.tsv");
  }

  public Path foldersFile() {
    return dir.resolve("search-folders.json");
  }

  /**
   * Loads the on-disk index. Version 1 (14 fields) and version 2 (16 fields) indexes are read too, with the missing
   * columns null and the modified stamp set to {@link IndexedFile#READ_AGAIN}.
   */
  public List<IndexedFile> loadIndex() {
    Path file = indexFile();
    List<IndexedFile> out = new ArrayList<>();
    if (!Files.isRegularFile(file)) {
      return out;
    }
    try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      String header = r.readLine();
      boolean older = HEADER_1.equals(header);
      boolean withoutTime = HEADER_2.equals(header);
      if (!(older || withoutTime || HEADER.equals(header))) {
        return out;
      }
      int fields = older ? FIELDS_1 : (withoutTime ? FIELDS_2 : FIELDS);
      String line;
      while ((line = r.readLine()) != null) {
        // Limit -1 keeps trailing empty fields: "a\t\t" gives 3 fields, not 1, so rows ending in
        // empty values keep their count.
        String[] p = line.split("\t", -1);
        if (p.length != fields) {
          continue; // truncated trailing line, or a foreign entry
        }
        // In versions 1 and 2, p[2] is ignored and modified is set to READ_AGAIN, so every
        // migrated row is re-read on the next scan. The location is never null, so it is unescaped
        // directly.
        out.add(new IndexedFile(unescape(p[0]), Long.parseLong(p[1]), (older || withoutTime) ? IndexedFile.READ_AGAIN : Long.parseLong(p[2]), nul(p[3]),
            nul(p[4]), nul(p[5]), nul(p[6]), nul(p[7]), nul(p[8]), nul(p[9]), nul(p[10]), nul(p[11]), nul(p[12]),
            nul(p[13]), older ? null : nul(p[14]), older ? null : nul(p[15]), (older || withoutTime) ? null : nul(p[16])));
      }
    } catch (IOException | RuntimeException e) {
      // start empty; the next indexing run rebuilds
      return new ArrayList<>();
    }
    return out;
  }

  public void saveIndex(List<IndexedFile> files) throws IOException {
    Files.createDirectories(dir);
    // The temp file lives in the same directory, so the move can be atomic.
    Path tmp = dir.resolve("patient-index.tmp");
    try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
      w.write(HEADER);
      w.newLine();
      for (IndexedFile f : files) {
        w.write(String.join("\t", escape(f.location()), Long.toString(f.size()), Long.toString(f.modified()),
            escape(f.studyUid()), escape(f.seriesUid()), escape(f.sopUid()), escape(f.modality()), escape(f.patientName()),
            escape(f.patientId()), escape(f.birthDate()), escape(f.sex()), escape(f.studyDate()),
            escape(f.studyDescription()), escape(f.accession()), escape(f.issuer()), escape(f.institution()),
            escape(f.studyTime())));
        w.newLine();
      }
    }
    // Permissions are narrowed before the move, so the index never shows up under its real name
    // with default permissions.
    userOnly(tmp);
    Files.move(tmp, indexFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  public void clearIndex() throws IOException {
    Files.deleteIfExists(indexFile());
  }

  /** A missing or unreadable folder file is an empty folder list, not an error. */
  public List<Path> loadFolders() {
    List<Path> out = new ArrayList<>();
    try {
      if (Files.isRegularFile(foldersFile())) {
        // Every double-quoted string is taken; the first is normally the "folders" key.
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(Files.readString(foldersFile()));
        boolean first = true;
        while (m.find()) {
          // This reverses only the two escapes that saveFolders writes.
          String s = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
          if (first && s.equals("folders")) {
            first = false;
            continue; // the key itself
          }
          first = false;
          out.add(Path.of(s));
        }
      }
    } catch (IOException | RuntimeException e) {
      return out;
    }
    return out;
  }

  public void saveFolders(List<Path> folders) throws IOException {
    Files.createDirectories(dir);
    StringBuilder json = new StringBuilder("{\n  \"folders\": [");
    for (int i = 0; i < folders.size(); i++) {
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled: C:\a"b becomes C:\\a\"b.
      String s = folders.get(i).toString().replace("\\", "\\\\").replace("\"", "\\\"");
      json.append(i == 0 ? "\n    \"" : ",\n    \"").append(s).append('"');
    }
    // An empty list is written as "folders": [].
    json.append(folders.isEmpty() ? "]\n}\n" : "\n  ]\n}\n");
    Files.writeString(foldersFile(), json.toString(), StandardCharsets.UTF_8);
  }

  /** Best effort: restricts the file to its owner where the file system supports POSIX permissions. */
  public static void userOnly(Path file) {
    try {
      Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
    } catch (IOException | UnsupportedOperationException ignored) {
      // non-POSIX file systems keep their default permissions
    }
  }

  public static String escape(String s) {
    if (s == null) {
      // A null becomes the two characters backslash and 0. A literal "\0" value is written as
      // "\\0", so it never collides with the marker.
      return "\\0";
    }
    // Backslash goes first, so the escapes added after it are not doubled.
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
  }

  public static String unescape(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A lone trailing backslash is kept as is.
      if (c == '\\' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        out.append(switch (n) {
          case 't' -> '\t';
          case 'n' -> '\n';
          case 'r' -> '\r';
          default -> n; // "\0" (null marker) and escaped backslash
        });
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  public static String nul(String s) {
    // The null marker is checked before unescaping, because unescape alone would turn "\0" into
    // "0".
    return "\\0".equals(s) ? null : unescape(s);
  }
}
