/*
 * Drives WowMobileActivity under Robolectric through Options and then Game reports, against a
 * StubServer whose ReportService saves each received report as a JSON file in reportsFolder. Tests
 * seed preferences and the delivery queue file support/report-queue.json directly, click list rows
 * and dialog buttons located by their English text, and poll with await until background work has
 * posted back to the main looper. stored() reads what the service received and state() reads a
 * record's state from the queue, so assertions check both ends of delivery. The crash test also
 * registers a native exit whose trace is a small hand-built protobuf tombstone.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.ShadowLinuxFiles;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ReportService;
import stubserver.StubServer;

import pub.wowimito.R;

/** The report jobs through the launcher's own GameReportController, reached from its Options. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class})
public class GameReportControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Kept so tearDown can pause the screen a test opened.
    private ActivityController<WowMobileActivity> screen;
    private WowMobileActivity activity;
    private GameFolder folder;
    private StubServer server;
    // Where ReportService writes received reports; stored() reads it back.
    private File reportsFolder;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own folder, so reports from earlier tests never show up in stored().
        File root = Files.createTempDirectory("stand-in").toFile();
        reportsFolder = new File(root, "reports");
        server = StubServer.start(root);
        // Requests for this host name are answered by ReportService, which files them under
        // reportsFolder.
        server.handle("reports.example", new ReportService(reportsFolder));
        LauncherDevice.install(app, new File(app.getDataDir(), "lib"));
        folder = new GameFolder(new File(app.getFilesDir(), "Wow"));
        folder.root.mkdirs();
        // English is fixed because every label lookup below matches English text. The folder
        // preference points the launcher at the fresh, empty game folder. commit() rather than
        // apply() makes the values stored before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imito_language", "en")
                .putInt("launcher_tutorial_step", -1).putString("wow_game_folder", folder.root.getPath()).commit();
    }

    @After
    public void tearDown() {
        // Only tests that called open() have a screen to pause.
        if (screen != null) screen.pause();
        server.close();
    }

    /** Opens the launcher as a device does and waits for its device check. */
    private void open() throws Exception {
        // setup() runs the activity through create, start and resume.
        screen = Robolectric.buildActivity(WowMobileActivity.class).setup();
        activity = screen.get();
        // The Options button is enabled only after the device check, so clicking it earlier would
        // do nothing.
        LauncherDevice.pump(app, () -> activity.findViewById(R.id.BTImitoSettings).isEnabled(), "the device check");
    }

    /** Options, then Game reports. */
    private void reports() {
        activity.findViewById(R.id.BTImitoSettings).performClick();
        LauncherDevice.idle();
        // At this point the Options dialog is the latest dialog, which is where the reports button
        // lives.
        dialog().findViewById(R.id.BTImitoGameCrashReport).performClick();
        LauncherDevice.idle();
    }

    @Test
    public void reportAProblemDeliversItAndShowsItsLink() throws Exception {
        open();
        reports();
        pick("Report a problem");
        // Choosing "Game froze" must end up as issueType "freeze" in the stored report.
        pick("Game froze");
        await(() -> find(EditText.class) != null);
        find(EditText.class).setText("Froze in Dalaran");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Waiting for the positive button to be visible again lets the send finish before the
        // result text is checked.
        await(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertNotNull(text("Report sent to developer."));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The second positive click must start an activity whose data is the issue link returned
        // for the report.
        assertEquals("https://github.com/sample-owner/sample-repo/issues/1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        JSONObject report = stored().getJSONObject(0).getJSONObject("report");
        assertEquals("freeze", report.getString("issueType"));
        assertEquals("Froze in Dalaran", report.getString("comment"));
        // The report was made by hand, so the service records it as not automatic.
        assertFalse(stored().getJSONObject(0).getBoolean("automatic"));
    }

    @Test
    public void lastReportStatusRetriesAndChecksStatus() throws Exception {
        long now = System.currentTimeMillis();
        // A failed manual record is queued before the launcher opens, so the status page first
        // shows the failure and the neutral button retries it.
        String id = GameReportDelivery.manualId("s", new JSONObject(), new JSONObject(), now);
        queue(new JSONObject().put("localId", id).put("state", "failed").put("attempts", 1)
                .put("automatic", false).put("createdAt", now).put("updatedAt", now)
                .put("payload", new JSONObject().put("issueType", "addon")));
        open();
        reports();
        pick("Last report status");
        await(() -> text("Delivery failed. You can export the report instead.") != null);
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // The retry must move the record from failed to sent in the queue file.
        await(() -> "sent".equals(state(id)));
        await(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);

        // A report the service holds but has not confirmed: Check status asks for it now.
        String held = GameReportDelivery.manualId("s", new JSONObject(), new JSONObject(), now + 1);
        // Submitting directly through HttpTransport makes the service hold this report; 202 is
        // HTTP Accepted, meaning it is held but not yet confirmed.
        assertEquals(202, new GameReportDelivery.HttpTransport().submit(held, false, new JSONObject()).getInt("http"));
        // The record stays queued with nextAt an hour ahead, so only the Check status button, not
        // a scheduled retry, can settle it within the test.
        queue(new JSONObject().put("localId", held).put("state", "queued").put("attempts", 1)
                .put("automatic", false).put("createdAt", now + 1).put("updatedAt", now)
                .put("nextAt", now + 3_600_000L).put("payload", new JSONObject()));
        reports();
        pick("Last report status");
        await(() -> "Check status".contentEquals(dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText()));
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        await(() -> text("Report sent to developer.") != null);
        // Exactly two stored reports, the retried one and the held one, show that Check status did
        // not deliver a second copy.
        assertEquals(2, stored().length());
    }

    @Test
    public void automaticSwitchOffCancelsQueuedAutomaticReports() throws Exception {
        open();
        reports();
        // The row label shows the current setting. Confirming the dialog turns automatic reports
        // on in the imito_crash_delivery preferences.
        pick("Automatic reports: OFF");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("imito_crash_delivery", 0).getBoolean("automatic", false));

        long now = System.currentTimeMillis();
        // An automatic launch record is queued as pending a minute ahead, then the switch is
        // turned back off.
        String id = GameReportDelivery.launchId("s", now);
        queue(new JSONObject().put("localId", id).put("state", "pending").put("attempts", 1)
                .put("automatic", true).put("createdAt", now).put("updatedAt", now)
                .put("nextAt", now + 60_000L).put("payload", new JSONObject()));
        reports();
        pick("Automatic reports: ON");
        await(() -> "cancelled".equals(state(id)));
        assertEquals("Automatic reports OFF. Already submitted reports remain public.", ShadowToast.getTextOfLatestToast());
        // Cancelling must happen before any delivery, so the service receives nothing.
        assertEquals(0, stored().length());
    }

    @Test
    public void exportedReportIsSavedAndShared() throws Exception {
        open();
        reports();
        pick("Export report file");
        await(() -> buttonText("Save file"));
        // Export writes this file before offering Save, and an empty report defaults to issueType
        // "other".
        File exported = new File(app.getFilesDir(), "support/WoW-Imito-report.json");
        assertEquals("other", new JSONObject(new String(Files.readAllBytes(exported.toPath()),
                StandardCharsets.UTF_8)).getString("issueType"));
        // The export dialog is kept because later clicks start other activities while it must
        // still be reachable.
        AlertDialog export = dialog();

        click(export, AlertDialog.BUTTON_POSITIVE);
        // Save must open a create-document picker; the test then answers it with a document whose
        // output stream it registered itself.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri document = Uri.parse("content://documents/report.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        await(() -> "Report saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The bytes written to the chosen document must match the exported file exactly.
        assertEquals(Files.readString(exported.toPath()), saved.toString(StandardCharsets.UTF_8));

        click(export, AlertDialog.BUTTON_NEUTRAL);
        // Share starts a chooser whose EXTRA_INTENT carries the real send intent with the file as
        // EXTRA_STREAM.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must come from the app's FileProvider authority, and reading it through
        // the content resolver must return the exported file.
        assertEquals("pub.wowimito.FileProvider", uri.getAuthority());
        assertEquals(Files.readString(exported.toPath()),
                new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void resumeAfterACrashSendsOneAutomaticReport() throws Exception {
        // Automatic reports are enabled with enabledAt a minute before the launch recorded next.
        app.getSharedPreferences("imito_crash_delivery", 0).edit().putBoolean("automatic", true)
                .putLong("enabledAt", System.currentTimeMillis() - 60_000L).commit();
        GameReportController.recordLaunch(app, folder);
        // The recorded launch start is reused as the native exit's timestamp and, plus one, as the
        // Java crash time, which ties both to this run; the test expects sameSession true.
        long started = GameReportRecords.read(new File(app.getFilesDir(), "support/report-launch.json"))
                .getLong("started");
        // The game's crash text, the native exit and the launcher's Java crash record of this run.
        File errors = new File(folder.root, "Errors");
        errors.mkdirs();
        // The game's crash text goes into the game folder's Errors directory, where the report is
        // expected to pick it up.
        Files.write(new File(errors, "crash.txt").toPath(), ("ERROR #132 (0x85100084) Fatal exception\n"
                + "Exception: 0xC0000005 (ACCESS_VIOLATION) at 0023:0045A1B2\n").getBytes(StandardCharsets.UTF_8));
        ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11).setRealUid(Process.myUid())
                .setTimestamp(started).setProcessName(app.getPackageName())
                .setTraceInputStream(new ByteArrayInputStream(tombstone())).build());
        GameReportRecords.write(new File(app.getFilesDir(), "support/java-crash.json"), new JSONObject()
                .put("at", started + 1).put("version", "1.5.22").put("code", 202)
                .put("frames", new JSONArray(GameJavaCrashText.summarize(new IllegalStateException("launcher")))));

        open();
        await(() -> stored().length() == 1);
        // After the first delivery, a pause, a resume and a one-second wait must not send the same
        // crash again: one stored report and one queue record.
        screen.pause().resume();
        Thread.sleep(1_000);
        assertEquals(1, stored().length());
        assertEquals(1, GameReportRecords.read(new File(app.getFilesDir(), "support/report-queue.json"))
                .getJSONArray("records").length());
        JSONObject sent = stored().getJSONObject(0);
        assertTrue(sent.getBoolean("automatic"));
        JSONObject report = sent.getJSONObject("report");
        assertEquals("crash", report.getString("issueType"));
        // The stored crash text is checked for a form that differs in case from the text written
        // to crash.txt.
        assertTrue(report.getJSONObject("crash").getString("text").contains("Error #132 (0x85100084)"));
        JSONObject nativeCrash = report.getJSONObject("native").getJSONObject("nativeCrash");
        // The tombstone's frame must come out as the library file name plus an offset.
        assertEquals("Native frame: libwine.so + 0x1234", nativeCrash.getJSONArray("frames").getString(0));
        assertTrue(nativeCrash.getBoolean("sameSession"));
        assertTrue(report.getJSONObject("native").getJSONObject("javaCrash").getJSONArray("frames").toString()
                .contains("com.caltania.wowmobile.GameReportControllerTest"));
    }

    /** Tombstone with faulting thread 7 and one frame, in the protobuf wire format. */
    private static byte[] tombstone() {
        // Each layer is a varint field followed by the next layer as a length-delimited field:
        // frame in field 4 of thread, thread in field 2 of entry, entry in field 16 of the outer
        // message.
        byte[] frame = concat(new byte[] {8, (byte) 0xb4, 0x24}, field(6, "/system/lib64/libwine.so".getBytes()));
        byte[] thread = concat(new byte[] {8, 7}, field(4, frame));
        byte[] entry = concat(new byte[] {8, 7}, field(2, thread));
        return concat(new byte[] {0x30, 7}, field(16, entry));
    }

    private static byte[] field(int number, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is number << 3 | 2, which is wire type 2, written as a varint seven bits at a
        // time. For field 6 that is 50, one byte. For field 16 it is 130, written as 0x82 then
        // 0x01.
        for (int tag = number << 3 | 2; ; tag >>>= 7) {
            if (tag < 0x80) { out.write(tag); break; }
            out.write(tag & 0x7f | 0x80);
        }
        // write keeps only the low eight bits, so this form holds only for values shorter than 128
        // bytes.
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // Appends to the existing records array, or starts one if the file has none, then writes the
    // whole object back.
    private void queue(JSONObject record) throws Exception {
        File file = new File(app.getFilesDir(), "support/report-queue.json");
        JSONObject queue = GameReportRecords.read(file);
        GameReportRecords.write(file, queue.put("records", queue.optJSONArray("records") == null
                ? new JSONArray().put(record) : queue.getJSONArray("records").put(record)));
    }

    private String state(String id) throws Exception {
        JSONArray records = GameReportRecords.read(new File(app.getFilesDir(), "support/report-queue.json"))
                .getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            // getString throws if a record lacks localId or state; inside await that simply counts
            // as not yet.
            if (records.getJSONObject(i).getString("localId").equals(id)) return records.getJSONObject(i).getString("state");
        }
        // null means no record with that id is in the queue.
        return null;
    }

    /** Reports the stand-in service holds. */
    private JSONArray stored() throws Exception {
        JSONArray result = new JSONArray();
        // listFiles returns null while the folder does not exist yet, before any report arrives,
        // which gives an empty array.
        File[] files = reportsFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) for (File file : files) result.put(new JSONObject(Files.readString(file.toPath())));
        return result;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the test looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // This may be a dismissed dialog, which is why text and find also require isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pick(String label) {
        await(() -> text(label) != null);
        ((View) text(label).getParent()).performClick();
    }

    private boolean buttonText(String label) {
        AlertDialog dialog = dialog();
        return dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
                && label.contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    private static TextView text(String label) {
        AlertDialog dialog = dialog();
        // Returns null when no dialog is showing. A match is any visible TextView whose text ends
        // with the label.
        return dialog == null || !dialog.isShowing() ? null : search(dialog.getWindow().getDecorView(), label, TextView.class);
    }

    private static <T extends View> T find(Class<T> type) {
        AlertDialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? null : search(dialog.getWindow().getDecorView(), null, type);
    }

    private static <T extends View> T search(View view, String label, Class<T> type) {
        // Depth-first, the first match wins, and a null label matches any visible view of the
        // type. Visibility is checked only on the view itself, not on its parents.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE && (label == null
                || ((TextView) view).getText().toString().endsWith(label))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = search(((ViewGroup) view).getChildAt(i), label, type);
            if (found != null) return found;
        }
        return null;
    }

    private static void await(ThrowingCondition condition) {
        // Polls for up to 30 seconds, idling the main looper before each check and sleeping 20 ms
        // after a miss. An exception thrown by the condition counts as a miss, and the test fails
        // when time runs out.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.met()) return;
                Thread.sleep(20);
            } catch (Exception retry) {
                // Not there yet.
            }
        }
        fail("Timed out");
    }

    // Unlike a plain supplier, the condition may throw, so lookups such as getString or getButton
    // can be used directly.
    private interface ThrowingCondition {
        boolean met() throws Exception;
    }
}
