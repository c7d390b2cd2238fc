/*
 * Records what each game launch looked like and turns a later crash or a user's problem report
 * into queued payloads that are delivered in the background. Static methods write a launch file
 * before the game starts. Instance methods are driven by resume and pause: they compare that file
 * with current crash evidence, add entries to the store, and drain it. A single low-priority
 * scheduled worker owns the HTTP transport and delivers queue entries one at a time, while a
 * separate preparation thread builds manual reports so the dialogs stay responsive. Both executors
 * exist only while visible is true, every queued task rechecks that its executor is still current,
 * and all view work goes through ui.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltania.wowmobile.official.ForeverClient;
import com.caltania.wowmobile.official.ForeverGraphicsPolicy;
import com.caltania.wowmobile.official.ForeverReports;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;

import pub.wowimito.R;

/**
 * Connects the report queue to the Activity lifecycle and UI; preparation and delivery run on
 * background threads that are stopped when the Activity is paused.
 */
public final class GameReportController {

    private final Activity activity;
    /**
     * Called once per dialog, so every menu, prompt and status dialog starts from a new builder.
     */
    private final Supplier<AlertDialog.Builder> dialogs;
    /**
     * Holds the "automatic" flag and "enabledAt", the time automatic mode was turned on; toggling
     * the mode also removes the "session" key.
     */
    private final SharedPreferences prefs;
    /**
     * Persistent report queue in the app files directory, used from the worker thread, the
     * preparation thread and the UI thread.
     */
    private final GameReportDelivery.Store store;
    /**
     * Non-null only while visible; each resume after a pause gets a new executor, so tasks compare
     * against the instance they were queued on.
     */
    private volatile ScheduledExecutorService worker;
    private volatile ExecutorService preparation;
    /**
     * Created together with worker; cancelled by pause or by turning automatic mode off, which
     * interrupts a delivery in progress.
     */
    private volatile GameReportDelivery.HttpTransport transport;
    /**
     * Written on the UI thread and read by background tasks; false makes execute, prepare,
     * schedule and ui do nothing.
     */
    private volatile boolean visible;
    /**
     * The only status dialog; showStatus dismisses any previous one and replaces it along with the
     * two views below.
     */
    private AlertDialog statusDialog;
    private TextView statusText;
    private ProgressBar statusProgress;
    /**
     * The next scheduled drain, kept so a request for an earlier time can replace a later one.
     */
    private ScheduledFuture<?> pending;
    /**
     * localId of the record the status dialog shows; empty while a manual report is still being
     * saved.
     */
    private String watchedId;
    /**
     * localId of the record currently inside store.deliver, so renderStatus can show a spinner for
     * it.
     */
    private volatile String sendingId;

    /**
     * Only builds the preference and queue file handles; no thread starts until resume makes the
     * controller visible.
     */
    public GameReportController(Activity activity, Supplier<AlertDialog.Builder> dialogs) {
        this.activity = activity;
        this.dialogs = dialogs;
        prefs = activity.getSharedPreferences("imito_crash_delivery", 0);
        store = new GameReportDelivery.Store(new File(activity.getFilesDir(), "support/report-queue.json"));
    }

    /**
     * recordLaunch stores this scope in the launch file, and later reads match the file to a
     * target by the same value.
     */
    static String scope(GameFolder folder) throws Exception {
        return GameReportTarget.legacy(folder.root).scope();
    }

    /**
     * Uses the Forever target when the Forever client is selected, otherwise the legacy folder.
     * Returns null when no target can be built.
     */
    private GameReportTarget selectedTarget(GameFolder folder) {
        // Callers treat null as no client selected: resume skips crash evaluation and the report
        // menu shows a toast.
        try {
            if (ForeverClient.selected(activity)) return GameReportTarget.forever(activity.getFilesDir());
            return GameReportTarget.legacy(folder == null ? null : folder.root);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Forever metadata; other targets go to the folder-based overload below. The driver text
     * combines the wrapper in use with the texture-only policy. For example, a bundled wrapper
     * with textureOnly true gives "bundled-vulkan-wrapper texture-only", and a system wrapper with
     * false gives "system-vulkan-wrapper compatibility". The policy call receives true as its
     * second argument when the system wrapper is used.
     */
    private static JSONObject metadata(Context context, GameReportTarget target, String stage) throws Exception {
        if (!target.forever) return metadata(context, new GameFolder(target.root.getPath()), stage);
        JSONObject facts =
                com.caltania.wowmobile.WrathRTHardware.facts(context);
        boolean bundledWrapper =
                com.caltania.wowmobile.WrathRTHardware.usesAlternativeForForever(context);
        boolean textureOnly = ForeverGraphicsPolicy.textureOnlyLayer(
                facts.optString("renderer"), !bundledWrapper,
                facts.optInt("vkVendor"), facts.optInt("vkDevice"),
                facts.optInt("vkDriver"), facts.optInt("vkFlags"));
        String wrapper = bundledWrapper ? "bundled-vulkan-wrapper" : "system-vulkan-wrapper";
        String driver = wrapper + (textureOnly ? " texture-only" : " compatibility");
        // Uses the same field names as the legacy overload, with Forever diagnostics captured for
        // the given stage.
        return new JSONObject()
                .put("version", "1.5.22")
                .put("versionCode", 202)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("extendedCrashDiagnostics", true)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("gpu", facts.optString("renderer", "unknown"))
                .put("driver", driver)
                .put("wrapper", "dxvk-2.3.1-arm64ec")
                .put("clientKind", target.clientKind())
                .put("diagnostics",
                        GameReportDiagnostics.captureForever(context, target.root, stage));
    }

    private static JSONObject session(Context context, GameReportTarget target, long launchedAt)
            throws Exception {
        // A start of zero or less means no session was recorded, so nothing is read and an empty
        // object is returned.
        if (launchedAt <= 0) return new JSONObject();
        if (!target.forever) return GameSessionRecord.read(context,
                new GameFolder(target.root.getPath()), target.scope(), launchedAt);
        // Starts from the Forever session report, then overlays samples and savedLua from the
        // executable's session record when that record has them.
        JSONObject report = ForeverReports
                .session(context, launchedAt);
        JSONObject executableFacts = GameSessionRecord.readForever(context, target.root,
                target.scope(), launchedAt);
        for (String key : new String[] {"samples", "savedLua"}) {
            if (executableFacts.has(key)) report.put(key, executableFacts.get(key));
        }
        // The executable's context is kept; only a few fields are copied over from the Forever report.
        JSONObject legacyContext = executableFacts.optJSONObject("context");
        JSONObject foreverContext = report.optJSONObject("context");
        // With both contexts present, three fields are copied into the executable context. With
        // only the executable context, it replaces the report's. With none from the executable,
        // the report's own context stays.
        if (legacyContext != null && foreverContext != null) {
            for (String key : new String[] {
                    "runtimeFailures", "missingLibraries", "launcherStartup"}) {
                if (foreverContext.has(key)) legacyContext.put(key, foreverContext.get(key));
            }
            report.put("context", legacyContext);
        } else if (legacyContext != null) {
            report.put("context", legacyContext);
        }
        return report;
    }

    /** Records Forever launch metadata before the game process starts; returns the start time or 0. */
    public static long recordForeverLaunch(
            Context context, boolean ecoMode, int performanceFps, long[] customProbe) {
        // Every record written below shares started as its key; confirmForeverPanvkR10 and resume
        // later match the launch file by this same value.
        try {
            GameReportTarget target = GameReportTarget.forever(context.getFilesDir());
            // A crash snapshot id is taken only with automatic mode on. The baseline is later
            // passed to confirmedCrash alongside the snapshot current at that time.
            String baseline =
                    context.getSharedPreferences("imito_crash_delivery", 0).getBoolean("automatic", false)
                            ? target.snapshot().id : "";
            long started = System.currentTimeMillis();
            JSONObject record = metadata(context, target, "launch");
            JSONObject diagnostics = record.getJSONObject("diagnostics");
            // fpsLimit is "0" when eco mode is off, otherwise the eco limit derived from
            // performanceFps; both values are stored as strings.
            int fps = ecoMode
                    ? com.caltania.wowmobile.FramePacingPolicy.ecoLimit(performanceFps)
                    : 0;
            diagnostics.put("eco", Boolean.toString(ecoMode)).put("fpsLimit", Integer.toString(fps));
            // Until the game device is confirmed, the custom driver is only reported as requested.
            if (ForeverPanvkR10.probePassed(customProbe)) {
                record.put("driver", "PanVK r10 requested, game device unconfirmed");
                // Drops any custom driver fields the diagnostics capture added, so they appear
                // only after confirmForeverPanvkR10 runs.
                diagnostics.remove("customDriver");
                for (String key : new String[] {"selectedVkApi", "selectedVkDriver",
                        "selectedVkFlags", "selectedDriverSha256"}) diagnostics.remove(key);
            }
            JSONObject launch = new JSONObject()
                    .put("scope", target.scope())
                    .put("baseline", baseline)
                    .put("started", started)
                    .put("metadata", record);
            GameReportRecords.write(new File(context.getFilesDir(), "support/report-launch.json"), launch);
            com.caltania.wowmobile.GameStartupRecord.begin(context, target.scope(), started);
            ForeverReports.begin(context, started);
            GameSessionRecord.startForever(context, target.scope(), started);
            return started;
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Marks the recorded launch as having created its game device with the PanVK r10 driver.
     * Records from another launch or unreadable records are left unchanged.
     */
    public static void confirmForeverPanvkR10(
            Context context, long launchStarted, long[] customProbe) {
        // Nothing changes for a failed probe or a launch that was never recorded.
        if (launchStarted <= 0 || !ForeverPanvkR10.probePassed(customProbe)) {
            return;
        }
        try {
            File launchFile = new File(context.getFilesDir(), "support/report-launch.json");
            JSONObject launch = GameReportRecords.read(launchFile);
            // A different start time means the file belongs to another launch, so it keeps its
            // "requested" driver text.
            if (launch.optLong("started") != launchStarted) return;
            JSONObject record = launch.getJSONObject("metadata");
            record.put("driver", "panvk-27.0.0-devel-r10 Vulkan wrapper (game device created)");
            JSONObject diagnostics = record.getJSONObject("diagnostics");
            // Probe slots 0, 1 and 4 supply the API, driver and flags values; the hash is a
            // constant, not computed from any file.
            diagnostics.put("customDriver", true)
                    .put("selectedVkApi", customProbe[0])
                    .put("selectedVkDriver", customProbe[1])
                    .put("selectedVkFlags", customProbe[4])
                    .put("selectedDriverSha256", "80ae6389944f70ed9c00c3274199612247728351bf9bad4cf0ea9c90ca4ef5c3");
            GameReportRecords.write(launchFile, launch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Legacy metadata. The hardware profile is replaced by the selected classic Vulkan driver's
     * profile when a selection exists. A SelectionException sets both driver and wrapper to
     * "unavailable". With no selection and useFex true, the driver reads "wrapper-v2 system" or
     * "wrapper-v2 bundled" depending on whether a FEX Vulkan path exists, and the wrapper reports
     * the DXVK version.
     */
    private static JSONObject metadata(Context context, GameFolder folder, String stage) throws Exception {
        com.caltania.wowmobile.WrathRTGraphicsProfile profile =
                com.caltania.wowmobile.WrathRTHardware.profile(
                        context, folder == null ? null : folder.root);
        boolean failed = false;
        com.caltania.wowmobile.ClassicVulkanDrivers.Selection selection = null;
        try {
            if (folder != null)
                selection = com.caltania.wowmobile.ClassicVulkanDrivers.selection(context, folder.root, false);
            if (selection != null) profile = selection.profile(context);
        } catch (com.caltania.wowmobile.ClassicVulkanDrivers.SelectionException stale) {
            failed = true;
        }
        // The prepared frame limit overrides any framerate value in the profile's wrapper config;
        // for example "framerate=60" with a prepared limit of 30 is reported as "framerate=30".
        int fps = new Provisioner(context, folder).preparedFrameLimit();
        boolean modernId = selection == null
                && com.caltania.wowmobile.WrathRTHardware.useFex(context);
        String driver = failed ? "unavailable" : modernId
                ? "wrapper-v2 " + (com.caltania.wowmobile.WrathRTHardware.fexVulkanPath(context) == null
                ? "system" : "bundled")
                : profile.driver + " " + profile.driverConfig;
        String wrapper = failed ? "unavailable" : modernId
                ? "dxvk version=" + com.caltania.wowmobile.FexRuntime.dxvkVersion(context)
                + ",framerate=" + fps : profile.wrapper + " "
                + profile.wrapperConfig.replaceAll("framerate=[0-9]+", "framerate=" + fps);
        return new JSONObject()
                .put("version", "1.5.22")
                .put("versionCode", 202)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("extendedCrashDiagnostics", true)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("gpu", com.caltania.wowmobile.WrathRTHardware.facts(context).optString("renderer", "unknown"))
                .put("driver", driver)
                .put("wrapper", wrapper)
                .put("clientKind", com.caltania.wowmobile.GameClientIdentity.detect(folder == null ? null : folder.root))
                .put("diagnostics", GameReportDiagnostics.capture(context, folder, stage));
    }

    /**
     * Legacy counterpart of recordForeverLaunch, taking the baseline from the folder's latest
     * crash snapshot. A null folder or any other failure abandons the write silently, so an older
     * launch file stays in place.
     */
    public static void recordLaunch(Context context, GameFolder folder) {
        try {
            String baseline = context.getSharedPreferences("imito_crash_delivery", 0).getBoolean("automatic", false)
                    ? GameCrashText.latestSnapshot(folder.root).id : "";
            long started = System.currentTimeMillis();
            JSONObject record = new JSONObject()
                    .put("scope", scope(folder))
                    .put("baseline", baseline)
                    .put("started", started)
                    .put("metadata", metadata(context, folder, "launch"));
            GameReportRecords.write(new File(context.getFilesDir(), "support/report-launch.json"), record);
            GameSessionRecord.start(context, scope(folder), started);
            com.caltania.wowmobile.GameStartupRecord.begin(context, scope(folder), started);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets visible first so execute can start the worker. It returns early, with no threads
     * created, when automatic mode is off and no queue file exists. Otherwise the worker either
     * cancels automatic entries or checks whether this target's recorded launch ended in a crash
     * and enqueues it. In every case it then asks for an immediate drain.
     */
    public void resume(GameFolder folder) {
        visible = true;
        // Resolved on the calling thread and captured by the task below.
        GameReportTarget target = selectedTarget(folder);
        if (!prefs.getBoolean("automatic", false) && !store.exists()) return;
        execute(() -> {
            try {
                // With automatic mode off, pending automatic reports are cancelled instead of evaluated.
                if (!prefs.getBoolean("automatic", false)) {
                    store.cancelAutomatic();
                } else if (target != null) {
                    // Only the recorded launch metadata is used; it is not rebuilt from current settings.
                    JSONObject launch = GameReportRecords.read(new File(activity.getFilesDir(), "support/report-launch.json"));
                    // recentLaunch yields the recorded launch metadata or null; null skips the
                    // crash check entirely.
                    JSONObject metadata = GameReportDelivery.recentLaunch(launch, target.scope(),
                            "1.5.22", 202, System.currentTimeMillis());
                    // Skips launches that started before automatic mode was enabled. A missing
                    // enabledAt defaults to Long.MAX_VALUE, so no launch qualifies.
                    if (metadata != null && launch.optLong("started") >= prefs.getLong("enabledAt", Long.MAX_VALUE)) {
                        GameCrashText.Snapshot current = target.snapshot();
                        JSONObject nativeReport = GameNativeReport.capture(
                                activity, target.scope(), launch.optLong("started"));
                        long runStarted = launch.optLong("started");
                        if (GameReportDelivery.confirmedCrash(current, nativeReport, runStarted,
                                launch.optString("baseline"))) {
                            store.due(System.currentTimeMillis());
                            metadata.put("session", session(activity, target,
                                    metadata.optLong("sessionStarted")));
                            metadata.put("nativeDiagnostics", nativeReport);
                            // The id is built only from scope and run start, the same inputs on
                            // every resume that evaluates this launch.
                            store.enqueue(GameReportDelivery.launchId(
                                            target.scope(), runStarted),
                                    payload(current, metadata), true, System.currentTimeMillis());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Runs even after a failed evaluation, so entries queued earlier still get delivered.
            schedule(0);
        });
    }

    /**
     * Cancels the transport first so a delivery waiting on the network is interrupted. It then
     * detaches both executors under the lock, so any queued task sees a changed reference and
     * returns without running. shutdownNow then interrupts their threads.
     */
    public void pause() {
        visible = false;
        GameReportDelivery.HttpTransport active = transport;
        if (active != null) active.cancel();
        ExecutorService stopping;
        synchronized (this) {
            stopping = worker;
            worker = null;
            pending = null;
            transport = null;
            sendingId = null;
            if (preparation != null) {
                preparation.shutdownNow();
                preparation = null;
            }
        }
        if (stopping != null) stopping.shutdownNow();
    }

    /**
     * Creates the worker and its transport together, so transport is set whenever a worker exists.
     * Each task is wrapped to repeat the visibility and identity check on the worker thread,
     * because pause may run between queuing and execution. The worker thread runs at minimum
     * priority.
     */
    private synchronized void execute(Runnable task) {
        if (!visible) return;
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread created = new Thread(runnable, "imito-report-delivery");
                created.setPriority(Thread.MIN_PRIORITY);
                return created;
            });
            transport = new GameReportDelivery.HttpTransport();
        }
        ScheduledExecutorService current = worker;
        current.execute(() -> {
            if (visible && worker == current) task.run();
        });
    }

    /**
     * The empty execute makes sure a worker and transport exist, since manual submission later
     * calls schedule, which does nothing without a worker. Preparation has its own thread, so
     * building a report never waits behind a network delivery.
     */
    private synchronized void prepare(Runnable task) {
        if (!visible) return;
        execute(() -> {});
        if (preparation == null) preparation = Executors.newSingleThreadExecutor(preparer -> new Thread(preparer, "imito-report-prepare"));
        ExecutorService current = preparation;
        current.execute(() -> {
            if (visible && preparation == current) task.run();
        });
    }

    /**
     * Keeps one pending drain, the earliest one. For example, with a drain due in 5000 ms,
     * schedule(60000) returns unchanged, while schedule(0) cancels it and schedules a new one. A
     * delay of Long.MAX_VALUE schedules nothing.
     */
    private synchronized void schedule(long delay) {
        if (!visible || worker == null || delay == Long.MAX_VALUE) return;
        if (pending != null && !pending.isDone()) {
            if (pending.getDelay(TimeUnit.MILLISECONDS) <= delay) return;
            pending.cancel(false);
        }
        ScheduledExecutorService current = worker;
        pending = current.schedule(() -> {
            // Clears pending under the lock, so a schedule call made during this drain creates a
            // new future instead of comparing against the running one.
            synchronized (this) {
                if (worker != current || !visible) return;
                pending = null;
            }
            drain(current);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the worker thread and handles at most one due record per call. It then reschedules
     * itself using the store's next delay, so deliveries never overlap.
     */
    private void drain(ScheduledExecutorService current) {
        try {
            if (!visible || worker != current) return;
            // Catches automatic mode being turned off since the last drain, before a due entry is
            // picked.
            if (!prefs.getBoolean("automatic", false)) store.cancelAutomatic();
            JSONObject due = store.due(System.currentTimeMillis());
            if (due == null) {
                schedule(store.nextDelay(System.currentTimeMillis()));
                return;
            }
            GameReportDelivery.HttpTransport active = transport;
            // An interrupted thread means pause's shutdownNow reached this drain, so no delivery
            // is started.
            if (active == null || Thread.currentThread().isInterrupted()) return;
            // Set only for the duration of deliver; the finally clears it even when delivery
            // throws. The supplier lets deliver re-read the automatic flag while it runs.
            sendingId = due.optString("localId");
            ui(() -> updateStatus(due));
            JSONObject result;
            try {
                result = store.deliver(due, active, System.currentTimeMillis(), () -> prefs.getBoolean("automatic", false));
            } finally {
                sendingId = null;
            }
            if (result != null) ui(() -> updateStatus(result));
            // A pause during delivery replaces or removes the worker, and rescheduling here would
            // target the old executor.
            if (!visible || worker != current) return;
            schedule(store.nextDelay(System.currentTimeMillis()));
        } catch (Exception error) {
            // Any failure retries after 60000 ms, one minute, and tells the user the report is
            // kept.
            schedule(60000);
            ui(() -> toast("Report saved. Delivery will retry when you return to the launcher."));
        }
    }

    private void ui(Runnable task) {
        // The check runs on the UI thread when the task executes, so results that arrive after
        // pause or while finishing are dropped.
        activity.runOnUiThread(() -> { if (visible && !activity.isFinishing() && !activity.isDestroyed()) task.run(); });
    }

    private void toast(String text) {
        Toast.makeText(activity, ImitoLanguage.text(activity, text), Toast.LENGTH_LONG).show();
    }

    private JSONObject payload(GameCrashText.Snapshot snapshot, JSONObject metadata) throws Exception {
        // Reparsing makes a separate copy, so the caller's metadata is left unchanged. With no
        // transport, both capability flags are false.
        JSONObject payload = new JSONObject(metadata.toString());
        GameReportDelivery.HttpTransport active = transport;
        payload.put("extendedSupported", active != null && active.supportsExtended());
        payload.put("generalReport", true).put("issueType", "crash").put("comment", "");
        payload.put("extendedCrashDiagnostics", true);
        payload.put("runtimeContextSupported", active != null && active.supportsRuntimeContext());
        return GameReportDelivery.payload(snapshot, payload);
    }

    public void show(GameFolder folder) {
        GameReportTarget target = selectedTarget(folder);
        String[] labels = {"Report a problem", "Last report status", "Automatic reports: " + (prefs.getBoolean("automatic", false) ? "ON" : "OFF"), "Export report file"};
        String[] details = {"Choose the issue and add a note before sending.", "See whether your report was sent or retry the saved report.", "Choose whether new crashes are reported when you return to the launcher.", "Save or share a diagnostic file through Android."};
        // Menu indexes 0 to 3 map to report, status, automatic toggle and export. Status loads on
        // the preparation thread. Export uses the "other" issue type and skips the note dialog.
        GameReportDialogs.show(dialogs.get(), "Game reports", "Report an issue or manage diagnostic reports.", labels, details, false, 0, index -> {
            if (index == 0) chooseProblem(target);
            else if (index == 1) prepare(() -> { try { JSONObject status = store.latestManual(); ui(() -> {
                if (status == null) toast("No report has been sent yet.");
                else showStatus(status); }); } catch (Exception error) { ui(() -> toast("Could not load report status.")); } });
            else if (index == 2) changeAutomatic();
            else if (target != null) prepareManual(target, "other", true); else toast("Select your game client first.");
        });
    }

    /**
     * Turning off takes effect at once: the flag is cleared, any delivery in progress is
     * cancelled, and queued automatic entries are cancelled on the worker if one can run. Turning
     * on needs confirmation and stores enabledAt, which resume uses to ignore earlier launches.
     */
    private void changeAutomatic() {
        if (prefs.getBoolean("automatic", false)) {
            prefs.edit().putBoolean("automatic", false).remove("session").apply();
            GameReportDelivery.HttpTransport active = transport;
            if (active != null) active.cancel();
            execute(() -> { try { store.cancelAutomatic(); } catch (Exception ignored) {} });
            toast("Automatic reports OFF. Already submitted reports remain public.");
            return;
        }
        dialogs.get().setTitle("Enable automatic reports?")
                .setMessage("Diagnostics and your note will be public on GitHub. Do not include passwords or personal details.\nNew crashes will be sent when you return to the launcher.")
                .setPositiveButton("Enable", (dialog, which) -> { prefs.edit().putBoolean("automatic", true).putLong("enabledAt", System.currentTimeMillis()).remove("session").apply(); toast("Automatic reports ON for future game sessions."); })
                .setNegativeButton("Cancel", null).show();
    }

    private void chooseProblem(GameReportTarget target) {
        if (target == null) { toast("Select your game client first."); return; }
        String[] labels = {"Game crashed", "Game froze", "Low FPS / stuttering", "Addon error", "Other"};
        String[] types = {"crash", "freeze", "performance", "addon", "other"};
        // labels and types are parallel arrays, so the chosen index picks the issue type; for
        // example index 2 sends "performance".
        GameReportDialogs.show(dialogs.get(), "What happened?", "Choose the closest match. You can add details before sending.", labels, null, true, -1, index -> prepareManual(target, types[index], false));
    }

    /**
     * Builds metadata on the preparation thread, then either exports straight away or shows a note
     * dialog on the UI thread.
     */
    private void prepareManual(GameReportTarget target, String issueType, boolean exportOnly) {
        toast("Preparing report...");
        prepare(() -> {
            try {
                GameCrashText.Snapshot snapshot = target.snapshot();
                // Reuse the recent launch metadata when available, otherwise describe the current setup.
                JSONObject launch = GameReportRecords.read(new File(activity.getFilesDir(), "support/report-launch.json"));
                JSONObject recent = GameReportDelivery.recentLaunch(launch, target.scope(),
                        "1.5.22", 202, System.currentTimeMillis());
                // Freshly captured metadata has no sessionStarted, so sessionStarted below is 0 and session
                // returns an empty object.
                JSONObject metadata = recent != null ? recent : metadata(activity, target, "current-not-crash-time");
                metadata.put("generalReport", true).put("issueType", issueType)
                        .put("session", session(activity, target, metadata.optLong("sessionStarted")));
                long sessionStarted = metadata.optLong("sessionStarted");
                JSONObject nativeReport = GameNativeReport.capture(activity, target.scope(), sessionStarted);
                metadata.put("nativeDiagnostics", nativeReport);
                // Only a recent recorded launch can count as a confirmed crash.
                metadata.put("confirmedCrash", recent != null && GameReportDelivery.confirmedCrash(
                        snapshot, nativeReport, sessionStarted, launch.optString("baseline")));
                metadata.put("extendedCrashDiagnostics", true);
                metadata.put("runtimeContextSupported", true);
                if (exportOnly) { submitManual(snapshot, metadata, "", true, target); return; }
                ui(() -> {
                    AlertDialog.Builder builder = dialogs.get();
                    // Notes are required only for "performance" and "other"; every other type
                    // shows an optional hint instead.
                    String requiredNote = "performance".equals(issueType) ? "Where did the game slow down, and what were you doing?" : "other".equals(issueType) ? "What went wrong, and what did you do just before it happened?" : null;
                    EditText input = new EditText(builder.getContext());
                    input.setHint(ImitoLanguage.text(activity, requiredNote == null ? "What happened? (optional)" : requiredNote));
                    input.setTextSize(17); input.setTextColor(0xFFE3DBC7); input.setHintTextColor(0xFFAFBEC9); input.setBackgroundResource(R.drawable.imito_settings_row);
                    input.setBackgroundTintList(null); input.setMinLines(2); input.setMaxLines(4); input.setSingleLine(false);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(900)});
                    LinearLayout content = new LinearLayout(builder.getContext()); content.setOrientation(LinearLayout.VERTICAL);
                    // 20 dp in pixels; the input gets 15 dp of horizontal and 10 dp of vertical
                    // padding.
                    int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
                    input.setPadding(padding * 3 / 4, padding / 2, padding * 3 / 4, padding / 2);
                    content.setPadding(padding, 0, padding, 0);
                    content.addView(input);
                    AlertDialog dialog = builder.setTitle("Report a problem")
                            .setMessage("Diagnostics and your note will be public on GitHub. Do not include passwords or personal details.")
                            .setView(content).setPositiveButton("Send", null)
                            .setNeutralButton("Export", (dialogInterface, which) -> submitManual(snapshot, metadata, input.getText().toString(), true, target))
                            .setNegativeButton("Cancel", null).create();
                    // The Send listener is replaced after show, because an AlertDialog button
                    // click would otherwise dismiss the dialog even when a required note is empty.
                    dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                        String note = input.getText().toString();
                        if (requiredNote != null && note.trim().isEmpty()) {
                            input.setError(ImitoLanguage.text(activity, "Add a short description before sending."));
                            input.requestFocus(); return;
                        }
                        dialog.dismiss(); submitManual(snapshot, metadata, note, false, target);
                    }));
                    dialog.show();
                });
            } catch (Exception error) { ui(() -> toast("Could not prepare report. Please try again.")); }
        });
    }

    /**
     * When sending, a status dialog for an empty record appears at once and reads "Saving your
     * report...". Any recorded app install failure is appended to the note after a blank line.
     * Export shares the payload, passing execute as the executor. Sending enqueues a non-automatic
     * entry and asks for an immediate drain.
     */
    private void submitManual(
            GameCrashText.Snapshot snap,
            JSONObject meta,
            String comment,
            boolean exportOnly,
            GameReportTarget target) {
        if (!exportOnly) ui(() -> showStatus(new JSONObject()));
        prepare(() -> { try {
            String installFailure = AppUpdateController.lastInstallFailure(activity);
            meta.put("comment", installFailure.isEmpty() ? comment : comment + "\n\n" + installFailure);
            if (exportOnly) meta.put("runtimeContextSupported", true);
            JSONObject payload = GameReportDelivery.payload(snap, meta);
            if (exportOnly) ui(() -> GameCrashReport.sharePayload(activity, payload, this::execute));
            else {
                long now = System.currentTimeMillis();
                String id = GameReportDelivery.manualId(target.scope(), meta, payload, now);
                store.due(now);
                JSONObject record = store.enqueue(id, payload, false, now);
                ui(() -> showStatus(record)); schedule(0);
            }
        } catch (Exception error) { ui(() -> { if (statusDialog != null && watchedId != null && watchedId.isEmpty()) statusDialog.dismiss(); toast("Could not save report. Please try again."); }); } });
    }

    /**
     * Replaces any earlier dialog. Buttons are created without listeners and wired by
     * renderStatus, which hides Open report until a sent record has a valid link.
     */
    private void showStatus(JSONObject record) {
        if (statusDialog != null) statusDialog.dismiss();
        watchedId = record.optString("localId");
        AlertDialog.Builder builder = dialogs.get();
        LinearLayout content = new LinearLayout(builder.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, padding / 2);
        statusText = new TextView(builder.getContext());
        statusText.setTextColor(0xFFE3DBC7);
        statusText.setTextSize(18);
        statusText.setGravity(Gravity.CENTER);
        content.addView(statusText);
        statusProgress = new ProgressBar(builder.getContext());
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(padding * 2, padding * 2);
        progressParams.gravity = Gravity.CENTER;
        progressParams.topMargin = padding / 2;
        content.addView(statusProgress, progressParams);
        statusDialog = builder.setTitle("Game report").setView(content)
                .setPositiveButton("Open report", null).setNeutralButton("Retry", null)
                .setNegativeButton("Close", null).show();
        renderStatus(record);
    }

    private void updateStatus(JSONObject record) {
        Dialog dialog = statusDialog;
        // Redraws only when the open dialog watches this same localId; otherwise a sent manual
        // report raises a toast instead.
        if (dialog != null && dialog.isShowing() && record.optString("localId").equals(watchedId)) renderStatus(record);
        else if (!record.optBoolean("automatic") && "sent".equals(record.optString("state"))) toast("Report sent to developer.");
    }

    private void renderStatus(JSONObject record) {
        // An empty localId is the saving placeholder, and a match with sendingId means the record
        // is being delivered. For example, a queued record being delivered shows "Checking
        // delivery confirmation..." with the spinner.
        boolean sending = record.optString("localId").isEmpty() || record.optString("localId").equals(sendingId);
        String text = record.optString("localId").isEmpty() ? "Saving your report..."
                : sending ? "queued".equals(record.optString("state")) ? "Checking delivery confirmation..." : "Sending your report..." : status(record);
        statusText.setText(ImitoLanguage.text(activity, text));
        statusProgress.setVisibility(sending ? View.VISIBLE : View.GONE);
        Button retry = statusDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Retry is shown only when the record still carries its payload, and it is disabled while
        // sending.
        retry.setVisibility(record.has("payload") ? View.VISIBLE : View.GONE);
        retry.setEnabled(!sending);
        retry.setText(ImitoLanguage.text(activity, "queued".equals(record.optString("state")) ? "Check status" : "Retry"));
        retry.setOnClickListener(view -> { retry.setEnabled(false); prepare(() -> { try {
            JSONObject updated = store.retry(record.optString("localId"), System.currentTimeMillis());
            // schedule(0) runs even when retry returns null.
            if (updated != null) ui(() -> updateStatus(updated)); schedule(0);
        } catch (Exception error) { ui(() -> toast("Could not load report status.")); } }); });
        statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        if ("sent".equals(record.optString("state"))) addOpenButton(record);
    }

    private void addOpenButton(JSONObject record) {
        String url = record.optString("issueUrl");
        // Only an issue link of the expected form with a positive number enables the Open report
        // button; any other value leaves it hidden.
        if (!url.matches("https://github\\.com/sample-owner/sample-repo/issues/[1-9][0-9]*")) return;
        statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        statusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException error) { toast("No browser is available."); }
        });
    }

    /**
     * An unknown or missing state falls back on attempts: 0 means not tried yet, and anything else
     * means earlier attempts did not get through.
     */
    private static String status(JSONObject record) {
        switch (record.optString("state")) {
            case "queued": return "Report received. Waiting for confirmation. You do not need to send it again.";
            case "sent": return "Report sent to developer.";
            case "service-update": return "Saved. Waiting for the report service update.";
            case "expired": return "Report expired. Please create a new report.";
            case "failed": return "Delivery failed. You can export the report instead.";
            case "cancelled": return "Automatic delivery cancelled.";
            default: return record.optInt("attempts") == 0
                    ? "Report saved. Sending will start shortly."
                    : "Not sent yet. Check your internet connection. We will retry automatically while the launcher is open. You can also tap Retry.";
        }
    }
}
