/*
 * Allow-list for a local crash capture before it can become part of a public report. The result
 * is rebuilt from three known objects only: javaCrash, runtimeExit and nativeCrash. Each keeps
 * its known keys when they have the expected type and range; frame lists keep only lines in the
 * exact form their writers produce (GameJavaCrashText for Java frames, NativeCrashText for native
 * frames). Anything else, including unknown keys and free text, is dropped.
 */
package com.caltania.wowmobile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rebuilds each known section of the capture into a fresh object through two copy-if-valid
 * helpers, number and flag, plus GameReportDiagnosticsFilter.text for token fields, so only values
 * that pass a check ever reach the result. flag is also used by GameReportDiagnosticsFilter for
 * its boolean keys.
 */
public final class GameReportNativeFilter {
    /**
     * 86,400,000 ms: the upper bound for ages and lifetimes, so a stored age of one day and one
     * millisecond is dropped.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * String.matches needs the whole line to fit: "Native frame: libc.so.6 + 0x1a2b" passes, while
     * "libx.so.1.2.3.4" fails because at most three numeric suffixes are allowed.
     */
    private static final String NATIVE_FRAME = "Native frame: (?:[A-Za-z0-9_.+-]{1,100}\\.(?:so(?:\\.[0-9]{1,3}){0,3}|dll|exe)"
            + "|linker64?|box64|FEXInterpreter|wine64?|wineserver|anonymous) \\+ 0x[0-9a-f]{1,16}"
            + "(?: build=[a-f0-9]{8,128})?";

    private GameReportNativeFilter() {}

    /**
     * capture must not be null, since optJSONObject is called on it directly; a missing section
     * stays missing, but a present one is always emitted, even when empty.
     */
    public static JSONObject forLocalCapture(JSONObject capture) throws Exception {
        JSONObject result = new JSONObject();
        JSONObject java = capture.optJSONObject("javaCrash");
        if (java != null) {
            JSONObject safe = new JSONObject();
            number(java, safe, "ageMs", 0, DAY_MS);
            flag(java, safe, "sameSession");
            JSONArray frames = new JSONArray();
            JSONArray stored = java.optJSONArray("frames");
            // The 48-frame cap counts only accepted lines, so rejected lines do not use it up and
            // scanning continues past them.
            if (stored != null) for (int index = 0; index < stored.length() && frames.length() < 48; index++) {
                Object line = stored.opt(index);
                if (line instanceof String && GameJavaCrashText.valid((String) line)) frames.put(line);
            }
            // frames is written even when the stored list is missing, unlike nativeCrash below.
            safe.put("frames", frames);
            result.put("javaCrash", safe);
        }
        JSONObject exit = capture.optJSONObject("runtimeExit");
        if (exit != null) {
            JSONObject safe = new JSONObject();
            // The bounds cover all of int, so a Long outside that range is dropped.
            number(exit, safe, "exitStatus", Integer.MIN_VALUE, Integer.MAX_VALUE);
            flag(exit, safe, "presented");
            number(exit, safe, "lifetimeMs", 0, DAY_MS);
            number(exit, safe, "gameWaitStatus", Integer.MIN_VALUE, Integer.MAX_VALUE);
            number(exit, safe, "gameEndAgeMs", 0, DAY_MS);
            GameReportDiagnosticsFilter.text(exit, safe, "category", "graphics_initialisation|"
                    + "native_loader|native_preparation|runtime_permission|guest_module_load");
            Object preparation = exit.opt("preparation");
            // The stored string is copied unchanged; safe's result only decides whether it is
            // kept.
            if (preparation instanceof String && !RuntimePreparationFailure.safe((String) preparation).isEmpty()) {
                safe.put("preparation", preparation);
            }
            result.put("runtimeExit", safe);
        }
        JSONObject crash = capture.optJSONObject("nativeCrash");
        if (crash != null) {
            JSONObject safe = new JSONObject();
            number(crash, safe, "ageMs", 0, DAY_MS);
            number(crash, safe, "signal", 0, 128);
            flag(crash, safe, "sameSession");
            JSONArray stored = crash.optJSONArray("frames");
            if (stored != null) {
                JSONArray frames = new JSONArray();
                for (int index = 0; index < stored.length() && frames.length() < 32; index++) {
                    Object line = stored.opt(index);
                    // The name class allows dots, so the ".." check is what rejects names such as
                    // "a..so".
                    if (line instanceof String && ((String) line).matches(NATIVE_FRAME)
                            && !((String) line).contains("..")) frames.put(line);
                }
                safe.put("frames", frames);
            }
            GameReportDiagnosticsFilter.text(crash, safe, "availability",
                    "available|no_frames|not_retained|unavailable");
            result.put("nativeCrash", safe);
        }
        return result;
    }

    /**
     * Both bounds are inclusive; Double and numeric-string values are dropped even when in range.
     */
    private static void number(JSONObject from, JSONObject to, String key, long min, long max)
            throws Exception {
        Object value = from.opt(key);
        if ((value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max) {
            to.put(key, value);
        }
    }

    /**
     * Only a real Boolean is copied; the string "true" is dropped.
     */
    static void flag(JSONObject from, JSONObject to, String key) throws Exception {
        if (from.opt(key) instanceof Boolean) to.put(key, from.get(key));
    }
}
