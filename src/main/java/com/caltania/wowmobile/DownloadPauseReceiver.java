/*
 * Receives the Pause action of the download notification (an explicit broadcast with action
 * com.caltania.wowmobile.PAUSE_DOWNLOAD) and pauses the running download through
 * GameDownloadService.pause, which saves the paused state and removes the notification.
 */
package com.caltania.wowmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadPauseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.caltania.wowmobile.PAUSE_DOWNLOAD".equals(intent.getAction()))
            GameDownloadService.pause(context);
    }
}
