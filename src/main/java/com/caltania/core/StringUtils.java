/*
 * Small text helpers: a range splice, and the escaping that puts a DOS path into the Exec line of
 * a .desktop file.
 */
package com.caltania.core;

public final class StringUtils {
    /** Characters that the Exec key of a desktop entry reserves; each is escaped with a backslash. */
    private static final String RESERVED = "\\ \t\"'`$&;|<>~*?#()";

    private StringUtils() {}

    /** Replaces text[start, end) with replacement: replace("a=1,b=2", 4, 7, "b=3") = "a=1,b=3". */
    public static String replace(String text, int start, int end, String replacement) {
        return text.substring(0, start) + replacement + text.substring(end);
    }

    /**
     * Escapes one level: C:\Program Files\wow.exe becomes C:\\Program\ Files\\wow.exe. A desktop
     * entry needs two levels, one for the value and one for the argument, so callers apply it twice.
     */
    public static String escapeDOSPath(String path) {
        StringBuilder escaped = new StringBuilder(path.length() + 8);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (RESERVED.indexOf(c) >= 0) escaped.append('\\');
            escaped.append(c);
        }
        return escaped.toString();
    }
}
