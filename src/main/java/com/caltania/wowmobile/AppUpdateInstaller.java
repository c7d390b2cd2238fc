/*
 * Runs a self-update of the running app through the platform PackageInstaller, keeping one install
 * session's id, nonce, base version code and a string state in private shared preferences. prepare
 * creates a session and records it as "preparing", streams and hashes the APK into it, then marks
 * it "prepared"; commit must follow with the same ticket and moves it to "committed" before
 * handing the session to the system. receive applies the system's status broadcast, and reconcile
 * infers an outcome when no broadcast arrived. requestCancellation and cancel abandon or forget
 * the session. Every read-modify-write of the preferences happens under one static lock, so these
 * paths cannot interleave.
 */
package com.caltania.wowmobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class AppUpdateInstaller {
    /**
     * Pairs a session id with a random nonce, so two sessions that reuse an id are still told
     * apart; every mutating step checks both against the stored values through current.
     */
    static final class Ticket {
        final int id;
        final String nonce;

        Ticket(int id, String nonce) {
            this.id = id;
            this.nonce = nonce;
        }
    }

    private static final Object lock = new Object();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    private static PackageInstaller installer(Context context) {
        return context.getPackageManager().getPackageInstaller();
    }

    static String state(Context context) {
        return prefs(context).getString("session_state", "");
    }

    /**
     * True whenever a session id is stored or any state is recorded; prepare refuses to start a
     * second session while this holds.
     */
    static boolean tracked(Context context) {
        return prefs(context).contains("session_id") || !"".equals(state(context));
    }

    /**
     * The states after commit, in which the system owns the session: cancel will not clear
     * tracking, and only these states accept outcomes in receive and reconcile.
     */
    private static boolean submitted(String state) {
        return "committed".equals(state)
                || "confirmation".equals(state)
                || "cancel_requested".equals(state);
    }

    /**
     * The current version code; prepare stores it as the baseline, and reconcile later treats a
     * greater installed value as proof that the update landed.
     */
    private static long installedVersion(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                0
        ).getLongVersionCode();
    }

    /**
     * When a submitted session is no longer known to the installer, the outcome is inferred from
     * the version. For example, with base 41, an installed 42 gives success, while an installed 41
     * gives failed, or cancelled if cancellation was requested. An installed version below the
     * base leaves the state unchanged, and lookup errors are swallowed.
     */
    static String reconcile(Context context) {
        synchronized (lock) {
            SharedPreferences prefs = prefs(context);
            String state = state(context);
            if (!submitted(state)) return state;

            int sessionId = prefs.getInt("session_id", -1);
            long baseVersion = prefs.getLong("session_base_version", -1);
            if (sessionId < 0 || baseVersion < 0) return state;

            try {
                PackageInstaller.SessionInfo session =
                        installer(context).getSessionInfo(sessionId);
                // A session the installer still knows means the result is pending, so nothing is
                // inferred yet.
                if (session != null) return state;

                long installedVersion = installedVersion(context);
                if (installedVersion > baseVersion) {
                    prefs.edit()
                            .putString("session_state", "success")
                            .commit();
                } else if (installedVersion == baseVersion) {
                    prefs.edit()
                            .putString(
                                    "session_state",
                                    "cancel_requested".equals(state)
                                            ? "cancelled"
                                            : "failed"
                            )
                            .putInt(
                                    "session_failure",
                                    "cancel_requested".equals(state)
                                            ? PackageInstaller.STATUS_FAILURE_ABORTED
                                            : PackageInstaller.STATUS_FAILURE
                            )
                            .commit();
                }
            } catch (Exception ignored) {
            }
            // Re-reads the preferences so the caller sees any state written just above.
            return state(context);
        }
    }

    /**
     * With base 41 stored, newVersion 42 gives true and 41 gives false; a missing base (-1) always
     * gives false.
     */
    static boolean completedForVersion(Context context, long newVersion) {
        long baseVersion = prefs(context).getLong("session_base_version", -1);
        return "success".equals(state(context))
                && baseVersion >= 0
                && newVersion > baseVersion;
    }

    /**
     * Falls back to STATUS_FAILURE when no code is stored, for example after prepare removed it.
     */
    static int failure(Context context) {
        return prefs(context).getInt(
                "session_failure",
                PackageInstaller.STATUS_FAILURE
        );
    }

    private static String action(Context context) {
        return context.getPackageName() + ".APP_UPDATE_INSTALL_STATUS";
    }

    /**
     * The nonce in the data URI ties a status broadcast to one session; receive rebuilds this URI
     * from the stored nonce and compares it.
     */
    private static Uri uri(Context context, String nonce) {
        return Uri.parse(
                "imito-update://" + context.getPackageName() + "/" + nonce
        );
    }

    private static boolean current(SharedPreferences prefs, Ticket ticket) {
        return prefs.getInt("session_id", -1) == ticket.id
                && ticket.nonce.equals(prefs.getString("session_nonce", ""));
    }

    static Ticket prepare(
            Context context,
            File apk,
            long size,
            String sha256,
            BooleanSupplier interrupted
    ) throws Exception {
        PackageInstaller installer = installer(context);
        // Read before the session exists, so the baseline is the version that is running now.
        long baseVersion = installedVersion(context);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
        params.setAppPackageName(context.getPackageName());
        params.setAppLabel("WoW Imito");
        params.setSize(size);
        params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
        );

        // The session is created outside the lock. If the checks below throw, the catch cancels
        // this ticket, which abandons the new uncommitted session without touching a different
        // tracked one.
        Ticket ticket = new Ticket(
                installer.createSession(params),
                UUID.randomUUID().toString()
        );
        SharedPreferences prefs = prefs(context);
        try {
            synchronized (lock) {
                if (interrupted.getAsBoolean() || tracked(context)) {
                    throw new IOException("Update interrupted.");
                }
                // The state must be durable before any data is written, so that recoverUncommitted
                // can discard the session after a crash; commit() returns false when the write
                // fails.
                if (!prefs.edit()
                        .putInt("session_id", ticket.id)
                        .putString("session_nonce", ticket.nonce)
                        .putLong("session_base_version", baseVersion)
                        .putString("session_state", "preparing")
                        .remove("session_failure")
                        .commit()) {
                    throw new IOException("Could not save install session.");
                }
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (PackageInstaller.Session session = installer.openSession(ticket.id);
                 InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, size)) {
                byte[] buffer = new byte[256 * 1024];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked on every chunk: a cancel that cleared the preferences, or a
                    // replacing session, makes current false and stops the copy.
                    if (interrupted.getAsBoolean()
                            || !current(prefs, ticket)) {
                        throw new IOException("Update interrupted.");
                    }
                    copied += read;
                    // Stops as soon as the file grows past the expected size, instead of writing
                    // it all first.
                    if (copied > size) {
                        throw new IOException("Update size changed.");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Builds lowercase hex, two digits per byte; the comparison is case-sensitive, so
                // sha256 must be 64 lowercase hex characters.
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) {
                    actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                // copied != size catches a file that is shorter than expected.
                if (copied != size || !sha256.equals(actual.toString())) {
                    throw new IOException("Update checksum changed.");
                }
                // Flushes the written data to storage before the session is marked prepared.
                session.fsync(output);
            }
            // Rechecks under the lock, because a cancel may have run while the copy held no lock.
            synchronized (lock) {
                if (interrupted.getAsBoolean() || !current(prefs, ticket)) {
                    throw new IOException("Update interrupted.");
                }
                if (!prefs.edit()
                        .putString("session_state", "prepared")
                        .commit()) {
                    throw new IOException("Could not save install session.");
                }
            }
            return ticket;
        } catch (Exception e) {
            // Any failure, including an interruption, cancels by ticket: tracking is cleared only
            // if this ticket is still current, and the uncommitted session is abandoned.
            cancel(context, ticket);
            throw e;
        }
    }

    static void commit(Context context, Ticket ticket) throws Exception {
        synchronized (lock) {
            SharedPreferences prefs = prefs(context);
            // Only a prepared session of this exact ticket may be committed.
            if (!current(prefs, ticket) || !"prepared".equals(state(context))) {
                throw new IOException("Install session changed.");
            }

            Intent intent = new Intent(
                    context,
                    AppUpdateInstallReceiver.class
            )
                    .setAction(action(context))
                    .setData(uri(context, ticket.nonce));
            // FLAG_MUTABLE lets the installer add the status and session-id extras that receive
            // reads; the request code is the session id.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    ticket.id,
                    intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // The state is saved as committed before the session is handed over, so a process
            // death afterwards leaves a submitted state that reconcile can resolve.
            if (!prefs.edit()
                    .putString("session_state", "committed")
                    .putBoolean("install_started", true)
                    .putLong("session_committed_at", System.currentTimeMillis())
                    .commit()) {
                throw new IOException("Could not save install session.");
            }

            try (PackageInstaller.Session session =
                         installer(context).openSession(ticket.id)) {
                session.commit(pending.getIntentSender());
            }
        }
    }

    static void receive(Context context, Intent intent) {
        // Broadcasts with a different action are dropped before the lock is taken.
        if (intent == null || !action(context).equals(intent.getAction())) {
            return;
        }

        synchronized (lock) {
            SharedPreferences prefs = prefs(context);
            String nonce = prefs.getString("session_nonce", "");
            // The defaults differ (-2 against -1), so a broadcast without a session id never
            // matches preferences that lack one.
            if (nonce.isEmpty()
                    || !uri(context, nonce).equals(intent.getData())
                    || intent.getIntExtra(
                            PackageInstaller.EXTRA_SESSION_ID,
                            -2
                    ) != prefs.getInt("session_id", -1)) {
                return;
            }

            String previous = prefs.getString("session_state", "");
            // A late broadcast for a session that is no longer submitted, such as one already
            // cleared, is ignored.
            if (!submitted(previous)) return;

            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
            );
            String state;
            if (status == PackageInstaller.STATUS_SUCCESS) {
                state = "success";
            } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                state = "cancel_requested".equals(previous)
                        ? "cancel_requested"
                        : "confirmation";
            } else if (
                    status == PackageInstaller.STATUS_FAILURE_ABORTED
                            && "cancel_requested".equals(previous)
            ) {
                state = "cancelled";
            } else {
                state = "failed";
            }
            // The raw status is stored as the failure code even on success.
            prefs.edit()
                    .putString("session_state", state)
                    .putInt("session_failure", status)
                    .commit();
            // A confirmation state calls neither method and waits for a further broadcast.
            if ("success".equals(state)) {
                AppUpdateRelaunch.reopen(context);
            } else if ("failed".equals(state) || "cancelled".equals(state)) {
                AppUpdateRelaunch.cancel(context);
            }
        }
    }

    /**
     * Sessions still preparing or prepared were never handed to the system, so they are discarded;
     * the state is read without the lock, but cancel rechecks it under the lock.
     */
    static void recoverUncommitted(Context context) {
        String state = state(context);
        if ("preparing".equals(state) || "prepared".equals(state)) {
            cancel(context);
        }
    }

    static void requestCancellation(Context context) {
        // Runs before the lock and whatever the session state is.
        AppUpdateRelaunch.cancel(context);
        synchronized (lock) {
            SharedPreferences prefs = prefs(context);
            // Only submitted sessions are marked; earlier states are handled by cancel.
            if (!submitted(state(context))) return;

            int sessionId = prefs.getInt("session_id", -1);
            String nonce = prefs.getString("session_nonce", "");
            if (sessionId < 0 || nonce.isEmpty()) return;

            // The final result still comes from receive or reconcile, which map this state to
            // cancelled.
            if (!prefs.edit()
                    .putString("session_state", "cancel_requested")
                    .commit()) {
                return;
            }
            try {
                PackageInstaller installer = installer(context);
                PackageInstaller.SessionInfo session =
                        installer.getSessionInfo(sessionId);
                // Abandons only a session that still exists and was installed by this package.
                if (session == null
                        || !context.getPackageName()
                        .equals(session.getInstallerPackageName())) {
                    return;
                }
                installer.abandonSession(sessionId);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Builds a ticket from the stored values; with nothing stored it clears nothing and returns
     * true.
     */
    static boolean cancel(Context context) {
        SharedPreferences prefs = prefs(context);
        return cancel(
                context,
                new Ticket(
                        prefs.getInt("session_id", -1),
                        prefs.getString("session_nonce", "")
                )
        );
    }

    static boolean cancel(Context context, Ticket ticket) {
        synchronized (lock) {
            SharedPreferences prefs = prefs(context);
            // A ticket with the tracked id but another nonce is stale and must not touch the session.
            if (prefs.getInt("session_id", -1) == ticket.id
                    && !current(prefs, ticket)) {
                return false;
            }
            // Once submitted, the system owns the session, so tracking is kept and false is
            // returned.
            if (current(prefs, ticket) && submitted(state(context))) {
                return false;
            }
            if (current(prefs, ticket)) {
                prefs.edit()
                        .remove("session_id")
                        .remove("session_nonce")
                        .remove("session_state")
                        .remove("session_failure")
                        .remove("session_committed_at")
                        .remove("session_base_version")
                        .commit();
            }
            // A negative id has no session to abandon.
            if (ticket.id < 0) return true;
            try {
                PackageInstaller installer = installer(context);
                PackageInstaller.SessionInfo session =
                        installer.getSessionInfo(ticket.id);
                // Only an uncommitted session owned by this package is abandoned; committed ones
                // are left for the system to finish.
                if (session != null
                        && context.getPackageName()
                        .equals(session.getInstallerPackageName())
                        && !session.isCommitted()) {
                    installer.abandonSession(ticket.id);
                }
            } catch (RuntimeException ignored) {
            }
            return true;
        }
    }
}
