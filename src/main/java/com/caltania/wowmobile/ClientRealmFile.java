/*
 * Looks up the realm address in order: the realmlist file of the locale set in WTF/Config.wtf,
 * then each four-letter folder under Data in case-insensitive order, then a realmlist file in the
 * root, and finally the realmlist setting in Config.wtf itself; an empty string means none was
 * found.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the realm list of a WoW client, matching file names case-insensitively. */
public final class ClientRealmFile {

    /**
     * Case-insensitive and per line: set locale "enUS" gives group 1 locale and group 2 enUS. An
     * unquoted value stops at whitespace, # or ;, and a trailing #, // or ; comment is allowed.
     */
    private static final Pattern SET = Pattern.compile("(?im)^\\h*set\\h+(realmlist|locale)\\h+(?:\"([^\"\\r\\n]*)\"|([^\\s#;]+))\\h*(?:(?:#|//|;).*)?$");

    public static String read(File root) {
        String config = readText(child(child(root, "WTF"), "Config.wtf"));
        String locale = value(config, "locale");
        File data = child(root, "Data");
        // A configured locale that is not exactly four letters is ignored, and the scan below is
        // used instead.
        if (locale.matches("[a-zA-Z]{4}")) {
            String realm = realm(child(child(data, locale), "realmlist.wtf"));
            if (!realm.isEmpty()) return realm;
        }
        File[] locales = data.listFiles(file -> file.isDirectory()
                && file.getName().matches("[a-zA-Z]{4}"));
        if (locales != null) {
            Arrays.sort(locales, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
            for (File directory : locales) {
                String realm = realm(child(directory, "realmlist.wtf"));
                if (!realm.isEmpty()) return realm;
            }
        }
        String realm = realm(child(root, "realmlist.wtf"));
        return realm.isEmpty() ? value(config, "realmlist") : realm;
    }

    static String realm(File file) {
        return value(readText(file), "realmlist");
    }

    /**
     * The exact name wins; otherwise the first case-insensitive match, whose order is unspecified
     * when several match; with no match or an unreadable directory, the exact path is returned and
     * later reads as missing.
     */
    private static File child(File directory, String name) {
        File exact = new File(directory, name);
        if (exact.exists()) return exact;
        File[] matches = directory.listFiles(file -> file.getName().equalsIgnoreCase(name));
        return matches != null && matches.length > 0 ? matches[0] : exact;
    }

    private static String readText(File file) {
        try {
            // Missing files, non-regular files and files over 64 KiB read as empty; byte order
            // marks are removed so a first-line setting still matches.
            if (!file.isFile() || file.length() > 65_536L) return "";
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("\uFEFF", "");
        } catch (IOException | SecurityException error) {
            return "";
        }
    }

    /**
     * The last matching set line wins, so two realmlist lines yield the second value; the result
     * is empty when none match.
     */
    private static String value(String text, String key) {
        Matcher matcher = SET.matcher(text);
        String result = "";
        while (matcher.find()) {
            if (matcher.group(1).equalsIgnoreCase(key)) {
                result = (matcher.group(2) != null ? matcher.group(2) : matcher.group(3)).trim();
            }
        }
        return result;
    }
}
