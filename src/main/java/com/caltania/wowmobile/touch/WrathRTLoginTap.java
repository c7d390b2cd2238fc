/*
 * Tracks one pending tap: begin arms it, finish returns the field only when the release matches
 * screen and field within 500 ms, and every path ends disarmed. All methods share state under the
 * instance lock.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTLoginTap {
    private int screen; private int field; private long downAt;

    public synchronized void begin(int screen, int field, long revision, long timeMillis) {
        cancel();
        // Arms only if the press comes 0-900 ms after revision, e.g. revision 1000 with time 1800.
        if (screen == 0 || field == 0 || revision < 0L || timeMillis < revision
                || timeMillis - revision > 900L) return;
        this.screen = screen; this.field = field; this.downAt = timeMillis;
    }

    public synchronized void screenChanged(int screen) { if (screen == 0 || screen != this.screen) cancel(); }

    public synchronized int finish(int screen, int field, long timeMillis, boolean inside) {
        int result = inside && this.screen != 0 && this.field != 0 && this.screen == screen
                && this.field == field && timeMillis >= downAt && timeMillis - downAt <= 500L
                ? field : 0;
        cancel(); return result;
    }

    public synchronized void cancel() { screen = field = 0; downAt = 0L; }
}
