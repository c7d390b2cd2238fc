/*
 * Edits a Wine registry file ("WINE REGISTRY Version 2": "[Key\\Path] time" headers followed by
 * "name"="value" lines) in place. Only the lines of the edited values change: a new value goes
 * after the last line of its key, a missing key is appended at the end, and every other line,
 * including its line ending, is written back unchanged. Key paths are given with single
 * backslashes and match case-insensitively, as in Wine. close() writes the file through a
 * "<stem>-*.tmp" file beside it, and only when something changed.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class WineRegistryEditor implements AutoCloseable {
    private final File file;
    private final ArrayList<String> lines;
    private boolean modified;

    /** A missing file starts empty and is created on close if a value was set. */
    public WineRegistryEditor(File file) {
        this.file = file;
        try {
            String text = file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    : "WINE REGISTRY Version 2\n";
            lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the string value, or null when the key, the value or a string form is absent. */
    public String getStringValue(String key, String name) {
        int[] value = findValue(key, name);
        if (value == null) return null;
        String data = lines.get(value[0]).substring(valuePrefix(name).length());
        if (data.startsWith("str(2):")) data = data.substring(7);
        if (!data.startsWith("\"")) return null;
        return unescape(data.substring(1));
    }

    public void setStringValue(String key, String name, String value) {
        String line = valuePrefix(name) + "\"" + escape(value) + "\"";
        int[] existing = findValue(key, name);
        if (existing != null) {
            if (existing[1] - existing[0] == 1 && line.equals(strip(lines.get(existing[0])))) return;
            String ending = lineEnding(existing[0]);
            for (int i = existing[1] - 1; i > existing[0]; i--) lines.remove(i);
            lines.set(existing[0], line + ending);
        } else {
            int[] section = findSection(key);
            if (section == null) {
                appendSection(key, line);
            } else {
                int at = section[1];
                while (at > section[0] + 1 && strip(lines.get(at - 1)).isEmpty()) at--;
                lines.add(at, line + lineEnding(section[0]));
            }
        }
        modified = true;
    }

    public void removeValue(String key, String name) {
        int[] existing = findValue(key, name);
        if (existing == null) return;
        for (int i = existing[1] - 1; i >= existing[0]; i--) lines.remove(i);
        modified = true;
    }

    @Override
    public void close() {
        if (!modified) return;
        File directory = file.getAbsoluteFile().getParentFile();
        String stem = file.getName().contains(".")
                ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
        File temporary = null;
        try {
            temporary = File.createTempFile(stem + "-", ".tmp", directory);
            Files.write(temporary.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            modified = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    /** Returns [header line, end) of the key's section, where end is the next header or the end. */
    private int[] findSection(String key) {
        String header = "[" + escape(key).toLowerCase(Locale.ROOT) + "]";
        for (int i = 0; i < lines.size(); i++) {
            String line = strip(lines.get(i));
            if (!line.toLowerCase(Locale.ROOT).startsWith(header)) continue;
            if (line.length() > header.length() && line.charAt(header.length()) != ' '
                    && line.charAt(header.length()) != '\t') continue;
            int end = i + 1;
            while (end < lines.size() && !lines.get(end).startsWith("[")) end++;
            return new int[] {i, end};
        }
        return null;
    }

    /** Returns [first, end) of the value's lines; a hex value goes on while lines end in '\'. */
    private int[] findValue(String key, String name) {
        int[] section = findSection(key);
        if (section == null) return null;
        String prefix = valuePrefix(name).toLowerCase(Locale.ROOT);
        for (int i = section[0] + 1; i < section[1]; i++) {
            if (!lines.get(i).toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            int end = i + 1;
            while (end < section[1] && strip(lines.get(end - 1)).endsWith("\\")
                    && !strip(lines.get(end - 1)).endsWith("\"")) end++;
            return new int[] {i, end};
        }
        return null;
    }

    private void appendSection(String key, String line) {
        int last = lines.size() - 1;
        boolean endsWithNewline = strip(lines.get(last)).isEmpty() && last > 0;
        if (endsWithNewline) lines.remove(last);
        if (!lines.isEmpty() && !strip(lines.get(lines.size() - 1)).isEmpty()) lines.add("");
        long millis = System.currentTimeMillis();
        // #time is a Windows FILETIME: 100 ns units since 1601-01-01.
        long fileTime = (millis + 11_644_473_600_000L) * 10_000L;
        lines.add("[" + escape(key) + "] " + millis / 1000);
        lines.add("#time=" + Long.toHexString(fileTime));
        lines.add(line);
        lines.add("");
    }

    private String lineEnding(int index) {
        return lines.get(index).endsWith("\r") ? "\r" : "";
    }

    private static String strip(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String valuePrefix(String name) {
        return name == null || name.isEmpty() ? "@=" : "\"" + escape(name) + "\"=";
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '"': escaped.append("\\\""); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                default:
                    if (c < 32 || c > 126) escaped.append(String.format(Locale.ROOT, "\\x%04x", (int) c));
                    else escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** Reads an escaped string up to its closing quote. */
    private static String unescape(String text) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') break;
            if (c != '\\' || i + 1 >= text.length()) {
                value.append(c);
                continue;
            }
            char next = text.charAt(++i);
            if (next == 'x') {
                int end = i + 1;
                while (end < text.length() && end < i + 5 && Character.digit(text.charAt(end), 16) >= 0) end++;
                if (end > i + 1) value.append((char) Integer.parseInt(text.substring(i + 1, end), 16));
                i = end - 1;
            } else if (next >= '0' && next <= '7') {
                int end = i;
                while (end < text.length() && end < i + 3 && text.charAt(end) >= '0' && text.charAt(end) <= '7') end++;
                value.append((char) Integer.parseInt(text.substring(i, end), 8));
                i = end - 1;
            } else {
                value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
            }
        }
        return value.toString();
    }
}
