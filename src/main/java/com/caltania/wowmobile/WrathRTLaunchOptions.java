/*
 * Merges a default that disables winemenubuilder into a WINEDLLOVERRIDES string, unless the string
 * already sets that key.
 */
package com.caltania.wowmobile;

import java.util.Locale;

/**
 * Helpers for the WINEDLLOVERRIDES launch value.
 */
public final class WrathRTLaunchOptions {
    /**
     * Appends winemenubuilder.exe=d to a full merged WINEDLLOVERRIDES value
     * unless the value already carries an explicit override for that key.
     */
    public static String disableUnusedMenuBuilder(String value) {
        if (value == null || value.trim().isEmpty()) return "winemenubuilder.exe=d";
        if (hasExplicitMenuBuilderOverride(value)) return value;
        // Example: "d3d9=n" becomes "d3d9=n;winemenubuilder.exe=d", while "d3d9=n;" gets no extra
        // separator.
        return value + (value.trim().endsWith(";") ? "" : ";") + "winemenubuilder.exe=d";
    }

    /**
     * A user/game override owns the key when it names winemenubuilder,
     * *winemenubuilder, a full path to it, or any of these with .exe.
     */
    public static boolean hasExplicitMenuBuilderOverride(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        for (String mapping : value.split(";") ) {
            int equals = mapping.indexOf('=');
            // An entry with no '=' names no override and is skipped.
            if (equals < 0) continue;
            for (String key : mapping.substring(0, equals).split(",")) {
                // Example: "C:\Windows\WineMenuBuilder.exe" normalizes to
                // c:/windows/winemenubuilder.exe. Its leaf loses ".exe" and leaves
                // winemenubuilder, which matches.
                String normalized = key.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
                int slash = normalized.lastIndexOf('/');
                String leaf = slash < 0 ? normalized : normalized.substring(slash + 1);
                if (leaf.startsWith("*")) leaf = leaf.substring(1);
                if (leaf.endsWith(".exe")) leaf = leaf.substring(0, leaf.length() - 4);
                if ("winemenubuilder".equals(leaf)) return true;
            }
        }
        return false;
    }
}
