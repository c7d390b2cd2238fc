/*
 * Stand-in for the in-app X11 display server: its pointer, with the position on the screen, the
 * buttons held and a serial that changes whenever a client warps the pointer (WarpPointer).
 */
package com.caltania.xserver;

public class Pointer {
    public enum Button {
        BUTTON_LEFT(1), BUTTON_RIGHT(3), BUTTON_SCROLL_UP(4), BUTTON_SCROLL_DOWN(5);

        public final byte code;

        Button(int code) {
            this.code = (byte) code;
        }

        /** The button's bit in an event's state (Button1Mask = 256). */
        int mask() {
            return 1 << (code + 7);
        }

        static Button fromCode(int code) {
            for (Button button : values()) if (button.code == code) return button;
            throw new IllegalArgumentException("Unknown button " + code);
        }
    }

    public volatile long clientWarpSerial;
    private final ScreenInfo screenInfo;
    private volatile int x;
    private volatile int y;
    private volatile int buttonMask;

    Pointer(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    int getButtonMask() {
        return buttonMask;
    }

    synchronized void setButton(Button button, boolean down) {
        buttonMask = down ? buttonMask | button.mask() : buttonMask & ~button.mask();
    }

    /** Moves to x, y clamped to the screen; returns false when the position did not change. */
    synchronized boolean moveTo(int x, int y) {
        int clampedX = Math.max(0, Math.min(screenInfo.width - 1, x));
        int clampedY = Math.max(0, Math.min(screenInfo.height - 1, y));
        if (clampedX == this.x && clampedY == this.y) return false;
        this.x = clampedX;
        this.y = clampedY;
        return true;
    }

    /** A client's WarpPointer request. */
    public synchronized void warp(int x, int y) {
        moveTo(x, y);
        clientWarpSerial++;
    }
}
