/*
 * Panel activity for a second screen that binds itself to a DualDisplayController session named in
 * its intent. When no session is found or attach refuses, it finishes right away and all
 * forwarding stays off because controller is null. Focus, configuration, key and generic motion
 * events are passed to the controller, and stopping for any reason except a configuration change
 * removes the task, so the panel never lingers in the background.
 */
package com.caltania.wowmobile.dualdisplay;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class DualDisplayActivity extends Activity {
    private DualDisplayController controller;
    private boolean fullscreenRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("imito_panel_session");
        controller = DualDisplayController.session(id);
        // Clearing controller before finishing keeps later callbacks and onDestroy from touching a
        // session this activity never joined.
        if (controller == null || !controller.attach(this, id)) {
            controller = null;
            finishAndRemoveTask();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) DualDisplayController.hideBars(getWindow());
        if (controller != null) controller.panelFocus(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) DualDisplayController.prepareWindow(getWindow());
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // Asks once per activity instance to leave multi-window for fullscreen, and only on API 34
        // or higher where requestFullscreenMode exists.
        if (isTopResumedActivity && controller != null && !fullscreenRequested
                && isInMultiWindowMode() && Build.VERSION.SDK_INT >= 34) {
            fullscreenRequested = true;
            requestFullscreenMode(FULLSCREEN_MODE_REQUEST_ENTER, null);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (!isInMultiWindowMode) DualDisplayController.hideBars(getWindow());
    }

    @Override
    protected void onPause() {
        // Read into a local so the null check and the call use the same reference.
        DualDisplayController value = controller;
        if (value != null) value.panelFocus(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) controller.panelConfiguration(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A configuration change recreates the activity and must not end the task; any other stop
        // ends it.
        if (!isChangingConfigurations()) finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        // Only a successfully attached activity reports detached, and clearing the field stops
        // repeats.
        if (controller != null) {
            controller.detached(this);
            controller = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys never reach the default dispatch: without a controller, or when it declines, the
        // event is reported unhandled.
        DualDisplayController value = controller;
        return value != null && value.panelKey(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        DualDisplayController value = controller;
        // Unlike keys, a motion the controller does not take still goes to the default dispatch.
        return value != null && value.panelMotion(event)
                || super.dispatchGenericMotionEvent(event);
    }
}
