/*
 * Collects counters and timestamps for frames, requests, decode results, surface round trips and
 * UI delivery delays, and turns them into a fixed 27-slot long array. The most recently
 * constructed instance becomes the process-wide active one. The static delivered and current
 * methods reach that instance, and clear drops it, after which delivered does nothing and current
 * returns null. Same-package code writes the package-visible counters directly, while the methods
 * here keep the derived values such as maxima and in-flight state.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTBridgeDiagnostics {
    /**
     * Static paths read this once into a local, so a concurrent clear cannot null it between the
     * check and the use.
     */
    private static volatile WrathRTBridgeDiagnostics active;

    volatile long frames;
    volatile long lastFrameAt;
    volatile long frameGapMax;
    volatile long requests;
    volatile long ready;
    volatile long pollFailed;
    volatile long timeouts;
    volatile long lastDecodeReason;
    volatile long geometryReject;
    volatile long framebufferReject;
    volatile long syncReads;
    volatile long decodeCount;
    volatile long invalidDecode;
    volatile long reason;
    volatile long reasonAt;
    volatile long surfaceRequests;
    volatile long surfaceCompletions;
    volatile long surfaceErrors;
    volatile long surfaceStatus;
    volatile long surfaceMaxMs;
    volatile long surfaceStartedAt;
    volatile long surfaceInFlight;
    volatile long contextResets;

    private volatile long uiDeliveryCount;
    private volatile long uiDelayMax;
    private volatile long uiDelayLast;

    public WrathRTBridgeDiagnostics() {
        active = this;
    }

    public static void clear() {
        active = null;
    }

    public void frame(long now) {
        // A zero lastFrameAt means no earlier frame, so the first frame records no gap; frames at
        // 100 and 133 record a gap of 33.
        if (lastFrameAt != 0L) frameGapMax = Math.max(frameGapMax, now - lastFrameAt);
        lastFrameAt = now;
        frames++;
    }

    public void failure(int code, long now) {
        reason = code;
        reasonAt = now;
    }

    public void surfaceStarted(long now) {
        surfaceRequests++;
        surfaceStartedAt = now;
        surfaceInFlight = 1L;
    }

    public void surfaceCompleted(int status, long now) {
        surfaceCompletions++;
        // A negative status is stored as 0 but still counts as an error because the error test
        // uses the raw value.
        surfaceStatus = Math.max(0, status);
        if (status != 0) surfaceErrors++;
        // Duration is measured from the latest surfaceStarted; a start at 1000 and completion at
        // 1250 raise the max to 250 if it was lower.
        surfaceMaxMs = Math.max(surfaceMaxMs, now - surfaceStartedAt);
        surfaceInFlight = 0L;
    }

    public static void delivered(long posted, long delivered) {
        WrathRTBridgeDiagnostics value = active;
        if (value == null) return;
        value.uiDeliveryCount++;
        // A delivery stamped earlier than its post time counts as zero delay.
        value.uiDelayLast = Math.max(0L, delivered - posted);
        value.uiDelayMax = Math.max(value.uiDelayMax, value.uiDelayLast);
    }

    public static long[] current(long now) {
        WrathRTBridgeDiagnostics value = active;
        return value == null ? null : value.snapshot(now);
    }

    public long[] snapshot(long now) {
        long[] values = new long[27];
        // Slot 0 is always 1, so a consumer can tell a real snapshot from an empty array;
        // timestamps are reported as ages rather than raw times.
        values[0] = 1L;
        values[1] = frames;
        values[2] = age(now, lastFrameAt);
        values[3] = frameGapMax;
        values[4] = requests;
        values[5] = ready;
        values[6] = pollFailed;
        values[7] = timeouts;
        values[8] = geometryReject;
        values[9] = framebufferReject;
        values[10] = syncReads;
        values[11] = decodeCount;
        values[12] = invalidDecode;
        values[13] = reason;
        values[14] = age(now, reasonAt);
        values[15] = surfaceRequests;
        values[16] = surfaceCompletions;
        values[17] = surfaceErrors;
        values[18] = surfaceStatus;
        values[19] = surfaceMaxMs;
        values[20] = age(now, surfaceStartedAt);
        values[21] = uiDeliveryCount;
        values[22] = uiDelayMax;
        values[23] = uiDelayLast;
        values[24] = surfaceInFlight;
        values[25] = contextResets;
        values[26] = lastDecodeReason;
        // Every slot is clamped to 0..1e12, so negative or runaway values stay within a fixed
        // range.
        for (int i = 0; i < values.length; i++) values[i] = Math.max(0L, Math.min(1_000_000_000_000L, values[i]));
        return values;
    }

    private static long age(long now, long start) {
        // A zero start means the event never happened, and a clock that ran backwards also gives
        // 0.
        return start == 0L ? 0L : Math.max(0L, now - start);
    }
}
