/*
 * Stand-in for the in-app X11 display server: the size of its one screen in pixels.
 */
package com.caltania.xserver;

public class ScreenInfo {
    public final int width;
    public final int height;

    public ScreenInfo(int width, int height) {
        if (width < 1 || height < 1 || width > Short.MAX_VALUE || height > Short.MAX_VALUE)
            throw new IllegalArgumentException("Invalid screen size " + width + "x" + height);
        this.width = width;
        this.height = height;
    }
}
