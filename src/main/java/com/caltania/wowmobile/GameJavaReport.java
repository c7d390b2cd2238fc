/*
 * Chains a default uncaught-exception handler that writes a small JSON crash summary to the app's
 * files directory and then always passes the exception to the previous handler. capture reads that
 * file back, rejects it when it is older than a day, dated in the future, or has a different code
 * or version string, and re-validates every frame line. Both sides share the file path, the 16 KiB
 * limit and the code/version pair.
 */
package com.caltania.wowmobile;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

/// Persists a redacted summary of the current process's JVM exception and forwards it unchanged.
public final class GameJavaReport {
    /**
     * Read and set only inside the synchronized install, so the handler is chained at most once.
     */
    private static boolean installed;

    public static synchronized void install(Context context) {
        if (installed) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With no existing handler nothing is installed and installed stays false, so a later call
        // can retry.
        if (previous == null) return;
        File reportFile = new File(context.getApplicationContext().getFilesDir(), "support/java-crash.json");
        installed = true;
        Thread.setDefaultUncaughtExceptionHandler((thread, uncaught) -> {
            try {
                byte[] report = new JSONObject()
                        .put("at", System.currentTimeMillis()).put("version", "1.5.22")
                        .put("code", 202)
                        .put("frames", new JSONArray(GameJavaCrashText.summarize(uncaught)))
                        .toString().getBytes(StandardCharsets.UTF_8);
                // Oversized reports are dropped, not truncated, matching capture's 16 KiB limit.
                if (report.length <= 16 * 1024) {
                    reportFile.getParentFile().mkdirs();
                    // Written to a temp file and then moved, so capture does not read a
                    // half-written report.
                    File next = new File(reportFile.getParentFile(), "java-crash.tmp");
                    Files.write(next.toPath(), report);
                    Files.move(next.toPath(), reportFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable reportingFailure) {
                // The previous handler runs even when reporting fails; the return keeps it from
                // being called twice.
                previous.uncaughtException(thread, uncaught);
                return;
            }
            previous.uncaughtException(thread, uncaught);
        });
    }

    public static JSONObject capture(Context context, long sessionStartedAt) {
        JSONObject result = new JSONObject();
        try {
            File reportFile = new File(context.getFilesDir(), "support/java-crash.json");
            if (!reportFile.isFile() || reportFile.length() > 16 * 1024) return result;
            JSONObject report = new JSONObject(new String(Files.readAllBytes(reportFile.toPath()),
                    StandardCharsets.UTF_8));
            long at = report.optLong("at");
            long age = System.currentTimeMillis() - at;
            // Example: a report from 25 hours ago has age 90,000,000 ms, above 86,400,000, and is
            // ignored.
            if (age < 0 || age > 24L * 60L * 60L * 1000L
                    || report.optInt("code") != 202
                    || !"1.5.22".equals(report.optString("version"))) return result;
            JSONArray frames = new JSONArray();
            JSONArray stored = report.optJSONArray("frames");
            if (stored != null) {
                // Entries failing valid(), including non-strings, are skipped; at most 48 are
                // kept.
                for (int index = 0; index < stored.length() && frames.length() < 48; index++)
                    if (GameJavaCrashText.valid(stored.optString(index)))
                        frames.put(stored.getString(index));
            }
            result.put("ageMs", age)
                    .put("sameSession", sessionStartedAt > 0 && at >= sessionStartedAt).put("frames", frames);
        } catch (Exception ignored) { }
        return result;
    }
}
