/*
 * Shows one HUD frame handed over by the session, drawing the part below the marker strip scaled
 * to fit and centred. Single-finger taps and vertical drags on that image become guest clicks and
 * wheel steps. The view owns the frame it holds and releases it whenever it is replaced or
 * cleared, and each change between showing and not showing a frame is reported once through the
 * acknowledgement consumer. Frames are checked again here for age, order and marker state. An
 * expiry callback, onDraw and canInput each drop a frame once it is more than 1500 ms old.
 */
package com.caltania.wowmobile.dualdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.caltania.renderer.DualHudReadback;
import com.caltania.wowmobile.ImitoLanguage;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Passive presenter for one freshly validated, resource-owned HUD frame. */
public final class DualHudView extends View {
    /** Guest coordinates only; scroll is inverted into standard wheel steps. */
    public interface Sink {
        void click(int guestX, int guestY);
        /**
         * wheelSteps is the negated whole-step drag distance, limited to 6 either way per move
         * event.
         */
        void scroll(int guestX, int guestY, int wheelSteps);
    }

    private final Sink sink;
    private final BooleanSupplier inputReady;
    private final Consumer<Boolean> acknowledgement;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    /**
     * Scratch buffer for the 16 sampled marker pixels.
     */
    private final int[] marker = new int[16];
    /**
     * Distance from the down point beyond which a touch becomes a drag and no longer a tap.
     */
    private final int slop;
    /**
     * Pixels of drag per wheel step: 24 dp, at least 1 px, for example 66 px at density 2.75.
     */
    private final float scrollStep;
    /**
     * Clears the frame only if it has really expired, so a stale callback cannot remove a newer
     * frame.
     */
    private final Runnable expiry = () -> { if (!fresh(SystemClock.uptimeMillis())) clearFrame(); };

    private DualHudReadback.Frame frame;
    private DualHudGeometry geometry;
    private boolean acknowledged;
    /**
     * Highest generation and sequence seen, kept even when a frame is later rejected, so older
     * frames never replace newer ones.
     */
    private long newestGeneration = -1;
    private long newestSequence = -1;

    /**
     * Id of the finger being tracked; INVALID_POINTER_ID means no gesture is in progress.
     */
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    private boolean moved;
    private float downX;
    private float downY;
    private float lastY;
    /**
     * Drag distance not yet turned into whole wheel steps.
     */
    private float scrollRemainder;
    /**
     * Generation of the frame a gesture started on; input stops if the shown frame's generation
     * changes.
     */
    private long gestureGeneration;

    public DualHudView(
            Context context, Sink sink, BooleanSupplier inputReady,
            Consumer<Boolean> acknowledgement) {
        super(context);
        if (sink == null || inputReady == null || acknowledgement == null) {
            throw new IllegalArgumentException("HUD input and acknowledgement are required");
        }
        this.sink = sink;
        this.inputReady = inputReady;
        this.acknowledgement = acknowledgement;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollStep = Math.max(1f, getResources().getDisplayMetrics().density * 24f);
        setContentDescription(ImitoLanguage.label(context,
                "Live game HUD. Tap to interact; drag vertically to scroll."));
        setBackgroundColor(0xFF211B13);
        setFocusable(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /** Accepts only the session's newest current generation and sequence. */
    public void acceptFrame(DualHudReadback.Frame next, DualHudGeometry nextGeometry) {
        // The same frame object already held is ignored, since releasing it would free the bitmap
        // being drawn.
        if (next == frame && next != null) return;
        long now = SystemClock.uptimeMillis();
        if (next == null || nextGeometry == null) {
            if (next != null) next.release();
            clearFrame();
            return;
        }
        // The incoming frame is rejected when the view is hidden, the frame is stale or in the
        // future, or it is out of order. The current frame is kept if it is still fresh.
        if (!isAttachedToWindow() || !isShown() || !next.isCurrent()
                || next.capturedAtMs() < 0 || next.capturedAtMs() > now
                || now - next.capturedAtMs() > 1_500
                || next.generation() < newestGeneration
                || next.generation() == newestGeneration && next.sequence() <= newestSequence) {
            next.release();
            if (!fresh(now)) clearFrame();
            return;
        }
        newestGeneration = next.generation();
        newestSequence = next.sequence();
        Bitmap bitmap = next.bitmap();
        if (bitmap == null || bitmap.isRecycled()
                || next.width() < 32
                || next.height() < 4) {
            next.release();
            clearFrame();
            return;
        }
        // Only marker state 2 is shown here; any other state clears the view.
        for (int i = 0; i < marker.length; i++) {
            marker[i] = bitmap.getPixel(DualHudGeometry.markerX(i, next.width()),
                    DualHudGeometry.markerY(next.height()));
        }
        if (DualHudGeometry.markerState(marker) != 2
                || !next.isCurrent()) {
            next.release();
            clearFrame();
            return;
        }
        // A new generation or changed HUD bounds changes the view-to-guest mapping, so any gesture
        // in progress is cancelled.
        boolean mappingChanged = frame == null
                || next.generation() != frame.generation()
                || geometry == null || !nextGeometry.hud.sameBounds(geometry.hud);
        if (mappingChanged) cancelGesture();

        DualHudReadback.Frame previous = frame;
        frame = next;
        geometry = nextGeometry;
        newestGeneration = next.generation();
        newestSequence = next.sequence();
        // Draw only the content below the marker strip.
        int h = next.height();
        // Clamped to h-1 so the source rectangle always keeps at least one row.
        int top = Math.min(h - 1, DualHudGeometry.contentTop(h) + 1);
        source.set(0, top, next.width(), h);
        fit();
        // The old frame is released only after the new one is installed.
        if (previous != null) previous.release();
        removeCallbacks(expiry);
        // Same timing as the session's expiry: it fires once the frame is 1501 ms old.
        postDelayed(expiry, Math.max(1L, 1_501L - (now - next.capturedAtMs())));
        acknowledge(true);
        invalidate();
    }

    /**
     * Releases the held frame, and reports false only if a frame was acknowledged before.
     */
    public void clearFrame() {
        removeCallbacks(expiry);
        cancelGesture();
        DualHudReadback.Frame old = frame;
        frame = null;
        geometry = null;
        target.setEmpty();
        if (old != null) old.release();
        acknowledge(false);
        invalidate();
    }

    /** Also forgets the newest generation and sequence before accepting a new source. */
    public void resetSource() {
        clearFrame();
        // Forgetting the order lets a new capture whose generations start lower be accepted.
        newestGeneration = -1;
        newestSequence = -1;
    }

    /**
     * Forwards only transitions, so the session sees each change once.
     */
    private void acknowledge(boolean next) {
        if (acknowledged == next) return;
        acknowledged = next;
        acknowledgement.accept(next);
    }

    private boolean fresh(long now) {
        return frame != null && frame.isCurrent() && now >= frame.capturedAtMs()
                && now - frame.capturedAtMs() <= 1_500;
    }

    private void fit() {
        if (frame == null || getWidth() <= 0 || getHeight() <= 0 || source.height() <= 0) {
            target.setEmpty();
            return;
        }
        // Letterbox fit: in a 1000x400 view a 800x200 source scales by min(1.25, 2) = 1.25 to
        // 1000x250, spanning y 75 to 325.
        float scale = Math.min((float) getWidth() / source.width(),
                (float) getHeight() / source.height());
        float width = source.width() * scale;
        float height = source.height() * scale;
        target.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Size changes move the mapping, so any gesture in progress is cancelled before target is
        // recomputed.
        cancelGesture();
        fit();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!fresh(SystemClock.uptimeMillis())) {
            if (frame != null) clearFrame();
            return; // Leave the background showing instead of stale imagery.
        }
        if (target.isEmpty()) return;
        canvas.drawBitmap(frame.bitmap(), source, target, paint);
    }

    private void cancelGesture() {
        pointer = MotionEvent.INVALID_POINTER_ID;
        moved = false;
        scrollRemainder = 0f;
    }

    private boolean canInput() {
        if (!fresh(SystemClock.uptimeMillis())) {
            // An expired frame is cleared here too, so input never maps through stale geometry.
            clearFrame();
            return false;
        }
        return isShown() && inputReady.getAsBoolean();
    }

    private int guestX(float viewX) {
        // Maps back through the letterbox into frame pixels, then normalises by full frame width
        // before the HUD mapping. With target left 0 and width 1000 and a source width of 800,
        // viewX 500 gives hx 400, which is 0.5 of an 800-wide frame.
        float hx = source.left + ((viewX - target.left) / target.width()) * source.width();
        return geometry.hud.pointerX(hx / frame.width());
    }

    private int guestY(float viewY) {
        // source.top is added, so y is normalised against the full frame height, marker rows
        // included.
        float hy = source.top + ((viewY - target.top) / target.height()) * source.height();
        return geometry.hud.pointerY(hy / frame.height());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger or a cancel ends the gesture; the event is still consumed.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            cancelGesture();
            return true;
        }
        if (!canInput()) { cancelGesture(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelGesture();
            // A gesture starts only for one finger that goes down inside the drawn image.
            if (event.getPointerCount() == 1 && target.contains(event.getX(), event.getY())) {
                pointer = event.getPointerId(0);
                gestureGeneration = frame.generation();
                downX = event.getX();
                lastY = downY = event.getY();
            }
            return true;
        }
        int index = event.findPointerIndex(pointer);
        // Events are ignored unless the tracked finger is still the only one and the frame
        // generation is unchanged.
        if (pointer < 0 || index < 0 || event.getPointerCount() != 1
                || gestureGeneration != frame.generation()) {
            cancelGesture();
            return true;
        }
        float x = event.getX(index);
        float y = event.getY(index);
        // Leaving the drawn image ends the gesture, so nothing is sent for points outside it.
        if (!target.contains(x, y)) {
            cancelGesture();
            return true;
        }
        // Once the slop is exceeded, moved stays set until the gesture ends.
        if (Math.hypot(x - downX, y - downY) > slop) moved = true;
        if (action == MotionEvent.ACTION_MOVE) {
            if (moved) {
                scrollRemainder += y - lastY;
                // With a 66 px step, a 150 px downward drag gives 2 steps, sends -2 and keeps 18
                // px. The truncating cast keeps the remainder's sign.
                int steps = (int) (scrollRemainder / scrollStep);
                if (steps != 0) {
                    sink.scroll(guestX(x), guestY(y), -Math.max(-6, Math.min(6, steps)));
                    scrollRemainder -= steps * scrollStep;
                }
            }
            lastY = y;
        } else if (action == MotionEvent.ACTION_UP) {
            if (!moved && (event.getFlags() & MotionEvent.FLAG_CANCELED) == 0) {
                sink.click(guestX(x), guestY(y));
                performClick();
            }
            cancelGesture();
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        clearFrame();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // The null check covers calls made before marker is assigned.
        if (marker != null && !isShown()) clearFrame(); // View can observe before construction ends.
    }
}
