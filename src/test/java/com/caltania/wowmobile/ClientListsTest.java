/*
 * Tests two client update list formats against DownloadStandIn, a local server started once for
 * the class. The first is a torrent whose pieces span several files, checked through
 * ClientUpdateEngine.scan. The second is the Triumvirate list, deflated text parsed line by line.
 * engine builds an engine whose state folder sits beside the client root. It is never cancelled,
 * reports no progress, opens plain connections, reports 64 GiB of space, and answers false to the
 * per-path callback.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The torrent piece verification of OctoWoW and the list format of Triumvirate. */
public class ClientListsTest {
    /**
     * Shared by every test here: created before the first and closed after the last.
     */
    private static DownloadStandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new DownloadStandIn();
    }

    @AfterClass
    public static void stop() {
        standIn.close();
    }

    private static ClientUpdateEngine engine(File root) throws IOException {
        return new ClientUpdateEngine(root, new File(root.getParentFile(), root.getName() + "-state"), () -> false,
                (stage, done, total, detail) -> { }, url -> (HttpURLConnection) url.openConnection(),
                directory -> 64L << 30, (path, listed, actual) -> false);
    }

    /**
     * Wow.exe shares its first piece with Data/common.mpq and its last with WTF/Config.wtf, so
     * checking it needs those bytes from the web seed: a changed neighbour on the server or a
     * changed local byte both fail the check.
     */
    @Test
    public void octoPiecesAcrossFileBoundariesUseTheNeighboursBytes() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Torrent order is common.mpq, Wow.exe, then Config.wtf. With 16 384-byte pieces, the 57
        // 000 bytes make four pieces and Wow.exe spans bytes 10 000 to 49 999. Piece 0 therefore
        // holds 10 000 mpq bytes, and piece 3, from 49 152, holds 848 exe bytes and all 7 000 wtf
        // bytes.
        files.put("Data/common.mpq", DownloadStandIn.data(10_000, 1));
        byte[] exe = DownloadStandIn.marked(40_000, 2, "OctoWoW");
        files.put("Wow.exe", exe);
        files.put("WTF/Config.wtf", DownloadStandIn.data(7_000, 3));
        standIn.put("dl.octowow.st", "download/client.torrent",
                DownloadStandIn.torrent("OctoWoW", files, 16_384, "https://dl.octowow.st/seed/"));
        // Each file is also served at the web seed address plus the torrent name plus its path.
        for (Map.Entry<String, byte[]> file : files.entrySet())
            standIn.put("dl.octowow.st", "seed/OctoWoW/" + file.getKey(), file.getValue());
        File root = new File(standIn.root, "octo-client");
        root.mkdirs();
        // Only Wow.exe exists locally, so only common.mpq should be reported as changed.
        Files.write(new File(root, "Wow.exe").toPath(), exe);
        assertTrue(OctoClient.matches(root));
        ClientUpdateEngine engine = engine(root);
        URL source = new URL("https://dl.octowow.st/download/client.torrent");
        String body = engine.fetch(source, Collections.singleton("dl.octowow.st"), 4 << 20);
        ClientUpdateManifest manifest = ClientUpdateManifest.parse("octowow", body, source);
        // WTF/ is never written by the updater, but its bytes still complete Wow.exe's last piece.
        assertEquals(2, manifest.files.size());
        // Entry 1 is Wow.exe, with its seed URL and an octo- hash of 64 hex digits.
        assertEquals("https://dl.octowow.st/seed/OctoWoW/Wow.exe", manifest.files.get(1).url.toString());
        assertTrue(manifest.files.get(1).hash.matches("octo-[a-f0-9]{64}"));
        assertEquals(Collections.singletonList("Data/common.mpq"), changed(engine, manifest));

        // A different Config.wtf on the server alters piece 3, so Wow.exe fails along with
        // common.mpq.
        standIn.put("dl.octowow.st", "seed/OctoWoW/WTF/Config.wtf", DownloadStandIn.data(7_000, 4));
        assertEquals(2, changed(engine, manifest).size());
        standIn.put("dl.octowow.st", "seed/OctoWoW/WTF/Config.wtf", files.get("WTF/Config.wtf"));
        // Byte 20 000 lies in piece 1 (16 384 to 32 767), wholly inside Wow.exe, so a local flip
        // fails Wow.exe with the server unchanged.
        exe[20_000] ^= 1;
        Files.write(new File(root, "Wow.exe").toPath(), exe);
        assertEquals(2, changed(engine, manifest).size());
    }

    /**
     * Collects the paths scan(manifest, true) reports as changed, in the order it reports them.
     */
    private static java.util.List<String> changed(ClientUpdateEngine engine, ClientUpdateManifest manifest) throws IOException {
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (ClientUpdateManifest.Entry entry : engine.scan(manifest, true).changed) paths.add(entry.path);
        return paths;
    }

    @Test
    public void triumvirateListIsInflatedAndReadLineByLine() throws Exception {
        // Only the listfile-v2-lite.nv address counts as an encrypted source; another .nv file on
        // the same host does not.
        URL source = new URL("https://triumvirate-wow.com/downloads/listfile-v2-lite.nv");
        assertTrue(TriumvirateClient.encryptedSource(source));
        assertFalse(TriumvirateClient.encryptedSource(new URL("https://triumvirate-wow.com/downloads/other.nv")));
        // A comment line, a CRLF ending and a WTF entry. Two entries remain, so the # line and the
        // WTF/ path are dropped. Checksums become lowercase with an xxh32- prefix, and URLs
        // resolve against the list's folder.
        String text = "# client\nWow.exe|7713264|0A1B2C3D\r\nData/patch-T.mpq|12|00000001\nWTF/Config.wtf|3|00000002\n";
        ClientUpdateManifest manifest = TriumvirateClient.parse(TriumvirateClient.decode(deflate(text)), source);
        assertEquals(2, manifest.files.size());
        assertEquals("xxh32-0a1b2c3d", manifest.files.get(0).hash);
        assertEquals("https://triumvirate-wow.com/downloads/Data/patch-T.mpq", manifest.files.get(1).url.toString());
        // Each bad list with its exact IOException message: a non-hex checksum, a path repeated in
        // another case, a line with two fields, and a list without Wow.exe.
        String[][] bad = {{"Wow.exe|1|xyz\n", "Invalid update checksum."},
                {"Wow.exe|1|00000000\nWOW.EXE|1|00000000\n", "Duplicate update path."},
                {"Wow.exe|1\n", "Invalid Triumvirate update entry."},
                {"Data/a.mpq|1|00000000\n", "Wrong or empty client update."}};
        for (String[] c : bad) {
            try {
                TriumvirateClient.parse(c[0], source);
                fail(c[0]);
            } catch (IOException expected) {
                assertEquals(c[1], expected.getMessage());
            }
        }
        try {
            // Text that was never deflated is refused by decode.
            TriumvirateClient.decode(text.getBytes(StandardCharsets.UTF_8));
            fail("plain text is not the list format");
        } catch (IOException expected) {
            assertEquals("Invalid Triumvirate update list.", expected.getMessage());
        }
    }

    /**
     * Default zlib deflate. Closing the stream writes the final block before the bytes are taken.
     */
    private static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
