/*
 * Restores input focus to a desired window when focus has drifted outside it, holding the
 * window-manager and input-device locks throughout. restore climbs from the desired window past
 * ancestors with an empty class name to find the window that marks ownership. It then asks
 * belongsTo whether the current focus already sits inside that window through transient-for or
 * parent links. Only when it does not does restore focus a chosen ancestor, sending focus-out to
 * the old window and focus-in to the new one.
 */
package com.caltania.wowmobile.official;

import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;
import com.caltania.xserver.XLock;
import com.caltania.xserver.XServer;
import com.caltania.xserver.events.FocusNotify;

/**
 * Moves input focus into the desired window when the currently focused window
 * does not already belong to it, and sends the matching focus notifications.
 */
public final class ForeverInputFocus {
    public static void restore(XServer xServer, Window desiredWindow) {
        if (xServer == null || desiredWindow == null) return;
        try (XLock ignored = xServer.lock(XServer.Lockable.WINDOW_MANAGER,
            XServer.Lockable.INPUT_DEVICE)) {
            // An unmapped or hidden desired window is left alone, so focus is never moved onto
            // something the user cannot see.
            if (desiredWindow.getMapState() != Window.MapState.VIEWABLE) return;

            Window focusWindow = desiredWindow;
            // Stops below the root, so a chain of nameless windows ends at the root's child rather
            // than the root, which would own every window.
            while (focusWindow.getClassName().isEmpty() && focusWindow.getParent() != null
                && focusWindow.getParent() != xServer.windowManager.rootWindow) {
                focusWindow = focusWindow.getParent();
            }

            Window current = xServer.windowManager.getFocusedWindow();
            if (belongsTo(xServer, current, focusWindow)) return;

            // The window that receives focus must itself fall inside the boundary and be enabled;
            // otherwise focus is left unchanged and no events are sent.
            Window target = desiredWindow.getAncestorWithEventId(1);
            if (target == null || !belongsTo(xServer, target, focusWindow)
                || !target.attributes.isEnabled()) return;

            // 2097152 is the focus change event mask
            if (current != null) {
                // Focus-out goes to the old window before setFocus, so clients see the out-then-in
                // order.
                current.sendEvent(2097152,
                    new FocusNotify(false, current.id));
            }
            xServer.windowManager.setFocus(target,
                WindowManager.FocusRevertTo.PARENT);
            target.sendEvent(2097152,
                new FocusNotify(true, target.id));
        }
    }

    private static boolean belongsTo(XServer xServer, Window window, Window target) {
        // Transient-for links are followed before parents, and the walk is capped at 16 hops so a
        // loop of links cannot spin forever; any window on the path that is not viewable means the
        // answer is false.
        for (int i = 0; window != null && i < 16; i++) {
            if (window.getMapState() != Window.MapState.VIEWABLE) return false;
            if (window == target || target.isAncestorOf(window)) return true;
            Window transientTarget = window.getTransientFor() > 0
                ? xServer.windowManager.getWindow(window.getTransientFor()) : null;
            window = transientTarget != null ? transientTarget : window.getParent();
        }
        return false;
    }
}
