/*
 * Combines three sources into one JSON object: the stored Java crash summary, a runtime exit
 * record read only when a session start is known, and the first qualifying native-crash exit from
 * ActivityManager. The object passes through GameReportNativeFilter.forLocalCapture, and full
 * trace text is attached afterwards only for a same-session crash with a non-empty diagnostic
 * summary. Any failure yields a result marking the native crash unavailable, or an empty object.
 */
package com.caltania.wowmobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/// Builds a local crash report from the stored Java crash summary, the runtime exit record and
/// the most recent native crash exit. Native trace text is kept only for a crash of the current session.
public final class GameNativeReport {
    public static JSONObject capture(Context context, String packageName, long sessionStartedAt) {
        JSONObject result = new JSONObject();
        // Set to the full trace text only for a same-session native crash.
        String trace = "";
        try {
            JSONObject java = GameJavaReport.capture(context, sessionStartedAt);
            if (java.length() > 0) result.put("javaCrash", java);
            if (sessionStartedAt > 0)
                result.put("runtimeExit", GameStartupRecord.read(context, packageName, sessionStartedAt));
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            long now = System.currentTimeMillis();
            JSONObject nativeCrash = null;
            // Pid 0 asks for records from any process of the package, up to 16.
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16)) {
                long age = now - exit.getTimestamp();
                // Skips records older than 24 hours, dated in the future, from another uid, or for
                // any reason other than a native crash.
                if (age < 0 || age > 24L * 60L * 60L * 1000L
                        || exit.getRealUid() != android.os.Process.myUid()
                        || exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                nativeCrash = new JSONObject()
                        .put("ageMs", age).put("signal", exit.getStatus())
                        .put("sameSession", sessionStartedAt > 0 && exit.getTimestamp() >= sessionStartedAt);
                result.put("nativeCrash", nativeCrash);
                try (InputStream traceStream = exit.getTraceInputStream()) {
                    JSONArray frames = new JSONArray();
                    if (traceStream != null) {
                        String text = NativeCrashText.read(traceStream);
                        for (String line : text.split("\\n"))
                            if (line.startsWith("Native frame: "))
                                frames.put(line);
                        if (nativeCrash.optBoolean("sameSession")) trace = text;
                    }
                    nativeCrash.put("frames", frames).put("availability",
                            traceStream == null ? "not_retained" : frames.length() > 0
                                    ? "available" : "no_frames");
                } catch (Exception failure) {
                    nativeCrash.put("availability", "unavailable");
                }
                // Only the first qualifying record is reported.
                break;
            }
            // A placeholder keeps nativeCrash present in every successful result.
            if (!result.has("nativeCrash"))
                result.put("nativeCrash", new JSONObject()
                        .put("availability", "not_retained").put("sameSession", false));
            JSONObject filtered = GameReportNativeFilter.forLocalCapture(result);
            // Details are added after filtering, so forLocalCapture never receives the raw trace.
            if (!NativeCrashText.diagnosticSummary(trace).isEmpty())
                filtered.put("nativeDetails", trace);
            return filtered;
        } catch (Exception ignored) {
            try {
                result.put("nativeCrash", new JSONObject().put("availability", "unavailable"));
                return GameReportNativeFilter.forLocalCapture(result);
            } catch (Exception fallback) {
                return new JSONObject();
            }
        }
    }
}
