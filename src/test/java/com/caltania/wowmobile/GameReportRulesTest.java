/*
 * Checks the rules behind the report jobs without any network. It covers queue deduplication,
 * ordering, expiry and cleanup; matching a launch record and confirming a crash; allow-list
 * filtering of diagnostics and native capture; payload size caps and Retry-After parsing; and
 * session records sampled across a launch. Each test builds its own inputs. Only the queue and
 * session tests use files under the application's files folder.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.caltania.xserver.extensions.NativePresentTrace;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Queue, launch, payload and allow-list rules behind the report jobs. */
@RunWith(RobolectricTestRunner.class)
public class GameReportRulesTest {
    /**
     * One day in milliseconds (86,400,000), used to move the clock past the seven-day expiry and
     * the 30-day cleanup.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queueDeduplicatesOrdersExpiresAndCancels() throws Exception {
        File file = new File(context.getFilesDir(), "support/report-queue.json");
        GameReportDelivery.Store store = new GameReportDelivery.Store(file);
        long now = System.currentTimeMillis();
        // With no queue file there is nothing due, and nextDelay gives Long.MAX_VALUE, meaning no
        // wake-up is needed.
        assertFalse(store.exists());
        assertNull(store.due(now));
        assertEquals(Long.MAX_VALUE, store.nextDelay(now));

        // An automatic report is queued once per launch: the id depends on scope and start only.
        String auto = GameReportDelivery.launchId("scope", 1234);
        assertEquals(auto, GameReportDelivery.launchId("scope", 1234));
        assertNotEquals(auto, GameReportDelivery.launchId("scope", 1235));
        store.enqueue(auto, new JSONObject().put("n", 1), true, now);
        // Enqueueing an existing id returns the stored entry unchanged, so the first payload (n =
        // 1) wins over the second (n = 2).
        assertEquals(1, store.enqueue(auto, new JSONObject().put("n", 2), true, now + 1)
                .getJSONObject("payload").getInt("n"));
        // A manual report goes first even when queued later.
        JSONObject manual = store.enqueue("manual-" + "0".repeat(32), new JSONObject(), false, now + 5);
        assertEquals("pending", manual.getString("state"));
        // At now + 5 both entries are due, and the manual one is returned despite being queued 5
        // ms later.
        assertEquals(manual.getString("localId"), store.due(now + 5).getString("localId"));
        // The earliest entry is due at now, so asking at now - 10 leaves 10 ms.
        assertEquals(10, store.nextDelay(now - 10));
        assertEquals(manual.getString("localId"), store.latestManual().getString("localId"));

        // Off: automatic entries not yet taken by the service are cancelled and lose their payload.
        store.cancelAutomatic();
        // Index 0 is the automatic entry, the first one enqueued; the manual entry is left as it
        // was.
        JSONObject cancelled = records(file).getJSONObject(0);
        assertEquals("cancelled", cancelled.getString("state"));
        assertFalse(cancelled.has("payload"));

        // Seven days without delivery expire the manual report; Retry then has nothing to resend.
        assertNull(store.due(now + 8 * DAY));
        JSONObject expired = store.latestManual();
        assertEquals("expired", expired.getString("state"));
        // Retry still returns the expired record, but without a payload to resend.
        assertFalse(store.retry(expired.getString("localId"), now + 8 * DAY).has("payload"));
        // An unknown id gives null rather than a new entry.
        assertNull(store.retry("manual-unknown", now));
        // Finished records go after 30 more days.
        store.due(now + 40 * DAY);
        assertEquals(0, records(file).length());
    }

    @Test
    public void recentLaunchAndConfirmedCrashFollowTheLaunchFile() throws Exception {
        // Five days after the epoch, far enough from zero that started - 1 is still a valid time.
        long started = 5 * DAY;
        JSONObject launch = new JSONObject().put("scope", "s").put("baseline", "old").put("started", started)
                .put("metadata", new JSONObject().put("version", "1.5.22").put("versionCode", 202));
        // A match needs the same scope, version name and version code, and a time from the start
        // up to one day later. The result carries sessionStarted while the launch's own metadata
        // stays without it.
        JSONObject recent = GameReportDelivery.recentLaunch(launch, "s", "1.5.22", 202, started + 1000);
        assertEquals(started, recent.getLong("sessionStarted"));
        assertFalse(launch.getJSONObject("metadata").has("sessionStarted"));
        assertNull(GameReportDelivery.recentLaunch(launch, "other", "1.5.22", 202, started + 1000));
        assertNull(GameReportDelivery.recentLaunch(launch, "s", "1.5.21", 202, started + 1000));
        // One millisecond past a full day is already too late, and a time before the start never
        // matches.
        assertNull(GameReportDelivery.recentLaunch(launch, "s", "1.5.22", 202, started + DAY + 1));
        assertNull(GameReportDelivery.recentLaunch(launch, "s", "1.5.22", 202, started - 1));
        assertNull(GameReportDelivery.recentLaunch(new JSONObject(), "s", "1.5.22", 202, started));

        // Crash texts count only when new since the launch and not the baseline snapshot.
        File game = new File(context.getFilesDir(), "game");
        File errors = new File(game, "Errors");
        errors.mkdirs();
        File report = new File(errors, "crash.txt");
        Files.write(report.toPath(), "ERROR #132 (0x85100084) Fatal exception\n".getBytes(StandardCharsets.UTF_8));
        // The crash text is dated 500 ms after the launch started.
        report.setLastModified(started + 500);
        GameCrashText.Snapshot crash = GameCrashText.latestSnapshot(game);
        JSONObject none = new JSONObject();
        // The file is newer than the launch and its id differs from the baseline "old", so the
        // crash counts.
        assertTrue(GameReportDelivery.confirmedCrash(crash, none, started, "old"));
        // A snapshot equal to the baseline was already there at launch, so it does not count.
        assertFalse(GameReportDelivery.confirmedCrash(crash, none, started, crash.id));
        // The launch starts at 501 ms, after the file's 500 ms date, so the file is older than the
        // launch.
        assertFalse(GameReportDelivery.confirmedCrash(crash, none, started + 501, "old"));
        // Without a launch start (0), no crash text is confirmed.
        assertFalse(GameReportDelivery.confirmedCrash(crash, none, 0, "old"));
        // With no crash text readable, a native or Java crash flagged for the same session
        // confirms the crash by itself. A native crash from another session does not, even when it
        // is marked available.
        GameCrashText.Snapshot quiet = GameCrashText.unavailable();
        assertTrue(GameReportDelivery.confirmedCrash(quiet, new JSONObject().put("nativeCrash",
                new JSONObject().put("sameSession", true)), started, ""));
        assertTrue(GameReportDelivery.confirmedCrash(quiet, new JSONObject().put("javaCrash",
                new JSONObject().put("sameSession", true)), started, ""));
        assertFalse(GameReportDelivery.confirmedCrash(quiet, new JSONObject().put("nativeCrash",
                new JSONObject().put("sameSession", false).put("availability", "available")), started, ""));
    }

    @Test
    public void allowListsDropWhatMayNotGoPublic() throws Exception {
        // Fourteen keys go in and eight remain: the six checked by name plus eco and fpsLimit. So
        // readFailed, classicDriverSource, secret, cvar.gxResolution, abi and lowRam are dropped.
        JSONObject diagnostics = GameReportDiagnosticsFilter.filter(new JSONObject()
                .put("readFailed", true).put("classicDriverSource", "system").put("secret", "x")
                .put("ramMiB", 5632).put("eco", "true").put("fpsLimit", "30").put("runtime", "fex")
                .put("cvar.gxApi", "d3d9").put("cvar.gxResolution", "1280x720\"; rm")
                .put("addon.ImitoLegacy", "enabled").put("module.d3d9.dll", "absent")
                .put("soc", "SM8550").put("abi", "arm64-v8a\nuser@example").put("lowRam", "no"));
        assertEquals(8, diagnostics.length());
        // Kept values are typed: the string "true" becomes a boolean and "30" becomes the number
        // 30.
        assertTrue(diagnostics.getBoolean("eco"));
        assertEquals(30, diagnostics.get("fpsLimit"));
        for (String kept : new String[] {"ramMiB", "runtime", "cvar.gxApi", "addon.ImitoLegacy",
                "module.d3d9.dll", "soc"}) assertTrue(kept, diagnostics.has(kept));
        assertEquals("unknown", GameReportDelivery.field(null));
        // Outer spaces are trimmed, the tab and the quote each become "_", and inner ordinary
        // spaces stay.
        assertEquals("Pixel_8 (user_)", GameReportDelivery.field(" Pixel\t8 (user\") "));

        JSONObject capture = GameReportNativeFilter.forLocalCapture(new JSONObject()
                .put("javaCrash", new JSONObject().put("ageMs", 10).put("sameSession", true).put("path", "/x")
                        .put("frames", new JSONArray().put("Java exception: java.lang.IllegalStateException")
                                .put("Java frame: com.caltania.wowmobile.X#run:12").put("Java frame: org.evil.X#a:1")))
                .put("runtimeExit", new JSONObject().put("exitStatus", 139).put("category", "secret text")
                        .put("preparation", "rootfs_extract:IOException"))
                .put("nativeCrash", new JSONObject().put("signal", 11).put("availability", "available")
                        .put("frames", new JSONArray().put("Native frame: libc.so + 0x1a2b")
                                .put("Native frame: /data/user/0/secret.so + 0x1"))));
        // The frame from outside the app's package is dropped, leaving the exception line and the
        // app frame. The path field is removed too.
        assertEquals(2, capture.getJSONObject("javaCrash").getJSONArray("frames").length());
        assertFalse(capture.getJSONObject("javaCrash").has("path"));
        // Only exitStatus and preparation survive; the free-text category is removed.
        assertEquals("{\"exitStatus\":139,\"preparation\":\"rootfs_extract:IOException\"}",
                capture.getJSONObject("runtimeExit").toString());
        // The frame naming an absolute data path is dropped; the frame naming only a library is
        // kept.
        assertEquals(1, capture.getJSONObject("nativeCrash").getJSONArray("frames").length());
        // The stage name becomes lower case joined by "_", followed by the exception's simple
        // class name. The exception message ("/secret") is left out.
        assertEquals("rootfs_extract:IOException",
                RuntimePreparationFailure.encode("RootFS extract", new java.io.IOException("/secret")));
        // Text with a colon and a path is rejected whole, not trimmed.
        assertEquals("", RuntimePreparationFailure.safe("a:b /secret"));
    }

    @Test
    public void payloadStaysWithinTheExportLimit() throws Exception {
        StringBuilder trace = new StringBuilder();
        while (trace.length() < 200_000) trace.append("Native frame: libc.so + 0x1\n");
        JSONObject meta = new JSONObject().put("version", "1.5.22").put("versionCode", 202)
                .put("issueType", "performance").put("comment", "slow in town")
                .put("extendedCrashDiagnostics", true).put("runtimeContextSupported", true)
                .put("diagnostics", new JSONObject().put("readFailed", true).put("classicDriverSource", "bundled"))
                .put("nativeDiagnostics", new JSONObject().put("nativeDetails", trace.toString()))
                .put("session", new JSONObject().put("ageMs", 5).put("context", new JSONObject()));
        JSONObject payload = GameReportDelivery.payload(GameCrashText.unavailable(), meta);
        // Even pretty-printed with indent 2, the payload fits in 131,072 bytes of UTF-8.
        assertTrue(payload.toString(2).getBytes(StandardCharsets.UTF_8).length <= 131_072);
        // nativeDetails is cut to exactly 32,768 characters.
        assertEquals(32_768, payload.getJSONObject("native").getString("nativeDetails").length());
        // The payload's diagnostics pass the same filter: readFailed goes, and the "bundled"
        // driver source stays.
        assertEquals("{\"classicDriverSource\":\"bundled\"}", payload.getJSONObject("diagnostics").toString());
        // A session summary is appended to the user's comment after a blank line, and here it
        // reports CPU as unavailable.
        assertTrue(payload.getString("comment").startsWith("slow in town\n\nGame process CPU: unavailable"));
        assertTrue(payload.getJSONObject("session").has("startupSummary"));
        // A delay in seconds, after trimming: " 5 " gives 5,000 ms. Unreadable text gives 0.
        assertEquals(5000, GameReportDelivery.retryAfter(" 5 ", 0));
        assertEquals(0, GameReportDelivery.retryAfter("soon", 0));
        // An HTTP date 3 s after the epoch, asked at 1,000 ms, leaves 2,000 ms.
        assertEquals(2000, GameReportDelivery.retryAfter("Thu, 01 Jan 1970 00:00:03 GMT", 1000));
    }

    @Test
    public void sessionRecordsKeepTheFactsOfTheirOwnLaunch() throws Exception {
        // The launch began one minute before the samples.
        long started = System.currentTimeMillis() - 60_000L;
        GameSessionRecord.start(context, "classic", started);
        Object source = GameSessionRecord.cpuSource();
        long at = SystemClock.elapsedRealtime();
        // 50 ticks at 100 Hz over one second: half a core.
        GameSessionRecord.sampleGameProcess(source, 42, 7, 100, 100, 25_600, 4096, at);
        GameSessionRecord.sampleGameProcess(source, 42, 7, 150, 100, 25_600, 4096, at + 1000);
        GameSessionRecord.sampleGameResources(source, at + 1000);
        GameSessionRecord.recordGameSignal(source);
        JSONObject classic = GameSessionRecord.read(context, null, "classic", started).getJSONObject("context");
        // Half a core reads as 500, that is thousandths of a core.
        assertEquals(500, classic.getJSONArray("gameProcessCpu").getLong(1));
        // 25,600 × 4,096 bytes is 104,857,600 bytes, or 100 MiB.
        assertEquals(100, classic.getJSONArray("gameProcessMemory").getLong(1));
        assertTrue(classic.getJSONObject("gameSignalContext").has("availableRamMiB"));
        // A record is read back only for its own scope and exact start time; anything else gives
        // an empty object.
        assertEquals(0, GameSessionRecord.read(context, null, "other", started).length());
        assertEquals(0, GameSessionRecord.read(context, null, "classic", started + 1).length());

        GameSessionRecord.startForever(context, "forever", started);
        GameSessionRecord.bindForeverPresent(started, new NativePresentTrace());
        // Thirty samples three seconds apart (90 s of shadow clock) leave 24 samples in the
        // record.
        for (int sample = 0; sample < 30; sample++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Thread.sleep(2);
            GameSessionRecord.sampleStartup();
        }
        JSONObject forever = GameSessionRecord.readForever(context, null, "forever", started);
        assertEquals(24, forever.getJSONArray("samples").length());
        // With a fresh present trace bound and no frames reported, the context marks the present
        // window as unobserved.
        assertTrue(forever.getJSONObject("context").getBoolean("nativePresentWindowUnobserved"));
        // The forever record is also written to support/forever-session.json with its scope and
        // version code.
        JSONObject file = GameReportRecords.read(new File(context.getFilesDir(), "support/forever-session.json"));
        assertEquals("forever", file.getString("scope"));
        assertEquals(202, file.getInt("versionCode"));
    }

    /**
     * Reads the queue file and returns its records array in enqueue order.
     */
    private static JSONArray records(File file) throws Exception {
        return GameReportRecords.read(file).getJSONArray("records");
    }
}
