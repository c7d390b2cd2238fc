/*
 * Brings the app back to the front after it replaces itself with an update. arm stores the current
 * version code, the expected target and the request time before an install; cancel wipes that and
 * sets a cancelled flag. On ACTION_MY_PACKAGE_REPLACED, reopen accepts the new install only if it
 * matches a recent armed request or, lacking one, the pending record in the "app-updates"
 * preferences. It then marks the version handled, posts a tap-to-open notification and tries to
 * start the launcher activity. foreground clears that notification and ends the session once a
 * newer version is running.
 */
package com.caltania.wowmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONObject;

public final class AppUpdateRelaunch extends BroadcastReceiver {
    private static final String KEY_BASE = "base";
    private static final String KEY_TARGET = "target";
    private static final String KEY_REQUESTED = "requested";
    private static final String KEY_HANDLED = "handled";
    private static final String KEY_CANCELLED = "cancelled";
    /**
     * Six hours in milliseconds; a relaunch is honoured only within this time after arm.
     */
    private static final long REQUEST_WINDOW_MS = 6L * 60L * 60L * 1000L;
    /**
     * Also used as the PendingIntent request code and cancelled again by foreground.
     */
    private static final int READY_NOTIFICATION_ID = 7304;
    private static final String READY_CHANNEL = "app_update_ready";
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-update-return", Context.MODE_PRIVATE);
    }
    /**
     * A target of 0 accepts any higher version; a positive target must exceed the installed code.
     * clear() drops earlier handled and cancelled flags so each attempt starts fresh, and the
     * synchronous commit turns a failed save into an IOException.
     */
    static void arm(Context context, long target) throws IOException {
        try {
            long base = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).getLongVersionCode();
            if (target > 0 && target <= base) {
                throw new IOException("Update version did not increase.");
            }
            if (!prefs(context).edit().clear()
                    .putLong(KEY_BASE, base)
                    .putLong(KEY_TARGET, target)
                    .putLong(KEY_REQUESTED, System.currentTimeMillis())
                    .commit()) {
                throw new IOException("Could not save update return.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * The cancelled flag makes reopen return at once until the next arm clears it. The commit
     * result is not checked.
     */
    static void cancel(Context context) {
        prefs(context).edit().clear().putBoolean(KEY_CANCELLED, true).commit();
    }

    /**
     * Once the running version exceeds the armed base, the session is over, so cancel prevents a
     * later relaunch. With no base stored, the Long.MAX_VALUE default means nothing is newer and
     * the session is left alone.
     */
    public static void foreground(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(READY_NOTIFICATION_ID);
        SharedPreferences session = prefs(context);
        try {
            long version = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).getLongVersionCode();
            if (version > session.getLong(KEY_BASE, Long.MAX_VALUE)) cancel(context);
        } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The platform sends this action only to the app that was replaced, after the new version
        // is installed.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        reopen(context);
    }

    /**
     * Static synchronized, so concurrent calls in this process cannot both pass the handled check
     * and relaunch twice.
     */
    static synchronized void reopen(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            long installed = info.getLongVersionCode();
            SharedPreferences session = prefs(context);
            // The handled check makes repeated deliveries for the same version code do nothing.
            if (session.getBoolean(KEY_CANCELLED, false) ||
                session.getLong(KEY_HANDLED, -1) == installed) {
                return;
            }
            if (session.contains(KEY_BASE)) {
                long requested = session.getLong(KEY_REQUESTED, 0);
                // A negative elapsed time, from a clock moved back, is rejected. A request made
                // one hour ago gives 3,600,000 < 21,600,000 and passes.
                long elapsed = System.currentTimeMillis() - requested;
                long target = session.getLong(KEY_TARGET, 0);
                if (!(elapsed >= 0 && elapsed < REQUEST_WINDOW_MS &&
                    installed > session.getLong(KEY_BASE, Long.MAX_VALUE) &&
                    (target == 0 || target == installed))) {
                    return;
                }
            } else {
                // With no armed session, the install must have been started and must match the
                // pending package and version name; a missing or zero versionCode accepts any
                // installed code.
                SharedPreferences app = context.getSharedPreferences(
                    "app-updates", Context.MODE_PRIVATE);
                JSONObject pending = new JSONObject(app.getString("pending", "{}"));
                long target = pending.optLong("versionCode");
                if (!app.getBoolean("install_started", false) ||
                    !context.getPackageName().equals(pending.optString("package")) ||
                    !info.versionName.equals(pending.optString("version")) ||
                    target != 0 && target != installed) {
                    return;
                }
            }
            // Handled is saved, and base and target cleared, before anything visible happens; if
            // saving fails it aborts rather than risk relaunching again.
            if (!session.edit().clear().putLong(KEY_HANDLED, installed).commit()) return;

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
            if (launch == null) return;
            // NEW_TASK is required when starting an activity from a non-activity context such as a
            // receiver.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(
                    READY_CHANNEL,
                    ImitoLanguage.label(context, "App update"),
                    NotificationManager.IMPORTANCE_LOW));
                PendingIntent intent = PendingIntent.getActivity(context,
                    READY_NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new Notification.Builder(
                    context, READY_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("WoW Imito " + info.versionName)
                    .setContentText(ImitoLanguage.label(context,
                        "Update installed. Tap to open WoW Imito."))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build();
                // If posting is refused, the direct launch below is still attempted.
                try {
                    manager.notify(READY_NOTIFICATION_ID, notification);
                } catch (SecurityException ignored) {}
            }
            // A start from a receiver can be refused by the platform; the notification then
            // remains as the way back in.
            try {
                context.startActivity(launch);
            } catch (RuntimeException ignored) {
            }
        } catch (Exception ignored) {}
    }
}
