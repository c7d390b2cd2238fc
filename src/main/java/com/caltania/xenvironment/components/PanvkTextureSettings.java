/*
 * Switches two PanVK environment variables for the current process and lets the caller put them
 * back later. enable() builds an instance, whose field initializers capture the current values,
 * before writing the new ones. The returned object is what the caller later calls restore() on.
 */
package com.caltania.xenvironment.components;

import android.system.ErrnoException;
import android.system.Os;

/**
 * Selects the exact PanVK texture decoder through process environment variables
 * and remembers their previous values so they can be restored afterwards.
 */
final class PanvkTextureSettings {
    /**
     * Initialized at construction, before enable() writes anything, so these hold the values from
     * before the switch; null means the variable was unset.
     */
    private final String previousMode = Os.getenv("PANVK_BC_MODE");
    private final String previousAfrc = Os.getenv("PANVK_BC_AFRC");

    static PanvkTextureSettings enable() {
        PanvkTextureSettings settings = new PanvkTextureSettings();
        try {
            Os.setenv("PANVK_BC_MODE", "exact", true);
            // Also turn off AFRC while the exact mode is selected.
            Os.setenv("PANVK_BC_AFRC", "0", true);
            return settings;
        } catch (ErrnoException error) {
            // If the second setenv fails, the first has already taken effect, so both are rolled
            // back before throwing.
            settings.restore();
            throw new IllegalStateException("Cannot select the PanVK texture decoder", error);
        }
    }

    void restore() {
        try {
            restore("PANVK_BC_MODE", previousMode);
        } finally {
            restore("PANVK_BC_AFRC", previousAfrc);
        }
    }

    private static void restore(String name, String previousValue) {
        try {
            // A variable that was absent is unset again rather than set to an empty value.
            if (previousValue == null) Os.unsetenv(name);
            else Os.setenv(name, previousValue, true);
        } catch (ErrnoException error) {
            throw new IllegalStateException("Cannot restore " + name, error);
        }
    }
}
