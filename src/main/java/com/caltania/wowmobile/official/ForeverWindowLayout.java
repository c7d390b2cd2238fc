/*
 * Pure geometry helpers for fitting the game's render area to the display, scrolling for the
 * keyboard, and sizing the canvas.
 */
package com.caltania.wowmobile.official;

import com.caltania.wowmobile.WrathRTRenderArea;

public final class ForeverWindowLayout {
    public static boolean useGameBuffer(int displayWidth, int displayHeight,
                                        WrathRTRenderArea area) {
        // The area must be at least 640x360, smaller than the display in both directions, and
        // within about one pixel of the display's aspect ratio. For example, a 1920x1080 display
        // and a 1280x720 area give 1382400 - 1382400 = 0, so the result is true.
        return area.width >= 640 && area.height >= 360
                && area.width < displayWidth && area.height < displayHeight
                && Math.abs((long) displayWidth * area.height - (long) displayHeight * area.width)
                <= area.height;
    }

    public static int keyboardScroll(int contentHeight, int viewHeight, float requestedY) {
        if (contentHeight <= viewHeight || viewHeight <= 0) return 0;
        float ratio = Math.max(0f, Math.min(1f, requestedY));
        // The requested point is placed 42% down the view, clamped to the scroll range. For
        // example, content 2000, view 1000 and y 0.5 give 1000 - 420 = 580.
        return Math.max(0, Math.min(contentHeight - viewHeight,
                Math.round(contentHeight * ratio - viewHeight * 0.42f)));
    }

    public static WrathRTRenderArea content(int left, int top, int width, int height,
                                            boolean external) {
        // The inset is capped at height - 1, so a positive height stays at least 1.
        int inset = external ? 0 : Math.min(24, height - 1);
        return new WrathRTRenderArea(left, top + inset, width, height - inset);
    }

    public static int canvasHeight(int bufferWidth, int bufferHeight, WrathRTRenderArea contain,
                                   float fitZoom, boolean hiresBufferMatchesSurface) {
        if (bufferWidth <= 0 || bufferHeight <= 0) return 1;
        if (hiresBufferMatchesSurface) return bufferHeight;
        // Zoom is clamped to between 1 and 2, and the result is never below bufferHeight.
        float zoom = Math.min(2f, Math.max(1f, fitZoom));
        return Math.max(bufferHeight, Math.round(contain.height * Math.min(
                (float) bufferWidth / contain.width, Math.max((float) bufferHeight / contain.height, zoom))));
    }
}
