/*
 * Stand-in for the in-app X11 display server: a core X event as the server delivers it to a
 * window. code is the X event code (2 KeyPress ... 10 FocusOut).
 */
package com.caltania.xserver.events;

public abstract class Event {
    public final byte code;

    protected Event(int code) {
        this.code = (byte) code;
    }
}
