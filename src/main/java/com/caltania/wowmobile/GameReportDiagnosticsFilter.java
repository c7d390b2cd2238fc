/*
 * Allow-list of the diagnostics that may become part of a public report. filter rebuilds the
 * object from known keys only, each with its type and range checked: device and Vulkan numbers,
 * short status tokens, version strings, SHA-256 digests, battery and controller facts, the
 * Config.wtf settings named in CVARS and the states of the add-ons named in ADDONS. Keys that are
 * not listed (readFailed, classicDriverSource, classicStartupRetry and anything unknown) and values
 * of the wrong type or shape are dropped. eco and fpsLimit are accepted both as boolean/number and
 * as the strings the Forever launch record stores.
 */
package com.caltania.wowmobile;

import org.json.JSONObject;

public final class GameReportDiagnosticsFilter {
    /** Config.wtf settings read by the diagnostics and allowed into a report. */
    static final String[] CVARS = {"gxApi", "gxResolution", "gxWindow", "gxMaximize", "gxVSync",
            "gxMaxFrameLatency", "maxFPS", "maxFPSBk", "useMaxFPS", "RenderScale"};
    /** Managed add-ons whose enabled state is reported. */
    static final String[] ADDONS = {"WoWImito", "ImitoLegacy", "ImitoTouchUI", "ConsolePort"};

    private static final String[] COUNTS = {"cpuCount", "performanceCores", "vkApi", "vkDriver",
            "vkVendor", "vkDevice", "vkFlags", "alternativeVkApi", "alternativeVkDriver",
            "alternativeVkFlags", "graphicsFallbackLevel", "apkVersionCode", "pageBytes", "ramMiB",
            "availableRamMiB", "selectedVkApi", "selectedVkDriver", "selectedVkFlags",
            "compilerThreads", "cacheMiB", "videoMemoryMiB", "controllerVendor", "controllerProduct",
            "controllerSources", "controllerCount", "batteryPercent", "batteryTenthsC",
            "thermalStatus", "freeStorageMiB"};
    private static final String[] FLAGS = {"lowRam", "customDriver", "controllerEnabled", "charging"};
    private static final String[] TOKENS = {"context", "captureStatus", "systemProbeState",
            "alternativeProbeState", "alternativeCandidate", "systemProbeStartFailure",
            "systemProbeBindFailure", "alternativeProbeStartFailure", "alternativeProbeBindFailure",
            "runtime"};
    private static final String[] TEXTS = {"abi", "soc", "osBuild", "securityPatch", "runtimeVersion",
            "wineVersion"};
    private static final String[] DIGESTS = {"selectedDriverSha256", "runtimeBundleSha256",
            "executableSha256"};
    private static final String[] MODULES = {"Extensions.dll", "rebuffed.dll", "EpochConnection.dll",
            "d3d9.dll", "MMgr64.exe"};

    private GameReportDiagnosticsFilter() {}

    static JSONObject filter(JSONObject diagnostics) throws Exception {
        JSONObject result = new JSONObject();
        if (diagnostics == null) return result;
        for (String key : COUNTS) {
            Object value = diagnostics.opt(key);
            // Vulkan versions and flags are unsigned 32-bit values, and stay below 2^40 with room.
            if ((value instanceof Integer || value instanceof Long)
                    && Math.abs(((Number) value).longValue()) <= 1L << 40) result.put(key, value);
        }
        for (String key : FLAGS) GameReportNativeFilter.flag(diagnostics, result, key);
        for (String key : TOKENS) text(diagnostics, result, key, "[A-Za-z0-9_.:-]{1,64}");
        for (String key : TEXTS) text(diagnostics, result, key, "[A-Za-z0-9 ._,:;()/+-]{1,64}");
        for (String key : DIGESTS) text(diagnostics, result, key, "[0-9a-f]{64}");
        Object eco = diagnostics.opt("eco");
        if (eco instanceof Boolean) result.put("eco", eco);
        else if ("true".equals(eco) || "false".equals(eco)) result.put("eco", Boolean.parseBoolean((String) eco));
        Object fps = diagnostics.opt("fpsLimit");
        if (fps instanceof String && ((String) fps).matches("[0-9]{1,4}")) fps = Integer.parseInt((String) fps);
        if ((fps instanceof Integer || fps instanceof Long) && ((Number) fps).longValue() >= 0
                && ((Number) fps).longValue() <= 1000) result.put("fpsLimit", fps);
        for (String module : MODULES) {
            text(diagnostics, result, "module." + module, "[0-9a-f]{64}|absent|unavailable");
        }
        for (String cvar : CVARS) text(diagnostics, result, "cvar." + cvar, "[A-Za-z0-9 ._x:-]{0,32}");
        for (String addon : ADDONS) {
            text(diagnostics, result, "addon." + addon, "absent|default|enabled|disabled|mixed");
        }
        return result;
    }

    static void text(JSONObject from, JSONObject to, String key, String pattern)
            throws Exception {
        Object value = from.opt(key);
        if (value instanceof String && ((String) value).matches(pattern)) to.put(key, value);
    }
}
