/*
 * The session screen of the Forever client (process :forever).
 */
package com.caltania.wowmobile.official;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caltania.xserver.Window;

public class ForeverActivity extends Activity {
    private static volatile ForeverActivity active;

    volatile Window selectedGameWindow;
    volatile Window launcherWindow;
    volatile boolean gameViewport;
    volatile ForeverRuntime runtime;
    boolean launcherLoginPageStalled;
    final Session session = new Session();
    TextView status;
    TextView loadingHint;
    View loadingCover;

    static final class Session {
        private volatile boolean stopping;

        boolean isStopping() {
            return stopping;
        }
    }

    static boolean isActive() {
        return active != null;
    }

    static void closeRemovedTask() {
        ForeverActivity activity = active;
        if (activity != null) activity.runOnUiThread(activity::finish);
    }

    static boolean lostSelectedGameWindow(Window window, Window selected) {
        return selected != null && window == selected;
    }

    void showLauncherBar(boolean visible) {
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = this;
    }

    @Override protected void onDestroy() {
        if (active == this) active = null;
        super.onDestroy();
    }
}
