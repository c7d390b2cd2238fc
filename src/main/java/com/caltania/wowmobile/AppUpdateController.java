/*
 * Runs the app's self-update flow, persisting its progress in the "app-updates" preferences so a
 * restarted activity resumes where it stopped. A feed check on a shared single-thread executor
 * yields an offer; poll(), run on the main thread by a one-second tick, turns the current state
 * into dialogs, DownloadManager transfers, verification and installation. A download is either the
 * full APK or a patch rebuilt against the installed APK, and installation goes through the system
 * installer intent or an AppUpdateInstaller session. The operation counter invalidates stale
 * background work. Callers must forward lifecycle events to checkAtStartup, resume, pause and
 * dispose, and installer results to installerResult.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class AppUpdateController {
    /**
     * Static, so every controller instance shares one check and its result; a recreated activity
     * subscribes again in checkAtStartup instead of fetching again.
     */
    private static final AppUpdateCheck<AppUpdateRelease> startupCheck = new AppUpdateCheck<>();
    /**
     * One shared worker thread runs feed fetches, hashing, patching, session preparation and
     * cleanup strictly one after another in submission order, and fallback() depends on that
     * order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Carries the wait before the next feed attempt from fetchUpdate to startupCheck.failed, so
     * throttling responses can lengthen the retry delay.
     */
    private static final class FeedRetry extends IOException {
        final long delay;

        FeedRetry(long delay) {
            super("Update feed unavailable.");
            this.delay = delay;
        }
    }

    /**
     * Both runnables are held in fields so that removeCallbacks matches the same instance, which
     * keeps at most one tick and one retry queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::poll;
    private final Runnable retryCheck = () -> {
        if (this.visible && !this.destroyed) startUpdateCheck();
    };
    private final Activity activity;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final BooleanSupplier canPresent;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * pending is the release being downloaded, verified or installed and mirrors the "pending"
     * preference; delta is the chosen patch, or null for a full APK download.
     */
    private AppUpdateRelease pending;
    private AppUpdateDelta delta;
    /**
     * offer waits to be shown by poll(); verified is set only after verify() has checked the file
     * on disk, and it is never persisted, so a restart verifies again.
     */
    private AppUpdateRelease offer;
    private AppUpdateRelease verified;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    private AlertDialog offerDialog;
    private AlertDialog installDialog;
    private AppUpdateCheck<AppUpdateRelease>.Subscription checkSubscription;
    /**
     * deferred stops poll() from pushing the install, installerLaunched stops it from launching
     * the installer twice before resume(), and progressHidden keeps a user-hidden progress dialog
     * closed.
     */
    private boolean visible, verifying, deferred, permissionRequested, progressHidden, installerLaunched;
    private boolean awaitingInstaller, automaticPreparing;
    /**
     * Volatile because background tasks read or write these fields while poll() reads them on the
     * main thread to show the worker's message and percentage.
     */
    private volatile boolean destroyed;
    /**
     * Each background task records this value when it starts; any increment (dispose, discard,
     * cancelAutomaticInstall) makes cancelled(mark) true, so its results are dropped.
     */
    private volatile int operation;
    private volatile String workMessage = "Checking update...";
    private volatile int workProgress = -1;
    /**
     * The startup offer being downloaded; it is acknowledged once the download is enqueued, or
     * when the download is cancelled or fails, so it is not offered again.
     */
    private AppUpdateRelease preparingOffer;

    public AppUpdateController(Activity activity, Supplier<AlertDialog.Builder> dialogs,
                               BooleanSupplier canPresent) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.canPresent = canPresent;
        prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // Installer session state is recovered and reconciled before anything below reads it; a
        // session that reports completion for the version code passed here is then cleared.
        AppUpdateInstaller.recoverUncommitted(activity);
        AppUpdateInstaller.reconcile(activity);
        if (AppUpdateInstaller.completedForVersion(activity, 202L))
            AppUpdateInstaller.cancel(activity);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // Restores the persisted release; if it is no longer newer than the fixed version name
            // and code given to newerThan, it is dropped along with the stored install
            // diagnostics.
            pending = AppUpdateRelease.manifest(new JSONObject(prefs.getString("pending", "{}")),
                    "pub.wowimito");
            if (pending.newerThan("1.5.22", 202L)) {
                // A patch record that fails to parse discards the whole pending update, not just
                // the patch.
                if (prefs.contains("delta")) try {
                    delta = new AppUpdateDelta(new JSONObject(prefs.getString("delta", "{}")), pending);
                } catch (Exception e) { discard(); }
            } else {
                prefs.edit().remove("last_install_version").remove("last_install_result")
                        .remove("last_install_code").apply();
                discard();
            }
        } catch (Exception e) {
            // Reached when the stored manifest cannot be restored; discard() runs only if a record
            // was actually stored, so a fresh install with no key skips it.
            if (prefs.contains("pending")) discard();
        }
        // When a verified file already exists, the user is asked before installing if updates are
        // manual, the user deferred, or an installer had been launched before the restart.
        awaitingInstaller = pending != null && prefs.getBoolean("ready", false)
                && (!automatic() || prefs.getBoolean("install_deferred", false)
                || prefs.getBoolean("install_started", false));
        cleanupAsync();
    }

    /**
     * Subscribes once per controller. Results and failures are moved to the main thread through
     * ui(); a result is shown only while the check still reports it pending. With restored true no
     * new check starts, and the shared check's state is reused instead.
     */
    public void checkAtStartup(boolean restored) {
        if (checkSubscription == null) {
            checkSubscription = startupCheck.observe(release -> ui(() -> {
                if (startupCheck.isPending(release)) {
                    offer = release;
                    poll();
                }
            }), () -> ui(this::scheduleCheckRetry));
        }
        if (!restored) startUpdateCheck();
    }

    private void startUpdateCheck() {
        long now = SystemClock.elapsedRealtime();
        // begin() decides whether a check may start now, so repeated calls do not send overlapping
        // requests.
        if (!startupCheck.begin(now)) return;
        // The preferences are handed over as a local so the static fetch touches no controller
        // state from the worker thread.
        SharedPreferences store = prefs;
        executor.execute(() -> {
            AppUpdateRelease release;
            try {
                release = fetchUpdate(store);
            } catch (Exception error) {
                startupCheck.failed(SystemClock.elapsedRealtime(),
                        error instanceof FeedRetry ? ((FeedRetry) error).delay : 0L);
                return;
            }
            startupCheck.complete(release);
        });
    }

    /**
     * Makes a conditional GET against the feed. A 404 or 410 means no update, 304 reuses the
     * cached JSON, 200 refreshes the cache and its ETag, and any other code throws FeedRetry.
     * Returns a release only when it is newer than the fixed version; otherwise it returns null.
     */
    private static AppUpdateRelease fetchUpdate(SharedPreferences store) throws Exception {
        URL url = AppUpdateSource.feed();
        if (url == null) return null;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(3000);
            // Redirects are not followed, so a redirect status counts as a failure and goes
            // through the retry path.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/vnd.github+json, application/json");
            connection.setRequestProperty("User-Agent",
                    "WoW-Imito/1.5.22");
            String cachedETag = store.getString("feed_etag", "");
            // The ETag is sent only when both the ETag and the feed JSON were stored by an earlier
            // 200, so a 304 always has cached JSON to fall back on.
            if (!cachedETag.isEmpty()) connection.setRequestProperty("If-None-Match", cachedETag);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
                return null;
            if (code != HttpURLConnection.HTTP_NOT_MODIFIED
                    && code != HttpURLConnection.HTTP_OK) {
                long retryAfter = GameReportDelivery.retryAfter(
                        connection.getHeaderField("Retry-After"), System.currentTimeMillis());
                // 403 and 429 wait at least a minute; for example, a Retry-After that yields 5000
                // ms on a 429 becomes 60000 ms.
                if (code == HttpURLConnection.HTTP_FORBIDDEN
                        || code == 429)
                    retryAfter = Math.max(60_000L, retryAfter);
                throw new FeedRetry(retryAfter);
            }
            String json;
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                json = store.getString("feed_json", "");
            } else {
                try (InputStream input = connection.getInputStream()) {
                    // 1 << 20 caps the feed body at 1 MiB; larger responses fail instead of
                    // filling memory.
                    json = readBounded(input, 1 << 20);
                }
            }
            AppUpdateRelease candidate;
            try {
                candidate = AppUpdateSource.parse(new JSONObject(json));
            } catch (Exception parsingError) {
                // Cached JSON that no longer parses is cleared with its ETag, so the next request
                // is unconditional and returns a full body.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
                    store.edit().remove("feed_json").remove("feed_etag").apply();
                throw parsingError;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                String entityTag = connection.getHeaderField("ETag");
                store.edit().putString("feed_json", json)
                        .putString("feed_etag", entityTag != null ? entityTag : "")
                        .apply();
            }
            return candidate != null && candidate.newerThan("1.5.22",
                    202L) ? candidate : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The retry is rescheduled from the check's own clock; a negative delay means no retry is due,
     * and nothing is posted while paused or unsubscribed.
     */
    private void scheduleCheckRetry() {
        handler.removeCallbacks(retryCheck);
        long delay = startupCheck.retryDelay(SystemClock.elapsedRealtime());
        if (visible && checkSubscription != null && delay >= 0)
            handler.postDelayed(retryCheck, delay);
    }

    /**
     * Clearing installerLaunched lets poll() relaunch the installer after returning from it or
     * from the settings screen, and clearing progressHidden makes a hidden progress dialog
     * reappear.
     */
    public void resume() {
        visible = true;
        installerLaunched = false;
        progressHidden = false;
        scheduleCheckRetry();
        poll();
    }

    /**
     * Stops both timers; work already on the executor continues, and its results are still applied
     * through ui() while the activity is alive.
     */
    public void pause() {
        visible = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(retryCheck);
    }

    /**
     * Incrementing operation makes every in-flight background task discard its result; the dialogs
     * are then closed without touching persisted state, so a later controller resumes the update.
     */
    public void dispose() {
        destroyed = true;
        if (checkSubscription != null) {
            checkSubscription.close();
            checkSubscription = null;
        }
        operation++;
        pause();
        dismissProgress();
        dismissInstalling();
        if (offerDialog != null) offerDialog.dismiss();
    }

    public boolean automatic() {
        return prefs.getBoolean("automatic", false);
    }

    public void setAutomatic(boolean enabled) {
        prefs.edit().putBoolean("automatic", enabled).apply();
        laterTick();
    }

    /**
     * Blocks launching while an automatic install is being prepared or an installer session is
     * tracked.
     */
    public boolean blocksGameLaunch() {
        return automaticPreparing || AppUpdateInstaller.tracked(activity);
    }

    /**
     * A successful session either matches the fixed version code, so the leftover state is
     * discarded, or belongs to another version, in which case the activity is finished.
     */
    public void showInstallationStatus() {
        if (!visible || destroyed || activity.isFinishing() || !blocksGameLaunch()) return;
        if ("success".equals(AppUpdateInstaller.state(activity))) {
            if (AppUpdateInstaller.completedForVersion(activity, 202L)) discard();
            else activity.finish();
            return;
        }
        showInstalling();
        laterTick();
    }

    private boolean hasWork() {
        return pending != null || offer != null || blocksGameLaunch();
    }

    /**
     * Every background result reaches the UI this way, and it is dropped once the controller or
     * activity is gone.
     */
    private void ui(Runnable action) {
        handler.post(() -> {
            if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private boolean present() {
        return visible && !destroyed && !activity.isFinishing() && canPresent.getAsBoolean();
    }

    /**
     * Removing first keeps a single pending tick, so many calls within a second still produce one
     * poll.
     */
    private void laterTick() {
        handler.removeCallbacks(tick);
        if (visible && !destroyed) handler.postDelayed(tick, 1000);
    }

    /**
     * Main state machine, run on every tick and after each state change. Installer sessions come
     * first, then a pending download or its verification and installation, then a new offer. Each
     * branch either reschedules itself or waits for a dialog callback.
     */
    private void poll() {
        handler.removeCallbacks(tick);
        // && binds before ||, so a deferred update stops polling unless an install session still
        // needs watching.
        if (!visible || destroyed || deferred && !blocksGameLaunch()) return;
        if (!present()) {
            if (hasWork()) laterTick();
            return;
        }
        // Without window focus some other window is in front; the controller waits unless one of
        // its own progress or install dialogs holds the focus.
        if (!activity.hasWindowFocus()
                && !(progressDialog != null && progressDialog.isShowing())
                && !(installDialog != null && installDialog.isShowing())) {
            if (hasWork()) laterTick();
            return;
        }
        // The automatic-install handler takes over poll() whenever it returns true, and a deferred
        // update goes no further.
        if (pollAutomaticInstall() || deferred) return;
        if (pending != null) {
            if (verified == null) {
                showProgress();
                if (verifying) {
                    // While background work runs, the progress dialog shows the worker's volatile
                    // message and percentage; -1 selects the indeterminate bar.
                    ImitoLanguage.set(progressText, workMessage);
                    progressBar.setIndeterminate(workProgress < 0);
                    if (workProgress >= 0) progressBar.setProgress(workProgress);
                    laterTick();
                    return;
                }
                // "ready" persists a completed download or rebuild, so after a restart the file is
                // checked again instead of downloaded again.
                if (prefs.getBoolean("ready", false)) {
                    verify();
                    return;
                }
                boolean done = false;
                // With no stored id the query uses -1, finds no row, and counts as a removed
                // download.
                long id = prefs.getLong("download", -1);
                try (Cursor query = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                    if (query != null && query.moveToFirst()) {
                        int status = query.getInt(query.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS));
                        long transferredBytes = query.getLong(query.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // A failed or removed download throws into the catch below: a patch
                        // transfer falls back to the full APK, and a full transfer ends with a
                        // failure dialog.
                        if (status == DownloadManager.STATUS_FAILED)
                            throw new IOException("Download failed.");
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            verify();
                            done = true;
                        } else {
                            progressBar.setIndeterminate(transferredBytes <= 0);
                            // Progress uses the size of the file actually being transferred; for
                            // example, 30 MiB of a 60 MiB patch gives 50, max(1, ...) prevents
                            // division by zero, and min caps the value at 100.
                            long expectedBytes = delta == null ? pending.bytes : delta.bytes;
                            progressBar.setProgress((int) Math.min(100,
                                    transferredBytes * 100 / Math.max(1, expectedBytes)));
                            ImitoLanguage.set(progressText, status == DownloadManager.STATUS_PAUSED
                                    ? "Waiting for connection..."
                                    : String.format(Locale.US, "%.1f / %.1f MB",
                                    transferredBytes / (1024.0 * 1024.0),
                                    expectedBytes / (1024.0 * 1024.0)));
                        }
                    } else throw new IOException("Download was removed.");
                } catch (Exception error) {
                    if (delta != null) fallback();
                    else failed("Could not download the update. Check your connection and storage, then try again.");
                    return;
                }
                if (!done) laterTick();
                return;
            }
            // The user confirms before installing; both "Later" and cancelling the dialog defer
            // it, which also stops polling.
            if (awaitingInstaller) {
                awaitingInstaller = false;
                installerLaunched = true;
                offerDialog = dialogs.get()
                        .setTitle("Install update").setMessage("The downloaded update is ready.")
                        .setPositiveButton("Install", (dialog, which) -> {
                            prefs.edit().remove("install_deferred").apply();
                            installerLaunched = false;
                            install();
                        })
                        .setNegativeButton("Later", (dialog, which) -> deferInstall())
                        .setOnCancelListener(dialog -> deferInstall()).show();
                return;
            }
            // Reaching this point means the file is verified; installerLaunched ensures the
            // installer opens once per visible session.
            if (!installerLaunched) install();
            return;
        }
        // An offer that the shared check no longer reports pending, for example one acknowledged
        // in another instance, is dropped.
        if (offer != null && !startupCheck.isPending(offer)) offer = null;
        if (offer != null && (offerDialog == null || !offerDialog.isShowing())) {
            AppUpdateRelease release = offer;
            offer = null;
            // Automatic mode downloads without asking; otherwise a dialog with the highlighted
            // version and a patch notes link is shown.
            if (automatic()) download(release);
            else {
                String announcement = ImitoLanguage.format(activity,
                        "New version %s is available", release.version);
                SpannableString message = new SpannableString(
                        announcement + "\n\n" + ImitoLanguage.label(activity, "Patch notes"));
                // The version is found inside the localized announcement, so the colour and bold
                // spans cover only the version text whatever the language.
                int versionStart = announcement.indexOf(release.version);
                message.setSpan(new ForegroundColorSpan(0xffffd36b), versionStart,
                        versionStart + release.version.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setSpan(new StyleSpan(Typeface.BOLD), versionStart,
                        versionStart + release.version.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(release.patchNotesUrl())));
                        } catch (ActivityNotFoundException error) {
                            Toast.makeText(activity, ImitoLanguage.label(activity,
                                    "No browser is available."), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(0xff7edbe6);
                        paint.setUnderlineText(true);
                    }
                }, announcement.length() + 2, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                offerDialog = dialogs.get().setTitle("WoW Imito update").setMessage(message)
                        .setPositiveButton("Download now", (dialog, which) -> download(release))
                        .setNegativeButton("Later", (dialog, which) ->
                                startupCheck.acknowledge(release))
                        .setOnCancelListener(dialog -> startupCheck.acknowledge(release)).show();
                // The message view needs LinkMovementMethod, or the ClickableSpan never receives
                // taps.
                TextView detail = offerDialog.findViewById(android.R.id.message);
                if (detail != null)
                    detail.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * The name combines the version with the first 16 hex digits of the hash, so the same release
     * always maps to one file; cleanupAsync relies on this to tell owned files from leftovers.
     */
    private File apk(AppUpdateRelease release) throws IOException {
        File directory = activity.getExternalFilesDir("app-updates");
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
            throw new IOException("Storage is unavailable.");
        return new File(directory, "update-" + release.version + "-"
                + release.sha256.substring(0, 16) + ".apk");
    }

    /**
     * Starts a new download. discard() may refuse, and then nothing starts. In the background it
     * optionally fetches the verified patch index and picks a patch only when the installed APK
     * can serve as the base. Any error there selects the full APK. The result reaches enqueue()
     * only if no newer operation has begun.
     */
    private void download(AppUpdateRelease release) {
        if (!discard()) return;
        preparingOffer = startupCheck.isPending(release) ? release : null;
        deferred = false;
        pending = release;
        verifying = true;
        workMessage = "Preparing update...";
        workProgress = -1;
        int mark = operation;
        showProgress();
        laterTick();
        executor.execute(() -> {
            AppUpdateRelease selected = release;
            AppUpdateDelta chosen = null;
            try {
                if (release.deltaIndexUrl != null) try {
                    selected = release.withDeltaIndex(fetchIndex(release));
                } catch (Exception ignored) {
                    // Without the patch index the release is used as published.
                }
                PackageInfo installed = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                File currentApk = new File(activity.getApplicationInfo().sourceDir);
                Set<String> signers = signers(installed);
                boolean baseProvisioned = false;
                // Only a single-APK install can be patched; the quick checks (version code, file
                // size, signer) run before the costly hash of the installed APK, which runs only
                // when some patch could match.
                if (activity.getApplicationInfo().splitSourceDirs == null)
                    for (AppUpdateDelta candidate : selected.deltas)
                        if (candidate.baseCode == installed.getLongVersionCode()
                                && candidate.baseBytes == currentApk.length()
                                && signers.contains(candidate.signerSha256)) baseProvisioned = true;
                if (baseProvisioned)
                    chosen = AppUpdateDelta.select(selected.deltas, installed.getLongVersionCode(),
                            currentApk.length(), AppUpdatePatch.hash(currentApk,
                                    () -> cancelled(mark)), signers);
            } catch (Exception ignored) {
                chosen = null;
            }
            AppUpdateRelease ready = selected;
            AppUpdateDelta transfer = chosen;
            ui(() -> {
                if (!cancelled(mark)) {
                    verifying = false;
                    enqueue(ready, transfer);
                }
            });
        });
    }

    private boolean cancelled(int mark) {
        return destroyed || mark != operation;
    }

    /**
     * Patch files share the APK directory and are named by their own hash, so cleanupAsync can
     * keep or delete them by name.
     */
    private File patch(AppUpdateDelta selected) throws IOException {
        return new File(apk(pending).getParentFile(), "patch-" + selected.sha256 + ".imdelta");
    }

    /**
     * Persists the release, then enqueues the transfer. Every failure ends in failed(), and an
     * IOException passes its own message to the dialog.
     */
    private void enqueue(AppUpdateRelease release, AppUpdateDelta selected) {
        try {
            pending = release;
            delta = selected;
            verified = null;
            permissionRequested = false;
            File target = selected == null ? apk(release) : patch(selected);
            // Reserves twice the APK size plus 256 MiB plus any patch; for example, a 100 MiB
            // release with a 20 MiB patch needs 476 MiB free.
            long reserve = release.bytes * 2 + (256L << 20)
                    + (selected == null ? 0 : selected.bytes);
            if (target.getParentFile().getUsableSpace() < reserve)
                throw new IOException("Free more internal storage before downloading this update.");
            if (target.exists() && !target.delete())
                throw new IOException("Could not prepare update storage.");
            // commit() writes synchronously, so the pending record exists on disk before the
            // transfer is enqueued and a restart can find it.
            SharedPreferences.Editor edit = prefs.edit().putString("pending", release.json().toString())
                    .remove("download").remove("ready");
            if (selected == null) edit.remove("delta");
            else edit.putString("delta", selected.json().toString());
            if (!edit.commit()) throw new IOException("Could not save update progress.");
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse((selected == null ? release.url : selected.url).toString()))
                    .setTitle("WoW Imito " + release.version)
                    .setDescription(ImitoLanguage.label(activity, "App update"))
                    .setMimeType(selected == null ? "application/vnd.android.package-archive" : "application/octet-stream")
                    .setAllowedOverMetered(true).setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(activity, "app-updates", target.getName());
            long id = downloads.enqueue(request);
            // If the id cannot be saved, the transfer is removed, since the controller could
            // otherwise never track or clean it up.
            if (!prefs.edit().putLong("download", id).commit()) {
                downloads.remove(id);
                throw new IOException("Could not save update progress.");
            }
            startupCheck.acknowledge(preparingOffer);
            preparingOffer = null;
            poll();
        } catch (Exception error) {
            failed(error instanceof IOException ? error.getMessage() : "Could not start the app download.");
        }
    }

    /**
     * The dialog is built once per download and reused. "Hide" relies on the default dismissal,
     * and the dismiss listener then records that the user hid it.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (!progressHidden && !progressDialog.isShowing()) progressDialog.show();
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        progressText = new TextView(activity);
        progressText.setTextColor(0xffffd36b);
        progressText.setTextSize(18);
        layout.addView(progressText);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar);
        progressDialog = dialogs.get().setTitle("Downloading " + pending.version).setView(layout)
                .setNegativeButton("Cancel", (dialog, which) -> cancelDownload())
                .setNeutralButton("Hide", (dialog, which) -> {}).create();
        progressDialog.setOnDismissListener(dialog -> {
            // Only dismissals while visible count as hidden; resume() clears the flag, so the
            // dialog returns next time.
            if (visible) progressHidden = true;
        });
        if (!progressHidden) progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // The listener is removed first, so closing the dialog from code does not mark it
            // hidden for the next download.
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressHidden = false;
    }

    /**
     * Runs once at a time. A patch download is first rebuilt into a full APK; the file then has to
     * match the release's size and SHA-256. After that its package name, version, minimum SDK and
     * debuggable flag are checked, and its signers must be identical to the installed app's.
     * Success persists "ready"; a failed patch falls back to the full download.
     */
    private void verify() {
        if (verifying) return;
        verifying = true;
        AppUpdateRelease release = pending;
        AppUpdateDelta selected = delta;
        int mark = operation;
        workMessage = selected == null ? "Checking update..." : "Preparing update...";
        workProgress = -1;
        laterTick();
        executor.execute(() -> {
            try {
                File finalFile = apk(release);
                if (selected != null && !prefs.getBoolean("ready", false)) {
                    // Rebuild the full APK from the installed one and the downloaded patch.
                    File building = new File(finalFile.getPath() + ".building");
                    Files.deleteIfExists(building.toPath());
                    File currentApk = new File(activity.getApplicationInfo().sourceDir);
                    File patchFile = patch(selected);
                    AppUpdatePatch.apply(currentApk, patchFile, building, release, selected,
                            () -> cancelled(mark),
                            written -> workProgress = (int) (written * 100 / release.bytes));
                    if (cancelled(mark)) {
                        Files.deleteIfExists(building.toPath());
                        return;
                    }
                    Files.move(building.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                workMessage = "Checking update...";
                workProgress = -1;
                if (finalFile.length() != release.bytes
                        || !release.sha256.equals(AppUpdatePatch.hash(finalFile,
                        () -> cancelled(mark))))
                    throw new IOException("The update download is incomplete or damaged.");
                PackageManager packages = activity.getPackageManager();
                PackageInfo current = packages.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo archive = packages.getPackageArchiveInfo(finalFile.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                ApplicationInfo application = archive == null ? null : archive.applicationInfo;
                // The archive must have a strictly higher version code than the installed app, and
                // the exact release code when one is given; an empty signer set is rejected even
                // when both sets are empty.
                if (archive == null
                        || !activity.getPackageName().equals(archive.packageName)
                        || archive.getLongVersionCode() <= current.getLongVersionCode()
                        || !release.version.equals(archive.versionName)
                        || release.versionCode > 0
                        && archive.getLongVersionCode() != release.versionCode
                        || application == null
                        || application.minSdkVersion > Build.VERSION.SDK_INT
                        || (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        || !signers(current).equals(signers(archive))
                        || signers(archive).isEmpty())
                    throw new IOException("This APK is not a compatible signed update for this app.");
                ui(() -> {
                    // The result applies only if the same release is still pending and no newer
                    // operation has begun.
                    if (cancelled(mark) || pending != release) return;
                    if (!prefs.edit().putBoolean("ready", true).commit()) {
                        failed("Could not save update progress.");
                        return;
                    }
                    // Once a rebuilt APK is ready, the patch transfer and its file are no longer
                    // owned, so they are removed and cleaned up.
                    if (selected != null) {
                        long id = prefs.getLong("download", -1);
                        if (id >= 0) try { downloads.remove(id); } catch (RuntimeException ignored) {}
                        prefs.edit().remove("download").apply();
                        cleanupAsync();
                    }
                    verifying = false;
                    verified = release;
                    dismissProgress();
                    if (present()) poll();
                });
            } catch (Exception error) {
                ui(() -> {
                    if (!cancelled(mark) && pending == release) {
                        verifying = false;
                        if (selected != null) fallback();
                        else failed("The update could not be verified. Please download it again.");
                    }
                });
            }
        });
    }

    /**
     * Switches to a full APK download of the same release. Posting through the single-thread
     * executor means the cleanup queued by discard() runs before the new transfer exists, so it
     * cannot remove that transfer.
     */
    private void fallback() {
        AppUpdateRelease release = pending;
        if (!discard() || release == null) return;
        pending = release;
        verifying = true;
        workMessage = "Downloading full update...";
        workProgress = -1;
        int mark = operation;
        showProgress();
        laterTick();
        executor.execute(() -> ui(() -> {
            if (!cancelled(mark)) {
                verifying = false;
                enqueue(release, null);
            }
        }));
    }

    /**
     * Install entry point. An active session only shows its status. Missing install permission
     * sends the user to settings once, then asks again on the next attempt. Automatic mode uses a
     * session unless an earlier failure switched to the manual path. Otherwise the system
     * installer intent is launched, and its result comes back through installerResult.
     */
    private void install() {
        if (!present() || verified == null || installerLaunched) return;
        if (AppUpdateInstaller.tracked(activity)) {
            showInstalling();
            laterTick();
            return;
        }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // The second attempt without permission shows a dialog whose "Allow" calls
                // install() again, and because the flag is now cleared that call opens settings
                // again.
                if (permissionRequested) {
                    permissionRequested = false;
                    dialogs.get().setTitle("Install update")
                            .setMessage("Allow WoW Imito to install updates in Android settings.")
                            .setPositiveButton("Allow", (dialog, which) -> install())
                            .setNegativeButton("Later", (dialog, which) -> deferInstall())
                            .setOnCancelListener(dialog -> deferInstall()).show();
                    return;
                }
                permissionRequested = true;
                installerLaunched = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            if (automatic() && !prefs.getBoolean("automatic_manual_install", false)) {
                installAutomatically();
                return;
            }
            // The FileProvider URI with a read grant and ClipData lets the installer read the
            // private file.
            Uri packageUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".FileProvider", apk(verified));
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(packageUri, "application/vnd.android.package-archive")
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("WoW Imito update", packageUri));
            // install_started is committed before launch, so after a restart the constructor asks
            // before reinstalling instead of opening the installer again silently.
            if (!prefs.edit().putBoolean("install_started", true)
                    .remove("install_deferred").commit())
                throw new IOException("Could not save installation progress.");
            installerLaunched = true;
            awaitingInstaller = true;
            AppUpdateRelaunch.arm(activity, verified.versionCode);
            // The relaunch is armed with the expected version code before the installer opens;
            // every failure path cancels it.
            activity.startActivityForResult(install, 4131);
        } catch (Exception error) {
            AppUpdateRelaunch.cancel(activity);
            automaticPreparing = false;
            installerLaunched = false;
            dismissInstalling();
            dialogs.get().setTitle("App update").setMessage("Could not open the Android installer.")
                    .setPositiveButton("Close", (dialog, which) -> deferInstall()).show();
        }
    }

    /**
     * The positive button's listener is replaced after show(), because the builder's listener
     * would close the dialog; this way "Cancel update" keeps it open while cancelling. Message and
     * label are refreshed on every call to reflect a pending cancellation.
     */
    private void showInstalling() {
        if (installDialog == null) {
            installDialog = dialogs.get()
                    .setTitle("Installing update")
                    .setMessage("Android is preparing the update. WoW Imito will close when it is installed.")
                    .setPositiveButton("Cancel update", null)
                    .setNegativeButton("Close app", (dialog, which) -> activity.finish())
                    .setCancelable(false).create();
        }
        if (!installDialog.isShowing()) {
            installDialog.show();
            installDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> cancelAutomaticInstall());
        }
        boolean cancellationPending = "cancel_requested".equals(AppUpdateInstaller.state(activity));
        installDialog.setMessage(ImitoLanguage.label(activity, cancellationPending
                ? "Android is cancelling the update. You can close WoW Imito."
                : "Android is preparing the update. WoW Imito will close when it is installed."));
        ImitoLanguage.set(installDialog.getButton(AlertDialog.BUTTON_POSITIVE),
                cancellationPending ? "Retry cancellation" : "Cancel update");
    }

    private void dismissInstalling() {
        if (installDialog != null) {
            installDialog.dismiss();
            installDialog = null;
        }
    }

    /**
     * Asks to stop an automatic install. A session that already succeeded is handled as in
     * showInstallationStatus. Otherwise the preparation is invalidated and the install marked
     * deferred. If the session can be cancelled at once, the controller returns to waiting for
     * confirmation; otherwise a cancellation is requested and the tick keeps polling its state.
     */
    private void cancelAutomaticInstall() {
        AppUpdateRelaunch.cancel(activity);
        if ("success".equals(AppUpdateInstaller.state(activity))) {
            if (AppUpdateInstaller.completedForVersion(activity, 202L)) discard();
            else activity.finish();
            return;
        }
        operation++;
        automaticPreparing = false;
        prefs.edit().putBoolean("install_deferred", true).apply();
        if (AppUpdateInstaller.cancel(activity)) {
            installerLaunched = false;
            awaitingInstaller = true;
            deferred = true;
            dismissInstalling();
            return;
        }
        AppUpdateInstaller.requestCancellation(activity);
        deferred = false;
        showInstalling();
        laterTick();
    }

    /**
     * Prepares an install session on the worker from the verified APK, checked against its size
     * and hash, then commits it on the main thread. Every exit that does not commit cancels the
     * prepared ticket, so no session is left behind.
     */
    private void installAutomatically() throws IOException {
        AppUpdateRelease release = verified;
        File apk = apk(release);
        int mark = operation;
        installerLaunched = true;
        automaticPreparing = true;
        showInstalling();
        Context context = activity.getApplicationContext();
        executor.execute(() -> {
            AppUpdateInstaller.Ticket ticket = null;
            try {
                ticket = AppUpdateInstaller.prepare(context, apk, release.bytes,
                        release.sha256, () -> cancelled(mark));
                AppUpdateInstaller.Ticket prepared = ticket;
                if (cancelled(mark)) {
                    AppUpdateInstaller.cancel(context, prepared);
                    return;
                }
                ui(() -> {
                    if (cancelled(mark) || pending != release) {
                        AppUpdateInstaller.cancel(context, prepared);
                        return;
                    }
                    automaticPreparing = false;
                    // When the activity cannot show dialogs or automatic mode was turned off
                    // during preparation, the session is dropped and the update waits for the user
                    // again.
                    if (!present() || !automatic()) {
                        AppUpdateInstaller.cancel(context, prepared);
                        installerLaunched = false;
                        awaitingInstaller = !automatic() || prefs.getBoolean("install_deferred", false);
                        dismissInstalling();
                        if (visible) laterTick();
                        return;
                    }
                    try {
                        AppUpdateRelaunch.arm(context, release.versionCode);
                        AppUpdateInstaller.commit(context, prepared);
                        laterTick();
                    } catch (Exception error) {
                        // If the session cannot be cancelled after a failed commit, the next
                        // attempt is switched to the manual installer intent and cancellation is
                        // requested for the stuck session.
                        if (AppUpdateInstaller.cancel(context, prepared))
                            automaticInstallFailed(0);
                        else {
                            prefs.edit().putBoolean("install_deferred", true)
                                    .putBoolean("automatic_manual_install", true)
                                    .apply();
                            AppUpdateInstaller.requestCancellation(context);
                            showInstalling();
                            laterTick();
                        }
                    }
                });
            } catch (Exception error) {
                if (ticket != null) AppUpdateInstaller.cancel(context, ticket);
                ui(() -> {
                    if (!cancelled(mark)) automaticInstallFailed(0);
                });
            }
        });
    }

    /**
     * Returns true when installer-session handling owns this poll, so poll() stops there. A state
     * needing user confirmation is cancelled and switched to the manual installer. Success
     * finishes the activity unless it matches the fixed version code. A cancellation caused by
     * that switch returns false so poll() continues into install(). Failures open a dialog, and
     * any other tracked state keeps polling.
     */
    private boolean pollAutomaticInstall() {
        if (automaticPreparing) {
            showInstalling();
            laterTick();
            return true;
        }
        String state = AppUpdateInstaller.reconcile(activity);
        if ("".equals(state) && !AppUpdateInstaller.tracked(activity)) return false;
        if ("confirmation".equals(state)) {
            prefs.edit().putBoolean("automatic_manual_install", true).apply();
            AppUpdateInstaller.requestCancellation(activity);
            showInstalling();
            laterTick();
            return true;
        }
        if ("success".equals(state)) {
            if (AppUpdateInstaller.completedForVersion(activity, 202L)) {
                discard();
                return false;
            }
            dismissInstalling();
            activity.finish();
            return true;
        }
        boolean activeCancellation = "cancelled".equals(state);
        // Only a cancellation after the switch to the manual installer, without a user deferral,
        // continues into install(); any other cancellation defers the update.
        boolean manualConfirmationRequired = activeCancellation
                && pending != null && prefs.getBoolean("automatic_manual_install", false)
                && !prefs.getBoolean("install_deferred", false);
        if (activeCancellation) {
            // Until the tracked session is released, nothing is reset and polling continues.
            if (!AppUpdateInstaller.cancel(activity)) {
                laterTick();
                return true;
            }
            prefs.edit().remove("install_started").apply();
            installerLaunched = false;
            awaitingInstaller = !manualConfirmationRequired;
            deferred = !manualConfirmationRequired;
            dismissInstalling();
            if (!manualConfirmationRequired)
                prefs.edit().putBoolean("install_deferred", true).apply();
            return !manualConfirmationRequired;
        }
        if ("failed".equals(state)) {
            int status = AppUpdateInstaller.failure(activity);
            AppUpdateInstaller.cancel(activity);
            automaticInstallFailed(status);
            return true;
        }
        showInstalling();
        laterTick();
        return true;
    }

    /**
     * Leaves the verified file in place, switches future attempts to the manual installer and
     * defers. "Retry" clears verified and runs verify() again on the existing file instead of
     * downloading it again.
     */
    private void automaticInstallFailed(int status) {
        AppUpdateRelaunch.cancel(activity);
        automaticPreparing = false;
        installerLaunched = false;
        awaitingInstaller = true;
        deferred = true;
        dismissInstalling();
        prefs.edit().putBoolean("automatic_manual_install", true)
                .putBoolean("install_deferred", true)
                .remove("install_started").apply();
        String reason = status == PackageInstaller.STATUS_FAILURE_STORAGE
                ? "Android needs more free internal storage to install this update."
                : "Android could not install the update automatically.";
        AlertDialog.Builder builder = dialogs.get().setTitle("Update not installed")
                .setMessage(reason + "\n\nKeep the current app installed to preserve your settings.");
        if (pending != null && pending.newerThan("1.5.22",
                202L))
            builder.setPositiveButton("Retry", (dialog, which) -> {
                prefs.edit().remove("install_deferred").apply();
                deferred = false;
                awaitingInstaller = false;
                verified = null;
                verify();
            }).setNegativeButton("Later", null);
        else builder.setPositiveButton("Close", null);
        offerDialog = builder.show();
    }

    /**
     * Handles the result of the installer launch made in install(). OK discards the finished
     * update; a plain cancel only defers it. Any other result stores diagnostics and offers a
     * retry or a full download; for example, package code -4 selects the storage message and -7
     * the signing message.
     */
    public boolean installerResult(int request, int result, Intent data) {
        if (request != 4131) return false;
        if (result != Activity.RESULT_OK)
            AppUpdateRelaunch.cancel(activity);
        installerLaunched = false;
        awaitingInstaller = false;
        prefs.edit().remove("install_started").apply();
        if (result == Activity.RESULT_OK) {
            discard();
            return true;
        }
        deferred = true;
        prefs.edit().putBoolean("install_deferred", true).apply();
        // A user cancelling the installer gets no dialog; the update waits until they pick
        // "Install" again.
        if (result == Activity.RESULT_CANCELED) return true;
        int code = data == null ? 0
                : data.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
        String version = pending == null ? "" : pending.version;
        prefs.edit().putString("last_install_version", version)
                .putInt("last_install_result", result).putInt("last_install_code", code).apply();
        String reason = code == -4
                ? "Android needs more free internal storage to install this update."
                : code == -7
                ? "Android rejected the signing identity of this update."
                : "Android could not install the update.";
        String message = ImitoLanguage.label(activity, reason);
        if (code != 0)
            message += " (" + ImitoLanguage.format(activity, "Code %s", Integer.valueOf(code)) + ")";
        message += "\n\nKeep the current app installed to preserve your settings. You can retry or download the full update again.";
        String failure = message;
        // The dialog is posted, so it appears only after the activity is visible again and still
        // has a pending update.
        ui(() -> {
            if (!visible || pending == null) return;
            offerDialog = dialogs.get().setTitle("Update not installed").setMessage(failure)
                    .setPositiveButton("Retry", (dialog, which) -> {
                        prefs.edit().remove("install_deferred").apply();
                        deferred = false;
                        verified = null;
                        verify();
                    }).setNeutralButton("Download again", (dialog, which) -> {
                        deferred = false;
                        fallback();
                    }).setNegativeButton("Later", null).show();
        });
        return true;
    }

    /**
     * Formats the stored installer outcome for reports; it returns an empty string unless the
     * stored version has three dotted numeric parts, which also covers the "" stored when nothing
     * was pending.
     */
    public static String lastInstallFailure(Context context) {
        SharedPreferences store = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        String version = store.getString("last_install_version", "");
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return "";
        return "App update " + version + ": Android installer result="
                + store.getInt("last_install_result", 0)
                + ", package result=" + store.getInt("last_install_code", 0)
                + " (0 = not supplied).";
    }

    /**
     * Keeps the verified file and stops the automatic push; the "install_deferred" preference
     * carries the choice across restarts.
     */
    private void deferInstall() {
        deferred = true;
        awaitingInstaller = true;
        prefs.edit().putBoolean("install_deferred", true).apply();
    }

    /**
     * The offer is acknowledged only when discard() actually cleared the download.
     */
    private void cancelDownload() {
        AppUpdateRelease offered = preparingOffer;
        if (discard()) startupCheck.acknowledge(offered);
    }

    /**
     * Clears all update state and returns true, or returns false when it cannot. Incrementing
     * operation first invalidates every running background task. A succeeded session for another
     * version finishes the activity instead, and a session that cannot be cancelled yet is retried
     * on the next tick.
     */
    private boolean discard() {
        operation++;
        automaticPreparing = false;
        if ("success".equals(AppUpdateInstaller.state(activity))
                && !AppUpdateInstaller.completedForVersion(activity, 202L)) {
            activity.finish();
            return false;
        }
        if (!AppUpdateInstaller.cancel(activity)) {
            laterTick();
            return false;
        }
        dismissInstalling();
        long id = prefs.getLong("download", -1);
        if (id >= 0 && downloads != null) try {
            downloads.remove(id);
        } catch (RuntimeException ignored) {}
        pending = null;
        delta = null;
        verified = null;
        preparingOffer = null;
        verifying = false;
        awaitingInstaller = false;
        installerLaunched = false;
        // Every key that describes a download or install is removed together, so no partial record
        // is left for the constructor to restore.
        prefs.edit().remove("download").remove("pending").remove("delta")
                .remove("ready").remove("install_started")
                .remove("automatic_manual_install").remove("install_deferred").apply();
        dismissProgress();
        cleanupAsync();
        return true;
    }

    /**
     * Deletes leftover update files. Nothing is touched while an installer session is tracked. The
     * pending APK and, until the rebuild is ready, its patch are kept by name. Transfers in the
     * update directory with owned-looking names are removed, except the active one.
     * AppUpdateFiles.clean then receives the same keep list.
     */
    private void cleanupAsync() {
        if (AppUpdateInstaller.tracked(activity)) return;
        Set<String> owned = new HashSet<>();
        long active = prefs.getLong("download", -1);
        try {
            if (pending != null) {
                owned.add(apk(pending).getName());
                if (delta != null && !prefs.getBoolean("ready", false))
                    owned.add(patch(delta).getName());
            }
        } catch (IOException error) {
            return;
        }
        File directory = activity.getExternalFilesDir("app-updates");
        executor.execute(() -> {
            try {
                if (directory == null || AppUpdateInstaller.tracked(activity)) return;
                try (Cursor rows = downloads.query(new DownloadManager.Query())) {
                    while (rows != null && rows.moveToNext()) {
                        long id = rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                        String local = rows.getString(rows.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_LOCAL_URI));
                        if (id == active || local == null) continue;
                        Uri uri = Uri.parse(local);
                        if (!"file".equals(uri.getScheme())) continue;
                        File file = new File(uri.getPath());
                        // Canonical paths are compared so that different spellings of the same
                        // directory still match.
                        if (directory.getCanonicalFile().equals(file.getParentFile().getCanonicalFile())
                                && AppUpdateFiles.owned(file.getName())
                                && !owned.contains(file.getName()))
                            downloads.remove(id);
                    }
                }
                AppUpdateFiles.clean(directory, owned);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Fetches the patch index, following at most five redirects by hand, each target passed
     * through AppUpdateRelease.https. The body may not exceed the declared size, and its exact
     * length and SHA-256 must match the release; for example, with 4000 declared bytes, a 4001st
     * byte fails while reading and a 3999-byte body fails the check.
     */
    private static JSONObject fetchIndex(AppUpdateRelease release) throws Exception {
        URL url = release.deltaIndexUrl;
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect.");
                    url = AppUpdateRelease.https(new URL(url, location).toString());
                    continue;
                }
                if (code != 200) throw new IOException("No patch index.");
                byte[] index;
                try (InputStream stream = connection.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = stream.read(data)) != -1) {
                        if (buffer.size() + read > release.deltaIndexBytes)
                            throw new IOException("Patch index too large.");
                        buffer.write(data, 0, read);
                    }
                    index = buffer.toByteArray();
                }
                if (index.length != release.deltaIndexBytes || !hex(MessageDigest.getInstance("SHA-256")
                        .digest(index)).equals(release.deltaIndexSha256))
                    throw new IOException("Patch index checksum mismatch.");
                return new JSONObject(new String(index, StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many patch redirects.");
    }

    /**
     * pending and preparingOffer are captured before discard() clears them. If a dialog can be
     * shown, it offers a retry of the same release while it is still newer. Otherwise the offer is
     * queued again for a later poll if the check still reports it pending.
     */
    private void failed(String message) {
        AppUpdateRelease retry = pending;
        AppUpdateRelease recoverableOffer = preparingOffer;
        if (!discard()) return;
        if (present()) {
            startupCheck.acknowledge(recoverableOffer);
            AlertDialog.Builder builder = dialogs.get().setTitle("App update")
                    .setMessage(message == null ? "Could not update the app." : message);
            if (retry != null && retry.newerThan("1.5.22", 202L))
                builder.setPositiveButton("Retry", (dialog, which) -> download(retry))
                        .setNegativeButton("Later", null);
            else builder.setPositiveButton("Close", null);
            offerDialog = builder.show();
        } else if (startupCheck.isPending(recoverableOffer)) {
            offer = recoverableOffer;
        }
    }

    /**
     * Hashes each APK content signer certificate with SHA-256 into a set, so comparisons ignore
     * order; missing signing info gives an empty set, which verify() rejects.
     */
    private static Set<String> signers(PackageInfo packageInfo) throws Exception {
        Set<String> result = new HashSet<>();
        SigningInfo info = packageInfo.signingInfo;
        if (info != null) for (Signature signature : info.getApkContentsSigners())
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // value & 255 reads the byte as unsigned, so -1 becomes "ff" rather than a sign-extended
        // value.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    static String readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The limit is checked before each write, so a body of exactly the maximum is accepted
            // and one byte more fails.
            if (output.size() + read > maximum) throw new IOException("Update information too large.");
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
