/*
 * Turns touchpad pointer events into router calls for relative motion deltas, short stationary
 * taps and button states. Only one pointer is tracked at a time. Whenever the router's pad
 * generation changes, the state resets and both buttons are released before the event is handled.
 */
package com.caltania.wowmobile.touch;

public final class WowControllerTouchpad {
    private final WowGamepadRouter router;
    /**
     * A value of -1 means that no pointer is tracked.
     */
    private int pointer = -1;
    private float x;
    private float y;
    private float startX;
    private float startY;
    private long downTime;
    private long generation = -1;
    private boolean tap;

    public WowControllerTouchpad(WowGamepadRouter router) {
        this.router = router;
    }

    private void sync() {
        long current = router.padGeneration();
        if (generation != current) {
            cancel();
            generation = router.padGeneration();
        }
    }

    public void down(int id, float eventX, float eventY, long eventTime) {
        sync();
        router.padEnd();
        pointer = id;
        startX = x = eventX;
        startY = y = eventY;
        downTime = eventTime;
        // A tap can only register when the router is in cursor mode.
        tap = router.cursorMode();
    }

    public void move(int id, float eventX, float eventY, long eventTime) {
        sync();
        if (!Float.isFinite(eventX) || !Float.isFinite(eventY)) {
            cancel();
            return;
        }
        // A new pointer takes over without a jump: its position is recorded, but no delta is sent
        // and tap is cleared.
        if (id != pointer) {
            router.padEnd();
            pointer = id;
            x = eventX;
            y = eventY;
            tap = false;
            return;
        }
        // A finger that strays more than 8 units ends the tap; a move of (6, 6) is about 8.49
        // units.
        if (Math.hypot(eventX - startX, eventY - startY) > 8) tap = false;
        router.padMove(eventX - x, eventY - y, eventTime);
        x = eventX;
        y = eventY;
    }

    public void up(int id, float eventX, float eventY, long eventTime) {
        sync();
        if (id == pointer) {
            // The final move sends the last delta. Non-finite coordinates cancel the gesture there
            // instead.
            move(id, eventX, eventY, eventTime);
            // The first check rejects times earlier than the press, and a tap needs the finger
            // lifted within 250 ms.
            if (tap && eventTime >= downTime && eventTime - downTime <= 250) {
                router.padTap();
            }
        }
        pointer = -1;
        tap = false;
        router.padEnd();
    }

    public void buttons(boolean primary, boolean secondary) {
        sync();
        if (primary || secondary) tap = false;
        router.padButton(false, primary);
        router.padButton(true, secondary);
    }

    public void relative(float eventX, float eventY, long eventTime) {
        sync();
        pointer = -1;
        tap = false;
        router.padMove(eventX, eventY, eventTime);
    }

    public void endMotion() {
        pointer = -1;
        tap = false;
        router.padEnd();
    }

    /**
     * Unlike endMotion, this also releases both buttons.
     */
    public void cancel() {
        endMotion();
        router.padButton(false, false);
        router.padButton(true, false);
    }
}
