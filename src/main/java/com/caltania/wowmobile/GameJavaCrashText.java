/*
 * Turns a Throwable into a bounded list of text lines and later checks such lines. summarize
 * writes "Java exception" and "Java frame" lines carrying only class names under allowed package
 * prefixes and plain method names. valid applies the same rules to lines read back from storage.
 */
package com.caltania.wowmobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Allowlist for Java exception text persisted in crash summaries. */
public final class GameJavaCrashText {
    /**
     * Accepts an allowed prefix, a dot and name characters, at most 180 chars, with no "..".
     */
    private static boolean name(String s) {
        return s != null && s.length() <= 180 && s.matches(
                "(?:com\\.caltania|java|javax|android|androidx|com\\.android|org\\.json|libcore)"
                        + "\\.[A-Za-z0-9_.$]+") && !s.contains("..");
    }
    public static List<String> summarize(Throwable failure) {
        List<String> frames = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = failure;
        // Follows at most six causes; the identity set stops on a cycle, and the list never
        // exceeds 48 lines.
        for (int layer = 0; current != null && layer < 6
                && seen.add(current) && frames.size() < 48; current = current.getCause(), layer++) {
            String type = current.getClass().getName();
            // A disallowed exception type still gets a line, as "unknown", so each layer stays
            // visible.
            frames.add("Java exception: " + (name(type) ? type : "unknown"));
            int appendedFrames = 0;
            for (StackTraceElement frame : current.getStackTrace()) {
                if (appendedFrames >= 24 || frames.size() >= 48) break;
                // Frames failing the checks are skipped without a placeholder; at most 24 are kept
                // per layer.
                if (!name(frame.getClassName()) || !frame.getMethodName().matches("[A-Za-z0-9_$<>]{1,100}"))
                    continue;
                frames.add("Java frame: " + frame.getClassName() + "#" + frame.getMethodName()
                        + ":" + Math.max(0, frame.getLineNumber()));
                appendedFrames++;
            }
        }
        return frames;
    }
    public static boolean valid(String s) {
        // 310 covers the longest frame line summarize can build: 12 + 180 + 1 + 100 + 1 + 10 = 304
        // chars.
        if (s == null || s.length() > 310 || s.contains("..")) return false;
        if (s.equals("Java exception: unknown")) return true;
        if (s.startsWith("Java exception: ")) return name(s.substring("Java exception: ".length()));
        if (!s.startsWith("Java frame: ")) return false;
        int method = s.indexOf('#', "Java frame: ".length());
        // Requiring '#' after the prefix rejects an empty class name.
        return method > "Java frame: ".length()
                && name(s.substring("Java frame: ".length(), method))
                && s.substring(method + 1).matches("[A-Za-z0-9_$<>]{1,100}:[0-9]{1,10}");
    }
}
