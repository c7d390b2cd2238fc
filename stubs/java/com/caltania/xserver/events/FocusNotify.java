/*
 * Stand-in for the in-app X11 display server: a FocusIn (code 9) or FocusOut (code 10) event for
 * one window.
 */
package com.caltania.xserver.events;

public class FocusNotify extends Event {
    public final int window;

    public FocusNotify(boolean focusIn, int window) {
        super(focusIn ? 9 : 10);
        this.window = window;
    }
}
