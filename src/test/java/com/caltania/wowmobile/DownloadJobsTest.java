/*
 * Drives the launcher's download flows end to end under Robolectric against DownloadStandIn, which
 * each test fills with content by host and path. Each test works the dialogs of PublicGameFiles or
 * ClientUpdateController to schedule job 7301, then runJob plays the scheduler: it starts
 * GameDownloadService, polls its ACTIVE flag while pumping the main looper, and may act once
 * mid-run. Outcomes are read back from the wrathrt_download preferences (state, message, phase,
 * done) and from the files left on shared storage. Setup gives the device shared storage, a page
 * size and all-files access before any job runs.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowJobService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import pub.wowimito.R;

/**
 * The download jobs as the launcher runs them: the game-files pages, the official download, the
 * client update check, and GameDownloadService as JobScheduler starts it, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * A new one is made for each test and closed in tearDown; its root folder also holds scratch
     * files the tests write.
     */
    private DownloadStandIn standIn;
    private Activity activity;
    /**
     * The preferences file the download job reports through; assertState reads its state and
     * message keys.
     */
    private SharedPreferences download;

    @Before
    public void setUp() throws Exception {
        standIn = new DownloadStandIn();
        // A phone with shared storage and 4 KiB pages.
        ShadowEnvironment.addExternalDir("emulated-0");
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants this app all-files access, so downloads may write to shared storage outside the
        // app's own folders.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        download = activity.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /**
     * Called on each poll until it first returns true; a callback that always returns false just
     * lets the job run to its end.
     */
    private interface During { boolean act(GameDownloadService service, JobParameters job) throws Exception; }

    /**
     * Plays JobScheduler: runs the scheduled job 7301 on a new service until its worker has ended
     * and its main-thread cleanup ran; a finished job is dropped, a stopped one stays scheduled.
     */
    private void runJob(During during) throws Exception {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // The step before must have scheduled the job, e.g. a dialog button or
        // GameDownloadService.start; otherwise the test fails here.
        assertNotNull("no download job scheduled", scheduler.getPendingJob(7301));
        ServiceController<GameDownloadService> service = Robolectric.buildService(GameDownloadService.class).create();
        // Hand-built parameters carrying job id 7301, with the remaining fields empty.
        JobParameters job = new JobParameters(null, null, 7301, null, null, null, 0, false, false, true, null, null, null);
        // If ACTIVE is already false once this returns, the loop ends at once and the callback
        // never runs.
        service.get().onStartJob(job);
        boolean acted = false;
        // Polls every 10 ms for at most 60 seconds, idling the main looper each round so work the
        // job posts to the main thread runs while the worker is still going.
        for (long until = System.currentTimeMillis() + 60_000; GameDownloadService.ACTIVE.get()
                && System.currentTimeMillis() < until; Thread.sleep(10)) {
            if (!acted) acted = during.act(service.get(), job);
            idle();
        }
        assertFalse("download job still running", GameDownloadService.ACTIVE.get());
        // One more idle runs main-thread work posted as the worker ended.
        idle();
        // A job that called jobFinished is cancelled as the scheduler would drop it; a stopped job
        // stays pending, so the next runJob finds and restarts it.
        if (((ShadowJobService) org.robolectric.shadow.api.Shadow.extract(service.get())).getIsJobFinished())
            scheduler.cancel(7301);
        // Destroying the service means the next runJob starts a fresh instance, as a restart by
        // Android would.
        service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so a dialog posted through the main looper exists before the latest one is
     * fetched.
     */
    private static AlertDialog latest() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * The message is compared before the state, so a failure shows the job's own words.
     */
    private void assertState(String state, String message) {
        assertEquals(message, download.getString("message", ""));
        assertEquals(state, download.getString("state", ""));
    }

    private PublicGameFiles gameFiles() {
        // The executor runs work inline on the calling thread; the other callbacks do nothing, and
        // the last one answers false.
        return new PublicGameFiles(activity, Runnable::run, () -> { }, () -> { }, folder -> { }, () -> false);
    }

    /**
     * Opens the game files page, picks the ZIP option, types the link and confirms, which
     * schedules the download job for runJob.
     */
    private void enterLink(String link) {
        gameFiles().show();
        latest().findViewById(R.id.ImitoFilesZip).performClick();
        AlertDialog page = latest();
        ((EditText) page.findViewById(R.id.ImitoClientZipLink)).setText(link);
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given text
     * exactly; returns null if there is none.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void zipLinkDownloadPausesResumesAndIsRemoved() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("WoW 3.3.5a/Wow.exe", DownloadStandIn.data(400_000, 1));
        files.put("WoW 3.3.5a/Data/common.mpq", DownloadStandIn.data(2_500_000, 2));
        files.put("WoW 3.3.5a/Data/enUS/locale-enUS.MPQ", DownloadStandIn.data(1_500_000, 3));
        // The three files hold 4,400,000 bytes in all; cut.zip is the same archive cut short to
        // 3,000,000 bytes, so its end lacks the ZIP directory.
        standIn.put("zip.example", "client.zip", DownloadStandIn.zip(files));
        standIn.put("zip.example", "cut.zip", java.util.Arrays.copyOf(DownloadStandIn.zip(files), 3_000_000));

        // Wrong inputs: a link that answers 404, then a ZIP cut short.
        enterLink("https://zip.example/missing.zip");
        // The callback never acts, so the job runs until it fails on the 404.
        runJob((service, job) -> false);
        assertState("error", "The ZIP link was not found (HTTP 404). Check the link.");
        enterLink("https://zip.example/cut.zip");
        runJob((service, job) -> false);
        // The library's own words: the end of the archive holds no ZIP directory.
        assertState("error", "Error reading Zip content from RemoteZipChannel");

        // Pause from the notification's action while the ZIP is unpacked...
        enterLink("https://zip.example/client.zip?rate=1500000");
        // The link is kept word for word, query included, under zip_url; removing the download
        // clears it again.
        assertEquals("https://zip.example/client.zip?rate=1500000", download.getString("zip_url", ""));
        runJob((service, job) -> {
            // Waits for the downloading phase and a nonzero done count, so the pause lands
            // mid-transfer and not before any bytes have arrived.
            if (!"downloading".equals(download.getString("phase", "")) || download.getLong("done", 0) == 0) return false;
            String current = download.getString("current_file", "");
            // current_file holds only the name after the last slash, so it is matched against the
            // end of a listed path, e.g. locale-enUS.MPQ.
            assertTrue(current, files.keySet().stream().anyMatch(path -> path.endsWith("/" + current)));
            Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7301);
            // The first action of the job's notification carries the pause intent aimed at
            // DownloadPauseReceiver.
            Intent pause = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
            assertEquals(DownloadPauseReceiver.class.getName(), pause.getComponent().getClassName());
            // Delivered as Android does for an explicit broadcast (Robolectric routes none to
            // manifest receivers without an intent filter).
            ((android.content.BroadcastReceiver) Class.forName(pause.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance()).onReceive(activity, pause);
            // Returning true stops the callback for the rest of this run.
            return true;
        });
        assertState("paused", "Paused. Your download progress has been saved.");
        long paused = download.getLong("done", 0);
        // Some, but not all, of the 4,400,000 file bytes were counted before the pause.
        assertTrue(paused > 0 && paused < 4_400_000);

        // ...Resume, then Android stops the job (network lost) and runs it again later.
        GameDownloadService.start(activity);
        // Once the job is downloading again it is stopped through onStopJob; true asks for a
        // reschedule, so runJob leaves job 7301 pending.
        runJob((service, job) -> {
            if (!"downloading".equals(download.getString("phase", ""))) return false;
            assertTrue(service.onStopJob(job));
            return true;
        });
        assertState("running", "Download will resume when Android restores the connection.");
        // Runs the still-pending job again, as Android would once the network is back.
        runJob((service, job) -> false);
        // Every file is unpacked; recognising the client then needs the emptied names of
        // PublicClientValidator, so the job ends here.
        assertState("error", "No complete WoW client found. Select the folder containing the game executable and Data.");
        // Each file must equal its source byte for byte under its full archive path, top folder
        // included.
        File client = PublicClientStorage.client();
        for (Map.Entry<String, byte[]> file : files.entrySet())
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(client, file.getKey()).toPath()));

        // Remove the downloaded client: refused while a download is scheduled, then done.
        gameFiles().show();
        AlertDialog page = latest();
        // Scheduling the download again before pressing Remove makes the removal refuse.
        GameDownloadService.start(activity);
        button(page.getWindow().getDecorView(), activity.getString(R.string.files_remove_download)).performClick();
        // Confirms the removal; the refusal then appears as a new dialog.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Pause the download before removing its files.", message(latest()));
        // After the pause, the same removal goes through.
        GameDownloadService.pause(activity);
        gameFiles().show();
        button(latest().getWindow().getDecorView(), activity.getString(R.string.files_remove_download)).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Removal deletes the archive's top folder from the client folder and the app's
        // public-download work folder, and forgets the link.
        assertFalse(new File(client, "WoW 3.3.5a").exists());
        assertFalse(new File(activity.getFilesDir(), "public-download").exists());
        assertEquals("", download.getString("zip_url", ""));
    }

    /**
     * Builds a list JSON with an optional buildHash and a Files object keyed by path, each entry
     * giving path, length and the decimal xxHash64. Each checksum is first written as a string
     * fenced by # signs, and the regex then strips the quotes and fences to leave a bare number,
     * e.g. "#123#" becomes 123.
     */
    private static String grimfallList(String build, Map<String, byte[]> files) throws Exception {
        JSONObject list = new JSONObject();
        if (build != null) list.put("buildHash", build);
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, byte[]> file : files.entrySet())
            entries.put(file.getKey(), new JSONObject().put("relativePath", file.getKey())
                    .put("length", file.getValue().length).put("fileHash", "#" + DownloadStandIn.xxh64(file.getValue()) + "#"));
        // Grimfall writes its checksums as bare JSON numbers.
        return list.put("Files", entries).toString().replaceAll("\"#([0-9]+)#\"", "$1");
    }

    @Test
    public void officialGrimfallDownloadResumesIntoItsOwnFolder() throws Exception {
        // A 64-character build id that is part of every patch download path.
        String build = "ab".repeat(32);
        Map<String, byte[]> base = new LinkedHashMap<>(), patch = new LinkedHashMap<>();
        base.put("Wow.exe", DownloadStandIn.data(30_000, 10));
        base.put("Data/common.mpq", DownloadStandIn.data(200_000, 11));
        base.put("Data/Extensions/ClientExtensions.dll", DownloadStandIn.marked(8_192, 14, "GrimfallWoW Client Extensions"));
        base.put("Data/lichking.mpq", DownloadStandIn.data(150_000, 12));
        base.put("Data/enUS/realmlist.wtf", "set realmlist elsewhere\r\n".getBytes(StandardCharsets.US_ASCII));
        // The patch list replaces Wow.exe with a new 31,000-byte file and repeats the extension
        // unchanged; the other base files come only from the base list.
        patch.put("Wow.exe", DownloadStandIn.data(31_000, 13));
        patch.put("Data/Extensions/ClientExtensions.dll", base.get("Data/Extensions/ClientExtensions.dll"));
        standIn.put("patch.grimfallwow.com", "api/patching/1/manifest", grimfallList(build, patch).getBytes(StandardCharsets.UTF_8));
        standIn.put("baseclient-r2.grimfallwow.com", "manifest.json", grimfallList(null, base).getBytes(StandardCharsets.UTF_8));
        // Every base file except Data/lichking.mpq is served, so the first run hits a 404 partway
        // through.
        for (Map.Entry<String, byte[]> file : base.entrySet())
            if (!file.getKey().equals("Data/lichking.mpq")) standIn.put("baseclient-r2.grimfallwow.com", file.getKey(), file.getValue());
        for (Map.Entry<String, byte[]> file : patch.entrySet())
            standIn.put("patch.grimfallwow.com", "api/Patching/1/download/file/" + build + "/"
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(file.getKey().getBytes(StandardCharsets.UTF_8)), file.getValue());

        // Wrong input: a base file is missing on the server, so the download stops halfway, with
        // files that already make its folder look like a Grimfall client.
        PublicGameFiles files = gameFiles();
        files.show();
        latest().findViewById(R.id.ImitoFilesDownload).performClick();
        assertEquals(OfficialClientDownload.Provider.GRIMFALL, OfficialClientDownload.provider("grimfall"));
        // Clicking the item at the enum's ordinal relies on the list showing providers in enum
        // order.
        shadowOf(latest()).clickOnItem(OfficialClientDownload.Provider.GRIMFALL.ordinal());
        AlertDialog confirm = latest();
        ((ViewGroup) confirm.findViewById(android.R.id.custom)).findViewById(android.R.id.button1).performClick();
        runJob((service, job) -> false);
        assertState("error", "Update server returned HTTP 404.");

        // The unfinished folder is not offered as an existing client; the download resumes.
        standIn.put("baseclient-r2.grimfallwow.com", "Data/lichking.mpq", base.get("Data/lichking.mpq"));
        files.show();
        latest().findViewById(R.id.ImitoFilesDownload).performClick();
        shadowOf(latest()).clickOnItem(OfficialClientDownload.Provider.GRIMFALL.ordinal());
        confirm = latest();
        View resume = ((ViewGroup) confirm.findViewById(android.R.id.custom)).findViewById(android.R.id.button1);
        // The same button now reads Resume because the folder holds an unfinished download.
        assertEquals("Resume", ((Button) resume).getText().toString());
        resume.performClick();
        runJob((service, job) -> false);
        assertState("done", "The game is ready. Open the app and tap PLAY.");
        // The finished download sits in its own folder under shared storage and becomes the chosen
        // game folder.
        File target = new File(Environment.getExternalStorageDirectory(), "WoW-Imito/Clients/Grimfall").getCanonicalFile();
        assertEquals(target.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("wow_game_folder", ""));
        assertArrayEquals(patch.get("Wow.exe"), Files.readAllBytes(new File(target, "Wow.exe").toPath()));
        assertArrayEquals(base.get("Data/lichking.mpq"), Files.readAllBytes(new File(target, "Data/lichking.mpq").toPath()));
        // The downloaded realmlist.wtf is replaced with a fixed realm line, not the one the server
        // sent.
        assertEquals("set realmlist 151.80.21.213\r\n", new String(Files.readAllBytes(new File(target, "Data/enUS/realmlist.wtf").toPath()), StandardCharsets.US_ASCII));
        // ClientUpdateSources recognises the finished folder as this provider's client.
        assertEquals("grimfall", ClientUpdateSources.detect(target).id);

        // Finished, the folder is now an existing client.
        files.show();
        latest().findViewById(R.id.ImitoFilesDownload).performClick();
        shadowOf(latest()).clickOnItem(OfficialClientDownload.Provider.GRIMFALL.ordinal());
        View use = ((ViewGroup) latest().findViewById(android.R.id.custom)).findViewById(android.R.id.button1);
        // Once the download is complete, the button offers the folder as a client instead of
        // resuming.
        assertEquals("Use client", ((Button) use).getText().toString());
    }

    /** One client per kind of update list the code reads: old Wow.exe (or its kin) on disk, a new one listed. */
    @Test
    public void clientUpdateCheckAndApplyForEveryListKind() throws Exception {
        // Runs work inline and builds its dialogs with the launcher theme.
        ClientUpdateController updates = new ClientUpdateController(activity, Runnable::run,
                () -> PublicTheme.dialog(activity), () -> { });
        File clients = new File(Environment.getExternalStorageDirectory(), "Clients");
        // Six list kinds, each in its own folder under Clients on shared storage; they share
        // DownloadStandIn and job 7301, so each runs to its end before the next starts.
        for (String kind : new String[]{"octowow", "triumvirate", "grimfall", "epoch-reborn", "coa-community", "wrath-rebuffed"}) {
            File root = new File(clients, kind);
            new File(root, "Data/enUS").mkdirs();
            // prepare writes the old files and the server content, and returns the relative path
            // the update must change.
            String changed = prepare(kind, root);
            // The bytes the changed file must hold after the update, as saved by prepare.
            byte[] wanted = Files.readAllBytes(new File(standIn.root, "expected-" + kind).toPath());
            // Set as the game folder before the check, so the job updates this kind's folder.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("wow_game_folder", root.getPath()).commit();
            updates.show(new GameFolder(root));
            AlertDialog offer = latest();
            // The offer begins with the download size; the kind and the whole message are shown if
            // this fails.
            assertTrue(kind + ": " + message(offer), message(offer).startsWith("Download: up to "));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            runJob((service, job) -> false);
            // This kind's server first sends other bytes than listed, so the job stops with a
            // checksum error; serving the right bytes and starting again completes it.
            if (kind.equals("triumvirate")) {
                // Wrong input: the server sends other bytes than listed; fixed, the update resumes.
                assertState("error", "Update checksum mismatch. Resume to download the file again.");
                standIn.put("triumvirate-wow.com", "downloads/Wow.exe", wanted);
                GameDownloadService.start(activity);
                runJob((service, job) -> false);
            }
            assertState("done", "The game is ready. Open the app and tap PLAY.");
            // ClientUpdateManifest.resolve maps the relative path onto the folder, so the check
            // reads the same file prepare wrote.
            assertArrayEquals(kind, wanted, Files.readAllBytes(ClientUpdateManifest.resolve(root, changed).toPath()));
            updates.show(new GameFolder(root));
            // A second check against the updated folder finds nothing left to download.
            assertEquals(kind, "Your game is up to date.", message(latest()));
        }
    }

    /** Writes the client's old files and the server's list and new files; returns the path that changes. */
    private String prepare(String kind, File root) throws Exception {
        // Defaults for most kinds: an old 40,000-byte and a new 45,000-byte file seeded from the
        // kind name's hash code.
        byte[] exe = DownloadStandIn.data(40_000, kind.hashCode());
        byte[] fresh = DownloadStandIn.data(45_000, kind.hashCode() + 1);
        String changed = "Wow.exe";
        switch (kind) {
            // The new client is published as a torrent in 16,384-byte pieces with a web seed, and
            // each file is served under the torrent name; Data/common.mpq is already on disk with
            // the listed bytes.
            case "octowow": {
                exe = DownloadStandIn.marked(40_000, 1, "OctoWoW");
                fresh = DownloadStandIn.marked(45_000, 2, "OctoWoW");
                Map<String, byte[]> files = new LinkedHashMap<>();
                files.put("Data/common.mpq", DownloadStandIn.data(20_000, 3));
                files.put("Wow.exe", fresh);
                files.put("WTF/Config.wtf", DownloadStandIn.data(900, 4));
                Files.write(new File(root, "Data/common.mpq").toPath(), files.get("Data/common.mpq"));
                standIn.put("dl.octowow.st", "download/client.torrent",
                        DownloadStandIn.torrent("OctoWoW", files, 16_384, "https://dl.octowow.st/seed/"));
                for (Map.Entry<String, byte[]> file : files.entrySet())
                    standIn.put("dl.octowow.st", "seed/OctoWoW/" + file.getKey(), file.getValue());
                break;
            }
            case "triumvirate": {
                // One line per file, path|length|xxHash32, deflated below; the four libraries are
                // already on disk with the listed bytes.
                StringBuilder list = new StringBuilder("Wow.exe|" + fresh.length + "|" + DownloadStandIn.xxh32(fresh) + "\n");
                for (String dll : new String[]{"awesomewotlklib.dll", "skia.dll", "clientext.dll", "questlogext.dll"}) {
                    byte[] library = DownloadStandIn.data(3_000, dll.length());
                    Files.write(new File(root, dll).toPath(), library);
                    standIn.put("triumvirate-wow.com", "downloads/" + dll, library);
                    list.append(dll).append('|').append(library.length).append('|').append(DownloadStandIn.xxh32(library)).append('\n');
                }
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
                    out.write(list.toString().getBytes(StandardCharsets.UTF_8));
                }
                standIn.put("triumvirate-wow.com", "downloads/listfile-v2-lite.nv", packed.toByteArray());
                // Wow.exe is served with other bytes of the right length, which causes the
                // checksum error the test expects for this kind.
                standIn.put("triumvirate-wow.com", "downloads/Wow.exe", DownloadStandIn.data(fresh.length, 99));
                break;
            }
            case "grimfall": {
                byte[] extension = DownloadStandIn.marked(8_192, 5, "GrimfallWoW Client Extensions");
                // The extension on disk marks the folder as this provider's client; the patch
                // lists it unchanged, so only Wow.exe is served.
                new File(root, "Data/Extensions").mkdirs();
                Files.write(new File(root, "Data/Extensions/ClientExtensions.dll").toPath(), extension);
                Map<String, byte[]> patch = new LinkedHashMap<>();
                patch.put("Wow.exe", fresh);
                patch.put("Data/Extensions/ClientExtensions.dll", extension);
                String build = "cd".repeat(32);
                standIn.put("patch.grimfallwow.com", "api/patching/1/manifest", grimfallList(build, patch).getBytes(StandardCharsets.UTF_8));
                standIn.put("patch.grimfallwow.com", "api/Patching/1/download/file/" + build + "/"
                        + Base64.getUrlEncoder().withoutPadding().encodeToString("Wow.exe".getBytes(StandardCharsets.UTF_8)), fresh);
                break;
            }
            case "epoch-reborn": {
                byte[] connection = DownloadStandIn.data(5_000, 6);
                Files.write(new File(root, "EpochConnection.dll").toPath(), connection);
                // Wow.exe comes in two parts; the first is taken from the old file.
                System.arraycopy(exe, 0, fresh, 0, 20_000);
                // Chunk offsets and sizes cover the 45,000 bytes exactly: 0 plus 20,000, then
                // 20,000 plus 25,000.
                JSONArray chunks = new JSONArray()
                        .put(new JSONObject().put("offset", 0).put("size", 20_000).put("sha256", DownloadStandIn.sha256(java.util.Arrays.copyOf(fresh, 20_000))))
                        .put(new JSONObject().put("offset", 20_000).put("size", 25_000).put("sha256", DownloadStandIn.sha256(java.util.Arrays.copyOfRange(fresh, 20_000, 45_000))));
                // The connection library is listed with the bytes already on disk, so only Wow.exe
                // is served under filesBaseUrl.
                JSONObject list = new JSONObject().put("formatVersion", 1).put("contentVersion", "2").put("filesBaseUrl", "https://updates.project-epoch.org/files/")
                        .put("files", new JSONArray()
                                .put(new JSONObject().put("path", "Wow.exe").put("size", fresh.length).put("sha256", DownloadStandIn.sha256(fresh)).put("chunks", chunks))
                                .put(new JSONObject().put("path", "EpochConnection.dll").put("size", connection.length).put("sha256", DownloadStandIn.sha256(connection))));
                standIn.put("updates.project-epoch.org", "api/manifest", list.toString().getBytes(StandardCharsets.UTF_8));
                standIn.put("updates.project-epoch.org", "files/Wow.exe", fresh);
                break;
            }
            case "coa-community": {
                // This kind's executable has another name, so the returned path and the file
                // written at the end differ from the default.
                changed = "Ascension.exe";
                byte[] release = "{\"releaseId\":\"descension-7\",\"clientRevision\":7}".getBytes(StandardCharsets.UTF_8);
                Files.write(new File(root, "CLIENT-RELEASE.json").toPath(), release);
                JSONObject list = new JSONObject().put("schema", 1).put("version", "7").put("files", new JSONArray()
                        .put(new JSONObject().put("path", "Ascension.exe").put("size", fresh.length).put("sha256", DownloadStandIn.sha256(fresh)))
                        .put(new JSONObject().put("path", "CLIENT-RELEASE.json").put("size", release.length).put("sha256", DownloadStandIn.sha256(release))));
                standIn.put("launcher-api.coa-development.org", "downloads/client/latest.json", list.toString().getBytes(StandardCharsets.UTF_8));
                // Objects are served by their SHA-256, so the hash in the list is also the
                // download path.
                standIn.put("launcher-api.coa-development.org", "downloads/client/objects/" + DownloadStandIn.sha256(fresh), fresh);
                break;
            }
            // The last kind changes a DLL: the archive on disk holds a.txt made from old.txt,
            // while the server lists a.txt with member.txt's 3,500 bytes inside rebuffed.mpq and
            // the new DLL outside it.
            default: {
                changed = "rebuffed.dll";
                File old = new File(standIn.root, "old.txt"), member = new File(standIn.root, "member.txt");
                Files.write(old.toPath(), DownloadStandIn.data(3_000, 7));
                Files.write(member.toPath(), DownloadStandIn.data(3_500, 8));
                try (RebuffedArchive archive = new RebuffedArchive(new File(root, "Data/rebuffed.mpq"), true)) {
                    archive.put("a.txt", old);
                }
                // The local .version carries a different 32-character id from the server's copy.
                Files.write(new File(root, ".version").toPath(), ("live|" + "1".repeat(32) + "|rebuffed.mpq|rebuffed.dll\n").getBytes(StandardCharsets.UTF_8));
                File dll = new File(standIn.root, "dll");
                Files.write(dll.toPath(), fresh);
                String memberHash = RebuffedArchive.fileHash(member.getPath()), dllHash = RebuffedArchive.fileHash(dll.getPath());
                standIn.put("rebuffed.gamefreedom.org", ".version", ("live|" + "2".repeat(32) + "|rebuffed.mpq|rebuffed.dll\n").getBytes(StandardCharsets.UTF_8));
                standIn.put("rebuffed.gamefreedom.org", ".version-live", ("a.txt||3500|" + memberHash + "|rebuffed.mpq\nrebuffed.dll||"
                        + fresh.length + "|" + dllHash + "|\n").getBytes(StandardCharsets.UTF_8));
                for (String[] file : new String[][]{{memberHash, member.getPath()}, {dllHash, dll.getPath()}})
                    standIn.put("rebuffed.gamefreedom.org", "cdn/" + file[0].substring(0, 2) + "/" + file[0].substring(2, 4) + "/" + file[0],
                            Files.readAllBytes(new File(file[1]).toPath()));
            }
        }
        // The old bytes are written last, over the changed path, so every kind starts from the
        // outdated file.
        Files.write(ClientUpdateManifest.resolve(root, changed).toPath(), exe);
        // Saved so the caller can read it back as the expected content.
        Files.write(new File(standIn.root, "expected-" + kind).toPath(), fresh);
        return changed;
    }
}
