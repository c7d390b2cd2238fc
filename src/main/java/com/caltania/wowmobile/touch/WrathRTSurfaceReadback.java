/*
 * Serves row reads on a private worker thread, where copy, complete and stopWorker all run, while
 * request, poll, decoded and timeout run on the caller; current and closed are volatile because
 * both sides read them. A read is started with request, then polled until poll returns 1 with RGBA
 * bytes or -1 on failure. decoded reports how the row decoded, so corrupt surface rows can trigger
 * a short probe of the fallback. contextCreated resets every counter and flag, so a new context
 * tries the surface path first again.
 */
package com.caltania.wowmobile.touch;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Reads one status row from the SurfaceView with PixelCopy, falling back to GL pixel readback. */
public final class WrathRTSurfaceReadback implements WrathRTReadback {
    private final SurfaceView source;
    private final Handler worker;
    private final HandlerThread thread = new HandlerThread("WrathRTStatus");
    private final WrathRTPixelReadback fallback = new WrathRTPixelReadback();
    private final Runnable wakeRenderer;
    /**
     * failures counts surface reads that failed or ran late, and at 3 every read uses the
     * fallback. The two corrupt-row times hold the last two bad surface reads and are -1 when
     * unset. retryAfter is the uptime before which no new probe starts.
     */
    private Bitmap bitmap; private int[] pixels; private int bufferWidth, surfaceHeight, failures, probeRemaining; private long retryAfter, olderCorruptRowAt = -1L, lastCorruptRowAt = -1L;
    /**
     * Once a probe decodes cleanly, verifiedGl keeps every later read on the fallback.
     * lastReadSurface and lastReadProbe record which path served the last read, for decoded.
     */
    private volatile Ticket current; private volatile boolean closed; private boolean copying, worldSeen, verifiedGl, lastReadSurface, lastReadProbe;
    private WrathRTBridgeDiagnostics diagnostics;

    public WrathRTSurfaceReadback(SurfaceView source, Runnable wakeRenderer) {
        this.source = source; this.wakeRenderer = wakeRenderer; thread.start(); worker = new Handler(thread.getLooper());
    }

    public void setSurfaceHeight(int surfaceHeight) { this.surfaceHeight = surfaceHeight; }
    @Override public void diagnostics(WrathRTBridgeDiagnostics diagnostics) { this.diagnostics = diagnostics; }

    @Override public boolean pending() { return current != null || fallback.pending(); }
    /**
     * True while a finished surface copy waits to be taken by poll.
     */
    public boolean hasCompletedSurfaceCopy() { final Ticket copy = current; return !closed && copy != null && copy.done; }

    @Override public void contextCreated() {
        current = null; failures = 0; probeRemaining = 0; retryAfter = 0; clearCorruptRows(); worldSeen = false; verifiedGl = false; lastReadSurface = false; lastReadProbe = false; fallback.contextCreated();
    }

    @Override public void decoded(int reason, boolean worldCarrier) {
        boolean goodRead = reason == 0 || reason == 7;
        if (goodRead) { worldSeen = worldCarrier; if (!worldCarrier) clearCorruptRows(); }
        if (lastReadProbe) {
            if (goodRead) { verifiedGl = true; probeRemaining = 0; clearCorruptRows(); return; }
            // A probe ends after three bad reads, and endProbe then blocks a new one for 10
            // seconds.
            if (--probeRemaining <= 0) endProbe();
            return;
        }
        // Only a bad surface read counts, and only after a good read has reported the world; value
        // 9 is excluded.
        if (!lastReadSurface || goodRead || reason == 9 || !worldSeen) return;
        long now = SystemClock.uptimeMillis();
        if (now < retryAfter || !fallback.enabled()) return;
        // Three corrupt surface rows within 30 seconds start a three-read probe. With rows at 0 s,
        // 5 s and 12 s, olderCorruptRowAt is 0 when the third arrives, and 12 s is under the
        // limit.
        if (olderCorruptRowAt >= 0 && now - olderCorruptRowAt < 30_000) { probeRemaining = 3; clearCorruptRows(); return; }
        olderCorruptRowAt = lastCorruptRowAt; lastCorruptRowAt = now;
    }

    private void clearCorruptRows() { olderCorruptRowAt = -1; lastCorruptRowAt = -1; }
    private void endProbe() { probeRemaining = 0; clearCorruptRows(); retryAfter = SystemClock.uptimeMillis() + 10_000; }

    @Override public boolean request(int x, int y, int width) {
        if (closed || pending() || width <= 0 || width > 8192) return false;
        lastReadSurface = false;
        lastReadProbe = false;
        if (probeRemaining > 0 && !fallback.enabled()) endProbe();
        if (failures >= 3 || verifiedGl || probeRemaining > 0) {
            lastReadProbe = probeRemaining > 0;
            return fallback.request(x, y, width);
        }
        // Flips y from bottom-up to the surface's top-down rows: with surfaceHeight 1080, y 0
        // reads row 1079.
        final Ticket ticket = new Ticket(x, surfaceHeight - y - 1, width);
        current = ticket;
        // If the worker no longer accepts work, failures is pinned at 3 so that later reads go
        // straight to the fallback.
        if (!worker.post(() -> copy(ticket))) { current = null; failures = 3; return fallback.request(x, y, width); }
        lastReadSurface = true;
        return true;
    }

    private void copy(Ticket ticket) {
        // Drops a ticket that cancel, timeout or a newer request has replaced. A ticket that
        // arrives while a copy runs is started later from complete.
        if (closed || current != ticket || ticket.done || copying) return;
        if (bitmap == null || bufferWidth != ticket.width) {
            releaseBuffer(); bitmap = Bitmap.createBitmap(ticket.width, 1, Bitmap.Config.ARGB_8888); pixels = new int[ticket.width]; bufferWidth = ticket.width;
        }
        copying = true; if (diagnostics != null) diagnostics.surfaceStarted(ticket.requestedAt);
        try { PixelCopy.request(source, new Rect(ticket.x, ticket.y, ticket.x + ticket.width, ticket.y + 1), bitmap, result -> complete(ticket, result), worker); }
        catch (IllegalArgumentException ignore) { complete(ticket, PixelCopy.ERROR_UNKNOWN); }
    }

    private void complete(Ticket ticket, int result) {
        if (diagnostics != null) diagnostics.surfaceCompleted(result, SystemClock.uptimeMillis());
        try {
            if (!closed && current == ticket) {
                // Pixels are attached only on SUCCESS, and a null pixels field tells poll that the
                // copy failed.
                if (result == PixelCopy.SUCCESS) { bitmap.getPixels(pixels, 0, ticket.width, 0, 0, ticket.width, 1); ticket.pixels = pixels; }
                ticket.completedAt = SystemClock.uptimeMillis();
                ticket.done = true;
            }
        } finally {
            // Once the copy ends, the worker either finishes a close that stopWorker deferred or
            // starts a ticket that arrived during this copy.
            copying = false;
            if (closed) stopWorker();
            else { Ticket next = current; if (next != null && next != ticket) copy(next); }
        }
        if (!closed && current == ticket && ticket.done && wakeRenderer != null) wakeRenderer.run();
    }

    private void releaseBuffer() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        pixels = null;
        bufferWidth = 0;
    }

    private void stopWorker() {
        if (copying) return;
        releaseBuffer();
        thread.quitSafely();
    }

    @Override public int poll(ByteBuffer out) {
        // A fallback read in progress takes priority, and its failure during a probe ends the
        // probe.
        if (fallback.pending()) { int result = fallback.poll(out); if (result == -1 && lastReadProbe) endProbe(); return result; }
        Ticket ticket = current;
        if (ticket == null) return -1;
        if (!ticket.done) return 0;
        current = null;
        if (ticket.pixels == null) { failures++; return -1; }
        failures = 0; ((Buffer) out).clear();
        // Each ARGB int becomes R, G, B bytes with alpha forced to 0xff, so 0x80112233 becomes 11
        // 22 33 ff.
        for (int argb : ticket.pixels) { out.put((byte)(argb >> 16)); out.put((byte)(argb >> 8)); out.put((byte)argb); out.put((byte)0xff); }
        ((Buffer) out).flip();
        return 1;
    }

    @Override public void cancel() { current = null; fallback.cancel(); }
    @Override public void timeout() {
        Ticket ticket = current;
        if (ticket != null) {
            current = null;
            // A copy that finished with pixels within 500 ms clears failures. Anything else adds
            // one, capped at 3.
            failures = ticket.done && ticket.pixels != null && ticket.completedAt - ticket.requestedAt <= 500
                    ? 0 : Math.min(3, failures + 1);
        } else if (fallback.pending()) { fallback.timeout(); if (lastReadProbe) endProbe(); }
    }

    /**
     * stopWorker is posted so that the buffer is released on the worker. If a copy is running, it
     * returns early and complete calls it afterwards.
     */
    @Override public void close() { closed = true; current = null; worker.post(this::stopWorker); }

    private static final class Ticket {
        final int x, y, width; final long requestedAt = SystemClock.uptimeMillis(); long completedAt;
        volatile int[] pixels; volatile boolean done;
        Ticket(int x, int y, int width) { this.x = x; this.y = y; this.width = width; }
    }
}
