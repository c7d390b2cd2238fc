/*
 * Fixed tables of control scale factors and of the fourteen action-button radii, read by index
 * with only Java's own bounds check.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTTouchContract {
    private static final float[] SCALES = {1f, .5f, .75f, 1.25f, 1.5f, 1.75f, 2f};
    private static final float[] ACTION_RADII = {73f, 54f, 54f, 54f, 54f, 54f, 50f, 50f, 48f, 54f, 54f, 54f, 54f, 54f};

    public static int scaleCount() { return SCALES.length; }
    public static float controlScale(int index) { return SCALES[index]; }
    public static float actionRadius(int index) { return ACTION_RADII[index]; }
}
