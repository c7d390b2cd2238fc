/*
 * Immutable rectangle of the game area on screen. It turns normalized pointer positions into
 * pixels and compares or tests coverage of bounds. The constructor rejects zero or negative sizes,
 * so every area has at least one pixel.
 */
package com.caltania.wowmobile;

/** Position and size of the game area. */
public final class WrathRTRenderArea {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public WrathRTRenderArea(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Empty game area");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Maps a normalized input coordinate to a pixel inside the area. */
    public int pointerX(float normalized) {
        // Rounds, then clamps to the last pixel: with width 1280, 1.0 gives x+1279, -0.2 gives x,
        // and NaN rounds to 0.
        return x + Math.max(0, Math.min(width - 1, Math.round(normalized * width)));
    }

    /** Maps a normalized input coordinate to a pixel inside the area. */
    public int pointerY(float normalized) {
        return y + Math.max(0, Math.min(height - 1, Math.round(normalized * height)));
    }

    public boolean sameBounds(WrathRTRenderArea other) {
        return other != null && x == other.x && y == other.y
                && width == other.width && height == other.height;
    }

    /**
     * Uses long sums so edges near Integer.MAX_VALUE do not overflow. Touching edges count as
     * covered, and an empty covering rectangle never covers.
     */
    public boolean coveredBy(int areaX, int areaY, int areaWidth, int areaHeight) {
        return areaWidth > 0 && areaHeight > 0
                && areaX <= x && areaY <= y
                && (long) areaX + areaWidth >= (long) x + width
                && (long) areaY + areaHeight >= (long) y + height;
    }
}
