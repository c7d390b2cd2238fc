/*
 * Floating 48 dp draggable button placed over a FrameLayout that runs a connect action when
 * tapped. Callers set availability with available(); refresh, also run on every global layout of
 * the overlay while attached, derives visibility from that flag, overlay size and keyboard state,
 * then fits the placement inside the system bar and cutout insets. Until the user drags it, the
 * button sits in a default spot beside or below the top-left corner; after a drag it keeps the
 * dragged position. close hides it and removes it from the overlay.
 */
package com.caltania.wowmobile.dualdisplay;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.touch.WrathRTKeyboardPlacement;

import pub.wowimito.R;

final class DisplayReconnectButton extends ImageButton {
    private final FrameLayout overlay;
    private final WrathRTKeyboardPlacement position = new WrathRTKeyboardPlacement();
    /**
     * Held in a field so the exact same listener instance can be removed on detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refresh;
    private final int size;
    private final int margin;
    private final int slop;
    private boolean available;
    /**
     * Id of the pointer that started the current gesture, or -1 when no gesture is being tracked.
     */
    private int pointer = -1;
    private boolean dragging;
    private boolean canceled;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    /**
     * Once set, refresh no longer resets the button to its default spot.
     */
    private boolean movedByUser;

    DisplayReconnectButton(Context context, FrameLayout overlay, Runnable connect) {
        super(context);
        this.overlay = overlay;
        float density = getResources().getDisplayMetrics().density;
        size = Math.round(48f * density);
        margin = Math.round(8f * density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImageResource(R.drawable.icon_active_windows);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageTintList(ColorStateList.valueOf(0xffe7c77e));
        setContentDescription(ImitoLanguage.label(context, "Displays"));
        setTooltipText(ImitoLanguage.label(context, "Choose a second screen. Drag to move."));
        setFocusable(false);
        int padding = Math.round(12f * density);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xe618202c);
        surface.setCornerRadius(8f * density);
        surface.setStroke(Math.max(1, Math.round(density)), 0xffb29a65);
        setBackground(new InsetDrawable(surface,
                Math.round(4f * density)));
        setPadding(padding, padding, padding, padding);
        setVisibility(GONE);
        setOnClickListener(view -> {
            // Clicks are ignored while unavailable, even if one is delivered before the view
            // hides.
            if (available) connect.run();
        });
        // TOP | LEFT gravity lets setX and setY place the button by absolute overlay coordinates.
        overlay.addView(this, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
    }

    void available(boolean value) {
        available = value;
        refresh();
    }

    private void refresh() {
        WindowInsets insets = getRootWindowInsets();
        // Shown only when available, attached, the overlay is at least one button size both ways
        // and the IME is not visible; null insets count as no keyboard.
        boolean visible = available && isAttachedToWindow() && overlay.getWidth() >= size
                && overlay.getHeight() >= size
                && (insets == null || !insets.isVisible(WindowInsets.Type.ime()));
        int expected = visible ? VISIBLE : GONE;
        if (getVisibility() != expected) {
            // Hiding ends any gesture in progress, so a later UP cannot turn into a click.
            if (!visible) {
                pointer = -1;
                canceled = true;
                setPressed(false);
            }
            setVisibility(expected);
        }
        if (!visible) return;
        // Using insets that ignore visibility keeps the rectangle stable when system bars are
        // transiently hidden.
        Insets bounds = insets == null ? Insets.NONE
                : insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        position.bounds(bounds.left + margin, bounds.top + margin,
                overlay.getWidth() - bounds.right - margin,
                overlay.getHeight() - bounds.bottom - margin, size);
        if (!movedByUser) {
            float x = bounds.left + margin;
            float y = bounds.top + margin;
            // With density 2, size is 96 and margin 16; with no insets x is 16, and if the overlay
            // is at least 240 px wide the button goes to (128, 16), otherwise to (16, 128).
            boolean wide = x + size * 2f + margin <= overlay.getWidth() - bounds.right - margin;
            position.move(wide ? x + size + margin : x, wide ? y : y + size + margin);
        }
        place();
    }

    private void place() {
        if (getX() != position.x()) setX(position.x());
        if (getY() != position.y()) setY(position.y());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            downX = event.getRawX();
            downY = event.getRawY();
            startX = getX();
            startY = getY();
            canceled = false;
            dragging = false;
            setPressed(true);
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            canceled = true;
            setPressed(false);
        }
        // findPointerIndex returns a negative index when the tracked pointer is gone or pointer is
        // -1, which blocks both moves and clicks.
        int index = event.findPointerIndex(pointer);
        if (action == MotionEvent.ACTION_MOVE && index >= 0 && !canceled) {
            float deltaX = event.getRawX(index) - downX;
            float deltaY = event.getRawY(index) - downY;
            // Movement past the system touch slop turns the gesture into a drag for the rest of
            // it, so small jitter still counts as a tap.
            if (Math.hypot(deltaX, deltaY) > slop) dragging = true;
            if (dragging) {
                movedByUser = true;
                setPressed(false);
                position.move(startX + deltaX, startY + deltaY);
                place();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A click needs an UP from the tracked pointer with no drag, no cancel and no canceled
            // flag on the event.
            boolean click = action == MotionEvent.ACTION_UP && pointer >= 0 && index >= 0
                    && !dragging && !canceled && (event.getFlags()
                    & MotionEvent.FLAG_CANCELED) == 0;
            pointer = -1;
            setPressed(false);
            if (click) performClick();
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewTreeObserver observer = overlay.getViewTreeObserver();
        // The observer may already be dead after detach, so removal is attempted only when it is
        // alive.
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
        pointer = -1;
        super.onDetachedFromWindow();
    }

    void close() {
        available(false);
        overlay.removeView(this);
    }
}
