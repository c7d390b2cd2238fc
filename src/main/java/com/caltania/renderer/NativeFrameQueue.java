/*
 * Collects GL tasks from any thread and runs them later on the drawing thread, one frame per draw.
 * `add` appends under the object's lock, and `beforeDraw` marks the calling thread while it runs
 * queued tasks, so `isApplyingCurrentFrame` is true only inside that run.
 */
package com.caltania.renderer;

import java.util.ArrayDeque;

public final class NativeFrameQueue {
    private final ArrayDeque<Work> pending = new ArrayDeque<>();
    private volatile Thread applyingFrameThread;

    public synchronized void add(Runnable task, boolean endsFrame) {
        if (task == null) throw new IllegalArgumentException("A GL task is required.");
        pending.addLast(new Work(task, endsFrame));
    }

    public void beforeDraw() {
        applyingFrameThread = Thread.currentThread();
        try {
            applyFrameWork();
        } finally {
            applyingFrameThread = null;
        }
    }

    public boolean isApplyingCurrentFrame() {
        return applyingFrameThread == Thread.currentThread();
    }

    // Runs only the tasks queued before this call, stopping after the first one that ends a frame.
    private void applyFrameWork() {
        final int scheduled;
        synchronized (this) {
            // The size snapshot means tasks added while this loop runs wait for the next draw.
            scheduled = pending.size();
        }
        for (int i = 0; i < scheduled; i++) {
            final Work work;
            synchronized (this) {
                work = pending.pollFirst();
            }
            if (work == null) return;
            // Runs outside the lock, so a task may call `add` without blocking.
            work.task.run();
            if (work.endsFrame) return;
        }
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    private static final class Work {
        final Runnable task;
        final boolean endsFrame;

        Work(Runnable task, boolean endsFrame) {
            this.task = task;
            this.endsFrame = endsFrame;
        }
    }
}
