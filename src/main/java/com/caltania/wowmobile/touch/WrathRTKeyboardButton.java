/*
 * A floating 48dp keyboard button on an overlay that runs the show action when tapped and can be
 * dragged elsewhere. It is visible only while attached, while the overlay fits it, while the
 * supplier reports availability and while the IME is not visible. refresh rechecks this on every
 * overlay layout pass. The position is kept in a WrathRTKeyboardPlacement as fractions of the
 * inset-trimmed overlay, so a resize keeps the button at the same relative spot.
 */
package com.caltania.wowmobile.touch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.caltania.wowmobile.ImitoLanguage;

import java.util.function.BooleanSupplier;

import pub.wowimito.R;

/** Retained text-field affordance shown only when the IME is not already drawn. */
public final class WrathRTKeyboardButton extends ImageButton {
    private final FrameLayout overlay;
    private final BooleanSupplier available;
    /**
     * size and margin are dp converted to pixels; slop is the system touch slop that separates
     * taps from drags.
     */
    private final int size, margin, slop;
    private final WrathRTKeyboardPlacement placement = new WrathRTKeyboardPlacement();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refresh;
    /**
     * The button position and raw pointer position at ACTION_DOWN; a drag offsets from these.
     */
    private float startX, startY, downX, downY;
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * canceled is set by a second finger or by hiding, and blocks both the drag and the click
     * until the next down.
     */
    private boolean dragging, canceled;

    public WrathRTKeyboardButton(Context context, FrameLayout overlay, BooleanSupplier available, Runnable show) {
        super(context);
        this.overlay = overlay;
        this.available = available;
        final float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(48f * density); margin = Math.round(8f * density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImageResource(R.drawable.icon_keyboard);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setImageTintList(ColorStateList.valueOf(0xFFE7C77E));
        setContentDescription(ImitoLanguage.label(context, "Keyboard"));
        setTooltipText("Tap a text field, then Keyboard. Drag to move.");
        final int pad = Math.round(10f * density); setPadding(pad, pad, pad, pad);
        setFocusable(false);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xE618202C);
        background.setCornerRadius(10f * density);
        background.setStroke(Math.max(1, Math.round(density)), 0xFFB29A65);
        setBackground(background);
        setVisibility(GONE);
        // The click rechecks availability and the IME, since either can change between a refresh
        // and the tap.
        setOnClickListener(view -> { if (available.getAsBoolean() && !imeVisible()) show.run(); });
        overlay.addView(this, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
    }

    public void refresh() {
        final boolean show = isAttachedToWindow() && overlay.getWidth() >= size && overlay.getHeight() >= size
                && available.getAsBoolean() && !imeVisible();
        final int targetVisibility = show ? VISIBLE : GONE;
        if (getVisibility() != targetVisibility) {
            // Hiding mid-gesture clears the pointer and marks the gesture canceled, so a later UP
            // cannot fire.
            if (!show) { pointer = MotionEvent.INVALID_POINTER_ID; canceled = true; setPressed(false); }
            setVisibility(targetVisibility);
        }
        if (!show) return;
        final WindowInsets insets = getRootWindowInsets();
        // Ignoring visibility keeps the button clear of bars and cutouts even while they are
        // hidden.
        final Insets system = insets == null ? Insets.NONE : insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // Example: at density 2.625 the margin is 21 and the size 126, so a 1080-wide overlay with
        // no insets leaves 1080 - 21 - 21 - 126 = 912 of horizontal travel.
        placement.bounds(system.left + margin, system.top + margin,
                overlay.getWidth() - system.right - margin, overlay.getHeight() - system.bottom - margin, size);
        place();
    }

    private boolean imeVisible() {
        final WindowInsets insets = getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Writes only when the position differs, avoiding redundant updates on each layout pass.
     */
    private void place() { if (getX() != placement.x()) setX(placement.x()); if (getY() != placement.y()) setY(placement.y()); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap opens the keyboard; moving past the touch slop drags the button instead.
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            // Raw coordinates are used because setX moves the view, which would shift local
            // coordinates during the drag.
            downX = event.getRawX(); downY = event.getRawY(); startX = getX(); startY = getY();
            dragging = canceled = false; setPressed(true); return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) { canceled = true; setPressed(false); }
        final int index = event.findPointerIndex(pointer);
        if (action == MotionEvent.ACTION_MOVE && index >= 0 && !canceled) {
            final float dx = event.getRawX(index) - downX, dy = event.getRawY(index) - downY;
            // Once past the slop, dragging stays latched for the rest of the gesture even if the
            // finger returns.
            if (Math.hypot(dx, dy) > slop) dragging = true;
            if (dragging) {
                setPressed(false);
                // The target is clamped through placement, so the button stays inside its bounds.
                placement.move(startX + dx, startY + dy); place();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            final boolean fire = action == MotionEvent.ACTION_UP && pointer >= 0 && index >= 0
                    && !dragging && !canceled && (event.getFlags() & MotionEvent.FLAG_CANCELED) == 0;
            pointer = MotionEvent.INVALID_POINTER_ID; setPressed(false);
            if (fire) performClick();
        }
        // Every event is consumed, so touches that start on the button never reach views beneath
        // it.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is registered on each attach and removed on detach.
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        if (overlay.getViewTreeObserver().isAlive()) overlay.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        pointer = MotionEvent.INVALID_POINTER_ID;
        super.onDetachedFromWindow();
    }
}
