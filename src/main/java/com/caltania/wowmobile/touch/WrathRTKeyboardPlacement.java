/*
 * Stores a badge's position as fractions from 0 to 1 of the free travel inside a rectangle, so new
 * bounds map it back to the same relative place.
 */
package com.caltania.wowmobile.touch;

/** Pure edge-relative badge geometry, so resize/IME motion preserves perceived position. */
public final class WrathRTKeyboardPlacement {
    private float left, top, width, height;
    private float horizontal, vertical;

    public void bounds(float left, float top, float right, float bottom, float size) {
        this.left = left; this.top = top;
        // Travel is the span minus the badge size, never negative.
        width = Math.max(0f, right - left - size);
        height = Math.max(0f, bottom - top - size);
    }

    public void move(float x, float y) {
        // With zero travel the stored fraction is left as it was, and x() returns left.
        if (width > 0f) horizontal = Math.max(0f, Math.min(1f, (x - left) / width));
        if (height > 0f) vertical = Math.max(0f, Math.min(1f, (y - top) / height));
    }

    public float x() { return left + width * horizontal; }
    public float y() { return top + height * vertical; }
}
