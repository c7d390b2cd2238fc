/*
 * Runs the renderer's companion capture on the main looper. Each frame from the capture callback
 * is checked for order, age, geometry and a 16-pixel marker strip, and is then either handed to
 * the one attached DualHudView or released. The marker state and the view's acknowledgement
 * together decide whether the renderer crops. The marker state is also compared with the requested
 * dock position, so the dock sink can be replayed when the two disagree. Every field except closed
 * is touched only through dispatch on the main thread, and an epoch counter taken at each capture
 * start lets late callbacks from an earlier capture be dropped.
 */
package com.caltania.wowmobile.dualdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltania.renderer.DualHudReadback;
import com.caltania.renderer.GLRenderer;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Coordinates companion HUD capture, cropping and docking for the views it creates. */
public final class DualHudSession implements AutoCloseable {
    /**
     * request fires on each change of desired dock and acknowledged fires whenever a frame's
     * marker matches it. replay is tried at most twice while they disagree, and only a true result
     * counts toward that limit.
     */
    public interface DockSink {
        void request(boolean dock);
        boolean replay(boolean dock);
        void acknowledged();
    }

    /**
     * Main-looper handler; the mutable fields below, apart from closed, are read and written only
     * on its thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private final GLRenderer renderer;
    private final float mainFraction;
    private final Predicate<DualHudGeometry> sourceValid;
    private final DockSink dockSink;
    /**
     * Atomic so close can be called from any thread and its cleanup is queued exactly once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Weak keys let dropped views be collected; attach uses membership to reject views created by
     * another session.
     */
    private final WeakHashMap<DualHudView, Boolean> views = new WeakHashMap<>();

    private boolean sourceAvailable;
    private boolean capturing;
    private boolean desiredDock;
    /**
     * Bumped on every capture start and stop; capture callbacks carry the value from their start
     * and are ignored once it moves on.
     */
    private long epoch;
    private int dockReplays;
    private long lastDockReplayAt;
    /**
     * Frames captured before this uptime are skipped, so nothing grabbed before a target change or
     * capture start is shown or trusted.
     */
    private long minimumCaptureAt;
    private DualHudView target;
    private boolean viewAcknowledged;
    private boolean cropped;

    /**
     * Newest accepted generation and sequence; -1 lets the first frame of a capture through.
     */
    private long generation = -1;
    private long sequence = -1;
    /**
     * markerState and capturedAt describe the latest valid frame; 0 and -1 mean none.
     */
    private int markerState;
    private long capturedAt = -1;
    /**
     * Scratch buffer for the sampled marker pixels, reused for every frame.
     */
    private final int[] marker = new int[16];

    /**
     * Posted to fire just after the latest valid frame turns 1500 ms old, dropping its marker
     * state and crop.
     */
    private final Runnable expiry = this::invalidateBeacon;

    public DualHudSession(
            GLRenderer renderer,
            float mainFraction,
            Predicate<DualHudGeometry> sourceValid,
            DockSink dockSink) {
        // NaN fails isFinite, so only finite fractions from 0.35 through 0.85 pass.
        if (renderer == null
                || sourceValid == null
                || dockSink == null
                || !Float.isFinite(mainFraction)
                || mainFraction < 0.35f
                || mainFraction > 0.85f) {
            throw new IllegalArgumentException(
                    "A renderer, valid canvas predicate and main fraction are required");
        }
        this.renderer = renderer;
        this.mainFraction = mainFraction;
        this.sourceValid = sourceValid;
        this.dockSink = dockSink;
    }

    public DualHudView createView(
            Context context, DualHudView.Sink sink, BooleanSupplier inputAllowed) {
        if (Looper.myLooper() != ui.getLooper()) {
            throw new IllegalStateException("Create the HUD view on the UI thread");
        }
        if (closed.get()) {
            throw new IllegalStateException("HUD session is closed");
        }
        if (inputAllowed == null) {
            throw new IllegalArgumentException("HUD input readiness is required");
        }
        // The view's lambdas need a reference to the view before its constructor returns. They
        // compare against created[0], so input and acknowledgements from a view that is not the
        // current target are ignored.
        final DualHudView[] created = new DualHudView[1];
        DualHudView view = new DualHudView(
                context,
                sink,
                () -> !closed.get() && capturing && sourceAvailable
                        && target == created[0] && inputAllowed.getAsBoolean(),
                acknowledged -> DualHudSession.this.acknowledged(created[0], acknowledged));
        created[0] = view;
        views.put(view, Boolean.TRUE);
        return view;
    }

    public void attach(DualHudView view) {
        if (view == null) throw new IllegalArgumentException("HUD view is required");
        dispatch(() -> {
            if (closed.get()) return;
            // Only views made by createView on this session are accepted.
            if (!views.containsKey(view)) throw new IllegalArgumentException(
                    "HUD view belongs to another session");
            // Re-attaching the current target only restarts capture if it had stopped.
            if (target == view) {
                startCapture();
                return;
            }
            DualHudView previous = target;
            // Target is cleared before resetting the old view, so the acknowledgement that the old
            // view fires from clearFrame is ignored.
            target = null;
            if (previous != null) previous.resetSource();
            target = view;
            viewAcknowledged = false;
            view.resetSource();
            minimumCaptureAt = SystemClock.uptimeMillis();
            // Docking is requested only while the source is available; startCapture returns early
            // if already running, so updateCrop still re-evaluates for the new target.
            dock(sourceAvailable);
            updateCrop();
            startCapture();
        });
    }

    /** Detaches the current view and requests undocking; capture keeps running. */
    public void detach() {
        dispatch(() -> {
            DualHudView previous = target;
            target = null;
            viewAcknowledged = false;
            if (previous != null) previous.resetSource();
            minimumCaptureAt = SystemClock.uptimeMillis();
            dock(false);
            // Drops the marker state so cropping stays off until a fresh frame arrives.
            invalidateBeacon();
        });
    }

    public void setSourceAvailable(boolean available) {
        dispatch(() -> {
            // Repeated values are ignored, so each transition runs its dock and capture changes
            // once.
            if (closed.get() || sourceAvailable == available) return;
            sourceAvailable = available;
            if (available) {
                dock(target != null);
                startCapture();
            } else {
                dock(false);
                stopCapture();
                // The target stays set, so when the source returns it is docked again without
                // another attach.
                DualHudView previous = target;
                if (previous != null) previous.resetSource();
            }
        });
    }

    /** Irreversibly releases the capture loop, frames and views. Close is idempotent. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        // closed is already true here, so this body runs unconditionally and only once.
        dispatch(() -> {
            sourceAvailable = false;
            dock(false);
            stopCapture();
            target = null;
            for (DualHudView view : views.keySet()) view.resetSource();
            views.clear();
        });
    }

    final void dispatch(Runnable runnable) {
        // Runs inline on the main looper and posts otherwise; the post result is not checked.
        if (Looper.myLooper() == ui.getLooper()) runnable.run();
        else ui.post(runnable);
    }

    private void startCapture() {
        if (closed.get() || capturing || !sourceAvailable) return;
        DualHudView previous = target;
        if (previous != null) previous.resetSource();
        // The lambdas capture this epoch; stopCapture or a restart changes it and current then
        // fails for them.
        final long started = ++epoch;
        capturing = true;
        cropped = false;
        // Ordering restarts for each capture, so a new stream may begin at any generation.
        sequence = -1;
        generation = -1;
        dockReplays = 0;
        lastDockReplayAt = SystemClock.uptimeMillis();
        minimumCaptureAt = SystemClock.uptimeMillis();
        renderer.setCompanionCapture(mainFraction, new GLRenderer.CompanionFrames() {
            @Override public void frame(DualHudReadback.Frame frame, DualHudGeometry geometry) {
                if (frame == null) return;
                // Frames may arrive on the renderer thread; if the post is refused the frame is
                // released so it is not leaked.
                Runnable work = () -> deliver(started, frame, geometry);
                if (Looper.myLooper() == ui.getLooper()) work.run();
                else if (!ui.post(work)) frame.release();
            }
            @Override public void invalidated() {
                dispatch(() -> {
                    if (!current(started)) return;
                    invalidateBeacon();
                });
            }
        });
    }

    final boolean current(long epochValue) {
        return !closed.get() && capturing && sourceAvailable && epoch == epochValue;
    }

    /**
     * Takes ownership of frame: every path either releases it or passes it to the target view.
     */
    final void deliver(long epochValue, DualHudReadback.Frame frame, DualHudGeometry geometry) {
        if (!current(epochValue)) {
            frame.release();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // With generation 3 and sequence 10 stored, frames 3/10 or 2/50 are dropped and 4/0 is
        // accepted. Dropped frames still call updateCrop so the crop can lapse as time passes.
        if (frame.generation() < generation
                || (frame.generation() == generation && frame.sequence() <= sequence)
                || frame.capturedAtMs() < minimumCaptureAt) {
            frame.release();
            updateCrop();
            return;
        }
        // A new generation gives dock replays a fresh budget.
        if (generation != frame.generation()) dockReplays = 0;
        // The order is recorded before the usability checks, so a rejected frame still blocks
        // older ones.
        generation = frame.generation();
        sequence = frame.sequence();
        boolean usable = geometry != null && frame.isCurrent()
                && frame.capturedAtMs() <= now && frame.capturedAtMs() >= 0
                && now - frame.capturedAtMs() <= 1_500;
        try {
            // An exception from the predicate counts as an invalid geometry rather than escaping
            // to the caller.
            usable = usable && sourceValid.test(geometry);
        } catch (RuntimeException e) {
            usable = false;
        }
        Bitmap bitmap = frame.bitmap();
        // At least 32 by 4 pixels are needed before the marker row is sampled.
        usable = usable && bitmap != null && !bitmap.isRecycled()
                && frame.width() >= 32 && frame.height() >= 4;
        int state = 0;
        if (usable) {
            for (int i = 0; i < marker.length; i++) {
                marker[i] = bitmap.getPixel(DualHudGeometry.markerX(i, frame.width()),
                        DualHudGeometry.markerY(frame.height()));
            }
            state = DualHudGeometry.markerState(marker);
        }
        // isCurrent is checked again because it may have changed while sampling.
        if (!usable || state == 0 || !frame.isCurrent()) {
            frame.release();
            invalidateBeacon();
            return;
        }
        markerState = state;
        capturedAt = frame.capturedAtMs();
        reconcileDock(state, now);
        ui.removeCallbacks(expiry);
        // A frame captured 400 ms ago gives a delay of 1101 ms, so expiry fires when the frame is
        // 1501 ms old, just past the 1500 ms limit; the floor of 1 keeps the delay positive.
        ui.postDelayed(expiry, Math.max(1L, 1_501L - (now - capturedAt)));
        // Only state 2 with a visible target hands the frame over; otherwise the view is emptied
        // and its acknowledgement dropped.
        if (state == 2 && target != null
                && target.isAttachedToWindow() && target.isShown()) {
            target.acceptFrame(frame, geometry);
        } else {
            frame.release();
            viewAcknowledged = false;
            DualHudView previous = target;
            if (previous != null) previous.clearFrame();
        }
        updateCrop();
    }

    private void acknowledged(DualHudView view, boolean acknowledged) {
        if (view != target || !capturing || closed.get()) return;
        viewAcknowledged = acknowledged;
        updateCrop();
    }

    /**
     * With no beacon, capturedAt is -1, which is below any uptime stored in minimumCaptureAt, so
     * fresh is false.
     */
    private void updateCrop() {
        long now = SystemClock.uptimeMillis();
        boolean fresh = capturedAt >= minimumCaptureAt && now >= capturedAt
                && now - capturedAt <= 1_500L;
        // Marker state 1 crops at once; state 2 only once the attached view has shown the frame.
        boolean desired = !closed.get() && capturing && sourceAvailable && fresh
                && (markerState == 1
                || markerState == 2
                && target != null && target.isAttachedToWindow() && target.isShown()
                && viewAcknowledged);
        crop(desired);
    }

    private void dock(boolean dock) {
        // Only changes reach the sink. The replay counter and clock restart, so the first replay
        // comes at least 750 ms after a request.
        if (desiredDock == dock) return;
        desiredDock = dock;
        dockReplays = 0;
        lastDockReplayAt = SystemClock.uptimeMillis();
        dockSink.request(dock);
    }

    private void reconcileDock(int state, long now) {
        // Docked is confirmed by state 2 and undocked by state 1.
        boolean reached = desiredDock
                ? state == 2
                : state == 1;
        if (reached) {
            dockReplays = 0;
            dockSink.acknowledged();
            return;
        }
        // While docking is wanted but the target is not visible, replays are held back.
        if (desiredDock && (target == null || !target.isAttachedToWindow() || !target.isShown())) {
            return;
        }
        // At most two replays, spaced at least 750 ms apart.
        if (dockReplays >= 2 || now - lastDockReplayAt < 750) return;
        lastDockReplayAt = now;
        if (dockSink.replay(desiredDock)) dockReplays++;
    }

    /**
     * Also run by expiry; it clears the view's frame and turns cropping off.
     */
    final void invalidateBeacon() {
        ui.removeCallbacks(expiry);
        markerState = 0;
        capturedAt = -1;
        viewAcknowledged = false;
        DualHudView previous = target;
        if (previous != null) previous.clearFrame();
        crop(false);
    }

    private void crop(boolean enabled) {
        // Only changes are forwarded to the renderer.
        if (cropped == enabled) return;
        cropped = enabled;
        renderer.setCompanionCrop(enabled);
    }

    private void stopCapture() {
        // Makes current fail for any delivery or invalidation still queued from this capture.
        epoch++;
        boolean wasCapturing = capturing;
        capturing = false;
        cropped = false;
        ui.removeCallbacks(expiry);
        markerState = 0;
        capturedAt = -1;
        viewAcknowledged = false;
        // The renderer is told to stop only if a capture was running.
        if (wasCapturing) renderer.setCompanionCapture(0f, null);
    }
}
