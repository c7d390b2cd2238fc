/*
 * Turns one runtime log line into a short user message, or returns null if nothing is recognised.
 * Checks run in a fixed order and the first match wins. For example, a "wine:" line that has both
 * ntdll.so and Permission denied gets the runtime-library message.
 */
package com.caltania.wowmobile.official;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForeverStartupError {
    /**
     * DLL names are limited to 64 characters of letters, digits, '_', '.' and '-', followed by a
     * space.
     */
    private static final Pattern MISSING_DLL =
        Pattern.compile("err:module:import_dll Library ([A-Za-z0-9_.-]{1,64}\\.dll) ");

    public static String classify(String line) {
        if (line == null) return null;
        if (line.contains("err:module:import_dll")) {
            Matcher match = MISSING_DLL.matcher(line);
            // When the DLL name can't be pulled out, the message stays generic instead of
            // returning null.
            return match.find()
                ? "A required Windows library is missing: " + match.group(1)
                : "A required Windows library is missing.";
        }
        if (line.contains("err:winediag:gnutls_process_attach")) {
            return "Wine could not initialize TLS support.";
        }
        if (line.contains("err:seh:")) return "A Windows process reported an exception.";
        if (line.contains("err:font:")) return "Wine reported a font initialization error.";
        if (line.contains("CANNOT LINK EXECUTABLE")) {
            return "The native Wine loader could not link its libraries.";
        }
        if (line.startsWith("wine:") && line.contains("ntdll.so")) {
            return "Wine could not load its native runtime library.";
        }
        if (line.startsWith("wine:") && line.contains("kernel32.dll")) {
            return "Wine could not load its Windows system libraries.";
        }
        if (line.startsWith("wine:") && line.contains("Permission denied")) {
            return "Android denied access to a Wine runtime file.";
        }
        // The wineserver prefix is told apart from wine:, so the same error text gives a socket
        // message here.
        if (line.startsWith("wineserver:") && line.contains("Permission denied")) {
            return "Android denied access to the Forever session socket.";
        }
        // These broader load and exec checks come after the specific ntdll.so and kernel32.dll
        // checks so they do not hide them.
        if (line.startsWith("wine:") && line.contains("could not load")) {
            return "Wine could not load a required component.";
        }
        if (line.startsWith("wine:") && line.contains("could not exec")) {
            return "Wine could not start its server.";
        }
        if (line.startsWith("Application could not be started")) {
            return "Wine could not start the official installer.";
        }
        return null;
    }
}
