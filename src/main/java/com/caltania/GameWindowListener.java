/*
 * Watches X server window events to decide when to dismiss the activity's startup preloader, hide
 * the desktop window and drive the frame-rating display. Two flags fixed at construction pick the
 * mode. With waitForGameContent set, only game content windows or mapped startup frames dismiss
 * the preloader, and every check first reads the activity's shared startupPreloaderDismissed flag.
 * Otherwise the first renderable window with a class name dismisses it. Map and unmap events also
 * apply Win32 workarounds and toggle frame-rating visibility.
 */
package com.caltania;

import android.os.SystemClock;

import com.caltania.wowmobile.GameFolder;
import com.caltania.xserver.Atom;
import com.caltania.xserver.Property;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;

class GameWindowListener implements WindowManager.OnWindowModificationListener {
    final XServerDisplayActivity activity;
    final boolean waitForGameContent;
    final boolean hideDesktopWindow;

    GameWindowListener(XServerDisplayActivity activity, boolean waitForGameContent, boolean hideDesktopWindow) {
        this.activity = activity;
        this.waitForGameContent = waitForGameContent;
        this.hideDesktopWindow = hideDesktopWindow;
    }

    @Override
    public void onUpdateWindowContent(Window window) {
        // ── Startup preload dismissal ────────────────────────────────────
        // A small dialog-like window from the game executable closes the
        // preloader dialog once, without marking the preloader as dismissed.
        if (waitForGameContent && !activity.startupPreloaderDismissed.get()
                && XServerDisplayActivity.isGameContentWindow(window)) {
            // A game content window takes precedence, so the small-window branch below only sees
            // windows that failed this test.
            activity.dismissStartupPreloader();
        } else if (waitForGameContent && !activity.startupPreloaderDismissed.get()
                && window.isRenderable()
                && (window.getType() == Window.Type.DIALOG
                || (window.getWidth() < 320 && window.getHeight() < 200))
                && window.getWidth() >= 100 && window.getHeight() >= 40
                && GameFolder.isGameExecutable(window.getClassName())
                && activity.startupPromptShown.compareAndSet(false, true)) {
            // compareAndSet lets this close happen at most once. A 300x150 window qualifies by
            // size whatever its type, while a 90x150 one fails the 100-pixel minimum width. The
            // null check runs inside the UI runnable, so a dialog cleared before it runs is
            // skipped.
            activity.runOnUiThread(() -> {
                if (activity.preloaderDialog != null)
                    activity.preloaderDialog.close();
            });
        }

        // Frame rating counts only content updates of the one tracked window.
        if (window.id == activity.frameRatingWindowId)
            activity.frameRating.update();
    }

    @Override
    public void onModifyWindowProperty(Window window, com.caltania.xserver.Property property) {
        if (waitForGameContent && !activity.startupPreloaderDismissed.get()) {
            final int propertyName = property.name;
            // Only these two property names can trigger dismissal, and only once the window has a
            // mapped startup frame.
            if ((propertyName == Atom.WM_CLASS || propertyName == 74)
                    && XServerDisplayActivity.hasMappedStartupFrame(window))
                activity.dismissStartupPreloader();
        }
    }

    @Override
    public void onReparentWindow(Window window, boolean isManaged) {
        if (waitForGameContent && !activity.startupPreloaderDismissed.get()
                && XServerDisplayActivity.hasMappedStartupFrame(window))
            activity.dismissStartupPreloader();
    }

    @Override
    public void onUpdateWindowGeometry(Window window, boolean winSizeChanged) {
        if (winSizeChanged && waitForGameContent && !activity.startupPreloaderDismissed.get()
                && XServerDisplayActivity.hasMappedStartupFrame(window))
            activity.dismissStartupPreloader();
    }

    @Override
    public void onMapWindow(Window window) {
        if (waitForGameContent && !activity.startupPreloaderDismissed.get()
                && XServerDisplayActivity.hasMappedStartupFrame(window))
            activity.dismissStartupPreloader();
        // Window ids are stored unsigned, so an id of -1 is recorded as 4294967295 rather than a
        // negative value.
        if (waitForGameContent && activity.classicPanvkStartupRecovery
                && XServerDisplayActivity.isGameContentWindow(window, activity.gameExecutable))
            activity.classicMappedGameWindowId = Integer.toUnsignedLong(window.id);
        // The compareAndSet on wrathrtGameWindowMapped limits the progress advance to the first
        // mapped game window.
        if (waitForGameContent
                && XServerDisplayActivity.isGameContentWindow(window)
                && activity.wrathrtGameWindowMapped.compareAndSet(false, true)) {
            // Advance startup progress on the first mapped game window.
            if (activity.startupProgress != null)
                activity.startupProgress.advance(3, SystemClock.elapsedRealtime());
        }

        // When not waiting for game content, any renderable window dismisses
        // the preloader. Only windows with a non-empty class name count.
        if (!waitForGameContent
                && window.isRenderable() && !window.getClassName().isEmpty()) {
            activity.dismissStartupPreloader();
        }

        if (hideDesktopWindow && window.attributes.isViewable()
                && window.isDesktopWindow()) {
            // The desktop window is hidden by clearing its viewable attribute, and its descendants
            // are disabled only while it is still enabled.
            window.attributes.setViewable(false);
            if (window.attributes.isEnabled())
                window.disableAllDescendants();
        }

        if (activity.win32AppWorkarounds != null)
            activity.win32AppWorkarounds.applyWindowWorkarounds(window);

        // Pairs with the false call on unmap, so visibility follows the window's map state.
        activity.changeFrameRatingVisibility(window, true);
    }

    @Override
    public void onUnmapWindow(Window window) {
        // Hidden-surface bookkeeping for the window is dropped before frame-rating visibility is
        // turned off.
        activity.forgetHiddenCompatibilitySurface(window);
        activity.changeFrameRatingVisibility(window, false);
    }
}
