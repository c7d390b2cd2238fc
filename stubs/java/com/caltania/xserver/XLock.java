/*
 * Stand-in for the in-app X11 display server: a hold on one or more of its internal locks, taken
 * by XServer.lock and given back by close.
 */
package com.caltania.xserver;

public interface XLock extends AutoCloseable {
    @Override
    void close();
}
