/*
 * Reacts to X server window unmaps for ForeverActivity. The callback thread first decides whether
 * the selected game window was lost. The UI thread then either notifies the runtime, or shows the
 * loading cover and launcher bar when the launcher window stops being viewable outside the game
 * viewport.
 */
package com.caltania.wowmobile.official;

import android.view.View;

import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.xserver.Window;
import com.caltania.xserver.WindowManager;

class ForeverActivityWindowListener implements WindowManager.OnWindowModificationListener {
	final ForeverActivity activity;

	ForeverActivityWindowListener(ForeverActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUnmapWindow(Window window) {
		Window selectedGameWindow = activity.selectedGameWindow;
		boolean selectedGameWindowUnmapped = ForeverActivity.lostSelectedGameWindow(window, selectedGameWindow);
		// X server callbacks are handled on the UI thread.
		activity.runOnUiThread(() -> {
			if (activity.session.isStopping()) return;
			// The window must still be the selected one, and still unmapped, when the posted task
			// runs. A remap or a new selection in between skips the notification.
			if (selectedGameWindowUnmapped && activity.selectedGameWindow == selectedGameWindow
					&& !window.attributes.isMapped()) {
				if (activity.runtime != null) activity.runtime.gameWindowUnmapped();
			} else if (window == activity.launcherWindow && !activity.gameViewport &&
					!window.attributes.isViewable()) {
				if (!activity.launcherLoginPageStalled) ImitoLanguage.set(activity.loadingHint, activity.status.getText());
				activity.loadingCover.setVisibility(View.VISIBLE);
				activity.showLauncherBar(true);
			}
		});
	}
}
