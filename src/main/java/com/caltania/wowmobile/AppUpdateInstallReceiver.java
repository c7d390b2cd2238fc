/*
 * Receives the status broadcast of the app's own PackageInstaller session (explicit, action
 * <package>.APP_UPDATE_INSTALL_STATUS, data imito-update://<package>/<nonce>) and hands it to
 * AppUpdateInstaller, which checks that it belongs to the tracked session.
 */
package com.caltania.wowmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUpdateInstaller.receive(context, intent);
    }
}
