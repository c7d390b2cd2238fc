/*
 * Keeps one JSON report file per game session and attaches runtime evidence and recent process
 * exits to it. begin stores the start time as the active session, resets GameRuntimeEvidence and
 * writes a new record. accept and launcher feed evidence and then call persist, which rewrites the
 * file only when the snapshot changed and the stored record still matches. finish stamps an end
 * time. session reads the record back together with filtered exit records. Calls whose start time
 * differs from the active one are ignored, and all errors are swallowed.
 */
package com.caltania.wowmobile.official;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.caltania.wowmobile.GameReportRecords;
import com.caltania.wowmobile.GameRuntimeEvidence;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ForeverReports {
    /**
     * Start time of the active session; it is 0 until begin is called, so the started <= 0 checks
     * reject everything before that.
     */
    private static long active;
    /**
     * Last evidence snapshot written; persist compares against it to skip identical rewrites.
     */
    private static String previous = "";

    private static File file(Context context) {
        return new File(context.getFilesDir(), "support/forever-report.json");
    }

    public static synchronized void begin(Context context, long started) {
        active = started;
        // Clearing previous means the first persist of the new session always writes.
        previous = "";
        GameRuntimeEvidence.reset();
        try {
            GameReportRecords.write(file(context), new JSONObject()
                .put("started", started).put("versionCode", 202));
        } catch (Exception ignored) { }
    }

    static synchronized void finish(Context context, long started) {
        if (started <= 0 || started != active) return;
        try {
            File path = file(context);
            JSONObject root = GameReportRecords.read(path);
            // The end time is stamped only if the stored record still belongs to this session, so
            // a record already replaced is not marked.
            if (root.optLong("started") == started) {
                GameReportRecords.write(path, root.put("ended", System.currentTimeMillis()));
            }
        } catch (Exception ignored) { }
    }

    public static synchronized void accept(Context context, long started, String line) {
        // Overlong lines and lines that don't change the evidence are dropped before any file
        // access.
        if (started <= 0 || started != active || line == null || line.length() > 2048) return;
        if (!GameRuntimeEvidence.acceptChanged(line)) return;
        persist(context, started);
    }

    static synchronized void launcher(Context context, long started, String category,
            boolean selected, boolean current, String digest) {
        launcher(context, started, category, selected, current, digest, "");
    }

    static synchronized void launcher(Context context, long started, String category,
            boolean selected, boolean current, String digest, String rejected) {
        if (started <= 0 || started != active) return;
        GameRuntimeEvidence.launcherStartup(category, selected, current, digest, rejected);
        persist(context, started);
    }

    private static void persist(Context context, long started) {
        String next = GameRuntimeEvidence.snapshot().toString();
        // If the file check or write fails, previous is not updated, so the next call tries the
        // same snapshot again.
        if (next.equals(previous)) return;
        try {
            JSONObject root = GameReportRecords.read(file(context));
            if (!GameReportRecords.matches(root, 202, null, started, System.currentTimeMillis())) return;
            root.put("evidence", new JSONObject(next));
            GameReportRecords.write(file(context), root);
            previous = next;
        } catch (Exception ignored) { }
    }

    /**
     * Returns an empty object when the file can't be read or GameReportRecords.matches rejects it
     * for this start time.
     */
    public static JSONObject session(Context context, long started) {
        JSONObject result = new JSONObject();
        try {
            JSONObject root = GameReportRecords.read(file(context));
            long launch = root.optLong("started");
            long now = System.currentTimeMillis();
            long age = now - launch;
            if (!GameReportRecords.matches(root, 202, null, started, now)) return result;
            result.put("ageMs", age)
                .put("context", GameRuntimeEvidence.filter(root.optJSONObject("evidence")));
            JSONArray exits = new JSONArray();
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            String packageName = context.getPackageName();
            String mainProcess = packageName;
            String gameProcess = packageName + ":forever";
            // PID 0 requests exit records of all processes of the package.
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(packageName, 0, 16)) {
                String process = exit.getProcessName();
                // Skips exits from before launch or in the future, from another uid, or with no
                // process name. It also skips the main process and any other subprocess of the
                // package except the game process. Because && binds tighter than ||, the
                // startsWith test excludes only names other than gameProcess.
                if (exit.getTimestamp() < launch || exit.getTimestamp() > now
                        || exit.getRealUid() != android.os.Process.myUid()
                        || process == null || process.isEmpty()
                        || process.equals(mainProcess)
                        || process.startsWith(mainProcess + ":")
                        && !process.equals(gameProcess)) continue;
                exits.put(new JSONObject().put("ageMs", now - exit.getTimestamp())
                    .put("reason", exit.getReason()).put("status", Math.max(0, exit.getStatus()))
                    .put("pssKiB", Math.max(0L, exit.getPss()))
                    .put("rssKiB", Math.max(0L, exit.getRss())));
                if (exits.length() == 8) break;
            }
            result.put("androidExits", exits);
        } catch (Exception ignored) { }
        return result;
    }
}
