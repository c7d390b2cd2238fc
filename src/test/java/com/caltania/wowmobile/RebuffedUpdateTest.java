/*
 * Checks the archive hashing and the list-driven update of an MPQ archive. It builds an archive
 * with two members beside a DLL, then serves a version line and a file list that describe new
 * content for one member. Detection, selection, planning and applying all run through a real
 * ClientUpdateEngine. The plan must hold only the changed member. After applying, the archive has
 * the new bytes, keeps the unchanged member and carries a checksum record, so planning again finds
 * nothing.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MPQ and BLAKE3 work of the imito_mpq stand-in, through RebuffedArchive and RebuffedUpdate. */
@RunWith(RobolectricTestRunner.class)
public class RebuffedUpdateTest {
    /**
     * Parent folders are created first, so callers can name files in folders that do not exist
     * yet; an existing file is overwritten.
     */
    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void fileHashIsTheBlake3Digest() throws Exception {
        // A zero-byte file has a fixed digest, so the hash routine is checked without any test
        // data; fileHash returns 32 hex digits.
        File empty = write(Files.createTempDirectory("b3").resolve("empty").toFile(), new byte[0]);
        // The callers keep the first 128 bits: af1349b9f5f9a1a6a0404dea36dcc949 9bcb25c9...
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc949", RebuffedArchive.fileHash(empty.getPath()));
    }

    @Test
    public void updateRebuildsTheArchiveFromTheList() throws Exception {
        File root = Files.createTempDirectory("rebuffed").toFile();
        File state = new File(root, "state");
        File work = new File(root, "work");
        // old is 70 000 bytes and fresh is 90 000, so after the update the member's size alone
        // shows that the new content arrived.
        byte[] old = DownloadStandIn.data(70_000, 1), kept = DownloadStandIn.data(5_000, 2),
                fresh = DownloadStandIn.data(90_000, 3), dll = DownloadStandIn.data(3_000, 4);
        File game = new File(root, "game");
        File archive = new File(game, "Data/rebuffed.mpq");
        archive.getParentFile().mkdirs();
        // The archive is opened with true here to build it, and with false further down to reopen
        // the existing one.
        try (RebuffedArchive mpq = new RebuffedArchive(archive, true)) {
            mpq.put("Interface/Glue/old.blp", write(new File(work, "a"), old));
            mpq.put("DBFilesClient/Kept.dbc", write(new File(work, "b"), kept));
        }
        // The DLL lies at the game folder root, matching its list line below, which has an empty
        // folder field and an empty archive field.
        write(new File(game, "rebuffed.dll"), dll);
        // The hashes come from the bytes on disk: fresh for the new member, and kept and the DLL
        // as they are now, so that only old.blp differs from the list.
        String freshHash = RebuffedArchive.fileHash(write(new File(work, "c"), fresh).getPath());
        String keptHash = RebuffedArchive.fileHash(new File(work, "b").getPath());
        String dllHash = RebuffedArchive.fileHash(new File(game, "rebuffed.dll").getPath());
        try (RebuffedArchive mpq = new RebuffedArchive(archive, false)) {
            // Members hash like whole files, and a missing member has no size.
            assertEquals(keptHash, mpq.hash("DBFilesClient/Kept.dbc"));
            // Before the update the archive has no checksum record, so its size is -1.
            assertEquals(-1, mpq.size("checksum"));
        }

        String line = "live|0123456789abcdef0123456789abcdef|rebuffed.mpq|rebuffed.dll";
        try (DownloadStandIn server = new DownloadStandIn()) {
            String host = "rebuffed.gamefreedom.org";
            server.put(host, ".version", (line + "\n").getBytes(StandardCharsets.UTF_8));
            // Each list line is name|folder|size|hash|archive. old.blp is listed with fresh's 90
            // 000 bytes and hash, while the archive holds the 70 000-byte old content. Kept.dbc
            // and the DLL match what is already there.
            server.put(host, ".version-live", ("old.blp|Interface/Glue|" + fresh.length + "|" + freshHash
                    + "|rebuffed.mpq\nKept.dbc|DBFilesClient|" + kept.length + "|" + keptHash
                    + "|rebuffed.mpq\nrebuffed.dll||" + dll.length + "|" + dllHash + "|\n")
                    .getBytes(StandardCharsets.UTF_8));
            // Content is looked up by hash under two folder levels: a hash starting "ab12" is
            // served at cdn/ab/12/ followed by the full hash.
            server.put(host, "cdn/" + freshHash.substring(0, 2) + "/" + freshHash.substring(2, 4) + "/"
                    + freshHash, fresh);

            ClientUpdateSources.Source source = ClientUpdateSources.detect(game);
            assertEquals("wrath-rebuffed", source.id);
            // Cancellation always answers false and progress is ignored. Connections are opened
            // directly, and free space comes from the file system. Equivalence goes to
            // ClientUpdateSources.equivalent, with actual passed before listed.
            ClientUpdateEngine engine = new ClientUpdateEngine(game, state, () -> false,
                    (stage, done, total, detail) -> { },
                    url -> (HttpURLConnection) url.openConnection(), File::getUsableSpace,
                    (path, listed, actual) -> ClientUpdateSources.equivalent(path, actual, listed));
            RebuffedUpdate.Root version = RebuffedUpdate.select(game,
                    engine.fetch(source.url, RebuffedUpdate.HOSTS, 8192));
            // old.blp still holds the old bytes, so the folder is not current yet.
            assertFalse(RebuffedUpdate.current(game, version));
            RebuffedUpdate update = new RebuffedUpdate(game, state, engine, () -> false,
                    (stage, done, total, detail) -> { });
            // Kept.dbc and the DLL match their listed size and hash, so the plan holds only
            // old.blp.
            RebuffedUpdate.Plan plan = update.prepare(version);
            assertEquals(1, plan.changed.size());
            assertEquals("Interface/Glue/old.blp", plan.changed.get(0).path);
            update.apply(plan);

            // After apply the same Root is current, without fetching again.
            assertTrue(RebuffedUpdate.current(game, version));
            try (RebuffedArchive mpq = new RebuffedArchive(archive, false)) {
                assertEquals(fresh.length, mpq.size("Interface/Glue/old.blp"));
                assertEquals(freshHash, mpq.hash("Interface/Glue/old.blp"));
                assertEquals(keptHash, mpq.hash("DBFilesClient/Kept.dbc"));
                File out = new File(work, "out");
                mpq.extract("Interface/Glue/old.blp", out);
                assertTrue(java.util.Arrays.equals(fresh, Files.readAllBytes(out.toPath())));
                // apply adds the checksum record that was missing before the update.
                assertTrue(mpq.size("checksum") > 0);
            }
            // The checksum record written into the archive leaves nothing to do the next time.
            assertTrue(update.prepare(version).changed.isEmpty());
        }
    }
}
