/*
 * Deletes the stock winemenubuilder line from the RunServices key in the container's
 * .wine/system.reg, but only when that key holds exactly one line and it matches the canonical
 * command character for character. A keep-marker file or the launch-options override check skips
 * the edit entirely. Before the registry changes, the removed line is saved to a backup file, or
 * an existing backup is verified against it. The text is decoded as ISO-8859-1, so each byte maps
 * to one char and untouched bytes round-trip exactly. All outcomes, including I/O errors, come
 * back as a Result rather than an exception.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Removes the stock winemenubuilder RunServices entry from a container's system registry, keeping a backup of the removed line. */
public final class WrathRTStartupRegistry {
  public enum Result {
    REMOVED, UNCHANGED, PRESERVED_OVERRIDE, PRESERVED_CUSTOM, BACKUP_CONFLICT, IO_FAILURE
  }

  /**
   * Key header as it appears in the file, with backslashes doubled; a header followed by a space
   * and more text also counts as this key.
   */
  private static final String RUN_SERVICES =
      "[Software\\\\Microsoft\\\\Windows\\\\CurrentVersion\\\\RunServices]";
  private static final String CANONICAL =
      "\"winemenubuilder\"=\"C:\\\\windows\\\\system32\\\\winemenubuilder.exe -a -r\"";
  private static final int MAX_REGISTRY_BYTES = 16 * 1024 * 1024;

  public static Result prepare(File containerRoot, String userOverrides) {
    if (new File(containerRoot, ".wrathrt-keep-winemenubuilder").exists()
        || WrathRTLaunchOptions.hasExplicitMenuBuilderOverride(userOverrides))
      return Result.PRESERVED_OVERRIDE;
    File registry = new File(containerRoot, ".wine/system.reg");
    if (!registry.isFile()) return Result.UNCHANGED;
    // Files above 16 MiB are reported as failures without being read, which keeps readAllBytes
    // bounded.
    if (registry.length() > MAX_REGISTRY_BYTES) return Result.IO_FAILURE;
    try {
      byte[] bytes = java.nio.file.Files.readAllBytes(registry.toPath());
      String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
      int remove = -1;
      int end = -1;
      boolean inRunServices = false;
      // lineEnd includes the newline, so the span recorded for removal takes the whole line with
      // its terminator; for "a\r\nb" the first pass gives newline 2, lineEnd 3 and line "a".
      for (int offset = 0; offset < text.length();) {
        int newline = text.indexOf('\n', offset);
        int lineEnd = newline < 0 ? text.length() : newline + 1;
        String line = text.substring(offset, newline < 0 ? lineEnd : newline);
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        // Every header resets the flag, so only value lines between the RunServices header and the
        // next header are examined.
        if (line.startsWith("[")) {
          inRunServices = line.equals(RUN_SERVICES) || line.startsWith(RUN_SERVICES + " ");
        } else if (inRunServices && line.startsWith("\"winemenubuilder\"=")) {
          // A non-canonical or duplicate entry is left untouched because the
          // safe line cannot be known unambiguously.
          if (!line.equals(CANONICAL) || remove >= 0) return Result.PRESERVED_CUSTOM;
          remove = offset;
          end = lineEnd;
        }
        offset = lineEnd;
      }
      if (remove < 0) return Result.UNCHANGED;
      byte[] original = (CANONICAL + "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      File backup = new File(containerRoot, ".wrathrt-winemenubuilder-original.txt");
      // An existing backup is accepted only as a regular file whose bytes equal the canonical line
      // plus "\n"; anything else stops before the registry is touched.
      if (backup.exists()) {
        if (!backup.isFile() || backup.length() != original.length
            || !Arrays.equals(java.nio.file.Files.readAllBytes(backup.toPath()), original))
          return Result.BACKUP_CONFLICT;
      } else {
        // CREATE_NEW fails if the file appeared meanwhile, and force(true) makes the backup
        // durable before the registry loses the line.
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(
            backup.toPath(), java.nio.file.StandardOpenOption.CREATE_NEW,
            java.nio.file.StandardOpenOption.WRITE)) {
          java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(original);
          while (buffer.hasRemaining()) channel.write(buffer);
          channel.force(true);
        }
      }
      // Splicing out [remove, end) keeps every other byte, including CRLF endings, unchanged.
      writeAtomic(registry, (text.substring(0, remove) + text.substring(end)).getBytes(
          java.nio.charset.StandardCharsets.ISO_8859_1));
      return Result.REMOVED;
    } catch (IOException | SecurityException e) {
      return Result.IO_FAILURE;
    }
  }

  private static void writeAtomic(File target, byte[] bytes) throws IOException {
    // The temp file sits beside the registry so the move stays on one file system; after a
    // successful move deleteIfExists finds nothing, while after a failure it removes the leftover.
    File temp = File.createTempFile(".wrathrt-startup-", ".tmp", target.getParentFile());
    try {
      try (java.io.FileOutputStream output = new java.io.FileOutputStream(temp)) {
        output.write(bytes);
        output.getFD().sync();
      }
      java.nio.file.Files.move(temp.toPath(), target.toPath(),
          java.nio.file.StandardCopyOption.ATOMIC_MOVE,
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } finally {
      java.nio.file.Files.deleteIfExists(temp.toPath());
    }
  }
}
