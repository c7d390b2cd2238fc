/*
 * Finds the frame of a glue-screen edit box in bands that WrathRTFrameStateSampler reads around
 * the box's edges, and confirms a screen over several login probes. matchesEdge looks for one line
 * of light frame pixels that runs across the whole band next to a darker line, so a bright
 * picture alone is no frame. observe turns one raw result per probe (about every 500 ms) into a
 * confirmed answer: two matching probes in a row confirm, two missing ones in a row end it, and a
 * gap of more than 1.5 s between probes starts over.
 */
package com.caltania.wowmobile.touch;

final class WrathRTLoginDetector {
    private int matches;
    private int misses;
    private boolean confirmed;
    private long lastProbeAt = -1L;

    boolean observe(boolean match, long now) {
        // A clock that ran backwards or a long pause (no frames) leaves nothing to build on.
        if (lastProbeAt < 0L || now < lastProbeAt || now - lastProbeAt > 1_500L) {
            matches = 0;
            misses = 0;
            confirmed = false;
        }
        lastProbeAt = now;
        if (match) {
            misses = 0;
            if (++matches >= 2) {
                matches = 2;
                confirmed = true;
            }
        } else {
            matches = 0;
            if (++misses >= 2) {
                misses = 2;
                confirmed = false;
            }
        }
        return confirmed;
    }

    /** A horizontal band: width pixels per row, height rows, packed 0xRRGGBB. */
    static boolean matchesEdge(int[] rgb, int width, int height) {
        return matchesEdge(rgb, width, height, false);
    }

    /**
     * With vertical set the band is a side column, at least 6 rows high, and the frame line runs
     * down one of its columns; otherwise it runs along one of its rows.
     */
    static boolean matchesEdge(int[] rgb, int width, int height, boolean vertical) {
        if (rgb == null || width <= 0 || height <= 0 || (long) width * height > rgb.length
                || (vertical && height < 6)) return false;
        int lines = vertical ? width : height;
        int length = vertical ? height : width;
        boolean frame = false;
        boolean dark = false;
        boolean found = false;
        for (int line = 0; line < lines; line++) {
            int lit = 0;
            for (int i = 0; i < length; i++) {
                int pixel = vertical ? rgb[i * width + line] : rgb[line * width + i];
                if (lit(pixel)) lit++;
            }
            // The frame line may miss one pixel in ten (a cursor or a seam); the line beside it is
            // at most half lit.
            boolean isFrame = lit * 10 >= length * 9;
            boolean isDark = !isFrame && lit * 2 < length;
            if ((isFrame && dark) || (isDark && frame)) found = true;
            frame = isFrame;
            dark = isDark;
        }
        return found;
    }

    static int fieldAt(int screenId, float x, float y, float aspect) {
        return WrathRTLoginProfile.Screen.fromId(screenId).fieldAt(x, y, aspect);
    }

    /** Luma of at least 96 of 255: the frame's grey, not the box's dark fill or the backdrop. */
    private static boolean lit(int rgb) {
        int red = (rgb >> 16) & 255;
        int green = (rgb >> 8) & 255;
        int blue = rgb & 255;
        return red * 299 + green * 587 + blue * 114 >= 96_000;
    }
}
