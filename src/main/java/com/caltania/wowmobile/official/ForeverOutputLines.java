/*
 * Splits a byte stream into lines and hands each non-empty line of at most 2048 characters to the
 * visitor, blocking until the stream ends.
 */
package com.caltania.wowmobile.official;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

final class ForeverOutputLines {
    private static final int LINE_LIMIT = 2048;

    /**
     * Each byte becomes one char, so a multi-byte UTF-8 character arrives as several chars. A '\r'
     * is dropped wherever it appears, so CRLF endings work.
     */
    static void read(InputStream input, Consumer<String> visitor) throws IOException {
        byte[] buffer = new byte[8192];
        StringBuilder line = new StringBuilder();
        boolean oversized = false;
        int read;
        while ((read = input.read(buffer)) != -1) {
            for (int index = 0; index < read; index++) {
                int value = buffer[index] & 0xff;
                if (value == '\n') {
                    if (!oversized && line.length() != 0) visitor.accept(line.toString());
                    line.setLength(0);
                    oversized = false;
                } else if (value == '\r') {
                    continue;
                } else if (line.length() < LINE_LIMIT) {
                    line.append((char) value);
                } else {
                    // An over-long line is dropped entirely, not cut short. A 3,000-byte line
                    // gives nothing, and the next line is handled normally.
                    oversized = true;
                }
            }
        }
        // A last line with no trailing newline is still delivered.
        if (!oversized && line.length() != 0) visitor.accept(line.toString());
    }
}
