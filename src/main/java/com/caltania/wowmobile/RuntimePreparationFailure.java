/*
 * Turns a failed runtime preparation step into a short code that is safe to store and to report:
 * the step name as a lower-case token, a colon and the simple name of the exception type, for
 * example "rootfs_extract:IOException". Exception types outside the platform and app packages
 * become "Unknown", so no message text or foreign class name is ever kept. safe re-checks a stored
 * code against the same shape before it is reported.
 */
package com.caltania.wowmobile;

import java.util.Locale;

public final class RuntimePreparationFailure {
    private static final String CODE = "[a-z][a-z0-9_]{0,39}:[A-Z][A-Za-z0-9_]{0,63}";

    private RuntimePreparationFailure() {}

    public static String encode(String name, Throwable cause) {
        String step = name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_").replaceAll("^[^a-z]+", "");
        if (step.isEmpty()) step = "unknown";
        if (step.length() > 40) step = step.substring(0, 40);
        String type = "Unknown";
        if (cause != null) {
            String full = cause.getClass().getName();
            String simple = full.substring(full.lastIndexOf('.') + 1);
            if (full.matches("(?:java|javax|android|org\\.json|com\\.caltania)\\.[A-Za-z0-9_.]+")
                    && simple.matches("[A-Z][A-Za-z0-9_]{0,63}")) type = simple;
        }
        return step + ":" + type;
    }

    public static String safe(String stored) {
        return stored != null && stored.matches(CODE) ? stored : "";
    }
}
