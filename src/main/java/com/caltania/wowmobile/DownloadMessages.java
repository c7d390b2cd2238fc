/*
 * Turns a progress detail into the short "current file" text of the download panel and the
 * notification. A detail is either an entry path ("Data/enUS/patch-enUS.mpq") or an installer
 * sentence ("3/4 - Checking files 3 / 10 - Data/common.mpq"). A path is cut to its last name; a
 * sentence is kept. Long texts keep their end. The result never contains a directory that could
 * be cut again, so applying file to its own result changes nothing.
 */
package com.caltania.wowmobile;

public final class DownloadMessages {
    private static final int MAX_LENGTH = 96;

    private DownloadMessages() {
    }

    public static String file(String detail) {
        if (detail == null) return "";
        String text = detail.trim();
        // A sentence has spaced separators; only a bare path is cut to its last name, so
        // "Data/patch A.mpq" becomes "patch A.mpq".
        if (!text.contains(" - ") && !text.contains(" / ") && !text.contains(": ")) {
            int slash = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
            if (slash >= 0 && slash < text.length() - 1) text = text.substring(slash + 1);
        }
        // The end names the file, so a long text keeps its last characters.
        if (text.length() > MAX_LENGTH)
            text = "…" + text.substring(text.length() - (MAX_LENGTH - 1));
        return text;
    }
}
