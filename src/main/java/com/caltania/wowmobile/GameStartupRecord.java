/*
 * Keeps one private preferences file that records the most recent game launch. begin wipes it and
 * stamps the scope, record version and start time; ended, gameEnded and markExpectedHostExit then
 * add exit results, evidence, failure categories and expected host-exit marks without clearing.
 * The readers read, evidence, isExpectedHostExit and consumeLowAvailableMemoryReturn trust the
 * file only while its scope, version and start time match the launch being asked about, and while
 * it is recent enough, so begin must run before any writer for a launch. Every write uses commit,
 * so the data is on disk before the call returns.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class GameStartupRecord {
    private static final String PREFERENCES = "imito_startup_result";
    /**
     * Stored by begin and compared by every reader, so a record written under any other value is
     * ignored as if it were absent.
     */
    private static final int VERSION_CODE = 202;
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_VERSION = "versionCode";
    private static final String KEY_STARTED = "started";
    private static final String KEY_EXIT_STATUS = "exitStatus";
    private static final String KEY_PRESENTED = "presented";
    private static final String KEY_LIFETIME = "lifetimeMs";
    private static final String KEY_GAME_WAIT = "gameWaitStatus";
    private static final String KEY_GAME_PRESENTED = "gamePresented";
    private static final String KEY_GAME_ENDED = "gameEnded";
    private static final String KEY_GAME_END_AGE = "gameEndAgeMs";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_PREPARATION = "preparation";

    /**
     * clear() drops every key from the previous launch, including exit status, evidence and
     * expected-exit marks, so no earlier result can be read as belonging to this launch.
     */
    public static void begin(Context context, String scope, long started) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().clear().putString(KEY_SCOPE, scope).putInt(KEY_VERSION, VERSION_CODE)
                .putLong(KEY_STARTED, started).commit();
    }

    /**
     * Adds to the current record without clearing it. KEY_PREPARATION is written only here, not by
     * gameEnded. If a snapshot or category call throws, the chained edit is never committed, so
     * nothing is written and the caller sees no error.
     */
    public static void ended(Context context, int status, boolean presented) {
        try {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_EXIT_STATUS, status).putString("evidence", GameRuntimeEvidence.snapshot().toString())
                    .putBoolean(KEY_PRESENTED, presented).putString(KEY_CATEGORY, WrathRTRuntimeFailure.category())
                    .putString(KEY_PREPARATION, WrathRTRuntimeFailure.preparation())
                    .putLong("ended", System.currentTimeMillis()).commit();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns an empty object when the record belongs to another scope, has no start time, starts
     * in the future, is more than 24 hours old, has another version, or when a positive admission
     * differs from the stored start. Passing an admission of 0 skips that last match.
     */
    public static JSONObject read(Context context, String scope, long admission) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long started = preferences.getLong(KEY_STARTED, 0);
        long now = System.currentTimeMillis();
        JSONObject diagnostic = new JSONObject();
        if (!scope.equals(preferences.getString(KEY_SCOPE, "")) || started <= 0
                || now < started || now - started > 24L * 60 * 60 * 1000
                || preferences.getInt(KEY_VERSION, -1) != VERSION_CODE
                || (admission > 0 && started != admission)) {
            return diagnostic;
        }
        // Lifetime is the end time minus the start time: started 1000 and ended 6000 give 5000. A
        // missing "ended" key defaults to the start time and gives 0, and max() turns a negative
        // difference into 0.
        if (preferences.contains(KEY_EXIT_STATUS)) {
            diagnostic.put("exitStatus", preferences.getInt(KEY_EXIT_STATUS, 0))
                    .put("presented", preferences.getBoolean(KEY_PRESENTED, false))
                    .put("lifetimeMs", Math.max(0, preferences.getLong("ended", started) - started));
        }
        if (preferences.contains(KEY_GAME_WAIT)) {
            // gameEndAgeMs is how long ago gameEnded ran. A missing KEY_GAME_ENDED defaults to now
            // and gives 0.
            diagnostic.put(KEY_GAME_WAIT, preferences.getInt(KEY_GAME_WAIT, -1))
                    .put(KEY_GAME_END_AGE, Math.max(0, now - preferences.getLong(KEY_GAME_ENDED, now)));
            // Game-side values fill presented and lifetimeMs only when ended never ran. In that
            // case a missing presented flag counts as true.
            if (!preferences.contains(KEY_EXIT_STATUS)) {
                diagnostic.put("presented", preferences.getBoolean(KEY_GAME_PRESENTED, true))
                        .put("lifetimeMs", Math.max(0, preferences.getLong(KEY_GAME_ENDED, started) - started));
            }
        }
        String category = preferences.getString(KEY_CATEGORY, "");
        // Only these listed categories are reported. Any other value, including the empty default,
        // is left out.
        if (category.matches("graphics_initialisation|native_loader|native_preparation|runtime_permission"
                + "|guest_module_load")) {
            diagnostic.put(KEY_CATEGORY, category);
        }
        // The preparation text goes through RuntimePreparationFailure.safe and is reported only
        // alongside the native_preparation category.
        String preparation = RuntimePreparationFailure.safe(preferences.getString(KEY_PREPARATION, ""));
        if (category.equals("native_preparation") && !preparation.isEmpty()) {
            diagnostic.put(KEY_PREPARATION, preparation);
        }
        return diagnostic;
    }

    public static void gameEnded(Context context, int status, boolean presented) {
        gameEnded(context, status, presented, false);
    }

    public static void gameEnded(Context context, int status, boolean presented, boolean exitBeforeWorld) {
        try {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_GAME_WAIT, status).putBoolean(KEY_GAME_PRESENTED, presented)
                    .putBoolean("classicExitBeforeWorld", exitBeforeWorld)
                    .putString("evidence", GameRuntimeEvidence.snapshot().toString())
                    .putString(KEY_CATEGORY, WrathRTRuntimeFailure.category())
                    .putLong(KEY_GAME_ENDED, System.currentTimeMillis()).commit();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Synchronized with consumeLowAvailableMemoryReturn on the class. Passing false removes an
     * earlier flag, so a true value from a previous exit cannot survive into this one.
     */
    public static synchronized void markExpectedHostExit(Context context, int pid, boolean lowAvailableMemoryReturn) {
        try {
            android.content.SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES,
                    Context.MODE_PRIVATE).edit().putInt("expectedHostExitPid", pid)
                    .putLong("expectedHostExitAt", System.currentTimeMillis());
            if (lowAvailableMemoryReturn) {
                editor.putBoolean("lowAvailableMemoryReturn", true);
            } else {
                editor.remove("lowAvailableMemoryReturn");
            }
            editor.commit();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Works only once per flag: the flag is removed before the other checks run, so it is reported
     * at most once even when those checks fail, and a failed removal also returns false. For true,
     * the game wait status must be 9 with presented set, and the times must run in order: started
     * ≤ gameEnded ≤ expectedAt ≤ now. now must also be at most 10 s after expectedAt; with
     * expectedAt at 50_000, now at 58_000 passes and now at 61_000 fails.
     */
    public static synchronized boolean consumeLowAvailableMemoryReturn(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (!preferences.getBoolean("lowAvailableMemoryReturn", false)
                    || !preferences.edit().remove("lowAvailableMemoryReturn").commit()) {
                return false;
            }
            long started = preferences.getLong(KEY_STARTED, 0);
            long gameEnded = preferences.getLong(KEY_GAME_ENDED, 0);
            long expectedAt = preferences.getLong("expectedHostExitAt", 0);
            long now = System.currentTimeMillis();
            return preferences.getInt(KEY_VERSION, -1) == VERSION_CODE
                    && preferences.getInt("expectedHostExitPid", 0) > 0
                    && preferences.getInt(KEY_GAME_WAIT, -1) == 9
                    && preferences.getBoolean(KEY_GAME_PRESENTED, false)
                    && started > 0 && gameEnded >= started && expectedAt >= gameEnded
                    && now >= expectedAt && now - expectedAt <= 10_000;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The argument checks come first, so only user 1 with status 0 and positive pid and start are
     * considered. The stored record must then match the scope, start, version and pid, and
     * crashedAt must fall 0 to 10_000 ms after an expected-exit time that is not before the start.
     */
    public static boolean isExpectedHostExit(Context context, String scope, long startedAt, int pid, long crashedAt, int user, int status) {
        if (user != 1 || status != 0 || pid <= 0 || startedAt <= 0) {
            return false;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            long expectedAt = preferences.getLong("expectedHostExitAt", 0);
            return preferences.getLong(KEY_STARTED, 0) == startedAt
                    && scope.equals(preferences.getString(KEY_SCOPE, ""))
                    && preferences.getInt(KEY_VERSION, -1) == VERSION_CODE
                    && preferences.getInt("expectedHostExitPid", -1) == pid
                    && expectedAt >= startedAt
                    && crashedAt >= expectedAt && crashedAt - expectedAt <= 10_000;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Applies the same ownership checks as read, but returns null instead of an empty object. Any
     * exception, malformed stored JSON included, also yields null. A missing start time makes the
     * age huge, so that record is rejected.
     */
    public static JSONObject evidence(Context context, String scope, long admission) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            long age = System.currentTimeMillis() - preferences.getLong(KEY_STARTED, 0);
            if (!scope.equals(preferences.getString(KEY_SCOPE, "")) || age < 0 || age > 86_400_000L
                    || preferences.getInt(KEY_VERSION, -1) != VERSION_CODE
                    || (admission > 0 && preferences.getLong(KEY_STARTED, 0) != admission)) {
                return null;
            }
            if (!preferences.contains("evidence")) {
                return null;
            }
            JSONObject evidence = new JSONObject(preferences.getString("evidence", "{}"));
            // gameEnded stores this flag apart from the snapshot, so it is merged into the parsed
            // evidence before GameRuntimeEvidence.filter runs.
            if (preferences.getBoolean("classicExitBeforeWorld", false)) {
                evidence.put("classicExitBeforeWorld", true);
            }
            return GameRuntimeEvidence.filter(evidence);
        } catch (Exception ignored) {
            return null;
        }
    }
}
