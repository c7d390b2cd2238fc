/*
 * Places controls in a fixed 1672×941 coordinate space and classifies points as camera, tracker or
 * inside. Action positions and radii are computed once in the static block.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTTouchLayout {
    private static final float[][] ACTIONS = new float[14][3];
    static {
        ACTIONS[0] = new float[]{1370f, 770f, WrathRTTouchContract.actionRadius(0)};
        for (int index = 1; index < ACTIONS.length; index++) {
            ACTIONS[index][2] = WrathRTTouchContract.actionRadius(index);
        }
        // Actions 1–5 sit 200 units from action 0, every 35° from 164°, so action 1 lands near
        // (1177.7, 825.1).
        for (int i = 1; i <= 5; i++) {
            double angle = Math.toRadians(164 + (i - 1) * 35);
            ACTIONS[i][0] = 1370f + (float)(200 * Math.cos(angle));
            ACTIONS[i][1] = 770f + (float)(200 * Math.sin(angle));
        }
        ACTIONS[6][0] = 1614f; ACTIONS[6][1] = 730f;
        ACTIONS[7][0] = 1614f; ACTIONS[7][1] = 840f;
        ACTIONS[8][0] = 1512f; ACTIONS[8][1] = 891f;
        // Actions 9–13 lie on a 330-unit ring in 23° steps from 164°.
        for (int i = 9; i < ACTIONS.length; i++) {
            double angle = Math.toRadians(164 + (i - 9) * 23);
            ACTIONS[i][0] = 1370f + (float)(330 * Math.cos(angle));
            ACTIONS[i][1] = 770f + (float)(330 * Math.sin(angle));
        }
    }

    public static float actionX(int index) { return ACTIONS[index][0]; }
    public static float actionY(int index) { return ACTIONS[index][1]; }
    public static float actionRadius(int index) { return ACTIONS[index][2]; }

    public static boolean camera(float x, float y) {
        // The camera area is a band with two rectangles cut out of it.
        return rect(x, y, 110, 155, 1672, 941) && !rect(x, y, 0, 405, 112, 505) && !rect(x, y, 1360, 155, 1672, 250);
    }

    public static boolean tracker(float x, float y) { return rect(x, y, 1352, 250, 1672, 450); }

    /**
     * Indices 0–8 keep their value, and 9–13 map to 25–29.
     */
    public static int actionControlIndex(int actionIndex) { return actionIndex < 9 ? actionIndex : actionIndex + 16; }
    public static boolean inside(float x, float y) { return x >= 0 && x < 1672 && y >= 0 && y < 941; }
    /**
     * Edges are half-open: the left and top edges are inside, and the right and bottom edges are
     * not.
     */
    public static boolean rect(float x, float y, float left, float top, float right, float bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
