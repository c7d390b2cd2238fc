/*
 * Keeps the process in the foreground while a game session runs. It posts an ongoing,
 * low-importance notification when created and stops itself once no session is active or its task
 * is swiped away. onCreate must reach startForeground. Each later start command checks the session
 * state held by XServerDisplayActivity, and tapping the notification brings WowMobileActivity
 * back.
 */
package com.caltania.wowmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.caltania.XServerDisplayActivity;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;

import pub.wowimito.R;

public final class WrathRTGameSessionService extends Service {
    static final String CHANNEL = "wrathrt_game_session";
    private static final int NOTIFICATION = 7320;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the notification that names it is built. It is silent and
        // shows no badge, and creating it again with the same id on a later start only reuses it.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Active game",
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The request code reuses the notification id. With SINGLE_TOP, a tap reuses the activity
        // instance already on top instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(
                this,
                NOTIFICATION,
                new Intent(this, WowMobileActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_wrathrt_session)
                .setContentTitle("WoW Imito")
                .setContentText("Game is running. Tap to return.")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From Android 14 a foreground service must state its type when it starts, so older
        // releases use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else
            startForeground(NOTIFICATION, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives after the session ended removes the notification and stops.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (!XServerDisplayActivity.hasActiveWrathRTSession()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the dual-display panel task leaves the game alone. Any other task removal
        // closes the game task and then stops the service.
        if (DualDisplayController.isPanelTask(this, rootIntent)) return;
        XServerDisplayActivity.closeRemovedWrathRTTask();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
