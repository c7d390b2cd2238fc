/*
 * Eco mode: an on/off flag and an FPS cap of 30, 40, 50 or 60, kept separately for the Forever
 * client and for local clients in the default preferences. The local flag is the
 * "wrathrt_eco_mode" preference that the launch path also reads directly. A missing or unknown
 * cap reads as 40.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/** Eco mode flag and FPS cap for local and Forever clients. */
public final class EcoModeSettings {
    private EcoModeSettings() {}

    public static boolean enabled(SharedPreferences preferences, boolean forever) {
        return preferences.getBoolean(enabledKey(forever), false);
    }

    public static void setEnabled(SharedPreferences preferences, boolean forever, boolean enabled) {
        preferences.edit().putBoolean(enabledKey(forever), enabled).apply();
    }

    public static int selected(SharedPreferences preferences, boolean forever) {
        return FramePacingPolicy.ecoLimit(preferences.getInt(fpsKey(forever), 40));
    }

    /** The local clients' cap. */
    public static int selected(Context context) {
        return selected(PreferenceManager.getDefaultSharedPreferences(context), false);
    }

    public static void select(SharedPreferences preferences, int fps, boolean forever) {
        preferences.edit().putInt(fpsKey(forever), FramePacingPolicy.ecoLimit(fps)).apply();
    }

    private static String enabledKey(boolean forever) {
        return forever ? "forever_eco_mode" : "wrathrt_eco_mode";
    }

    private static String fpsKey(boolean forever) {
        return forever ? "forever_eco_fps" : "wrathrt_eco_fps";
    }
}
