/*
 * Runs as a foreground service with a silent, low-importance, ongoing notification whose tap
 * reopens ForeverActivity with the selected language. Each start command stops the service if
 * ForeverActivity is not active. Removing the task closes the activity through closeRemovedTask,
 * except when the removed task is a Dual Display panel.
 */
package com.caltania.wowmobile.official;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;

import pub.wowimito.R;

public final class ForeverSessionService extends Service {

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
            "imito_forever_session", "WoW Forever", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // With a fixed request code and FLAG_UPDATE_CURRENT, creating the service again replaces
        // the extras, so the language is refreshed rather than a second intent being added.
        PendingIntent open = PendingIntent.getActivity(this, 7322,
            new Intent(this, ForeverActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("imito.forever.language", ImitoLanguage.selected(this)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "imito_forever_session")
            .setSmallIcon(R.drawable.ic_wrathrt_session).setContentTitle("WoW Imito")
            .setContentText(ImitoLanguage.text(this,
                "Battle.net / WoW Forever is running. Tap to return.")).setContentIntent(open)
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).build();
        // From API 34 a foreground service must name its type, so the special-use type is passed
        // there.
        if (Build.VERSION.SDK_INT >= 34) startForeground(
            7322, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(7322, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ForeverActivity.isActive()) stopSelf();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Removing a Dual Display panel task does not end the Forever session.
        if (DualDisplayController.isPanelTask(this, rootIntent)) return;
        ForeverActivity.closeRemovedTask(); stopSelf();
    }

    @Override public void onDestroy() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
}
