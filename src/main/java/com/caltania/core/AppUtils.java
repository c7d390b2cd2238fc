/*
 * Window setup shared by the launcher screens: the app theme, applied before the window is built,
 * and immersive full screen with the status and navigation bars hidden until swiped in.
 */
package com.caltania.core;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import pub.wowimito.R;

public final class AppUtils {
    private AppUtils() {}

    /** Must run before super.onCreate, so the window is created with the theme. */
    public static void setActivityTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void hideSystemUI(Activity activity) {
        hideSystemUI(activity.getWindow());
    }

    /** Works for an activity window and for a dialog window. */
    public static void hideSystemUI(Window window) {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
