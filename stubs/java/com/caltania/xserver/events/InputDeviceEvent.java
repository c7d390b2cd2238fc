/*
 * Stand-in for the in-app X11 display server: a KeyPress (2), KeyRelease (3), ButtonPress (4),
 * ButtonRelease (5) or MotionNotify (6) event. detail is the keycode or button (0 for motion), x
 * and y the pointer on the screen, state the modifier and button mask before the event.
 */
package com.caltania.xserver.events;

public class InputDeviceEvent extends Event {
    public static final int KEY_PRESS = 2;
    public static final int KEY_RELEASE = 3;
    public static final int BUTTON_PRESS = 4;
    public static final int BUTTON_RELEASE = 5;
    public static final int MOTION_NOTIFY = 6;

    public final int detail;
    public final int window;
    public final short x;
    public final short y;
    public final int state;

    public InputDeviceEvent(int code, int detail, int window, short x, short y, int state) {
        super(code);
        this.detail = detail;
        this.window = window;
        this.x = x;
        this.y = y;
        this.state = state;
    }
}
