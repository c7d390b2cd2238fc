/*
 * Keeps one validated realm per game folder in a private preferences file. The key is the
 * canonical path of the folder set in the default preferences, or "unselected" when no folder is
 * set. Every public method that reads or writes a realm first runs migrate, which moves a legacy
 * single "host" entry under the current folder's key once. selected falls back to the folder's own
 * realm file and then to localhost, so callers always get a normalized value.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

/** Stores the selected realm per game folder. */
public final class WrathRTRealmSettings {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("public_realm", Context.MODE_PRIVATE);
    }

    private static String folderKey(Context context) {
        String configured = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("wow_game_folder", "");
        return pathKey(configured);
    }

    private static String pathKey(String configured) {
        if (configured.isEmpty()) return "unselected";
        try {
            // The canonical path lets different spellings of the same folder share one key; on
            // IOException the raw path is kept.
            configured = new File(configured).getCanonicalPath();
        } catch (IOException ignored) {}
        return "client:" + configured;
    }

    /** Moves a single stored host to the current folder's key, once. */
    public static void migrate(Context context) {
        SharedPreferences preferences = preferences(context);
        // The done flag is committed together with the move, so the move runs at most once even
        // when no host was stored.
        if (preferences.getBoolean("folder_realms", false)) return;
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("folder_realms", true);
        if (preferences.contains("host")) {
            // With no folder configured, the old host is stored under "unselected".
            editor.putString(folderKey(context), preferences.getString("host", "localhost"))
                    .remove("host");
        }
        editor.commit();
    }

    /** Distinguishes an intentional localhost choice from an unselected folder. */
    public static boolean hasSelection(Context context) {
        migrate(context);
        // True even when the stored value is localhost; a folder whose realm exists only in its
        // client file reports false.
        return preferences(context).contains(folderKey(context));
    }

    public static boolean saveForFolder(Context context, File folder, String realm) {
        migrate(context);
        String normalized = WrathRTRealm.normalize(realm);
        // The key built from folder.getPath matches folderKey when the configured folder names the
        // same path.
        return preferences(context).edit()
                .putString(pathKey(folder.getPath()), normalized)
                .commit();
    }

    public static String selected(Context context) {
        // A null context returns localhost without touching preferences.
        if (context == null) return "localhost";
        migrate(context);
        String value = preferences(context).getString(folderKey(context), "");
        // Fall back to the realm stored in the client folder.
        if (value.isEmpty()) {
            String configured = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("wow_game_folder", "");
            if (!configured.isEmpty()) value = ClientRealmFile.read(new File(configured));
        }
        try {
            // Empty values, and stored or file values that fail normalization, yield localhost
            // instead of throwing.
            return WrathRTRealm.normalize(value.isEmpty() ? "localhost" : value);
        } catch (IllegalArgumentException ignored) {
            return "localhost";
        }
    }

    public static boolean save(Context context, String realm) {
        migrate(context);
        // Throws IllegalArgumentException before anything is written; returns whether the commit
        // succeeded.
        String normalized = WrathRTRealm.normalize(realm);
        return preferences(context).edit()
                .putString(folderKey(context), normalized)
                .commit();
    }

}
