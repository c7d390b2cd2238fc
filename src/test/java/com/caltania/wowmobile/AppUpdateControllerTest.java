/*
 * Drives AppUpdateController end to end under Robolectric, through a launch helper that mirrors
 * WowMobileActivity. setUp describes an installed build, version 1.5.22 with code 202, signed by
 * SIGNER, whose APK file holds base. It also registers what the package parser reports for the
 * 1.5.23 APK. Each test publishes a release on DownloadStandIn and launches a controller. It then
 * moves the controller on with await and idle, answers its dialogs, plays finished downloads with
 * deliver, and sends system broadcasts with broadcast. Progress is read from the app-updates
 * preferences (feed, pending release, download id, session state), which one test also seeds
 * directly.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * The self-update jobs through AppUpdateController as WowMobileActivity creates and drives it:
 * the release feed and the files on the stand-in server, DownloadManager's transfers played by
 * writing the file where the system would and marking the row done.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateControllerTest {
    /**
     * The same signature signs the installed app and the new APK. The index and the patch carry
     * its SHA-256 as signerSha256, so all three must agree.
     */
    private static final Signature SIGNER = new Signature(new byte[] {3, 1, 4, 1, 5, 9});

    private DownloadStandIn server;
    private Activity activity;
    private ShadowPackageManager packages;
    private AppUpdateController updates;
    /**
     * Both arrays are built anew for each test instance: base is the installed APK at 300,000
     * bytes, and next is the 1.5.23 APK at 320,000. setUp makes next start with base's first
     * 200,000 bytes.
     */
    private final byte[] base = DownloadStandIn.data(300_000, 1);
    private final byte[] next = DownloadStandIn.data(320_000, 2);

    @Before
    public void setUp() throws Exception {
        server = new DownloadStandIn();
        // FileProvider keeps the folders of the first process it served; each test has new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        packages = shadowOf(activity.getPackageManager());
        // Makes canRequestPackageInstalls report true for this app.
        packages.setCanRequestPackageInstalls(true);
        // The installed app as the build makes it, signed (Robolectric keeps this record between tests).
        PackageInfo installedApp = packages.getInternalMutablePackageInfo("pub.wowimito");
        installedApp.versionName = "1.5.22";
        // Code 202 is the baseCode that the index and the patch require.
        installedApp.setLongVersionCode(202);
        installedApp.signingInfo = signing();
        // The installed APK, the base that patches are made against.
        System.arraycopy(base, 0, next, 0, 200_000);
        File installed = new File(activity.getFilesDir(), "base.apk");
        Files.write(installed.toPath(), base);
        // The index and patch name base's length and SHA-256, so this file must hold exactly base.
        activity.getApplicationInfo().sourceDir = installed.getPath();
        // What the system's package parser reads from the new APK once it is in place.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "pub.wowimito";
        archive.versionName = "1.5.23";
        archive.setLongVersionCode(203);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 31;
        archive.signingInfo = signing();
        // This is keyed by the absolute path apk() computes for next. Only an APK stored under
        // that exact name parses as 1.5.23 with this signer and minSdk 31.
        packages.setPackageArchiveInfo(apk("1.5.23", next).getAbsolutePath(), archive);
    }

    @After
    public void tearDown() {
        if (updates != null) updates.dispose();
        server.close();
    }

    @Test
    public void startupPromptsOnlyForANewerRelease() throws Exception {
        // The feed's tag equals the installed 1.5.22, so no dialog may appear after the check
        // finishes.
        publish("v1.5.22", base, null);
        launch();
        await(() -> prefs().contains("feed_json"));
        Thread.sleep(300); // the check completes right after it stores the feed
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        updates.dispose();

        publish("v1.5.23", next, null);
        launch();
        await(() -> shown("New version 1.5.23 is available") != null);
        assertNotNull(shown("Patch notes"));
        // Declining the prompt must leave no pending release stored.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs().contains("pending"));
    }

    @Test
    public void deltaPatchIsRebuiltVerifiedAndHandedToTheInstaller() throws Exception {
        // A release offering both the full APK and a delta index that points at the patch.
        publish("v1.5.23", next, patch(next, false));
        launch();
        await(() -> shown("New version 1.5.23 is available") != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file name embeds the patch's SHA-256. It matches only because patch gives the same
        // bytes each time it is called with the same arguments.
        deliver("patch-" + DownloadStandIn.sha256(patch(next, false)) + ".imdelta", patch(next, false));
        Intent install = awaitInstaller();
        // The rebuilt APK goes to the system installer as a content URI from the app's
        // FileProvider, with read permission granted. Its bytes equal next, and the pending record
        // and the install_started flag are both stored.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("pub.wowimito.FileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(java.util.Arrays.equals(next, Files.readAllBytes(apk("1.5.23", next).toPath())));
        assertEquals(203, new JSONObject(prefs().getString("pending", "")).getLong("versionCode"));
        assertTrue(prefs().getBoolean("install_started", false));
    }

    @Test
    public void damagedPatchFallsBackToTheFullRelease() throws Exception {
        publish("v1.5.23", next, patch(next, false));
        launch();
        await(() -> shown("New version 1.5.23 is available") != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The transfer ends with other bytes than the index's SHA-256 names.
        deliver("patch-" + DownloadStandIn.sha256(patch(next, false)) + ".imdelta", patch(next, true));
        // After the hash mismatch, the controller requests the full APK under its own file name,
        // and that download is played here.
        deliver(apk("1.5.23", next).getName(), next);
        Intent install = awaitInstaller();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The fallback leaves no delta record, and only one file in the update folder.
        assertFalse(prefs().contains("delta"));
        assertEquals(1, apk("1.5.23", next).getParentFile().list().length);
    }

    @Test
    public void automaticUpdateInstallsThroughASessionAndTakesItsStatus() throws Exception {
        publish("v1.5.23", next, null);
        launch();
        // With automatic updates on, no dialog is answered, and the APK download is played
        // directly.
        updates.setAutomatic(true);
        deliver(apk("1.5.23", next).getName(), next);
        SharedPreferences prefs = prefs();
        // The session state reaches committed, and while it stays there the controller blocks game
        // launches.
        await(() -> "committed".equals(prefs.getString("session_state", "")));
        assertTrue(updates.blocksGameLaunch());
        // The installer's status for the session, sent as the system sends it.
        int session = prefs.getInt("session_id", -1);
        // FLAG_NO_CREATE returns only an existing equal PendingIntent. A non-null result therefore
        // shows the controller registered a status broadcast with the session id as request code,
        // this action, and a data URI ending in the stored nonce.
        PendingIntent status = PendingIntent.getBroadcast(activity, session,
                new Intent(activity, AppUpdateInstallReceiver.class)
                        .setAction("pub.wowimito.APP_UPDATE_INSTALL_STATUS")
                        .setData(Uri.parse("imito-update://pub.wowimito/" + prefs.getString("session_nonce", ""))),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(status);
        // fillIn adds the session id and a success status to a copy of the saved intent, as the
        // installer does.
        Intent result = new Intent(shadowOf(status).getSavedIntent());
        result.fillIn(new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), 0);
        broadcast(result);
        await(() -> "success".equals(prefs.getString("session_state", "")));
        // The new version replaces this process; until then the launcher closes itself.
        await(activity::isFinishing);
    }

    @Test
    public void restartedLauncherInstallsAndIsReopenedAfterTheReplace() throws Exception {
        // A download verified before the app was closed.
        AppUpdateRelease release = AppUpdateSource.parse(feed("v1.5.23", next, null));
        prefs().edit().putString("pending", release.json().toString()).putBoolean("ready", true).commit();
        Files.createDirectories(apk("1.5.23", next).getParentFile().toPath());
        Files.write(apk("1.5.23", next).toPath(), next);
        launch();
        // Launch finds the ready update and asks to install it.
        await(() -> shown("The downloaded update is ready.") != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, awaitInstaller().getAction());

        // Plays the system after the install: the recorded package now reports 1.5.23 with code
        // 203, then the replace broadcast goes to the manifest receiver.
        PackageInfo installed = packages.getInternalMutablePackageInfo("pub.wowimito");
        installed.versionName = "1.5.23";
        installed.setLongVersionCode(203);
        Context app = activity.getApplicationContext();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("pub.wowimito"));
        // The receiver posts notification 7304, titled with the new version, and starts
        // WowMobileActivity again.
        Notification ready = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7304);
        assertNotNull(ready);
        assertEquals("WoW Imito 1.5.23", shadowOf(ready).getContentTitle().toString());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals("com.caltania.wowmobile.WowMobileActivity", relaunch.getComponent().getClassName());
    }

    /** As WowMobileActivity: created in onCreate, checkAtStartup then resume in resumeLauncher. */
    private void launch() {
        // Any previous controller is disposed, so only one is running.
        if (updates != null) updates.dispose();
        // The second argument supplies themed dialogs; the last always answers true.
        updates = new AppUpdateController(activity, () -> PublicTheme.dialog(activity), () -> true);
        updates.checkAtStartup(false);
        updates.resume();
    }

    /**
     * The system's delivery to the receivers the manifest declares (Robolectric registers none from
     * the binary manifest): each one found for the intent is created and given it.
     */
    private void broadcast(Intent intent) throws Exception {
        // Exactly one manifest receiver must match. It is created with its no-argument constructor
        // and called on this thread, then the main looper is idled so any work it posted runs.
        Context app = activity.getApplicationContext();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers)
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app, intent);
        idle();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * This is where a downloaded APK is expected: update-<version>-<first 16 hex digits of its
     * SHA-256>.apk in the external app-updates folder. For 1.5.23 and next, it is the file setUp
     * registers with the package parser.
     */
    private File apk(String version, byte[] data) throws Exception {
        return new File(activity.getExternalFilesDir("app-updates"),
                "update-" + version + "-" + DownloadStandIn.sha256(data).substring(0, 16) + ".apk");
    }

    /**
     * SigningInfo is created through Robolectric and given SIGNER as its only signature.
     */
    private static SigningInfo signing() {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {SIGNER});
        return info;
    }

    /**
     * A release record in the shape the controller's feed parser reads. It has a tag, a notes
     * link, draft and prerelease set to false, and assets each with name, size, URL and sha256
     * digest. The delta index asset is listed only when a patch exists.
     */
    private JSONObject feed(String tag, byte[] apk, byte[] patch) throws Exception {
        JSONArray assets = new JSONArray().put(asset("wowimito.apk", apk));
        if (patch != null) assets.put(asset("delta-index.json", index(patch)));
        return new JSONObject().put("tag_name", tag).put("html_url", "https://updates.example/notes/" + tag)
                .put("draft", false).put("prerelease", false).put("assets", assets);
    }

    /**
     * The feed goes up last and is built from the same arrays as the files, so its sizes and
     * digests match what is served.
     */
    private void publish(String tag, byte[] apk, byte[] patch) throws Exception {
        server.put("updates.example", "download/wowimito.apk", apk);
        if (patch != null) {
            server.put("updates.example", "download/delta-index.json", index(patch));
            server.put("updates.example", "download/patch.imdelta", patch);
        }
        server.put("updates.example", "releases/latest",
                feed(tag, apk, patch).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject asset(String name, byte[] data) throws Exception {
        return new JSONObject().put("name", name).put("size", data.length)
                .put("browser_download_url", "https://updates.example/download/" + name)
                .put("digest", "sha256:" + DownloadStandIn.sha256(data));
    }

    /**
     * The index for a single delta: the patch's location, size and hash, plus the base it needs
     * (code 202, base's length and hash) and the signer hash. These are merged into the target
     * header.
     */
    private byte[] index(byte[] patch) throws Exception {
        return new JSONObject(header()).put("deltas", new JSONArray().put(new JSONObject()
                .put("url", "https://updates.example/download/patch.imdelta").put("bytes", patch.length)
                .put("sha256", DownloadStandIn.sha256(patch)).put("baseCode", 202)
                .put("baseBytes", base.length).put("baseSha256", DownloadStandIn.sha256(base))
                .put("signerSha256", DownloadStandIn.sha256(SIGNER.toByteArray()))))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private String header() throws Exception {
        return new JSONObject().put("package", "pub.wowimito").put("version", "1.5.23")
                .put("versionCode", 203).put("bytes", next.length).put("sha256", DownloadStandIn.sha256(next))
                .toString();
    }

    /** "IMITOD1\n", the header, then gzip: copy the shared start from the base, the rest literally. */
    private byte[] patch(byte[] target, boolean damaged) throws Exception {
        // The patch header is the index header plus schema 1, with the same base and signer
        // requirements.
        JSONObject header = new JSONObject(header()).put("schema", 1).put("baseBytes", base.length)
                .put("baseCode", 202).put("baseSha256", DownloadStandIn.sha256(base))
                .put("signerSha256", DownloadStandIn.sha256(SIGNER.toByteArray()));
        byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An 8-byte magic line comes first, then the JSON length as a 4-byte big-endian int, then
        // the JSON itself.
        out.write("IMITOD1\n".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(json.length);
        out.write(json);
        // Everything after the JSON is gzip. Closing ops finishes the gzip stream, so toByteArray
        // sees the whole patch.
        DataOutputStream ops = new DataOutputStream(new GZIPOutputStream(out));
        // Op 0 copies 200,000 base bytes starting at offset 0.
        ops.writeByte(0);
        ops.writeLong(0);
        ops.writeLong(200_000);
        // Op 1 writes 320,000 - 200,000 = 120,000 literal bytes, taken from next starting at
        // 200,000.
        ops.writeByte(1);
        ops.writeLong(target.length - 200_000);
        ops.write(target, 200_000, target.length - 200_000);
        // Op 255 ends the list.
        ops.writeByte(255);
        ops.close();
        byte[] patch = bytes.toByteArray();
        // Flipping one bit of the middle byte keeps the length but changes the SHA-256.
        if (damaged) patch[patch.length / 2] ^= 1;
        return patch;
    }

    /** Plays DownloadManager: the file lands at the request's destination, then the row is done. */
    private void deliver(String name, byte[] data) throws Exception {
        // Waits until the stored download id names a request whose destination file is name. It
        // then writes data to that destination and marks the request successful with every byte
        // received.
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        long[] id = {-1};
        await(() -> {
            id[0] = prefs().getLong("download", -1);
            return id[0] >= 0 && downloads.getRequest(id[0]) != null
                    && shadowOf(downloads.getRequest(id[0])).getDestination().getLastPathSegment().equals(name);
        });
        DownloadManager.Request request = downloads.getRequest(id[0]);
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), data);
        shadowOf(request).setBytesSoFar(data.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private Intent awaitInstaller() {
        Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static TextView shown(String text) {
        AlertDialog dialog = dialog();
        // Null while no dialog is showing. Otherwise it is the first TextView in the dialog's view
        // tree whose text contains the given text.
        return dialog == null || !dialog.isShowing() ? null : search(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first, visiting children in index order.
     */
    private static TextView search(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = search(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle() {
        // Advances the main looper's clock by one second, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main thread a second at a time (the controller's tick) until the condition holds. */
    private static void await(Condition condition) {
        // Gives up after 30 seconds of real time. Each round idles one simulated second, checks
        // the condition, then sleeps 20 ms so background threads can progress. An exception from
        // the condition counts as not met, and the loop retries.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                if (condition.met()) return;
                Thread.sleep(20);
            } catch (Exception retry) {
                // Not there yet.
            }
        }
        fail("Timed out");
    }

    /**
     * Lets a condition call code that throws checked exceptions.
     */
    private interface Condition {
        boolean met() throws Exception;
    }
}
