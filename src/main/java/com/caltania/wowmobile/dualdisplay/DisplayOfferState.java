/*
 * Decides when the second-screen offer may appear: reconnect gives the raw conditions, while
 * automatic also requires that no offer was made since the last displayAdded call, so offered()
 * suppresses repeats until a display is added.
 */
package com.caltania.wowmobile.dualdisplay;

public final class DisplayOfferState {
    private boolean offered;

    public boolean automatic(boolean secondaryVisible, boolean inputActive, boolean resumeSuppressed,
                             boolean transientSystemDisplay) {
        return !offered && reconnect(secondaryVisible, inputActive, resumeSuppressed, transientSystemDisplay);
    }

    public void offered() {
        offered = true;
    }

    public void displayAdded() {
        offered = false;
    }

    /**
     * All four conditions must hold: a visible secondary, no active input, no resume suppression
     * and no transient system display.
     */
    public boolean reconnect(boolean secondaryVisible, boolean inputActive, boolean resumeSuppressed,
                             boolean transientSystemDisplay) {
        return secondaryVisible && !inputActive && !resumeSuppressed && !transientSystemDisplay;
    }
}
