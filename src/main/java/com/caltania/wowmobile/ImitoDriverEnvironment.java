/*
 * Temporarily applies the Turnip environment variables chosen by ImitoHardwareCompatibility and
 * puts the old values back on close. open records each variable's prior value, null when it was
 * unset, before overwriting it. close replays those records and unsets variables that were absent.
 * Because the process environment is shared, the changes are visible to all threads until close
 * runs.
 */
package com.caltania.wowmobile;

import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ImitoDriverEnvironment implements AutoCloseable {
    /**
     * Kept in insertion order. A null value means the variable was unset before open.
     */
    private final Map<String, String> previous = new LinkedHashMap<>();

    public static ImitoDriverEnvironment open(String renderer, String vendor, String library) {
        ImitoDriverEnvironment scope = new ImitoDriverEnvironment();
        Map<String, String> variables = ImitoHardwareCompatibility.turnipEnvironment(renderer, vendor,
                ImitoHardwareCompatibility.bundledTurnip(library), Os.getenv("TU_DEBUG"),
                Os.getenv("FD_DEV_FEATURES"));
        try {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                // The old value is saved before setenv, so even a key whose setenv fails is still
                // restored by close.
                scope.previous.put(entry.getKey(), Os.getenv(entry.getKey()));
                Os.setenv(entry.getKey(), entry.getValue(), true);
            }
            return scope;
        } catch (ErrnoException rejected) {
            // Undoes every variable already changed before the error is rethrown.
            scope.close();
            throw new IllegalStateException("Cannot configure the selected graphics driver", rejected);
        }
    }

    @Override
    public void close() {
        try {
            for (Map.Entry<String, String> entry : previous.entrySet()) {
                if (entry.getValue() == null) Os.unsetenv(entry.getKey());
                else Os.setenv(entry.getKey(), entry.getValue(), true);
            }
            // Clearing the records makes a second close a no-op.
            previous.clear();
        } catch (ErrnoException restoreFailed) {
            throw new IllegalStateException("Cannot restore graphics driver settings", restoreFailed);
        }
    }
}
