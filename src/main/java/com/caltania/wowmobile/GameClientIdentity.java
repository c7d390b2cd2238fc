/*
 * Produces a display label for a game folder and filters stored labels against a fixed whitelist.
 * detect first looks for marker files among the folder's top-level files, then falls back to the
 * client family reported by PublicClientValidator. safe returns a label unchanged only when it is
 * one of the known strings, so any other value becomes empty.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;

public final class GameClientIdentity {
    static String vanillaLabel(WowClientVersion version) {
        // Only patch 2 selects the 1.12.2 label; every other patch value yields the 1.12.1 label.
        return version.patch == 2
                ? "WoW Vanilla 1.12.2" : "WoW Vanilla 1.12.1";
    }

    static boolean legacy(String value) {
        return "WoW Vanilla 1.12.1".equals(value)
                || "WoW Vanilla 1.12.2".equals(value)
                || "The Burning Crusade 2.4.3".equals(value);
    }

    public static String detect(File game) {
        if (game == null) return "Unavailable";
        File[] children = game.listFiles();
        if (children == null) return "Unavailable";
        boolean ascension = false;
        boolean rebuffed = false;
        boolean epoch = false;
        // Directories are skipped and names are compared case-insensitively; |= keeps a flag set
        // once any matching file has been seen.
        for (File child : children) {
            if (!child.isFile()) continue;
            String name = child.getName();
            ascension |= name.equalsIgnoreCase("Ascension.exe");
            rebuffed |= name.equalsIgnoreCase("rebuffed.dll")
                    || name.equalsIgnoreCase("rebuffed-ptr.dll");
            epoch |= name.equalsIgnoreCase("EpochConnection.dll");
        }
        // The markers are checked in this fixed order, so a folder holding several markers gets
        // the first matching label.
        if (ascension) return "CoA / Descension";
        if (rebuffed) return "Wrath Rebuffed";
        if (epoch) return "Project Epoch Reborn";
        try {
            File executable = PublicClientValidator.executable(game);
            switch (PublicClientValidator.clientFamily(executable)) {
                case VANILLA:
                    return vanillaLabel(WowClientVersion.read(executable));
                case TBC:
                    return "The Burning Crusade 2.4.3";
                case WOTLK:
                    return "WotLK 3.3.5a based";
                default:
                    return "Unavailable";
            }
        } catch (IOException ignored) {
            return "Unavailable";
        }
    }

    public static String safe(String value) {
        if (value == null) return "";
        if (value.equals("World of Warcraft - Forever")
                || value.equals("Unavailable")
                || value.equals("CoA / Descension")
                || value.equals("Wrath Rebuffed")
                || value.equals("Project Epoch Reborn")
                || value.equals("WotLK 3.3.5a based")
                || legacy(value)) {
            return value;
        }
        return "";
    }
}
