/*
 * Coalesces camera-drag deltas into at most one pending move command, run later through the
 * supplied enqueue consumer. Each gesture is bracketed by a start action and a release action. A
 * generation counter, bumped by begin and end, makes any batch queued for an earlier gesture do
 * nothing when it runs.
 */
package com.caltania.winhandler;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class CameraGestureQueue {
    public interface Sender {
        void send(int cmd, int dx, int dy);
    }

    private final Consumer<Runnable> enqueue;
    private final Sender sender;
    private final LongSupplier clock;
    private boolean active;
    private boolean pending;
    private int dx;
    private int dy;
    private long oldestMoveAt;
    private long generation;
    private Runnable release;

    public CameraGestureQueue(Consumer<Runnable> enqueue, Sender sender, LongSupplier clock) {
        this.enqueue = enqueue;
        this.sender = sender;
        this.clock = clock;
    }

    public void begin() {
        // The default gesture sends command 8 on start and 16 on release.
        begin(() -> sender.send(8, 0, 0), () -> sender.send(16, 0, 0));
    }

    public void begin(Runnable action, Runnable release) {
        // A new gesture first releases the previous one.
        if (active) end();
        active = true;
        generation++;
        this.release = release;
        enqueue.accept(action);
    }

    public void move(int deltaX, int deltaY) {
        if (!active || deltaX == 0 && deltaY == 0) return;
        long now = clock.getAsLong();
        // Start a new batch when none is pending or the current one is stale.
        if (!pending || now - oldestMoveAt > 100 || now < oldestMoveAt) {
            dx = dy = 0;
            oldestMoveAt = now;
        }
        // Sums are clamped to ±128, so deltas of 100 then 50 give dx = 128; the long cast keeps
        // the addition itself from overflowing.
        dx = bounded((long)dx + deltaX);
        dy = bounded((long)dy + deltaY);
        // Only the first move of a batch enqueues a flush; later moves just add to dx and dy.
        if (pending) return;
        pending = true;
        long sent = generation;
        enqueue.accept(() -> {
            if (sent != generation) return;
            int batchDx = dx;
            int batchDy = dy;
            pending = false;
            dx = dy = 0;
            // A batch that waited more than 100 clock units before running is dropped rather than
            // sent.
            long age = clock.getAsLong() - oldestMoveAt;
            if (active && age >= 0 && age <= 100 && (batchDx != 0 || batchDy != 0)) sender.send(1, batchDx, batchDy);
        });
    }

    public void end() {
        if (!active) return;
        active = false;
        pending = false;
        dx = dy = 0;
        generation++;
        enqueue.accept(release);
        release = null;
    }

    private static int bounded(long value) {
        return (int)Math.max(-128, Math.min(128, value));
    }
}
