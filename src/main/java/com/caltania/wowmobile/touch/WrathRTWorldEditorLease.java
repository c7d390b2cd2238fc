/*
 * A height signal refreshes the time and arms the lease only when it is in the world and the
 * editor is visible. Hiding the editor disarms it, and expiry also disarms it, so expiry is
 * reported only once.
 */
package com.caltania.wowmobile.touch;

/** Reports expiry once an armed lease has seen no new signal for 3 seconds. */
public final class WrathRTWorldEditorLease {
    private long lastSignalAt;
    private boolean armed;

    public boolean expired(boolean heightArmed, boolean earliestInWorld, boolean worldEditorVisible, long now) {
        if (heightArmed) {
            armed = earliestInWorld && worldEditorVisible;
            lastSignalAt = now;
        } else if (!worldEditorVisible) {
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
