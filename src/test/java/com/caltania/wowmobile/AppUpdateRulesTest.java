/*
 * Checks the self-update rules under Robolectric. It covers how AppUpdateSource turns a release
 * feed into an AppUpdateRelease or rejects it, how a release compares with the installed version,
 * how a patch index attaches to a release and how AppUpdateDelta picks a patch. It also covers how
 * AppUpdateCheck shares one check among observers with back-off and replay, and which files
 * AppUpdateFiles.clean deletes. The private builders at the end assemble the JSON the tests feed
 * in, and release() always goes through AppUpdateRelease.manifest, so each test release starts
 * from the stored form.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The rules the self-update rests on: the feed, versions, patches, the shared check, the files. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateRulesTest {
    /**
     * Three distinct 64-character strings, the length of a hex SHA-256 digest. A is the release
     * and APK digest, B serves as a base or wrong digest, and C is the index digest and an
     * accepted signer.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);

    @Test
    public void feedOffersOnlyAPublishedReleaseWithAVerifiableApk() throws Exception {
        // The digest arrives in upper case and the tag with a leading v. The result holds the
        // lowercase digest, the version without the v, the package name and versionCode 0, none of
        // which the feed itself carries.
        AppUpdateRelease release = AppUpdateSource.parse(feed("v1.5.23", apk(A.toUpperCase())));
        assertEquals("pub.wowimito", release.packageName);
        assertEquals("1.5.23", release.version);
        assertEquals(0, release.versionCode);
        assertEquals(A, release.sha256);
        assertEquals(1000, release.bytes);
        assertEquals("https://updates.example/notes", release.patchNotesUrl());
        // Draft and prerelease feeds, and a feed whose assets hold no APK, give null: nothing is
        // offered, but it is not an error.
        assertNull(AppUpdateSource.parse(feed("v1.5.23", apk(A)).put("draft", true)));
        assertNull(AppUpdateSource.parse(feed("v1.5.23", apk(A)).put("prerelease", true)));
        assertNull(AppUpdateSource.parse(feed("v1.5.23", apk(A).put("name", "notes.txt"))));
        // These throw instead: a sha1 digest, a plain http download URL, a tag that is not a
        // version number, and a tag with path segments.
        for (JSONObject broken : new JSONObject[] {feed("v1.5.23", apk(A).put("digest", "sha1:" + A)),
                feed("v1.5.23", apk(A).put("browser_download_url", "http://updates.example/a.apk")),
                feed("latest", apk(A)), feed("v1.5.23/../x", apk(A))})
            assertThrows(Exception.class, () -> AppUpdateSource.parse(broken));
        // With no override the default releases/latest address is used; the system property
        // replaces it, and an empty value turns the feed off, giving null.
        assertEquals("https://updates.example/releases/latest", AppUpdateSource.feed().toString());
        try {
            System.setProperty("wowimito.update.feed", "");
            assertNull(AppUpdateSource.feed());
        } finally {
            // Cleared in finally, so a failing assertion cannot leave the feed disabled for later
            // tests in the same JVM.
            System.clearProperty("wowimito.update.feed");
        }
    }

    @Test
    public void versionsCompareByCodeWhenBothAreKnownElseByNumbers() throws Exception {
        // A code of 0 on the release means unknown, so numbers are compared part by part as
        // integers: 1.10.0 beats 1.9.9, while 1.5 is not newer than 1.5.0.
        assertTrue(release("1.5.23", 0).newerThan("1.5.22", 202));
        assertTrue(release("1.10.0", 0).newerThan("1.9.9", 202));
        assertFalse(release("1.5.22", 0).newerThan("1.5.22", 202));
        assertFalse(release("1.5", 0).newerThan("1.5.0", 202));
        assertFalse(release("1.5.21", 0).newerThan("1.5.22", 202));
        // With both codes known the code decides alone: 203 over 202 is newer with equal versions,
        // and 202 against 202 is not, though 1.5.23 > 1.5.22. An installed code of 0 falls back to
        // the numbers.
        assertTrue(release("1.5.22", 203).newerThan("1.5.22", 202));
        assertFalse(release("1.5.23", 202).newerThan("1.5.22", 202));
        assertTrue(release("1.5.23", 202).newerThan("1.5.22", 0));

        // What the "pending" preference stores comes back whole, and for this app only.
        AppUpdateRelease stored = AppUpdateRelease.manifest(release("1.5.23", 0).json(), "pub.wowimito")
                .withDeltaIndex(index(A, 203, delta(202, 300, B, C, 40)));
        JSONObject json = stored.json();
        assertEquals("pub.wowimito", json.getString("package"));
        assertEquals("1.5.23", json.getString("version"));
        assertEquals(203, json.getLong("versionCode"));
        // Feeding json() back through manifest yields identical JSON text.
        assertEquals(json.toString(), AppUpdateRelease.manifest(json, "pub.wowimito").json().toString());
        assertThrows(Exception.class, () -> AppUpdateRelease.manifest(json, "other.app"));
        assertThrows(Exception.class, () -> AppUpdateRelease.manifest(new JSONObject(), "pub.wowimito"));
    }

    @Test
    public void patchIndexMustNameTheReleaseAndAPatchOnlyFitsItsExactBase() throws Exception {
        AppUpdateRelease release = release("1.5.23", 0);
        // Another release's index, a code that disagrees with the feed's, a base not older than the release.
        for (JSONObject index : new JSONObject[] {index(B, 203), index(A, 0), index(A, 203).put("version", "1.5.24"),
                index(A, 203, delta(203, 300, B, C, 40))})
            assertThrows(Exception.class, () -> release.withDeltaIndex(index));
        // A release that already knows code 203 rejects an index claiming 204.
        assertThrows(Exception.class, () -> release("1.5.23", 203).withDeltaIndex(index(A, 204)));
        // Four patches: base 202 at 40 and 30 bytes, base 201, and a base-202 patch signed with A.
        List<AppUpdateDelta> deltas = release.withDeltaIndex(index(A, 203, delta(202, 300, B, C, 40),
                delta(202, 300, B, C, 30), delta(201, 300, B, C, 10), delta(202, 300, B, A, 5))).deltas;
        // select needs the exact base code, base size and base digest, plus a signer in the given
        // set. Of the two matching 202 patches it returns the 30-byte one at index 1, not the
        // 40-byte one.
        assertSame(deltas.get(1), AppUpdateDelta.select(deltas, 202, 300, B, Set.of(C)));
        // Changing any one of size, base digest, base code or the allowed signers leaves no match.
        assertNull(AppUpdateDelta.select(deltas, 202, 301, B, Set.of(C)));
        assertNull(AppUpdateDelta.select(deltas, 202, 300, C, Set.of(C)));
        assertNull(AppUpdateDelta.select(deltas, 200, 300, B, Set.of(C)));
        assertNull(AppUpdateDelta.select(deltas, 202, 300, B, Set.of(B)));
    }

    @Test
    public void sharedCheckRunsOnceBacksOffAndReplaysItsResult() {
        // Times are plain milliseconds passed in, so the test drives the clock.
        AppUpdateCheck<String> check = new AppUpdateCheck<>();
        List<String> seen = new ArrayList<>();
        int[] failures = {0};
        AppUpdateCheck<String>.Subscription first = check.observe(seen::add, () -> failures[0]++);
        // The first begin claims the check, and a second one while it runs is refused. retryDelay
        // is -1 while no failure is pending.
        assertTrue(check.begin(0));
        assertFalse(check.begin(0));
        assertEquals(-1, check.retryDelay(0));
        // A failure at 1 000 calls the failure callback and sets a 30 000 delay, so begin is
        // refused until 31 000.
        check.failed(1_000, 0);
        assertEquals(1, failures[0]);
        assertEquals(30_000, check.retryDelay(1_000));
        assertFalse(check.begin(30_999));
        assertTrue(check.begin(31_000));
        // A second failure doubles the delay to 60 000.
        check.failed(31_000, 0);
        assertEquals(60_000, check.retryDelay(31_000));
        assertTrue(check.begin(91_000));
        // A failure given 600 000 as its second argument gets exactly that delay instead of a
        // further back-off step.
        check.failed(91_000, 600_000);
        assertEquals(600_000, check.retryDelay(91_000));
        assertTrue(check.begin(691_000));
        // Success clears the back-off, delivers the result to the live observer and marks it
        // pending.
        check.complete("1.5.23");
        assertEquals(-1, check.retryDelay(691_000));
        assertEquals(List.of("1.5.23"), seen);
        assertTrue(check.isPending(seen.get(0)));
        assertFalse(check.isPending(null));
        first.close();
        List<String> again = new ArrayList<>();
        // A new observer gets the stored result replayed at once, after the first subscription has
        // closed.
        check.observe(again::add, () -> { });
        assertEquals(List.of("1.5.23"), again);
        // Acknowledging null changes nothing; acknowledging the result itself clears pending.
        check.acknowledge(null);
        assertTrue(check.isPending(again.get(0)));
        check.acknowledge(again.get(0));
        assertFalse(check.isPending(again.get(0)));
        assertTrue(check.begin(700_000));
        check.complete(null);
        // The closed first subscription received nothing from the later check.
        assertEquals(List.of("1.5.23"), seen);
    }

    @Test
    public void cleanupDeletesOnlyUpdaterFilesNotKept() throws Exception {
        File folder = Files.createTempDirectory("app-updates").toFile();
        String apk = "update-1.5.23-0123456789abcdef.apk", patch = "patch-" + A + ".imdelta";
        for (String name : new String[] {apk, apk + ".building", patch, "update-1.5.22-0123456789abcdef.apk",
                "update-1.5.22-0123456789ABCDEF.apk", "patch-" + B + ".imdelta.part", "notes.txt"})
            Files.write(new File(folder, name).toPath(), new byte[1]);
        // Names in the keep set stay, and so do notes.txt, the .part download and the APK whose
        // hex is upper case. The .building leftover and the unkept lowercase-hex APK are deleted.
        AppUpdateFiles.clean(folder, Set.of(apk, patch));
        String[] left = folder.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("notes.txt", "patch-" + A + ".imdelta", "patch-" + B + ".imdelta.part",
                "update-1.5.22-0123456789ABCDEF.apk", apk), Arrays.asList(left));
    }

    /**
     * An APK asset of 1000 bytes with an https URL and a sha256:-prefixed digest.
     */
    private static JSONObject apk(String sha256) throws Exception {
        return new JSONObject().put("name", "wowimito-1.5.23.apk").put("size", 1000)
                .put("browser_download_url", "https://updates.example/wowimito-1.5.23.apk")
                .put("digest", "sha256:" + sha256);
    }

    /**
     * A feed with the given tag and a notes URL. A non-APK asset comes before the APK, so parse
     * must look past the first asset.
     */
    private static JSONObject feed(String tag, JSONObject apk) throws Exception {
        return new JSONObject().put("tag_name", tag).put("html_url", "https://updates.example/notes")
                .put("assets", new JSONArray().put(new JSONObject().put("name", "readme.txt")).put(apk));
    }

    /**
     * A release built through manifest for this app, with a delta index reference whose digest is
     * C.
     */
    private static AppUpdateRelease release(String version, long code) throws Exception {
        return AppUpdateRelease.manifest(new JSONObject().put("package", "pub.wowimito").put("version", version)
                .put("versionCode", code).put("url", "https://updates.example/a.apk").put("bytes", 1000)
                .put("sha256", A).put("deltaIndex", new JSONObject().put("url", "https://updates.example/i.json")
                        .put("bytes", 10).put("sha256", C)), "pub.wowimito");
    }

    /**
     * A patch index for 1.5.23. It is accepted only if its sha256 matches the release's A and its
     * code fits the release's code.
     */
    private static JSONObject index(String sha256, long code, JSONObject... deltas) throws Exception {
        return new JSONObject().put("package", "pub.wowimito").put("version", "1.5.23").put("versionCode", code)
                .put("bytes", 1000).put("sha256", sha256).put("deltas", new JSONArray(Arrays.asList(deltas)));
    }

    /**
     * A patch entry. baseCode, baseBytes and baseSha256 describe the installed APK it applies to,
     * and signerSha256 the signer select must allow.
     */
    private static JSONObject delta(long baseCode, long baseBytes, String baseSha256, String signer, long bytes)
            throws Exception {
        return new JSONObject().put("url", "https://updates.example/p.imdelta").put("bytes", bytes)
                .put("sha256", A).put("baseCode", baseCode).put("baseBytes", baseBytes)
                .put("baseSha256", baseSha256).put("signerSha256", signer);
    }
}
