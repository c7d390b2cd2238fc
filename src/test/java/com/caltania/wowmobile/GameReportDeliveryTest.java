/*
 * Runs the report queue end to end against a local stub HTTPS service. An automatic entry is
 * queued, delivered through the HTTPS transport and polled with retry and deliver until the
 * service marks it sent. A refused manual entry and a cancelled automatic entry follow. A final
 * delivery happens after the server has closed. All steps share one Store backed by one queue
 * file, so their order matters: the offline step picks up the manual entry that the refused step
 * left behind.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.ReportService;
import stubserver.StubServer;

/** Queue entries through the HTTPS transport and the stand-in report service. */
@RunWith(RobolectricTestRunner.class)
public class GameReportDeliveryTest {
    /**
     * Robolectric's application; the queue file lives under its files folder.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void entriesFollowTheServiceAnswers() throws Exception {
        File root = Files.createTempDirectory("reports").toFile();
        GameReportDelivery.Store store = new GameReportDelivery.Store(
                new File(context.getFilesDir(), "support/report-queue.json"));
        GameReportDelivery.HttpTransport transport = new GameReportDelivery.HttpTransport();
        long now = System.currentTimeMillis();
        // The same scope and start time always yield the same id, so this id also names the file
        // the service stores.
        String id = GameReportDelivery.launchId("scope", now);
        try (StubServer server = StubServer.start(root)) {
            server.handle("reports.example", new ReportService(new File(root, "reports")));
            // The sequence below runs with both transport capabilities reported as available.
            assertTrue(transport.supportsExtended() && transport.supportsRuntimeContext());
            store.enqueue(id, new JSONObject().put("issueType", "crash"), true, now);
            // The service takes the report first and publishes it shortly after.
            JSONObject record = store.deliver(store.due(now), transport, now, () -> true);
            assertEquals("queued", record.getString("state"));
            assertTrue(record.has("payload"));
            // Polls at most 50 times, 100 ms apart (about five seconds). Each round requeues the
            // entry with retry and delivers it again, and the loop stops as soon as the state
            // reads sent.
            for (int check = 0; check < 50 && !"sent".equals(record.getString("state")); check++) {
                Thread.sleep(100);
                record = store.deliver(store.retry(id, now), transport, now, () -> true);
            }
            assertEquals("https://github.com/sample-owner/sample-repo/issues/1", record.getString("issueUrl"));
            // A sent record no longer carries its payload.
            assertFalse(record.has("payload"));
            // The stub service writes each accepted report to reports/<id>.json under the server
            // root.
            assertTrue(new File(root, "reports/" + id + ".json").isFile());

            // A refused report stays for Retry or export; Retry sends it again.
            JSONObject refused = store.enqueue("manual-bad", new JSONObject(), false, now);
            refused = store.deliver(refused, transport, now, () -> true);
            assertEquals("failed", refused.getString("state"));
            assertEquals("pending", store.retry("manual-bad", now).getString("state"));

            // Automatic reports turned off while waiting: the entry is cancelled, not sent.
            JSONObject automatic = store.enqueue(GameReportDelivery.launchId("scope", now + 1),
                    new JSONObject(), true, now);
            // The supplier returning false stands for the automatic-report setting being off at
            // delivery time.
            assertEquals("cancelled", store.deliver(automatic, transport, now, () -> false).getString("state"));
        }
        // Offline: the entry stays pending and backs off one minute.
        JSONObject offline = store.deliver(store.latestManual(), transport, now, () -> true);
        assertEquals("pending", offline.getString("state"));
        assertEquals(2, offline.getInt("attempts"));
        // The next due time must lie more than 110 s after the current clock.
        assertTrue(store.nextDelay(System.currentTimeMillis()) > 110_000);
    }
}
