/*
 * One classic client folder: the game root with its executable, Data folder, locale folder,
 * WTF/Config.wtf and realmlist file, plus the marker file in which Provisioner records what it
 * prepared. Lookups match names without regard to case, as the client files may come from a
 * case-insensitive file system. No member throws a checked exception.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** A classic game client folder and the files the launcher reads and edits in it. */
public final class GameFolder {
    /** Game executables in the order they are preferred; each name fits /proc comm (15 chars). */
    private static final String[] EXECUTABLES = {
            "Ascension.exe", "Wow.exe", "WowClient.exe", "wow-wrathrt.exe"};
    /** The sign-in launcher that realms with private login start instead of the game. */
    private static final String PRIVATE_LOGIN_EXE = "wow-wrathrt.exe";

    public final File root;

    public GameFolder(File root) {
        this.root = root;
    }

    public GameFolder(String root) {
        this(new File(root));
    }

    /** True for the file name of a game executable, in any case. */
    public static boolean isGameExecutable(String name) {
        for (String executable : EXECUTABLES)
            if (executable.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** The first game executable present, or Wow.exe when none is. */
    public File getWowExe() {
        for (String name : EXECUTABLES) {
            File file = child(root, name);
            if (file.isFile()) return file;
        }
        return child(root, "Wow.exe");
    }

    /** The sign-in launcher when the realm uses private login, otherwise the game executable. */
    public File getLaunchExe(String realm) {
        return usesPrivateLogin(realm) ? child(root, PRIVATE_LOGIN_EXE) : getWowExe();
    }

    public boolean usesPrivateLogin(String realm) {
        return WrathRTRealm.usesWrathRTLogin(realm);
    }

    public File getConfigWtf() {
        return new File(child(root, "WTF"), "Config.wtf");
    }

    public File getMarkerFile() {
        return new File(root, ".wrathrt-provision.json");
    }

    /** The Data/xxXX language folder, the first by name when there are several; null if none. */
    public File getLocaleDir() {
        File[] locales = child(root, "Data").listFiles(file -> file.isDirectory()
                && file.getName().matches("[a-z]{2}[A-Z]{2}"));
        if (locales == null || locales.length == 0) return null;
        Arrays.sort(locales, (left, right) -> left.getName().compareTo(right.getName()));
        return locales[0];
    }

    public String getLocale() {
        File locale = getLocaleDir();
        return locale == null ? null : locale.getName();
    }

    /**
     * 1.12 and 2.4.3 clients read realmlist.wtf from the game root, 3.3.5 clients from the locale
     * folder; null when a 3.3.5 client has none yet.
     */
    public File getRealmlistFile() {
        WowClientVersion.Family family = family();
        if (family == WowClientVersion.Family.VANILLA || family == WowClientVersion.Family.TBC)
            return child(root, "realmlist.wtf");
        File locale = getLocaleDir();
        if (locale == null) return null;
        File file = child(locale, "realmlist.wtf");
        return file.isFile() ? file : null;
    }

    /** A game executable and the Data folder are present. */
    public boolean isValid() {
        File exe = getWowExe();
        return exe.isFile() && exe.length() > 0 && child(root, "Data").isDirectory();
    }

    public boolean isVanilla() {
        return family() == WowClientVersion.Family.VANILLA;
    }

    private WowClientVersion.Family family() {
        try {
            return WowClientVersion.read(getWowExe()).family;
        } catch (IOException unreadable) {
            return WowClientVersion.Family.UNKNOWN;
        }
    }

    private static File child(File parent, String name) {
        return PublicClientValidator.child(parent, name);
    }
}
