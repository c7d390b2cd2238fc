/*
 * Makes a reversible edit to the DisabledExtensions value in the Wine OpenGL key of the
 * container's user.reg. prepare(true) appends GL_ARB_copy_buffer and journals the old and new
 * lines; prepare(false) uses the journal to put the old line back. inspect parses the registry
 * into a Value, merged and replace build the new text, and recordBytes and record encode the
 * journal. All file access passes through check and read, and all writes go through a synced temp
 * file and an atomic move. Every refusal raises the IOException from invalid.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Adds `GL_ARB_copy_buffer` to the Wine OpenGL `DisabledExtensions` value in
/// a container's `user.reg` for the virgl 23.1.9 / Wine 10.10 configuration.
///
/// The previous value is journaled so it can be restored later. The operation
/// refuses symlinks, symlinked directories, files outside the container root,
/// oversized files, duplicate OpenGL sections, registry changes made between
/// read and write, and any unexpected registry value.
public final class WrathRTVirglCompatibility {
  public enum Result { UNCHANGED, APPLIED, RESTORED, PRESERVED_USER_CHANGE }

  /**
   * Static and shared by every instance, so prepare runs one call at a time across all containers
   * in the process.
   */
  private static final Object LOCK = new Object();
  private static final int MARK = 0x49474331;
  private static final int REGISTRY_LIMIT = 32 * 1024 * 1024;
  private static final int JOURNAL_LIMIT = 8 * 1024;
  private static final int LINE_LIMIT = 3500;
  private static final String SECTION = "Software\\\\Wine\\\\OpenGL";
  private static final Pattern HEADER = Pattern.compile(
      "^\\[([^\\]]+)\\](?:[ \\t]+[^\\r\\n]*)?$");
  /**
   * VALUE_START spots any DisabledExtensions line in the section, while VALUE also requires a
   * quoted list of letters, digits, underscores, hyphens and blanks, so a line that matches only
   * the first is refused rather than edited. VALUE groups: 1 is the prefix through the opening
   * quote, 2 the list, 3 the closing quote and trailing blanks, 4 the optional line ending.
   */
  private static final Pattern VALUE_START = Pattern.compile(
      "(?i)^[ \\t]*\"DisabledExtensions\"[ \\t]*=.*$");
  private static final Pattern VALUE = Pattern.compile(
      "(?i)^([ \\t]*\"DisabledExtensions\"[ \\t]*=[ \\t]*\")"
          + "([A-Za-z0-9_ \\t-]*)(\"[ \\t]*)(\\r?\\n)?$");

  /**
   * requestedRoot is the absolute path as given and root its canonical form; checkRoot compares
   * them again before each access.
   */
  private final File requestedRoot;
  private final File root;
  private final File registry;
  private final File journal;

  /**
   * Any null argument yields false, because equals is called on the literals.
   */
  public static boolean eligible(boolean production, boolean fex, String driver,
      String mesaVersion, String wrapperVersion, String wrapper, String wineVersion,
      String wrapperRenderer, String glVersion) {
    return production && !fex && "virgl".equals(driver)
        && "23.1.9".equals(mesaVersion) && "10.10".equals(wrapperVersion)
        && "wined3d".equals(wrapper) && "10.10".equals(wineVersion)
        && "gl".equals(wrapperRenderer) && ("auto".equals(glVersion)
        || "2.1".equals(glVersion));
  }

  public WrathRTVirglCompatibility(File container) throws IOException {
    if (container == null) throw invalid();
    requestedRoot = container.getAbsoluteFile();
    if (java.nio.file.Files.isSymbolicLink(requestedRoot.toPath())) throw invalid();
    root = requestedRoot.getCanonicalFile();
    registry = new File(root, "user.reg");
    journal = new File(root, ".imito-virgl-extension-v1");
    checkRoot();
  }

  /**
   * When a journal exists and required is true, a matching applied value means the edit is already
   * in place, so nothing changes and the journal stays. Otherwise the journal is consumed,
   * restoring first when required is false and the value still matches. A fresh apply follows only
   * when required is true.
   */
  public Result prepare(boolean required) throws IOException {
    synchronized (LOCK) {
      check(journal);
      boolean journalExists = java.nio.file.Files.exists(journal.toPath(),
          LinkOption.NOFOLLOW_LINKS);
      if (!required && !journalExists) return Result.UNCHANGED;
      byte[] registryBytes = read(registry, REGISTRY_LIMIT);
      Value current = inspect(registryBytes);
      Result result = Result.UNCHANGED;
      if (journalExists) {
        Record record = record(read(journal, JOURNAL_LIMIT));
        // sameValue compares only the extension lists, so spacing or line-ending differences do
        // not count as a user edit; a different list is left alone.
        if (sameValue(record.applied, current.raw)) {
          if (required) return result;
          commit(registryBytes, replace(registryBytes, current, record.before));
          result = Result.RESTORED;
        } else {
          result = Result.PRESERVED_USER_CHANGE;
        }
        check(journal);
        java.nio.file.Files.delete(journal.toPath());
        if (!required) return result;
      }
      if (contains(current.raw)) return result;
      String next = merged(current.raw, current.eol);
      byte[] updated = replace(registryBytes, current, next);
      // The journal is made durable before the registry changes, so a committed edit always has
      // its previous line on record.
      writeAtomic(journal, recordBytes(current.raw, next));
      commit(registryBytes, updated);
      return Result.APPLIED;
    }
  }

  /**
   * eol becomes "\r\n" if any CRLF appears. insert is the offset of the first header after the
   * OpenGL section, or the text end if that section is last, and stays -1 when the section is
   * absent.
   */
  private static Value inspect(byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    if (!text.startsWith("WINE REGISTRY Version 2\n")
        && !text.startsWith("WINE REGISTRY Version 2\r\n")) throw invalid();
    Value value = new Value();
    if (text.contains("\r\n")) value.eol = "\r\n";
    boolean openGl = false;
    boolean found = false;
    for (int offset = 0; offset < text.length();) {
      int newline = text.indexOf('\n', offset);
      int next = newline < 0 ? text.length() : newline + 1;
      // The line keeps its terminator, so VALUE group 4 captures it and start/end cover the whole
      // line.
      String line = text.substring(offset, next);
      String stripped = line.replaceFirst("\\r?\\n$", "");
      Matcher header = HEADER.matcher(stripped);
      if (header.matches()) {
        if (openGl && value.insert < 0) value.insert = offset;
        openGl = header.group(1).equalsIgnoreCase(SECTION);
        if (openGl) {
          // Duplicate OpenGL sections are ambiguous, so they are refused
          // rather than edited.
          if (found) throw invalid();
          found = true;
        }
      } else if (openGl && VALUE_START.matcher(stripped).matches()) {
        Matcher match = VALUE.matcher(line);
        if (value.raw != null || line.length() > LINE_LIMIT || !match.matches()
            || match.group(2).length() > 1900) {
          throw invalid();
        }
        value.raw = line;
        value.start = offset;
        value.end = next;
      }
      offset = next;
    }
    if (found && value.insert < 0) value.insert = text.length();
    return value;
  }

  /**
   * A token must match exactly and case-sensitively after splitting on blanks.
   */
  private static boolean contains(String line) throws IOException {
    if (line == null) return false;
    Matcher value = VALUE.matcher(line);
    if (!value.matches()) throw invalid();
    for (String entry : value.group(2).split("[ \\t]+")) {
      if ("GL_ARB_copy_buffer".equals(entry)) return true;
    }
    return false;
  }

  private static boolean sameValue(String first, String second) throws IOException {
    if (first == null || second == null) return first == second;
    Matcher left = VALUE.matcher(first);
    Matcher right = VALUE.matcher(second);
    if (!left.matches() || !right.matches()) throw invalid();
    return left.group(2).equals(right.group(2));
  }

  /**
   * The line is rebuilt from VALUE's groups, keeping the prefix, closing quote and ending:
   * "DisabledExtensions"="GL_X"\n becomes "DisabledExtensions"="GL_X GL_ARB_copy_buffer"\n, and an
   * empty list gets no leading space.
   */
  private static String merged(String current, String newline) throws IOException {
    if (current == null) {
      return "\"DisabledExtensions\"=\"GL_ARB_copy_buffer\"" + newline;
    }
    Matcher value = VALUE.matcher(current);
    if (!value.matches() || contains(current)) throw invalid();
    return value.group(1) + value.group(2) + (value.group(2).isEmpty() ? "" : " ")
        + "GL_ARB_copy_buffer" + value.group(3)
        + (value.group(4) == null ? "" : value.group(4));
  }

  /**
   * Either the existing line's span is replaced (a null next deletes it), the line is inserted
   * before the header that follows the section, or a new section is appended after a blank line.
   * The result is reparsed and must yield exactly next as its value line.
   */
  private static byte[] replace(byte[] bytes, Value value, String next) throws IOException {
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    String result;
    if (value.raw != null) {
      result = text.substring(0, value.start) + (next == null ? "" : next)
          + text.substring(value.end);
    } else if (next == null) {
      return bytes;
    } else if (value.insert >= 0) {
      String prefix = text.substring(0, value.insert);
      result = prefix + (prefix.endsWith("\n") ? "" : value.eol) + next
          + text.substring(value.insert);
    } else {
      result = text + (text.endsWith("\n") ? "" : value.eol) + value.eol
          + "[" + SECTION + "]" + value.eol + next;
    }
    byte[] replacement = result.getBytes(StandardCharsets.ISO_8859_1);
    if (replacement.length > REGISTRY_LIMIT
        || !java.util.Objects.equals(inspect(replacement).raw, next)) {
      throw invalid();
    }
    return replacement;
  }

  /**
   * Layout: MARK, a flag for a before line, that line when present, then the applied line, all in
   * DataOutputStream's modified UTF-8.
   */
  private static byte[] recordBytes(String before, String applied) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (DataOutputStream data = new DataOutputStream(output)) {
      data.writeInt(MARK);
      data.writeBoolean(before != null);
      if (before != null) data.writeUTF(before);
      data.writeUTF(applied);
    }
    if (output.size() > JOURNAL_LIMIT) throw invalid();
    return output.toByteArray();
  }

  /**
   * A journal is accepted only when no bytes trail and its applied line equals merged(before), so
   * it must describe exactly this edit.
   */
  private static Record record(byte[] bytes) throws IOException {
    Record result = new Record();
    try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (data.readInt() != MARK) throw invalid();
      if (data.readBoolean()) result.before = data.readUTF();
      result.applied = data.readUTF();
      // Regenerate the applied line with the same line ending it was stored with.
      String newline = !result.applied.endsWith("\r\n") ? "\n" : "\r\n";
      if (data.available() != 0 || !result.applied.equals(merged(result.before, newline))) {
        throw invalid();
      }
    }
    return result;
  }

  /**
   * Comparing against the bytes the edit was based on just before writing refuses a change made
   * since the read instead of overwriting it; the written result is read back afterwards.
   */
  private void commit(byte[] before, byte[] after) throws IOException {
    if (!java.util.Arrays.equals(before, read(registry, REGISTRY_LIMIT))) throw invalid();
    writeAtomic(registry, after);
    if (!java.util.Arrays.equals(after, read(registry, REGISTRY_LIMIT))) throw invalid();
  }

  /**
   * No component of root may be a link: it must still resolve from requestedRoot, be a directory
   * without following links, and equal its real path.
   */
  private void checkRoot() throws IOException {
    if (java.nio.file.Files.isSymbolicLink(requestedRoot.toPath())
        || !requestedRoot.getCanonicalFile().equals(root)
        || !java.nio.file.Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)
        || !root.toPath().toRealPath().equals(root.toPath())) {
      throw invalid();
    }
  }

  /**
   * A missing file passes, which lets the journal and temp files be created; an existing one must
   * be a regular, unlinked file directly in root.
   */
  private void check(File file) throws IOException {
    checkRoot();
    Path path = file.toPath();
    if (!root.equals(file.getParentFile())
        || java.nio.file.Files.isSymbolicLink(path)
        || java.nio.file.Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            && (!java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || !path.toRealPath().equals(path))) {
      throw invalid();
    }
  }

  /**
   * The running total is checked again while reading, so a file that grew after the size check is
   * still refused above limit.
   */
  private byte[] read(File file, int limit) throws IOException {
    check(file);
    Path path = file.toPath();
    if (!java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        || java.nio.file.Files.size(file.toPath()) > limit) {
      throw invalid();
    }
    try (java.nio.channels.SeekableByteChannel source =
             java.nio.file.Files.newByteChannel(file.toPath(),
                 java.nio.file.StandardOpenOption.READ,
                 LinkOption.NOFOLLOW_LINKS)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream(
          (int) Math.min(source.size(), (long) JOURNAL_LIMIT));
      ByteBuffer buffer = ByteBuffer.allocate(JOURNAL_LIMIT);
      int total = 0;
      int read;
      while ((read = source.read(buffer)) != -1) {
        total += read;
        if (total > limit) throw invalid();
        output.write(buffer.array(), 0, read);
        buffer.clear();
      }
      return output.toByteArray();
    }
  }

  /**
   * The checks run before the write, before the move and in finally; deleteIfExists only removes a
   * temp left by a failure.
   */
  private void writeAtomic(File destination, byte[] bytes) throws IOException {
    check(destination);
    File temp = File.createTempFile(".imito-virgl-", ".tmp", root);
    try {
      check(temp);
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(bytes);
        output.getFD().sync();
      }
      check(destination);
      check(temp);
      java.nio.file.Files.move(temp.toPath(), destination.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      check(temp);
      java.nio.file.Files.deleteIfExists(temp.toPath());
    }
  }

  private static IOException invalid() {
    return new IOException("Cannot safely prepare the graphics compatibility setting.");
  }

  private static final class Record { String before; String applied; }

  /**
   * raw is null when no value line was found; start and end are that line's span, and eol is used
   * for any new text.
   */
  private static final class Value {
    String raw;
    int start = -1;
    int end = -1;
    int insert = -1;
    String eol = "\n";
  }
}
