/*
 * Each sample gives a process's cumulative CPU ticks, clock rate and timestamp; consecutive active
 * samples of the same process form intervals kept in a 24-slot ring. A new pid or start time
 * resets the ring, while pause() or an inactive sample only drops the baseline, so history
 * survives and the next sample starts a fresh interval. snapshot turns the ring into per-second
 * figures.
 */
package com.caltania.wowmobile;

/** Tracks a process's CPU time over a ring of recent sampling intervals, normalized per core. */
final class GameProcessCpu {
    /**
     * Gaps over 10 s are not recorded but still become the new baseline.
     */
    private static final int CAPACITY = 24, MAX_INTERVAL_MS = 10_000;
    private static final long MAX_OBSERVATION_MS = 24L * 60L * 60L * 1000L;
    private final long[] durations = new long[CAPACITY];
    private final double[] cpuMillis = new double[CAPACITY];
    private final int cores;
    private int pid, next, count;
    private long started, ticks, hz, at, lastIntervalAt;
    /**
     * identity: pid/started name a tracked process; baseline: ticks/hz/at hold a usable previous
     * sample.
     */
    private boolean identity, baseline;

    GameProcessCpu(int cores) { this.cores = Math.max(1, Math.min(64, cores)); }

    void pause() { baseline = false; }

    void sample(int pid, long started, long ticks, long hz, long at, boolean active) {
        if (pid <= 0 || started < 0 || ticks < 0 || hz <= 0 || hz > 100_000
                || at < 0) { pause(); return; }
        if (!identity || this.pid != pid || this.started != started) {
            this.pid = pid; this.started = started; identity = true; next = 0; count = 0;
            baseline = false;
        }
        if (!active) { pause(); return; }
        if (baseline) {
            long elapsedMs = at - this.at;
            // Time going backwards, ticks decreasing or a changed hz clears the ring.
            if (at <= this.at || ticks < this.ticks
                    || hz != this.hz) { next = 0; count = 0; }
            else if (elapsedMs <= MAX_INTERVAL_MS) {
                // Example: 150 ticks at hz 100 is 1,500 ms; with 4 cores over 1,000 ms the maximum
                // is 4,000 ms.
                double cpu = (ticks - this.ticks) * (1_000.0 / hz);
                double maximum = (double) cores * elapsedMs;
                // Allows two ticks of slack above cores × elapsed; larger values are discarded,
                // values within the slack are clamped.
                if (Double.isFinite(cpu) && cpu <= maximum + 2_000.0 / hz) {
                    durations[next] = elapsedMs;
                    cpuMillis[next] = Math.min(cpu, maximum);
                    next = (next + 1) % CAPACITY;
                    count = Math.min(CAPACITY, count + 1);
                    lastIntervalAt = at;
                }
            }
        }
        this.ticks = ticks; this.hz = hz; this.at = at; baseline = true;
    }

    /**
     * Returns {1, average CPU ms per second, peak CPU ms per second, total duration, age of the last
     * interval, interval count, cores}, or null when no recent interval is recorded.
     */
    long[] snapshot(long now) {
        if (count == 0 || now < lastIntervalAt || now - lastIntervalAt > MAX_OBSERVATION_MS) return null;
        long duration = 0; double cpu = 0, peak = 0;
        // The ring fills from slot 0 and count stops at CAPACITY, so slots 0..count-1 are exactly
        // the filled ones.
        for (int i = 0; i < count; i++) {
            duration += durations[i]; cpu += cpuMillis[i];
            peak = Math.max(peak, cpuMillis[i] / durations[i] * 1_000.0);
        }
        // Average is weighted by time, e.g. 1,500 ms CPU over 3,000 ms gives 500 ms per second.
        return new long[] { 1, Math.round(cpu / duration * 1_000.0), Math.round(peak),
                duration, now - lastIntervalAt, count, cores };
    }
}
