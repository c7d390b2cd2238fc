package com.caltania.wowmobile.touch;

/**
 * Detects a specific suspended-looking diagnostic reading that persists while input is paused in
 * the world, and signals a single retry per streak. A streak restarts after a sample gap over 5 s
 * or a clock that ran backwards. A retry fires after 1.5 s of a continuous streak and at least 8 s
 * after the previous retry.
 */
public final class WrathRTForegroundRecovery {
    private long first = -1L;
    private long lastSample = -1L;
    /**
     * Starting at -10000 lets the first retry pass the 8 s spacing check for any non-negative
     * clock.
     */
    private long lastRetry = -10_000L;
    private boolean retried;

    public boolean observe(WrathRTGameState state, boolean inputPaused, long now) {
        boolean retry = false;
        // Leaving these conditions (input resumed, not in world, stale state or flag 32) resets
        // the streak and its one-retry latch.
        if (!inputPaused || state == null || !state.world()
                || !state.fresh(now) || state.has(32)) {
            first = -1L;
            lastSample = -1L;
            retried = false;
            return false;
        }
        int[] values = state.diagnosticValues;
        // Other or incomplete diagnostics leave the current tracking untouched
        if (state.diagnosticKind != 5 || values == null || values.length < 3) {
            return false;
        }
        boolean suspended =
                values[0] >= 29 && values[0] <= 31 &&
                values[1] >= 60 && values[1] <= 85 &&
                values[2] >= 25 && values[2] <= 33;
        if (!suspended) {
            first = -1L;
            lastSample = -1L;
            retried = false;
        } else {
            if (lastSample < 0L || now - lastSample > 5_000L || now < lastSample) {
                first = now;
                retried = false;
            }
            lastSample = now;
            // retried limits firing to once per streak, and lastRetry survives resets so that
            // retries stay 8 s apart across streaks.
            if (!retried && now - first >= 1_500L && now - lastRetry >= 8_000L) {
                retried = true;
                retry = true;
                lastRetry = now;
            }
        }
        return retry;
    }
}
