/*
 * Decides whether the app should shrink its memory use. It checks in turn the current system
 * memory state, the recorded session evidence, and why the ":forever" process last exited. The
 * first check that says yes wins, and any exception gives false.
 */
package com.caltania.wowmobile.official;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.caltania.wowmobile.GameReportRecords;
import com.caltania.wowmobile.GameReportTarget;

import java.io.File;

import org.json.JSONObject;

final class ForeverMemoryPolicy {
    static boolean reduceWorkingSet(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager == null) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        try {
            manager.getMemoryInfo(info);
            // The availMem > 0 test keeps a zero reading from counting as being under the
            // threshold.
            if (info.lowMemory || (info.availMem > 0L && info.availMem <= info.threshold)) {
                return true;
            }
            JSONObject report = GameReportRecords.read(new File(context.getFilesDir(),
                    "support/forever-report.json"));
            long started = report.optLong("started");
            long now = System.currentTimeMillis();
            // Without a valid start time there is no session to judge, so only the live memory
            // check above can return true.
            if (started <= 0L || started > now) return false;
            JSONObject session = GameReportRecords.read(new File(context.getFilesDir(),
                    "support/forever-session.json"));
            if (ForeverMemoryEvidence.sustainedPressure(report, session,
                    GameReportTarget.forever(context.getFilesDir()).scope(), now)) {
                return true;
            }
            // A missing end time counts as now, and an end time in the future is clamped to now.
            long ended = Math.min(report.optLong("ended", now), now);
            String processName = context.getPackageName() + ":forever";
            // Only the most recent matching exit of this session decides.
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16)) {
                // Reaching an exit older than the session start ends the scan.
                if (exit.getTimestamp() < started) break;
                if (exit.getTimestamp() <= ended
                        && exit.getRealUid() == android.os.Process.myUid()
                        && processName.equals(exit.getProcessName())) {
                    // The first matching exit of this app's process and uid decides: true only for
                    // a low-memory exit.
                    return exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
