/*
 * Runs one background download and install of the game client, as a user-initiated JobScheduler
 * job on API 34 and later or as a foreground service on older versions. start, onStartJob and
 * onStartCommand all lead to startWorker, which takes the static ACTIVE flag and the
 * FILE_OPERATION permit and then spawns a single thread. That thread picks an installer and
 * retries transient IOExceptions with backoff. Progress goes through publish into the
 * "wrathrt_download" preferences and notification 7301, which the UI reads. pause sets the
 * cancelled flag and interrupts the worker, and the worker's finally block posts cleanup to the
 * main thread.
 */
package com.caltania.wowmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameDownloadService extends JobService {
    /**
     * True while a worker thread exists for any instance. startWorker sets it by compareAndSet and
     * only the main-thread cleanup clears it, so start and pending treat it as "a download is in
     * progress".
     */
    public static final AtomicBoolean ACTIVE = new AtomicBoolean(false);
    /**
     * A single package-visible permit, so a download never overlaps another holder of it. It is
     * released in the worker cleanup, or at once if the ACTIVE compareAndSet loses.
     */
    static final Semaphore FILE_OPERATION = new Semaphore(1);
    /**
     * Set in onCreate and cleared in onDestroy so the static pause can reach the running service.
     */
    private static volatile GameDownloadService instance;
    /**
     * Polled by the installers through cancelled::get. pause, onStopJob and onDestroy set it, and
     * the worker's catch reads it to tell a pause from a failure.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private volatile Thread worker;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last startId seen by onStartCommand; the pre-34 cleanup stops the service with it.
     */
    private int latestStartId;
    /**
     * lastUpdate and lastPhase throttle publish.
     */
    private long lastUpdate;
    private int completedFiles;
    private int totalFiles;
    private String lastPhase = "";
    /**
     * sampleTime, sampleDone and speed hold the previous byte sample and the smoothed bytes per
     * second. sampleTime 0 means there is no baseline yet.
     */
    private long sampleTime;
    private long sampleDone;
    private double speed;
    /**
     * Null when running as a plain foreground service or after onStopJob. The cleanup uses it to
     * choose between jobFinished and stopForeground.
     */
    private volatile JobParameters job;
    /**
     * When true, the catch reports phase "waiting" with state "running" instead of paused or
     * error, because onStopJob asked for a reschedule.
     */
    private volatile boolean stoppedBySystem;
    /**
     * Lets onStopJob tell a user pause from a system stop.
     */
    private volatile boolean userPaused;

    /**
     * Stores file counts in the fields that publish writes out, and sends installer reports as
     * non-forced, and therefore throttled, "running" updates.
     */
    private ClientUpdateEngine.Progress clientProgress() {
        return new ClientUpdateEngine.Progress() {
            @Override
            public void files(int done, int total) {
                completedFiles = done;
                totalFiles = total;
            }

            @Override
            public void report(String phase, long done, long total, String message) {
                GameDownloadService.this.publish(phase, done, total, message, "running", false);
            }
        };
    }

    /**
     * Does nothing while a worker runs. Below API 34 it starts the foreground service, whose
     * onStartCommand starts the worker. On 34 and later it schedules a user-initiated job unless
     * one is already pending.
     */
    public static void start(Context context) {
        if (ACTIVE.get()) return;
        if (Build.VERSION.SDK_INT < 34) {
            ContextCompat.startForegroundService(context, new Intent(context, GameDownloadService.class));
            return;
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(7301) != null) return;
        SharedPreferences state = context.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE);
        // Estimates the remaining bytes from the last saved totals. For example, total 5000 and
        // done 1200 give 3800. A fresh state gives 0 - 0 and is raised to the floor of 1.
        long estimate = Math.max(1L, state.getLong("total", 0L) - state.getLong("done", 0L));
        JobInfo request = new JobInfo.Builder(
                7301, new ComponentName(context, GameDownloadService.class))
                .setUserInitiated(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setEstimatedNetworkBytes(estimate, 0L).build();
        // A failed schedule throws so the caller can show the message. Otherwise the state is
        // marked running/waiting, so the UI shows waiting before onStartJob runs.
        if (scheduler.schedule(request) != JobScheduler.RESULT_SUCCESS)
            throw new IllegalStateException(
                    "Android could not schedule the download. Tap Resume.");
        state.edit().putString("state", "running").putString("phase", "waiting")
                .putString("message", "Waiting for a connection...").apply();
    }

    /**
     * && binds tighter than ||, so the pending-job check applies only on API 34 and later, where a
     * job may be scheduled but not yet started.
     */
    public static boolean pending(Context context) {
        return ACTIVE.get() || Build.VERSION.SDK_INT >= 34
                && context.getSystemService(JobScheduler.class)
                .getPendingJob(7301) != null;
    }

    /**
     * userPaused is set before cancel(7301), so an onStopJob caused by that cancel computes a
     * non-system stop and does not ask for a reschedule.
     */
    public static void pause(Context context) {
        GameDownloadService active = instance;
        if (active != null) {
            active.userPaused = true;
            active.cancelled.set(true);
            if (active.worker != null) active.worker.interrupt();
        }
        if (Build.VERSION.SDK_INT >= 34)
            context.getSystemService(JobScheduler.class).cancel(7301);
        // The cleanup reads this persisted "paused" state to remove the foreground notification
        // rather than detach it.
        context.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE).edit()
                .putString("state", "paused")
                .putString("message",
                        "Paused. Your download progress has been saved.").apply();
        context.getSystemService(NotificationManager.class).cancel(7301);
    }

    /**
     * If a worker is already running, this job is finished with a reschedule request. The DETACH
     * policy keeps the last notification after the job ends. Returning true means the work
     * continues on the worker thread, and the cleanup calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (ACTIVE.get()) { jobFinished(parameters, true); return true; }
        job = parameters;
        stoppedBySystem = false;
        userPaused = false;
        if (Build.VERSION.SDK_INT >= 34)
            setNotification(parameters, 7301, notification(
                    "Preparing download...", 0L, 0L, true),
                    JOB_END_NOTIFICATION_POLICY_DETACH);
        if (!startWorker()) {
            jobFinished(parameters, true);
            job = null;
            return true;
        }
        return true;
    }

    /**
     * A stop that is neither a user stop nor a pause counts as a system stop, and returning true
     * asks JobScheduler to reschedule. Clearing job first keeps the cleanup from calling
     * jobFinished on a job that was already stopped.
     */
    @Override
    public boolean onStopJob(JobParameters parameters) {
        boolean systemStop = !userPaused
                && parameters.getStopReason() != JobParameters.STOP_REASON_USER;
        stoppedBySystem = systemStop;
        job = null;
        cancelled.set(true);
        if (worker != null) worker.interrupt();
        return systemStop;
    }

    /**
     * Staging directory under internal storage, passed to the zip installer.
     */
    public static File baseDir(Context context) throws IOException {
        File base = context.getFilesDir();
        if (base == null)
            throw new IOException("Internal storage is unavailable.");
        return new File(base, "public-download");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ensureNotificationChannel(this);
    }

    /**
     * The channel id matches the one the notification builder uses. onCreate calls this on every
     * service start.
     */
    public static void ensureNotificationChannel(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(
                new NotificationChannel("wrathrt_download", ImitoLanguage.label(context, "WoW Imito download"),
                        NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * The pre-34 entry point, and the target of the pause action. If the worker cannot start, only
     * this startId is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        if (intent != null
                && "com.caltania.wowmobile.PAUSE_DOWNLOAD".equals(intent.getAction())) {
            pause(this);
            return START_NOT_STICKY;
        }
        if (ACTIVE.get()) return START_NOT_STICKY;
        if (!startWorker()) {
            // A foreground start must reach startForeground even when the service stops at once.
            startForeground(7301, notification("Preparing download…", 0L, 0L, true));
            stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns false if a worker is active or the permit is taken. The compareAndSet covers two
     * callers passing the first check at once: the loser gives back the permit it took.
     */
    private boolean startWorker() {
        if (ACTIVE.get() || !FILE_OPERATION.tryAcquire()) return false;
        if (!ACTIVE.compareAndSet(false, true)) {
            FILE_OPERATION.release();
            return false;
        }
        // Resets per-run progress so speed, ETA and throttling do not carry over from an earlier
        // run.
        cancelled.set(false);
        totalFiles = 0;
        completedFiles = 0;
        sampleDone = 0L;
        sampleTime = 0L;
        speed = 0;
        lastPhase = "";
        // Without a job the service must go foreground itself; on the job path onStartJob has
        // already attached the notification.
        if (job == null)
            startForeground(7301, notification("Preparing download…", 0L, 0L, true));
        // A partial wake lock keeps the CPU running during the transfer. The cleanup or onDestroy
        // releases it.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "WrathRT:client-download");
        wakeLock.acquire();
        getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE).edit()
                .putLong("started_wall_ms", System.currentTimeMillis()).apply();
        // Forced, so the UI sees the new run at once despite throttling.
        publish("preparing", 0L, 0L, "Preparing download…", "running", true);
        worker = new Thread(() -> {
            // Counts transient failures for the backoff delay. It is not reset, because a success
            // returns.
            int retry = 0;
            try {
                // Transient network failures are retried with backoff until cancelled.
                while (!cancelled.get()) {
                    File installed;
                    try {
                        // The first source whose operation check returns true handles the run, or
                        // else the zip URL saved in preferences is used. On API 34 and later the
                        // job's network is passed; otherwise null is passed.
                        if (ClientUpdateController.operation(this)) {
                            JobParameters current = job;
                            Network network = current != null && Build.VERSION.SDK_INT >= 34
                                    ? current.getNetwork() : null;
                            installed = ClientUpdateController.install(this,
                                    cancelled::get, clientProgress(), network);
                        } else if (PublicOfficialDownloads.operation(this)) {
                            JobParameters current = job;
                            Network network = current != null && Build.VERSION.SDK_INT >= 34
                                    ? current.getNetwork() : null;
                            installed = PublicOfficialDownloads.install(this,
                                    cancelled::get, clientProgress(), network);
                        } else {
                            String url = getSharedPreferences("wrathrt_download",
                                    Context.MODE_PRIVATE).getString("zip_url", "");
                            PublicZipInstaller installer = new PublicZipInstaller(
                                    (phase, done, total, message) -> publish(phase, done,
                                            total, message, "running", false),
                                    cancelled::get);
                            if (!Environment.isExternalStorageManager())
                                throw new IOException("Allow All files access under Game files " +
                                        "to download into the shared Client folder.");
                            installed = installer.install(baseDir(this), url,
                                    PublicClientStorage.client());
                        }
                    } catch (IOException recoverable) {
                        // A cancel or a non-transient error goes to the outer catch. Clearing
                        // speed and sampleTime makes the next sample start a new baseline instead
                        // of averaging across the outage. The last saved done/total keep the bar
                        // in place.
                        if (cancelled.get() || !DownloadRetryPolicy.transientFailure(recoverable))
                            throw recoverable;
                        SharedPreferences state = getSharedPreferences("wrathrt_download",
                                Context.MODE_PRIVATE);
                        speed = 0;
                        sampleTime = 0;
                        publish("waiting", state.getLong("done", 0L), state.getLong("total", 0L),
                                "Connection interrupted. Resuming automatically...",
                                "running", true);
                        // If a pause interrupts this sleep, the InterruptedException reaches the
                        // outer catch with cancelled set, so the run is reported as paused.
                        Thread.sleep(DownloadRetryPolicy.delayMillis(retry++));
                        continue;
                    }
                    // commit is synchronous, so the folder path is stored before "done" is
                    // published.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("wow_game_folder", installed.getAbsolutePath()).commit();
                    publish("done", 1, 1, "The game is ready. Open the app and tap PLAY.",
                            "done", true);
                    return;
                }
                // The loop ends only on cancellation; throwing sends that case through the catch
                // so it is reported as paused.
                throw new InterruptedIOException("Paused.");
            } catch (Exception exception) {
                // Example: a system stop for a lost network sets stoppedBySystem and cancelled in
                // onStopJob, so the result is "waiting"/"running" with the resume message. A user
                // pause gives "stopped"/"paused", and any other failure gives "stopped"/"error".
                boolean userCancelled = cancelled.get();
                String status = userCancelled
                        ? "Paused. Your download progress has been saved."
                        : (exception instanceof IOException
                        ? safePublicError(exception)
                        : "Download failed. Check storage and tap Resume.");
                SharedPreferences state = getSharedPreferences("wrathrt_download",
                        Context.MODE_PRIVATE);
                publish(stoppedBySystem ? "waiting" : "stopped",
                        state.getLong("done", 0L), state.getLong("total", 0L),
                        stoppedBySystem
                                ? "Download will resume when Android restores the connection."
                                : status,
                        stoppedBySystem ? "running" : (userCancelled ? "paused" : "error"),
                        true);
            } finally {
                // Runs on the main thread, in order with the lifecycle callbacks. ACTIVE and the
                // permit are freed only after the job or foreground state is ended, so a new start
                // cannot overlap a run that is still closing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    // A paused run removes its notification. Otherwise it is detached so the final
                    // done or error notice stays visible.
                    boolean paused = "paused".equals(getSharedPreferences("wrathrt_download",
                            Context.MODE_PRIVATE).getString("state", ""));
                    if (job != null) { jobFinished(job, false); job = null; }
                    else if (Build.VERSION.SDK_INT < 34)
                        stopForeground(paused ? STOP_FOREGROUND_REMOVE
                                : STOP_FOREGROUND_DETACH);
                    worker = null;
                    ACTIVE.set(false);
                    FILE_OPERATION.release();
                    if (Build.VERSION.SDK_INT < 34) stopSelfResult(latestStartId);
                });
            }
        }, "WrathRTClientInstaller");
        worker.start();
        return true;
    }

    /**
     * Drops non-forced updates that arrive within 750 ms in the same group. "downloading" and
     * "installing" share a group, so switching between them does not bypass the throttle. Example:
     * reports at 1000 ms and 1500 ms, with the second dropped, then one at 1800 ms that is
     * published.
     */
    private void publish(String phase, long done, long total, String message, String state, boolean force) {
        long now = SystemClock.elapsedRealtime();
        String group = "downloading".equals(phase) || "installing".equals(phase)
                ? "transferring" : phase;
        if (!force && group.equals(lastPhase) && now - lastUpdate < 750L) return;
        lastUpdate = now;
        lastPhase = group;

        long eta = -1L;
        String human = message;
        String file = "";
        if ("downloading".equals(phase) || "downloading_unknown".equals(phase)) {
            file = DownloadMessages.file(message);
            // Speed is an exponential average: instant = bytes*1000/ms. For example, 2,000,000
            // bytes over 1000 ms is 2,000,000 B/s; with a prior 1,000,000 that gives 0.8*1,000,000
            // + 0.2*2,000,000 = 1,200,000. A counter that went backwards skips the sample.
            if (sampleTime > 0L && done >= sampleDone && now > sampleTime) {
                double instant = ((double) (done - sampleDone) * 1000D)
                        / (now - sampleTime);
                speed = speed > 0D ? speed * .8D + instant * .2D : instant;
            }
            sampleTime = now;
            sampleDone = done;
            // ETA is given only with a known total and over 1024 B/s. For example, 6,000,000 bytes
            // left at 1,200,000 B/s gives 5 s. Otherwise it stays -1.
            if (total > 0L && speed > 1024D)
                eta = (long) Math.ceil(Math.max(0L, total - done) / speed);
            String prefix = "downloading_unknown".equals(phase)
                    ? "Size unavailable - unpacking " : "Downloading ";
            human = prefix + file;
        } else if ("checking".equals(phase) || "verifying".equals(phase)) {
            file = DownloadMessages.file(message);
            // Clearing the baseline keeps the next download sample from spanning the time spent
            // checking.
            sampleTime = 0L;
            human = file;
        } else if ("installing".equals(phase)) {
            file = DownloadMessages.file(message);
            sampleTime = 0L;
        }
        // Every publish rewrites all keys; apply writes them asynchronously.
        getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE).edit()
                .putString("phase", phase).putLong("done", done)
                .putLong("total", total).putInt("files_done", completedFiles)
                .putInt("files_total", totalFiles).putString("current_file", file)
                .putLong("eta_seconds", eta).putLong("bytes_per_second", (long) speed)
                .putString("message", human).putString("state", state).apply();
        getSystemService(NotificationManager.class)
                .notify(7301, notification(human, done, total, "running".equals(state)));
    }

    /**
     * The percent is done*100/total, so 250 of 1000 gives 25. A total of 0 or less shows an
     * indeterminate bar. The Pause action appears only while the notification is active.
     */
    private Notification notification(String text, long done, long total, boolean active) {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, GameInstallerActivity.class), PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "wrathrt_download").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("WoW Imito").setContentText(ImitoLanguage.text(this, text))
                .setContentIntent(openIntent).setOnlyAlertOnce(true).setOngoing(active);
        if (active) {
            builder.setProgress(100, total > 0 ? (int) (done * 100D / total) : 0,
                    total <= 0);
            PendingIntent pause = PendingIntent.getBroadcast(this, 1, new Intent(this,
                    DownloadPauseReceiver.class).setAction("com.caltania.wowmobile.PAUSE_DOWNLOAD"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.ic_media_pause,
                    ImitoLanguage.label(this, "Pause"), pause);
        }
        return builder.build();
    }

    /**
     * Messages that are missing, longer than 240 characters, or contain "http", "/storage/" or
     * "/data/" are replaced with a generic text.
     */
    private static String safePublicError(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.length() > 240
                || message.contains("http") || message.contains("/storage/")
                || message.contains("/data/"))
            return "Download interrupted. Check the connection and storage, then tap Resume.";
        return message;
    }

    /**
     * Cancels and interrupts the worker; its finally block still posts the usual cleanup.
     */
    @Override
    public void onDestroy() {
        cancelled.set(true);
        if (worker != null && worker.isAlive()) worker.interrupt();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
