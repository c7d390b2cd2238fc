/*
 * Pure arithmetic that turns the focused field's rectangle into a scale and translation for the
 * game surface, and gives the surface height left above the keyboard.
 */
package com.caltania.wowmobile.touch;

/** Visual-frame keyboard and focused-field coordinates. */
public final class WrathRTImeBounds {
    public static float[] focusTransform(float width, float height, float left, float top,
                                         float right, float bottom, float minimumPadding, boolean focus) {
        // An unusable size or an empty field rectangle yields the identity transform {1, 0, 0}.
        if (width <= 0 || height <= 0 || right <= left || bottom <= top) return new float[] {1f, 0f, 0f};
        // Example: width 1000, padding 32, field 200 wide gives (1000 - 64) / 200 = 4.68, which is
        // clamped to 2.5.
        final float scale = focus ? Math.max(1f, Math.min(2.5f, (width - minimumPadding * 2f) / (right - left))) : 1f;
        // The translation is clamped to [width * (1 - scale), 0], so the scaled surface still
        // covers both side edges while the field is centred.
        final float translationX = Math.min(0f, Math.max(width * (1f - scale), width * .5f - (left + right) * .5f * scale));
        final float translationY = focus
                ? Math.min(0f, height * .5f - (top + bottom) * .5f * scale)
                : Math.min(0f, height - Math.max(0f, minimumPadding) - bottom);
        return new float[] {scale, translationX, translationY};
    }

    public static int contentHeight(int parentHeight, int parentTop, int decorHeight, int bottomInset,
                                    boolean imeVisible) {
        if (!imeVisible || bottomInset <= 0 || parentHeight <= 0 || decorHeight <= 0) return -1;
        // Example: decor 2000, inset 800, parent top 100 gives 1100, which is used only if it is
        // below parentHeight; -1 means no shrink.
        final int visibleBottom = Math.max(1, decorHeight - bottomInset - parentTop);
        return visibleBottom < parentHeight ? visibleBottom : -1;
    }
}
