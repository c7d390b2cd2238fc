/*
 * Chooses the locale folder name passed to the game at launch. By default it is the selected data
 * folder's own name. A different sibling locale is chosen only when gameRoot has an Errors
 * folder, the parent holds lichking.MPQ, the newest crash text matches one specific error
 * signature, and the survey table is absent from the selected folder, the gameRoot folder and the
 * parent. If that signature matches and no sibling locale supplies the table, launch is refused
 * with an IOException instead.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class WrathStartupLanguage {
    static String forLaunch(File gameRoot, File localeDirectory) throws IOException {
        if (localeDirectory == null) return null;
        String selected = localeDirectory.getName();
        File parent = localeDirectory.getParentFile();
        if (!PublicClientValidator.child(gameRoot, "Errors").isDirectory()
                || !PublicClientValidator.child(parent, "lichking.MPQ").isFile()) {
            return selected;
        }
        // Only other folders with two lowercase then two uppercase letters qualify, e.g. "deDE"
        // passes but "Interface" does not; listFiles gives null if the parent cannot be listed.
        File[] localeDirectories = parent.listFiles(file -> !file.equals(localeDirectory)
                && file.isDirectory() && file.getName().matches("[a-z]{2}[A-Z]{2}"));
        if (localeDirectories == null) return selected;
        try {
            String latestCrash = GameCrashText.latest(gameRoot).toLowerCase(Locale.ROOT);
            // The text is lowercased first, and hyphens are stripped before the debug check so the
            // token matches with or without dashes. Any IOException inside this try, including an
            // unreadable archive layout from hasSurveyTable, falls back to the selected name.
            if (!latestCrash.contains("error #121 ")
                    || !latestCrash.replace("-", "")
                    .contains("debug=8805d059f6a34565a646aa69736d4efe/1")
                    || !latestCrash.contains("frame: 00640ca8 ")
                    || !latestCrash.contains("frame: 00633c54 ")
                    || hasSurveyTable(localeDirectory) || looseTable(gameRoot) || hasSurveyTable(parent)) {
                return selected;
            }
            String selectedRealm = ClientRealmFile.realm(
                    PublicClientValidator.child(localeDirectory, "realmlist.wtf"));
            // Sorting by name makes the pick deterministic: with "frFR" and "deDE" both suitable,
            // "deDE" wins.
            Arrays.sort(localeDirectories, Comparator.comparing(File::getName));
            for (File candidate : localeDirectories) {
                // A candidate must pass the locale check and name the same realm as the selected
                // folder, compared ignoring case.
                if (!PublicClientValidator.usableWrathLocale(candidate)
                        || !selectedRealm.equalsIgnoreCase(ClientRealmFile.realm(
                        PublicClientValidator.child(candidate, "realmlist.wtf")))) continue;
                String locale = candidate.getName();
                // Any of these archives holding the table returns the candidate; the order only
                // decides which archives get opened before a hit.
                for (String base : new String[]{"patch-" + locale + "-3",
                        "patch-" + locale + "-2", "patch-" + locale,
                        "lichking-locale-" + locale, "expansion-locale-" + locale, "locale-" + locale}) {
                    File archive = PublicClientValidator.child(candidate, base + ".MPQ");
                    if (!archive.isFile() || !archiveHasTable(archive)) continue;
                    return locale;
                }
            }
        } catch (IOException error) {
            return selected;
        }
        // Reached only after the crash signature matched and no sibling locale qualified; this is
        // outside the try, so it propagates to the caller.
        throw new IOException("Missing or incomplete game data: DBFilesClient/GMSurveyAnswers.dbc ("
                + "Data/" + selected + "/patch-" + selected + ".MPQ)");
    }

    /**
     * Looks for the loose table first, then the folder's own patch-<name>.MPQ, then every other
     * entry ending in .mpq in any case. A listing failure or a .mpq entry that is not a regular
     * file throws rather than returning false.
     */
    private static boolean hasSurveyTable(File directory) throws IOException {
        if (looseTable(directory)) return true;
        File[] entries = directory.listFiles(file -> file.getName()
                .toLowerCase(Locale.ROOT).endsWith(".mpq"));
        if (entries == null) throw new IOException("Cannot read the client archives.");
        File main = PublicClientValidator.child(
                directory, "patch-" + directory.getName() + ".MPQ");
        if (main.isFile() && archiveHasTable(main)) return true;
        for (File archive : entries) {
            if (archive.equals(main)) continue;
            if (!archive.isFile()) throw new IOException("Unsupported archive layout.");
            if (archiveHasTable(archive)) return true;
        }
        return false;
    }

    private static boolean looseTable(File directory) {
        File table = PublicClientValidator.child(PublicClientValidator.child(
                directory, "DBFilesClient"), "GMSurveyAnswers.dbc");
        // Files shorter than 20 bytes are not counted as present.
        return table.isFile() && table.length() >= 20L;
    }

    /**
     * Sizes under 20 bytes count as absent, sizes over 1 MiB throw, and in between a failing hash
     * counts as absent; try-with-resources always closes the reader.
     */
    private static boolean archiveHasTable(File archive) throws IOException {
        try (RebuffedArchive reader = new RebuffedArchive(archive, false)) {
            long size = reader.size("DBFilesClient/GMSurveyAnswers.dbc");
            if (size < 20L) return false;
            if (size > 1024L * 1024L) throw new IOException("Unrecognized survey table.");
            try {
                reader.hash("DBFilesClient/GMSurveyAnswers.dbc");
                return true;
            } catch (IOException missing) {
                return false;
            }
        }
    }
}
