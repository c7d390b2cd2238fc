/*
 * Checks a game client for updates on a background executor, shows the outcome as dialogs on the
 * UI thread, and queues accepted updates for GameDownloadService. beforePlay and show lead into
 * check, which holds a ClientUpdateLease while it fetches the source's metadata through a
 * ClientUpdateEngine. The check then reports the client as current, offers a download with its
 * size, or reports a failure, and finish carries each result back to the UI thread. The UI reads
 * progress and status from volatile fields through the getters after refresh runs. enqueue and
 * enqueueRebuffed record the queued operation in preferences and in queued.json, and install later
 * applies it and clears that record.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

public final class ClientUpdateController {
    private final Activity activity;
    private final Executor executor;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final Runnable refresh;
    /**
     * True from the start of check until finish's UI task, or one of its early exits, resets it.
     * While it is set, beforePlay, show and check return at once, so only one check runs at a
     * time.
     */
    private volatile boolean checking;
    private volatile String message = "";
    /**
     * done, total and message are written by the engine's progress callback on the worker thread
     * and read by the UI through the getters. They are volatile so those reads see the latest
     * values.
     */
    private volatile long done;

    private volatile long total;

    /**
     * Polled by the Cancel lambdas given to the engine and to RebuffedUpdate, and cleared at the
     * start of each check. Once it is set, finish skips the completion, and the worker's catch
     * block shows no failure dialog.
     */
    private volatile boolean cancelled;
    /**
     * Set only by dispose. Once it is true, finish posts no more UI work and only resets checking.
     */
    private volatile boolean destroyed;
    /**
     * Maps a client's canonical root path to the elapsedRealtime of its last successful check;
     * beforePlay uses it to skip rechecks. Entries are written inside finish's UI task, and
     * forgetVerification removes one so the next beforePlay checks again.
     */
    private final Map<String, Long> checked = new HashMap<>();

    public ClientUpdateController(
            Activity activity,
            Executor executor,
            Supplier<AlertDialog.Builder> dialogs,
            Runnable refresh) {
        this.activity = activity;
        this.executor = executor;
        this.dialogs = dialogs;
        this.refresh = refresh;
    }

    public boolean checking() {
        return checking;
    }

    public String message() {
        return message;
    }

    public long done() {
        return done;
    }

    public long total() {
        return total;
    }

    public void dispose() {
        destroyed = true;
        cancelled = true;
    }

    public void cancelCheck() {
        cancelled = true;
    }

    void forgetVerification(String root) {checked.remove(root);}

    /**
     * Builds a per-client directory under the app's files dir, named by a digest of the canonical
     * path. The same folder reached through different paths therefore maps to one directory, and
     * path characters never reach the file name. The directory holds queued.json and
     * rebuffed-list.properties, and its name also serves as the client key for
     * WrathRTGraphicsRecovery.
     */
    static File state(Context context, File root) throws IOException {
        String token = ClientUpdateManifest.digest(root.getCanonicalPath().getBytes(StandardCharsets.UTF_8));
        return new File(context.getFilesDir(), "client-updates/" + token);
    }

    static SharedPreferences downloads(Context context) {
        return context.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE);
    }

    /**
     * An operation exists while a queued update's root is stored. clearOperation uses commit,
     * which writes synchronously, so a following operation() call already sees it cleared.
     */
    public static boolean operation(Context context) {
        return !downloads(context).getString("client_update_root", "").isEmpty();
    }

    public static void clearOperation(Context context) {
        downloads(context).edit()
                .remove("client_update_root")
                .remove("client_update_provider")
                .commit();
    }

    /**
     * A null network opens connections through the default URL handler; otherwise they go through
     * that Network. The engine also gets File.getUsableSpace as its space probe and
     * ClientUpdateSources.equivalent. Its private cache is seeded before it is returned.
     */
    private static ClientUpdateEngine engine(
            Context context,
            File root,
            ClientUpdateEngine.Cancel cancel,
            ClientUpdateEngine.Progress progress,
            Network network) throws IOException {
        ClientUpdateEngine engine = new ClientUpdateEngine(
                root,
                state(context, root),
                cancel,
                progress,
                url -> (HttpURLConnection) (network == null
                        ? url.openConnection() : network.openConnection(url)),
                File::getUsableSpace,
                (path, listed, actual) -> ClientUpdateSources.equivalent(path, actual, listed));
        ClientUpdateSources.seedPrivateCache(engine, root, context.getFilesDir());
        return engine;
    }

    public void beforePlay(GameFolder folder, Runnable play) {
        // Returns without running play while a check or a download is active, so the caller must
        // try again later.
        if (checking || GameDownloadService.pending(activity)) return;
        try {
            boolean incomplete = ClientUpdateEngine.incomplete(folder.root);
            ClientUpdateSources.Source source = ClientUpdateSources.detect(folder.root);
            // An interrupted update on a client with no detected source cannot be resumed here.
            // The result is an error dialog that has no Play button.
            if (incomplete && source == null) {
                throw new IOException("Finish the interrupted update for this client before playing.");
            }
            if (source == null) {
                play.run();
                return;
            }
            // The -600_000 default makes an unchecked client fail the ten-minute test: at
            // elapsedRealtime 5_000 the difference is 605_000, which is not below 600_000. For a
            // client verified at 1_000_000 and opened again at 1_300_000, the difference is
            // 300_000, so play runs directly. Interrupted and wrath-rebuffed clients are checked
            // every time.
            String key = folder.root.getCanonicalPath();
            // Skip the check when this client was verified within the last ten minutes.
            if (!incomplete && !"wrath-rebuffed".equals(source.id)
                    && SystemClock.elapsedRealtime() - checked.getOrDefault(key, -600_000L) < 600_000L) {
                play.run();
            } else {
                check(folder, source, play, false);
            }
        } catch (IOException exception) {
            failure(exception, null);
        }
    }

    public void show(GameFolder folder) {
        if (folder == null || checking || GameDownloadService.pending(activity)) return;
        try {
            ClientUpdateSources.Source source = ClientUpdateSources.detect(folder.root);
            if (source == null) {
                dialogs.get().setTitle("Game update")
                        .setMessage("Automatic updates are not available for this client.")
                        .setPositiveButton("Close", null).show();
                return;
            }
            // play is null, so the check ends in a dialog rather than a launch.
            check(folder, source, null, false);
        } catch (IOException exception) {
            failure(exception, null);
        }
    }

    /**
     * Resets progress, publishes the starting message, then does the network and disk work on the
     * executor. The lease covers the whole fetch and scan, so a game launch or another update
     * cannot take the client meanwhile. Metadata is limited to 4 MiB and to the source URL's own
     * host. The complete flag is passed to engine.scan and also picks the dialog text.
     */
    private void check(
            GameFolder folder,
            ClientUpdateSources.Source source,
            Runnable play,
            boolean complete) {
        if (checking || GameDownloadService.pending(activity)) return;
        checking = true;
        cancelled = false;
        done = 0;
        total = 0;
        message = "Checking " + source.title + " updates...";
        refresh.run();
        executor.execute(() -> {
            try (ClientUpdateLease lease = ClientUpdateLease.update(folder.root)) {
                ClientUpdateEngine engine = engine(activity, folder.root,
                        () -> cancelled || destroyed,
                        (stage, completed, size, name) -> {
                            done = completed;
                            total = size;
                            message = DownloadMessages.file(name);
                        },
                        null);
                String metadata = engine.fetch(source.url, Collections.singleton(source.url.getHost()),
                        4 * 1024 * 1024);
                // wrath-rebuffed clients skip manifest parsing: RebuffedUpdate selects a root from
                // the metadata and checks files against it.
                if ("wrath-rebuffed".equals(source.id)) {
                    RebuffedUpdate.Root selected = RebuffedUpdate.select(folder.root, metadata);
                    RebuffedUpdate update = new RebuffedUpdate(folder.root, state(activity, folder.root),
                            engine,
                            () -> cancelled || destroyed,
                            (stage, completed, size, name) -> {
                                done = completed;
                                total = size;
                                message = DownloadMessages.file(name);
                            });
                    if (update.currentVerified(selected)) {
                        // pointer is whether the root stored in rebuffed-list.properties equals
                        // the selected line. It is passed on as the last argument of
                        // clientVersion.
                        boolean pointer = selected.line.equals(
                                ClientUpdateEngine.load(new File(state(activity, folder.root),
                                        "rebuffed-list.properties")).getProperty("root"));
                        WrathRTGraphicsRecovery.clientVersion(activity,
                                state(activity, folder.root).getName(), selected.line, pointer);
                        finish(() -> {
                            try {
                                // The verification time is recorded only after a successful check;
                                // if the canonical path fails, the time is simply not recorded.
                                checked.put(folder.root.getCanonicalPath(), SystemClock.elapsedRealtime());
                            } catch (IOException ignored) {
                            }
                            if (play != null) play.run();
                            else dialogs.get().setTitle("Game update")
                                    .setMessage("Your game is up to date.")
                                    .setPositiveButton("Close", null).show();
                        });
                        return;
                    }
                    RebuffedUpdate.Plan plan = update.prepare(selected);
                    // The size is plan.bytes in GiB, for example 1_610_612_736 bytes shown as
                    // "1.50 GiB".
                    finish(() -> dialogs.get().setTitle("Game update")
                            .setMessage(String.format(Locale.ROOT,
                                    "Download: up to %.2f GiB.\nYou can leave the app while it downloads.",
                                    plan.bytes / (1024.0 * 1024.0 * 1024.0)))
                            .setPositiveButton("Update", (dialog, which) -> enqueueRebuffed(folder, source, plan))
                            .setNegativeButton("Later", null).show());
                    return;
                }
                ClientUpdateManifest manifest = ClientUpdateSources.parse(source, metadata);
                ClientUpdateEngine.Plan plan = engine.scan(manifest, complete);
                // Read after the scan to learn whether an interrupted update is still pending on
                // disk; this decides both the apply below and the dialog wording.
                boolean resume = ClientUpdateEngine.incomplete(folder.root);
                if (plan.changed.isEmpty()) {
                    // When nothing needs downloading but an interrupted update is pending, the
                    // plan is still applied so the engine can settle it before the version is
                    // recorded.
                    if (resume) engine.apply(plan);
                    WrathRTGraphicsRecovery.clientVersion(activity,
                            state(activity, folder.root).getName(), source.id + "|" + manifest.version, resume);
                    finish(() -> {
                        try {
                            checked.put(folder.root.getCanonicalPath(), SystemClock.elapsedRealtime());
                        } catch (IOException ignored) {
                        }
                        // Keeps the operation keys while a download is queued or running, so that
                        // download can still find its target.
                        if (!GameDownloadService.pending(activity)) clearOperation(activity);
                        if (play != null) {
                            play.run();
                        } else {
                            AlertDialog.Builder builder =
                                    dialogs.get().setTitle("Game update")
                                    .setMessage(complete ? "Game files verified." : "Your game is up to date.")
                                    .setPositiveButton("Close", null);
                            // Offered only for octowow after a quick check. The rerun passes
                            // complete=true.
                            if (!complete && "octowow".equals(source.id)) {
                                builder.setNeutralButton("Verify files", (dialog, which) ->
                                        check(folder, source, null, true));
                            }
                            builder.show();
                        }
                    });
                    return;
                }
                finish(() -> {
                    String size = String.format(Locale.ROOT, "%.2f GiB", plan.bytes / (1024.0 * 1024.0 * 1024.0));
                    dialogs.get().setTitle(resume ? "Finish game update" : "Game update")
                            .setMessage("Download: up to " + size + ".\nYou can leave the app while it downloads.")
                            .setPositiveButton(resume ? "Resume" : "Update", (dialog, which) -> enqueue(folder, source, plan))
                            .setNegativeButton("Later", (dialog, which) -> {
                                // Later starts the game only for a fresh update. An interrupted
                                // client stays blocked, matching the refusal in beforePlay.
                                if (play != null && !resume) play.run();
                            }).show();
                });
            } catch (Exception exception) {
                finish(() -> {
                    // The ternary binds after ||: play is dropped when the client is interrupted
                    // or uses wrath-rebuffed, so those failures offer no Play button.
                    if (!cancelled) failure(exception,
                            ClientUpdateEngine.incomplete(folder.root)
                                    || "wrath-rebuffed".equals(source.id) ? null : play);
                });
            }
        });
    }

    /**
     * Runs on the worker thread and posts the completion through the executor onto the UI thread.
     * checking is reset there before the lifecycle checks, so a finished or destroyed activity
     * cannot leave it stuck. If the executor refuses the task, checking is reset directly and the
     * completion is dropped.
     */
    private void finish(Runnable completion) {
        if (destroyed) {
            checking = false;
            return;
        }
        try {
            executor.execute(() -> activity.runOnUiThread(() -> {
                checking = false;
                if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
                refresh.run();
                if (!cancelled) completion.run();
            }));
        } catch (RejectedExecutionException stopped) {
            checking = false;
        }
    }

    private void failure(Exception exception, Runnable play) {
        String message = exception.getMessage();
        // Messages that are missing, longer than 220 characters, or contain a URL or storage path
        // are replaced with generic text. An exception that names a file under /storage/ therefore
        // shows the connection hint instead.
        if (message == null || message.length() > 220 || message.contains("http")
                || message.contains("/data/") || message.contains("/storage/")) {
            message = "Could not check this client's updates. Check your connection and try again.";
        }
        AlertDialog.Builder builder = dialogs.get()
                .setTitle("Game update")
                .setMessage(message)
                .setNegativeButton("Close", null);
        if (play != null) builder.setPositiveButton("Play", (dialog, which) -> play.run());
        builder.show();
    }

    private void enqueue(GameFolder folder, ClientUpdateSources.Source source,
                         ClientUpdateEngine.Plan plan) {
        try {
            // The free-space check applies only to a fresh update; it is skipped while an
            // interrupted update exists.
            if (folder.root.getUsableSpace() < plan.extraSpace
                    && !ClientUpdateEngine.incomplete(folder.root)) {
                throw new IOException(String.format(Locale.ROOT,
                        "Free %.2f GiB of storage to install this update.",
                        plan.extraSpace / (1024.0 * 1024.0 * 1024.0)));
            }
            // queued.json holds the manifest JSON that install parses later. The preferences mark
            // the operation as paused with done 0 and total plan.bytes, and then the service is
            // started.
            ClientUpdateEngine.write(new File(state(activity, folder.root), "queued.json"),
                    plan.manifest.json.getBytes(StandardCharsets.UTF_8));
            downloads(activity).edit()
                    .putString("client_update_root", folder.root.getCanonicalPath())
                    .putString("client_update_provider", source.id)
                    .putString("state", "paused")
                    .putLong("done", 0)
                    .putLong("total", plan.bytes)
                    .commit();
            GameDownloadService.start(activity);
            refresh.run();
        } catch (Exception exception) {
            failure(exception, null);
        }
    }

    private void enqueueRebuffed(GameFolder folder, ClientUpdateSources.Source source,
                                 RebuffedUpdate.Plan plan) {
        try {
            if (folder.root.getUsableSpace() < plan.space) {
                throw new IOException(String.format(Locale.ROOT,
                        "Free %.2f GiB of storage to install this update.",
                        plan.space / (1024.0 * 1024.0 * 1024.0)));
            }
            // Only the selected version line is written here. For wrath-rebuffed, install fetches
            // the metadata again and only deletes queued.json.
            ClientUpdateEngine.write(new File(state(activity, folder.root), "queued.json"),
                    plan.version.line.getBytes(StandardCharsets.UTF_8));
            downloads(activity).edit()
                    .putString("client_update_root", folder.root.getCanonicalPath())
                    .putString("client_update_provider", source.id)
                    .putString("state", "paused")
                    .putLong("done", 0)
                    .putLong("total", plan.bytes)
                    .commit();
            GameDownloadService.start(activity);
            refresh.run();
        } catch (Exception exception) {
            failure(exception, null);
        }
    }

    /**
     * Returns true when it handled the press. It cancels a running check, offers a check for an
     * interrupted client with no operation, or pauses a pending download. Otherwise it resumes the
     * queued operation if this folder is its root. When queued.json is missing, the check is shown
     * again instead of restarting the service.
     */
    public boolean retry(GameFolder folder) {
        if (checking) {
            cancelCheck();
            return true;
        }
        if (!operation(activity)) {
            if (folder != null && ClientUpdateEngine.incomplete(folder.root)) {
                show(folder);
                return true;
            }
            return false;
        }
        if (GameDownloadService.pending(activity)) {
            GameDownloadService.pause(activity);
            refresh.run();
            return true;
        }
        try {
            String root = downloads(activity).getString("client_update_root", "");
            if (folder == null || !folder.root.getCanonicalPath().equals(root)) return false;
            if (new File(state(activity, folder.root), "queued.json").isFile()) {
                GameDownloadService.start(activity);
            } else {
                show(folder);
            }
            refresh.run();
        } catch (Exception exception) {
            failure(exception, null);
        }
        return true;
    }

    /**
     * Applies the queued operation on the download side, using the caller's cancel, progress and
     * network. First it requires that the stored root is still the selected game folder and that
     * no game session is active. Then, under the lease, the detected source must match the stored
     * provider. On any exception queued.json and the operation keys stay, so the operation can be
     * resumed.
     */
    public static File install(
            Context context,
            ClientUpdateEngine.Cancel cancel,
            ClientUpdateEngine.Progress progress,
            Network network) throws IOException {
        SharedPreferences store = downloads(context);
        File root = new File(store.getString("client_update_root", ""));
        String selected = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("wow_game_folder", "");
        if (!root.getCanonicalPath().equals(new File(selected).getCanonicalPath())) {
            throw new IOException("The selected client changed. Choose it again before resuming.");
        }
        if (XServerDisplayActivity.hasActiveWrathRTSession()) {
            throw new IOException("Close the game before updating.");
        }
        try (ClientUpdateLease ignored = ClientUpdateLease.update(root)) {
            ClientUpdateSources.Source source = ClientUpdateSources.detect(root);
            if (source == null || !source.id.equals(
                    store.getString("client_update_provider", ""))) {
                throw new IOException("This update does not belong to the selected client.");
            }
            File queued = new File(state(context, root), "queued.json");
            if ("wrath-rebuffed".equals(source.id)) {
                ClientUpdateEngine engine = engine(context, root, cancel, progress, network);
                RebuffedUpdate.Root version = RebuffedUpdate.select(root,
                        engine.fetch(source.url, RebuffedUpdate.HOSTS, 8192));
                RebuffedUpdate update = new RebuffedUpdate(root, state(context, root),
                        engine, cancel, progress);
                update.apply(update.prepare(version));
                WrathRTGraphicsRecovery.clientVersion(context,
                        state(context, root).getName(), version.line, true);
                Files.deleteIfExists(queued.toPath());
                clearOperation(context);
                return root;
            }
            ClientUpdateManifest manifest = ClientUpdateSources.parse(source,
                    ClientUpdateEngine.read(queued, 4 * 1024 * 1024));
            ClientUpdateEngine engine = engine(context, root, cancel, progress, network);
            // Uses the one-argument scan, unlike the check's scan(manifest, complete).
            engine.apply(engine.scan(manifest));
            WrathRTGraphicsRecovery.clientVersion(context, state(context, root).getName(),
                    source.id + "|" + manifest.version, true);
            // The queue file and the operation keys are removed only after apply and version
            // recording succeed.
            Files.deleteIfExists(queued.toPath());
            clearOperation(context);
        }
        return root;
    }
}
