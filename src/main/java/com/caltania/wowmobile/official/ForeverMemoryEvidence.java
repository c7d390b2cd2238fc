/*
 * Decides whether a stored session shows free memory staying low for at least 15 seconds during a
 * launch matching the report.
 */
package com.caltania.wowmobile.official;

import org.json.JSONArray;
import org.json.JSONObject;

final class ForeverMemoryEvidence {
    static boolean sustainedPressure(JSONObject report, JSONObject session, String scope,
            long now) {
        final long oneWeek = 7L * 24L * 60L * 60L * 1000L;
        final long oneDay = 24L * 60L * 60L * 1000L;
        // The report must have started within the last week and not in the future. The session
        // must match its start time, its scope and its positive versionCode, and it may hold at
        // most 24 samples.
        if (report == null || session == null || scope == null || scope.isEmpty()) return false;
        long started = report.optLong("started");
        if (started <= 0L || started > now || now - started > oneWeek
                || session.optLong("started") != started
                || !scope.equals(session.optString("scope"))
                || report.optInt("versionCode") <= 0
                || report.optInt("versionCode") != session.optInt("versionCode")) {
            return false;
        }
        JSONArray samples = session.optJSONArray("samples");
        if (samples == null || samples.length() > 24) return false;
        long lastAt = -1L;
        long lowStarted = -1L;
        boolean sustained = false;
        for (int index = 0; index < samples.length(); index++) {
            JSONObject sample = samples.optJSONObject(index);
            if (sample == null) continue;
            long at = sample.optLong("resourceAtMs", -1L);
            long available = sample.optLong("availableRamMiB", -1L);
            // A sample is skipped if it lacks a time or RAM value, is not strictly later than the
            // last accepted sample, is past one day, or is later than the time elapsed since
            // started.
            if (at < 0L || at <= lastAt || at > oneDay || at > now - started || available <= 0L) {
                continue;
            }
            lastAt = at;
            // 1024 MiB or more clears any low streak. Samples between 512 and 1024 MiB without the
            // pressure flag neither start nor clear a streak.
            if (available >= 1024L) {
                lowStarted = -1L;
                sustained = false;
                continue;
            }
            if (available <= 512L || sample.optBoolean("memoryPressure")) {
                if (lowStarted < 0L) lowStarted = at;
                // For example, low samples at 0, 8,000 and 16,000 ms give 16,000 ≥ 15,000, so the
                // result is sustained. A later 2,048 MiB sample would reset it to false.
                if (at - lowStarted >= 15_000L) sustained = true;
            }
        }
        return sustained;
    }
}
