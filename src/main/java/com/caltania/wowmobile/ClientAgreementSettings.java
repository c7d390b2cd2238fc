/*
 * Makes the client's config file set both agreement flags to "1" and rewrites it only when the
 * text would change. apply resolves and checks the path, reads the current text (empty if the file
 * is missing) and runs it through accept. It then replaces the file by writing a synced temporary
 * copy in the same directory and moving it over the original atomically.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Marks the client's EULA and terms of service as read in WTF/Config.wtf. */
final class ClientAgreementSettings {
    /**
     * Matches a whole SET line for either flag, case-insensitively on any line, together with its
     * line ending or the end of input.
     */
    private static final Pattern AGREEMENT_LINE =
            Pattern.compile("(?im)^[\\t ]*SET[\\t ]+(readEULA|readTOS)"
                    + "[\\t ]+[^\\r\\n]*(?:\\r\\n|\\r|\\n|$)");
    static void apply(File directory) throws IOException {
        File root = directory.getCanonicalFile(), config = PublicClientValidator.child(root, "WTF"),
                file = PublicClientValidator.child(config, "Config.wtf");
        // A path whose canonical form differs, such as one reached through a symbolic link, is
        // refused.
        if (!config.getCanonicalFile().equals(config) || !file.getCanonicalFile().equals(file))
            throw new IOException("Game settings path is redirected.");
        Files.createDirectories(config.toPath());
        String old = file.isFile()? new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8) : "", value = accept(old);
        // The write is skipped only when the file exists and accept changed nothing.
        if (file.isFile() && old.equals(value)) return;
        Path temporary = Files.createTempFile(
                config.toPath(), ".wrathrt-agreements-", ".tmp");
        boolean moved = false;
        try {
            try (FileOutputStream output =
                         new FileOutputStream(temporary.toFile())) {
                output.write(value.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            // After any failure the temporary file is deleted and the original file is left as it
            // was.
            if (!moved) Files.deleteIfExists(temporary);
        }
    }

    static String accept(String old) {
        if (old.startsWith("\uFEFF")) return "\uFEFF" + accept(old.substring(1));
        // The output uses CRLF if the text contains any CRLF, otherwise LF.
        String line = old.contains("\r\n")? "\r\n" : "\n";
        StringBuilder value = new StringBuilder(old.length() + 40);
        Matcher matcher = AGREEMENT_LINE.matcher(old);
        int copied = 0; boolean eula = false, tos = false;
        while (matcher.find()) {
            value.append(old, copied, matcher.start());
            // Example: "SET readTOS "0"" followed by "set readtos 1" becomes a single "SET readTOS
            // "1"" line in the first line's place.
            boolean readEula = "readEULA".equalsIgnoreCase(matcher.group(1));
            boolean first = readEula ? !eula : !tos;
            if (first) {
                value.append("SET ").append(readEula? "readEULA" : "readTOS")
                        .append(" \"1\"").append(line);
            }
            // Only the first occurrence is rewritten; later duplicates are dropped.
            if (readEula) eula = true; else tos = true;
            copied = matcher.end();
        }
        value.append(old, copied, old.length());
        if (!eula || !tos) {
            // A final line without a line ending gets one before the missing flags are appended,
            // so "SET x 1" becomes "SET x 1", a newline, then the new lines.
            if (value.length() > 0 && value.charAt(value.length() - 1) != '\n'
                    && value.charAt(value.length() - 1) != '\r') value.append(line);
            if (!eula) value.append("SET readEULA \"1\"").append(line);
            if (!tos) value.append("SET readTOS \"1\"").append(line);
        }
        return value.toString();
    }
}
