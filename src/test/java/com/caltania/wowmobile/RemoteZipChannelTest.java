/*
 * Exercises RemoteZipChannel, a seekable channel over a file read by HTTP byte ranges, against a
 * DownloadStandIn server that all tests share and that starts and stops once per class. The tests
 * cover random reads in the directory phase and forward reads after extractionStarted. They also
 * check the messages for servers without ranges, missing, empty or changed files and a cancelled
 * open, link validation, and PublicZipInstaller unpacking in one pass when ranges are off.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The byte-range rules of RemoteZipChannel against the stand-in server. */
public class RemoteZipChannelTest {
    /**
     * Shared by every test; each test puts files under its own names, so no test depends on
     * another's files.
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

    /**
     * Keeps reading until the buffer is full, because one read may return fewer bytes. A read of
     * zero or less stops the loop, so at end of file the rest of the array stays zero.
     */
    private static byte[] read(RemoteZipChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        channel.position(position);
        while (buffer.hasRemaining() && channel.read(buffer) > 0) { }
        return buffer.array();
    }

    @Test
    public void randomReadsThenForwardStreamMatchTheFile() throws Exception {
        // 1 500 000 bytes span about 5.7 blocks of 256 KiB (262 144 bytes).
        byte[] data = DownloadStandIn.data(1_500_000, 1);
        standIn.put("zip.example", "big.bin", data);
        List<String> phases = new ArrayList<>();
        try (RemoteZipChannel channel = new RemoteZipChannel(new URL("https://zip.example/big.bin"),
                () -> false, (phase, received) -> phases.add(phase + "@" + received))) {
            assertEquals(data.length, channel.size());
            // The directory phase: the tail, then a read across the 256 KiB block boundary.
            assertArrayEquals(Arrays.copyOfRange(data, data.length - 100, data.length), read(channel, data.length - 100, 100));
            // Bytes 262 000 to 263 000 straddle the block edge at 262 144, so one read needs two
            // blocks.
            assertArrayEquals(Arrays.copyOfRange(data, 262_000, 263_000), read(channel, 262_000, 1000));
            assertTrue(phases.toString(), phases.get(phases.size() - 1).startsWith("2/4 - Reading the ZIP directory@"));
            // This count is compared at the end to show that extraction reads report no further
            // phase.
            int reported = phases.size();
            // Extraction: forward reads with short gaps go through one response; a step back reopens.
            channel.extractionStarted();
            // The second read starts 30 bytes after this one ends, at 500 040, which is a short
            // forward gap.
            assertArrayEquals(Arrays.copyOfRange(data, 10, 500_010), read(channel, 10, 500_000));
            assertArrayEquals(Arrays.copyOfRange(data, 500_040, 900_040), read(channel, 500_040, 400_000));
            // Position 5 lies behind the bytes already read, so the channel has to reopen to serve
            // it.
            assertArrayEquals(Arrays.copyOfRange(data, 5, 105), read(channel, 5, 100));
            // position returns the channel, so the read is chained; at the exact size it reports
            // end of stream.
            assertEquals(-1, channel.position(data.length).read(ByteBuffer.allocate(1)));
            assertEquals(reported, phases.size());
        }
    }

    @Test
    public void serversWithoutRangesMissingEmptyOrChangedFilesAreTold() throws Exception {
        standIn.put("zip.example", "plain.bin", DownloadStandIn.data(4000, 2));
        standIn.put("zip.example", "empty.zip", new byte[0]);
        File changing = standIn.put("zip.example", "changing.bin", DownloadStandIn.data(900_000, 3));
        // The ranges=off query makes the server answer without range support. Only that case must
        // raise the NoRanges subtype; the other two are plain IOExceptions.
        String[][] cases = {
                {"plain.bin?ranges=off", "The ZIP server does not support resumable downloads."},
                {"missing.zip", "The ZIP link was not found (HTTP 404). Check the link."},
                {"empty.zip", "The ZIP link returned an empty file."}};
        for (String[] c : cases) {
            try (RemoteZipChannel ignored = new RemoteZipChannel(new URL("https://zip.example/" + c[0]), () -> false, (p, r) -> { })) {
                fail(c[0]);
            } catch (IOException expected) {
                assertEquals(c[0], c[1], expected.getMessage());
                assertEquals(c[0].contains("ranges=off"), expected instanceof RemoteZipChannel.NoRanges);
            }
        }
        try (RemoteZipChannel channel = new RemoteZipChannel(new URL("https://zip.example/changing.bin"), () -> false, (p, r) -> { })) {
            // After the open, the file on the server gets one more byte, and the next read must
            // fail instead of mixing old and new bytes.
            Files.write(changing.toPath(), DownloadStandIn.data(900_001, 3));
            read(channel, 600_000, 10);
            fail("a changed file must not be read on");
        } catch (IOException expected) {
            assertEquals("The ZIP file changed on the server. Tap Resume to check it again.", expected.getMessage());
        }
        // A cancellation check that always answers true stops the open itself, reported as paused.
        try (RemoteZipChannel channel = new RemoteZipChannel(new URL("https://zip.example/plain.bin"), () -> true, (p, r) -> { })) {
            fail("cancelled");
        } catch (IOException expected) {
            assertEquals("Paused.", expected.getMessage());
        }
    }

    @Test
    public void linksAreCheckedWithMessagesForTheUser() throws Exception {
        String[][] cases = {{" ", "Enter the ZIP download link."},
                {"http://zip.example/c.zip", "Use a secure (HTTPS) download link."},
                {"https://user:pw@zip.example/c.zip", "Links with a user name or password are not supported."},
                {"https:///c.zip", "This is not a valid link. Copy the full download link."},
                {"https://zip.example/a b.zip", "This is not a valid link. Copy the full download link."}};
        for (String[] c : cases) {
            try {
                RemoteZipChannel.validate(c[0]);
                fail(c[0]);
            } catch (IOException expected) {
                assertEquals(c[0], c[1], expected.getMessage());
            }
        }
        // validate trims the surrounding spaces and keeps the query string.
        assertEquals("https://zip.example/c.zip?x=1", RemoteZipChannel.validate(" https://zip.example/c.zip?x=1 ").toString());
    }

    /** Without ranges the installer unpacks the archive in one pass; the hidden strings then stop recognition. */
    @Test
    public void installerStreamsWhenTheServerHasNoRanges() throws Exception {
        // The same map later checks each unpacked file byte for byte.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("Wow.exe", DownloadStandIn.data(5000, 4));
        files.put("Data/common.mpq", DownloadStandIn.data(300_000, 5));
        standIn.put("zip.example", "client.zip", DownloadStandIn.zip(files));
        File state = new File(standIn.root, "state"), client = new File(standIn.root, "client");
        List<String> stages = new ArrayList<>();
        // Every path reports 64 GiB free (64 << 30 = 68 719 476 736 bytes).
        PublicZipInstaller installer = new PublicZipInstaller((stage, done, total, message) -> stages.add(stage), () -> false,
                path -> 64L << 30);
        try {
            installer.install(state, "https://zip.example/client.zip?ranges=off", client.getCanonicalFile());
            fail("recognition needs the hidden names");
        } catch (IOException expected) {
            // The archive lacks the names that recognition looks for, so install ends with this
            // message, but only after unpacking every file.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("No complete WoW client found."));
        }
        assertTrue(stages.contains("downloading_unknown"));
        for (Map.Entry<String, byte[]> file : files.entrySet())
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(client, file.getKey()).toPath()));
        // The identity file records that the archive was read as a stream rather than by ranges.
        assertTrue(new String(Files.readAllBytes(new File(state, "archive.identity").toPath())).contains("mode=stream"));
    }
}
