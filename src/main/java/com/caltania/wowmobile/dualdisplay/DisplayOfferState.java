/*
 * Decides when the second-screen offer may appear: reconnect gives the raw conditions, while
 * automatic also requires that no offer was made since the last displayAdded call, so offered()
 * suppresses repeats until a display is added.
 */
package com.caltania.wowmobile.dualdisplay;

public final class DisplayOfferState {
    private boolean offered;

    public boolean automatic(boolean screensAvailable, boolean panelShown, boolean launchPending,
                             boolean chooserOpen) {
        return !offered && reconnect(screensAvailable, panelShown, launchPending, chooserOpen);
    }

    public void offered() {
        offered = true;
    }

    public void displayAdded() {
        offered = false;
    }

    /**
     * All four conditions must hold: screensAvailable, no panelShown, no launchPending and no
     * chooserOpen.
     */
    public boolean reconnect(boolean screensAvailable, boolean panelShown, boolean launchPending,
                             boolean chooserOpen) {
        return screensAvailable && !panelShown && !launchPending && !chooserOpen;
    }
}
