/*
 * Reads a bundled list of relative paths, one per line, and turns them into files under the
 * canonical root. The whole list is rejected if any line is oversized, lies outside the allowed
 * top-level folders, or contains a backslash, colon, NUL, or an empty, dot or dot-dot segment. It
 * is also rejected if a line repeats or would leave the root. The caller owns the stream, and an
 * empty list is an error.
 */
package com.caltania.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NativeRuntimeIndex {
    public static List<File> read(File root, InputStream input) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        Set<String> seen = new HashSet<>();
        List<File> references = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        int bytesRead = 0;
        while ((line = reader.readLine()) != null) {
            // Size is counted as characters plus one per newline, so a running total over
            // 1,048,576 fails.
            bytesRead += line.length() + 1;
            if (bytesRead > 1024 * 1024 || line.length() > 1024 || references.size() >= 10_000
                    || line.isEmpty() || line.indexOf('\\') >= 0 || line.indexOf(':') >= 0
                    || line.indexOf('\0') >= 0
                    || (!line.startsWith("usr/") && !line.startsWith("opt/")
                            && !line.startsWith("home/xuser/.wine/")))
                throw new IOException("Invalid managed runtime index.");
            // split with -1 keeps trailing empty strings, so "usr/" and "usr//lib" are both
            // rejected.
            for (String segment : line.split("/", -1))
                if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
                    throw new IOException("Invalid managed runtime path.");
            File reference = new File(canonicalRoot, line);
            // Only the parent is canonicalized, so a listed entry that is itself a symlink is not
            // followed out of root. A parent directory that resolves outside root is still caught.
            if (!reference.getParentFile().getCanonicalFile().toPath().startsWith(canonicalRoot.toPath())
                    || !seen.add(line))
                throw new IOException("Invalid managed runtime location.");
            references.add(reference);
        }
        if (references.isEmpty()) throw new IOException("Empty managed runtime index.");
        return references;
    }
}
