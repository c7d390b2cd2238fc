/*
 * Draws a loading spinner: a translucent full ring under an opaque 95-degree arc that turns once
 * every 1.4 seconds. It redraws every 33 ms only while the view and its window are visible.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class WrathRTLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public WrathRTLoadingView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Decorative only, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float diameter = Math.min(getWidth(), getHeight());
        float inset = diameter * 0.13f;
        // Centers a square on the shorter side and insets it by 13%. A 200x100 view gives diameter
        // 100, inset 13, and the ring (63, 13, 137, 87).
        ring.set((getWidth() - diameter) / 2f + inset, (getHeight() - diameter) / 2f + inset,
                (getWidth() + diameter) / 2f - inset, (getHeight() + diameter) / 2f - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, diameter * 0.045f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0x403F5365);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFFE2C98D);
        // The angle comes from uptime, not a frame count. For example, 700 ms into a cycle gives
        // 180 degrees, whatever the frame rate.
        float rotation = ((SystemClock.uptimeMillis() % 1_400L) / 1_400f) * 360f;
        canvas.drawArc(ring, rotation, 95f, false, paint);
        // The redraw loop stops while the view is hidden; the two visibility callbacks below
        // restart it with invalidate().
        if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(33L);
    }

    @Override protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }
}
