/*
 * Tracks one game start in a private preferences file so that a failed or crashed start can switch
 * the next launch to a fallback graphics setup. begin records the start time, hardware
 * fingerprint, client and whether the driver was chosen explicitly. nativeRuntime and presented
 * mark progress, and finished clears the start time. failedStartup, inspectPreviousCrash,
 * presentWaitLost and retryStartupWithCompatibility decide whether WrathRTHardware should apply a
 * fallback. A queued retry is stored as retryHardware and retryClient and is consumed by
 * takeRetry. Public methods leave the preferences untouched while BenchmarkSupport is enabled.
 */
package com.caltania.wowmobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class WrathRTGraphicsRecovery {
    /**
     * Holds the generation for which a presentation retry was already prepared, so presentWaitLost
     * acts at most once per generation and queueFallback does not retry presentation a second
     * time. It starts at -1.
     */
    private static long preparedPresentationRetry = -1;

    /**
     * Returns true when a changed client version for this hardware and client root led to a Vulkan
     * retry. The new version is stored first, and a failed commit returns false so the change is
     * noticed again later. The first version ever seen for a key triggers nothing unless
     * provenStart is set.
     */
    public static synchronized boolean clientVersion(Context context,
            String clientRoot, String clientVersion, boolean provenStart) {
        if (BenchmarkSupport.enabled()) return false;
        if (clientVersion == null || clientVersion.isEmpty())
            return false;
        SharedPreferences preferences = prefs(context);
        String key = "client_revision_" +
                WrathRTHardware.fingerprint(context) + '_' + clientRoot;
        String recorded = preferences.getString(key, "");
        if (clientVersion.equals(recorded))
            return false;
        if (!preferences.edit().putString(key, clientVersion).commit())
            return false;
        if (!provenStart && recorded.isEmpty())
            return false;
        // classic is computed before the || so both retries always run. Placed inside the
        // expression, it would be skipped whenever retrySupportedVulkan succeeds.
        boolean classic = WrathRTHardware.retryClassicStartupVulkan(
                context, clientRoot);
        return WrathRTHardware.retrySupportedVulkan(context) || classic;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(
                "wrathrt_graphics_startup", Context.MODE_PRIVATE);
    }

    public static synchronized void presentWaitLost(Context context,
            long generation, boolean realFrame) {
        if (BenchmarkSupport.enabled() ||
                generation != GameRuntimeEvidence.generation() ||
                preparedPresentationRetry == generation ||
                !GameRuntimeEvidence.lostRgbaPresentWait()) {
            return;
        }
        SharedPreferences preferences = prefs(context);
        // The session must have begun on this same hardware, with no explicit driver choice and
        // without the native runtime flag.
        if (preferences.getLong("began", 0) == 0 ||
                preferences.getBoolean("explicitDriver", false) ||
                preferences.getBoolean("fex", false) ||
                !WrathRTHardware.fingerprint(context).equals(
                        preferences.getString("hardware", ""))) {
            return;
        }
        // realFrame selects which WrathRTHardware step is tried. The generation is remembered only
        // on success, so a failed attempt may be tried again for the same generation.
        boolean prepared = realFrame
                ? WrathRTHardware.rejectFailedLinearPanvk(context)
                : WrathRTHardware.retryPanvkPresentation(context);
        if (prepared)
            preparedPresentationRetry = generation;
    }

    public static void inspectPreviousCrash(Context context) {
        if (BenchmarkSupport.enabled()) return;
        SharedPreferences preferences = prefs(context);
        long began = preferences.getLong("began", 0);
        if (began == 0 || !WrathRTHardware.fingerprint(context).equals(
                preferences.getString("hardware", "")))
            return;
        // Exits from other processes of the package, or older than began, are skipped. Only a
        // native crash before any frame was presented queues a fallback, and every path ends the
        // session through finished.
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        // Only the most recent exit of this process since the session began counts.
        for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 8)) {
            if (!context.getPackageName().equals(exit.getProcessName()) ||
                    exit.getTimestamp() < began) continue;
            if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    !preferences.getBoolean("presented", false))
                queueFallback(context);
            break;
        }
        finished(context);
    }

    public static synchronized void begin(Context context,
            boolean explicitDriver, String intendedClient) {
        // The reset runs before the benchmark check, so runtime failure state is cleared for every
        // session.
        WrathRTRuntimeFailure.reset();
        if (BenchmarkSupport.enabled()) return;
        // Clears any pending retry and overwrites every session field. commit writes
        // synchronously, so the record exists before begin returns.
        prefs(context).edit().remove("retryHardware").remove("retryClient")
                .putString("client", intendedClient == null ? "" : intendedClient)
                .putLong("began", System.currentTimeMillis())
                .putBoolean("presented", false).putBoolean("fex", false)
                .putBoolean("explicitDriver", explicitDriver)
                .putString("hardware", WrathRTHardware.fingerprint(context))
                .commit();
    }

    public static void nativeRuntime(Context context) {
        if (!BenchmarkSupport.enabled())
            prefs(context).edit().putBoolean("fex", true).commit();
    }

    public static void presented(Context context) {
        if (!BenchmarkSupport.enabled())
            prefs(context).edit().putBoolean("presented", true).commit();
    }

    public static synchronized void finished(Context context) {
        if (!BenchmarkSupport.enabled())
            prefs(context).edit().remove("began").commit();
    }

    public static synchronized boolean failedStartup(Context context) {
        if (BenchmarkSupport.enabled()) return false;
        SharedPreferences preferences = prefs(context);
        if (preferences.getLong("began", 0) == 0) return false;
        // canRetry decides from the native-runtime flag whether this failure allows a retry.
        // finished runs either way, so the same start is never judged twice and a second call
        // returns false.
        boolean fexRuntime = preferences.getBoolean("fex", false);
        boolean retryable = WrathRTRuntimeFailure.canRetry(fexRuntime);
        finished(context);
        return retryable && queueFallback(context);
    }

    public static synchronized boolean retryStartupWithCompatibility(Context context,
            long readyGeneration, long presentGeneration) {
        // Acts only when GameRuntimeEvidence reports readiness without presentation for these
        // generations. The start must also be on the same hardware, with nothing presented, no
        // native runtime and no explicit driver.
        if (BenchmarkSupport.enabled() || !GameRuntimeEvidence.classicReadyWithoutPresent(
                readyGeneration, presentGeneration))
            return false;
        SharedPreferences preferences = prefs(context);
        String scopedHardware = preferences.getString("hardware", "");
        if (preferences.getLong("began", 0) == 0 ||
                preferences.getBoolean("presented", false) ||
                preferences.getBoolean("fex", false) ||
                preferences.getBoolean("explicitDriver", false) ||
                !WrathRTHardware.fingerprint(context).equals(scopedHardware))
            return false;
        String client = preferences.getString("client", "");
        if (!WrathRTHardware.useClassicStartupCompatibility(context, client))
            return false;
        // Removing began and recording the retry share one commit, so the session ends only if the
        // retry is stored too.
        if (!preferences.edit().remove("began")
                .putString("retryHardware", scopedHardware)
                .putString("retryClient", client).commit()) {
            // Undo the compatibility switch when the retry could not be recorded.
            WrathRTHardware.resetClassicStartupCompatibility(context,
                    new File(client));
            return false;
        }
        return true;
    }

    private static boolean queueFallback(Context context) {
        SharedPreferences preferences = prefs(context);
        boolean explicitDriver = preferences.getBoolean("explicitDriver", false);
        // An explicitly chosen driver is never replaced automatically.
        if (explicitDriver)
            return false;
        boolean fexRuntime = preferences.getBoolean("fex", false);
        String client = preferences.getString("client", "");
        // The native runtime is disabled first when it was in use. Otherwise the classic startup
        // fallback is used if a ready-without-present exit was seen or one is available for the
        // client. Failing that, presentation is retried unless already prepared for this
        // generation, and the general fallback is used only if that retry fails. When a retry was
        // already prepared, nothing is changed here.
        if (fexRuntime) {
            if (!WrathRTHardware.disableFailedFex(context))
                return false;
        } else if (GameRuntimeEvidence.classicReadyWithoutPresentExit() ||
                WrathRTHardware.hasClassicStartupFallback(context, client)) {
            if (!WrathRTHardware.useClassicStartupFallback(context, client))
                return false;
        } else if (preparedPresentationRetry != GameRuntimeEvidence.generation() &&
                !WrathRTHardware.retryPanvkPresentation(context)) {
            if (!WrathRTHardware.useFallback(context))
                return false;
        }
        // Every path that reaches this point records a retry scoped to this hardware and client. A
        // failed step has already returned false.
        return preferences.edit()
                .putString("retryHardware", WrathRTHardware.fingerprint(context))
                .putString("retryClient", client).commit();
    }

    public static boolean retryPending(Context context) {
        return !BenchmarkSupport.enabled() &&
                prefs(context).contains("retryHardware");
    }

    public static synchronized boolean takeRetry(Context context,
            String selectedClient, boolean proven) {
        // Without proven the record stays in place. Otherwise it is consumed even on a mismatch,
        // so a retry recorded for client A and taken with client B is removed and returns false.
        if (!proven || BenchmarkSupport.enabled())
            return false;
        SharedPreferences preferences = prefs(context);
        String recorded = preferences.getString("retryHardware", "");
        if (recorded.isEmpty())
            return false;
        String recordedClient = preferences.getString("retryClient", "");
        if (!preferences.edit().remove("retryHardware").remove("retryClient")
                .commit())
            return false;
        return recordedClient.equals(selectedClient) &&
                recorded.equals(WrathRTHardware.fingerprint(context));
    }
}
