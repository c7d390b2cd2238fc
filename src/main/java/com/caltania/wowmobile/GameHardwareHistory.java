/*
 * Removes four cached hardware-index DWORD values from the Wine prefix registry file. prepare
 * reads the whole file as ISO-8859-1 and walks it line by line, tracking whether the latest
 * section header is one of the two client keys. Every other line is copied with its own line
 * ending. Only when something was dropped does it write a synced temp file beside the original and
 * rename it over it; the finally block removes that temp file if the rename never happened.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/// Removes the cached World of Warcraft client hardware values (`HWCpuIdx`, `HWMemIdx`,
/// `HWVideoID`, `HWSoundIdx`) from the Wine prefix's `user.reg`.
///
/// Only matching values inside the client registry sections are dropped; all other lines are
/// copied unchanged. The rewritten file replaces the original through an atomic rename.
public final class GameHardwareHistory {
    /**
     * UNCHANGED also covers a missing or non-regular file; IO_FAILURE covers oversized input and
     * any read, write or rename error.
     */
    public enum Result { CLEARED, UNCHANGED, IO_FAILURE }

    /**
     * Matches the whole line, name case-insensitive, with exactly eight hex digits, e.g.
     * "HWMemIdx"=dword:0000000a; any other spacing or value type is kept.
     */
    private static final Pattern VALUE = Pattern.compile(
            "(?i)^\"HW(?:CpuIdx|MemIdx|VideoID|SoundIdx)\"=dword:[0-9a-f]{8}$");

    public static Result prepare(File wineDir) {
        File regFile = new File(wineDir, "user.reg");
        // NOFOLLOW_LINKS makes a symlinked user.reg count as absent, so it is never read or
        // replaced.
        if (!Files.isRegularFile(regFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return Result.UNCHANGED;
        }
        // The 16 MiB cap is checked before reading and again on the bytes read, since the file may
        // change in between.
        if (regFile.length() > 16L * 1024L * 1024L) return Result.IO_FAILURE;

        File tmp = null;
        try {
            byte[] bytes = Files.readAllBytes(regFile.toPath());
            if (bytes.length > 16 * 1024 * 1024) return Result.IO_FAILURE;
            // ISO-8859-1 maps each byte to one char and back, so kept bytes round-trip exactly.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            StringBuilder retained = new StringBuilder(text.length());
            boolean changed = false;
            boolean clientSection = false;
            for (int start = 0; start < text.length(); ) {
                int newline = text.indexOf('\n', start);
                // next is one past the newline, or text end for a last unterminated line, so
                // append(text, start, next) keeps the original terminator.
                int next = newline < 0 ? text.length() : newline + 1;
                int end = newline < 0 ? next : newline;
                String line = text.substring(start, end);
                // Trims a CR so CRLF lines still match the $-anchored pattern.
                if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                if (line.startsWith("[")) {
                    int close = line.indexOf(']');
                    // Compares only up to the first ']', so text after the header is ignored; any
                    // other header turns clientSection off.
                    String header = close < 0 ? line : line.substring(0, close + 1);
                    clientSection = header.equalsIgnoreCase(
                            "[Software\\\\Blizzard Entertainment\\\\World of Warcraft\\\\Client]")
                            || header.equalsIgnoreCase(
                            "[Software\\\\Wow6432Node\\\\Blizzard Entertainment\\\\World of Warcraft\\\\Client]");
                }
                if (clientSection && VALUE.matcher(line).matches()) {
                    changed = true;
                } else {
                    retained.append(text, start, next);
                }
                start = next;
            }
            if (!changed) return Result.UNCHANGED;

            // Created in wineDir so the ATOMIC_MOVE stays within one directory.
            tmp = File.createTempFile(".imito-hardware-", ".tmp", wineDir);
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                output.write(retained.toString().getBytes(StandardCharsets.ISO_8859_1));
                output.getFD().sync();
            }
            Files.move(tmp.toPath(), regFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return Result.CLEARED;
        } catch (IOException | SecurityException e) {
            return Result.IO_FAILURE;
        } finally {
            // After a successful move the temp file is gone, so this only cleans up after a
            // failure.
            if (tmp != null) {
                try { Files.deleteIfExists(tmp.toPath()); } catch (IOException | SecurityException ignored) { }
            }
        }
    }
}
