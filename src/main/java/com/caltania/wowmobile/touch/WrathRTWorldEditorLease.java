/*
 * A validSample refreshes the time and arms the lease only when editorActive and
 * worldEditorOpen. Closing the editor disarms it, and expiry also disarms it, so expiry is
 * reported only once.
 */
package com.caltania.wowmobile.touch;

/** Reports expiry once an armed lease has seen no new signal for 3 seconds. */
public final class WrathRTWorldEditorLease {
    private long lastSignalAt;
    private boolean armed;

    public boolean expired(boolean validSample, boolean editorActive, boolean worldEditorOpen, long now) {
        if (validSample) {
            armed = editorActive && worldEditorOpen;
            lastSignalAt = now;
        } else if (!worldEditorOpen) {
            armed = false;
        } else if (armed) {
            // A clock reading earlier than the last signal resets the baseline rather than giving
            // a negative age.
            if (now < lastSignalAt) lastSignalAt = now;
            if (now - lastSignalAt >= 3_000) {
                armed = false;
                return true;
            }
        }
        return false;
    }
}
