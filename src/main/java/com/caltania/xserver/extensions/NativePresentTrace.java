/*
 * Tracks presentation activity for one selected window while the trace is resumed, grouped into
 * intervals that open whenever the selection or the resumed flag changes and both allow it. A
 * frame passes through queued, started and finished, and each later step counts only if its
 * interval is still the active one. Snapshots report the latest interval, even one already closed,
 * together with running totals.
 */
package com.caltania.xserver.extensions;

import com.caltania.xserver.Window;

public final class NativePresentTrace {
    /**
     * Counters for one period of unchanged selection and resume state; each last* field holds the
     * time of the newest event of its kind, and each max* field holds the longest wait or handling
     * time seen.
     */
    static final class Interval {
        final long beganAt;
        long lastQueued;
        long lastStarted;
        long lastFinished;
        long endedAt;
        long queued;
        long started;
        long copied;
        long skipped;
        long maxQueueMs;
        long maxHandleMs;

        Interval(long beganAt) {
            this.beganAt = beganAt;
        }
    }

    public static final class Snapshot {
        public final long[] window;
        public final long[] signals;
        private Snapshot(long[] window, long[] signals) {
            this.window = window;
            this.signals = signals;
        }
    }

    private static long age(long now, long since) {
        return Math.max(0, now - since);
    }
    private Window selected;
    private boolean resumed;
    private Interval active;
    /**
     * Keeps the newest interval after it closes so that snapshot can still report it; active
     * becomes null on close, but latest does not.
     */
    private Interval latest;
    private long selectedQueuedTotal;
    private long otherQueuedTotal;
    private long noSelectionQueued;
    private long idleUnsubscribed;
    private long completeUnsubscribed;
    private long selectionChanges;

    public synchronized void select(Window window, long now) {
        if (selected == window) return;
        // Counted only when an interval was open, so choosing a window while paused does not count
        // as a change.
        if (active != null) selectionChanges++;
        selected = window;
        beginInterval(now);
    }

    public synchronized void setResumed(boolean value, long now) {
        if (resumed == value) return;
        resumed = value;
        beginInterval(now);
    }

    private void beginInterval(long now) {
        if (active != null) active.endedAt = now;
        // An interval exists only while resumed with a window selected; otherwise active is null
        // and the per-interval counters record nothing.
        active = resumed && selected != null ? new Interval(now) : null;
        if (active != null) latest = active;
    }

    synchronized Interval queued(Window window, long now) {
        // Checked before the active test, because being resumed with no selection always leaves
        // active null.
        if (resumed && selected == null) noSelectionQueued++;
        Interval interval = active;
        // A timestamp earlier than the interval's start belongs to an earlier period and is
        // dropped.
        if (interval == null || now < interval.beganAt) return null;
        if (selected != window) {
            otherQueuedTotal++;
            return null;
        }
        selectedQueuedTotal++;
        interval.queued++;
        interval.lastQueued = now;
        return interval;
    }

    boolean started(Interval interval, long queuedAt, long now) {
        synchronized (this) {
            // The interval returned by queued may have closed since then; the frame then records
            // nothing, and the caller gets false.
            if (active != interval) return false;
            interval.started++;
            interval.lastStarted = now;
            interval.maxQueueMs = Math.max(interval.maxQueueMs, now - queuedAt);
            return true;
        }
    }

    synchronized void finished(Interval interval, long startedAt, long now, boolean copied, boolean idle, boolean complete) {
        if (active != interval) return;
        if (copied) interval.copied++; else interval.skipped++;
        // These totals sit outside the interval and count the finishes whose idle or complete flag
        // was false.
        if (!idle) idleUnsubscribed++;
        if (!complete) completeUnsubscribed++;
        interval.lastFinished = now;
        interval.maxHandleMs = Math.max(interval.maxHandleMs, now - startedAt);
    }

    public synchronized long[] signals() {
        return new long[] {1, noSelectionQueued, idleUnsubscribed, completeUnsubscribed};
    }

    // One lock acquisition covers both the interval snapshot and the signal counters.
    public synchronized Snapshot capture(long now) {
        return new Snapshot(snapshot(now), signals());
    }

    public synchronized long[] snapshot(long now) {
        Interval interval = latest;
        if (interval == null) return null;
        boolean active = interval == this.active;
        // A closed interval is measured at its end, so its figures stop growing: an interval that
        // began at 1000 and ended at 1400 reports 400 whatever now is, while an active one at now
        // 1600 reports 600.
        long measuredAt = active ? now : interval.endedAt;
        // The age of a last event is zero when no such event happened, rather than being measured
        // from a zero timestamp.
        return new long[] {2, age(measuredAt, interval.beganAt), active ? 1 : 0,
                interval.queued, interval.started, interval.copied, interval.skipped,
                interval.queued == 0 ? 0 : age(measuredAt, interval.lastQueued),
                interval.started == 0 ? 0 : age(measuredAt, interval.lastStarted),
                interval.copied + interval.skipped == 0 ? 0 : age(measuredAt, interval.lastFinished),
                interval.maxQueueMs,
                interval.maxHandleMs,
                selectionChanges, selectedQueuedTotal, otherQueuedTotal};
    }
}
