/*
 * Splits a companion canvas into a world rectangle on the left (mainWidth wide) and a HUD
 * rectangle filling the rest, and locates and decodes a row of sixteen marker pixels. The static
 * helpers give sampling coordinates; markerState turns the sampled ARGB values into a state.
 */
package com.caltania.wowmobile.dualdisplay;

import com.caltania.wowmobile.WrathRTRenderArea;

/** Pixel-exact geometry and decoding for the second-screen companion HUD. */
public final class DualHudGeometry {
    private static final int[] MARKER = {5, 6, 3, 1, 4, 7, 2, 0, 6, 1, 5, 2, 7, 3, 0, 4};
    public final WrathRTRenderArea canvas, hud, world;

    public DualHudGeometry(WrathRTRenderArea c, int mainWidth) {
        // Requires at least 640 px for the world, at least 360 px of height, and at least 300 px
        // left over for the HUD.
        if (c == null || mainWidth < 640 || c.height < 360 || mainWidth > c.width - 300)
            throw new IllegalArgumentException("Invalid companion geometry");
        canvas = c;
        // For example, a 1920x1080 canvas at x=0 with mainWidth 1440 gives a HUD at x=1440 that is
        // 480 wide.
        hud = new WrathRTRenderArea(c.x + mainWidth, c.y, c.width - mainWidth, c.height);
        world = new WrathRTRenderArea(c.x, c.y, mainWidth, c.height);
    }

    public static int markerX(int id, int height) {
        if (id < 0 || id >= MARKER.length || height < 32)
            throw new IllegalArgumentException("Invalid companion marker");
        // Centre of cell id among sixteen equal slices of height: for height 1080, id 0 gives 33
        // and id 15 gives 1046.
        return Math.min(height - 1, (2 * id + 1) * height / (2 * MARKER.length));
    }

    public static int markerY(int height) {
        return Math.max(0, height / 100);
    }

    public static int contentTop(int height) {
        // Ceiling of 2% of height, at least 1: 1080 gives (2160+99)/100 = 22.
        return Math.max(1, (height * 2 + 99) / 100);
    }

    /** Returns 0 when the marker is missing or malformed, otherwise 1 or 2 depending on the last cell. */
    public static int markerState(int[] argb) {
        if (argb == null || argb.length != MARKER.length) return 0;
        int state = 0;
        for (int i = 0; i < MARKER.length; i++) {
            int p = argb[i];
            int mask = 0;
            for (int c = 0; c < 3; c++) {
                // c=0 reads red, c=1 green and c=2 blue; each channel must be above 210 (bit set)
                // or below 45, and anything between rejects the marker.
                int value = p >>> (16 - 8 * c) & 255;
                if (value > 210) mask |= 1 << c;
                else if (value >= 45) return 0;
            }
            if (p >>> 24 != 255) return 0;
            if (i == MARKER.length - 1) {
                // Only the last cell varies: blue alone gives state 1, and red plus blue gives
                // state 2.
                if (mask != 4 && mask != 5) return 0;
                state = mask == 5 ? 2 : 1;
            } else if (mask != MARKER[i]) return 0;
        }
        return state;
    }
}
