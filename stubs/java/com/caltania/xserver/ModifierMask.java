/*
 * Stand-in for the in-app X11 display server: the keyboard's modifier state as X11 masks (Shift 1,
 * Lock 2, Control 4, Mod1 8).
 */
package com.caltania.xserver;

public class ModifierMask {
    private volatile int bits;

    public boolean isSet(int flag) {
        return (bits & flag) != 0;
    }

    int get() {
        return bits;
    }

    void set(int bits) {
        this.bits = bits;
    }
}
