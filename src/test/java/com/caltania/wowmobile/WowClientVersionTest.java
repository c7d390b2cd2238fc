/*
 * Checks WowClientVersion on executables that ClientFixture builds into a temporary folder. Known
 * version quadruples map to their family and patch, and other builds or versions map to UNKNOWN. A
 * missing, truncated or altered file throws IOException. A last test reads through the Reader at
 * fixed offsets to show byte order, sign handling and the end-of-file bound.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Version rules of the client executable reader, on PE files built in code. */
public class WowClientVersionTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Each call writes a new temporary file, so cases in one test never share a file.
     */
    private WowClientVersion read(byte[] exe) throws IOException {
        File file = temporary.newFile();
        Files.write(file.toPath(), exe);
        return WowClientVersion.read(file);
    }

    @Test
    public void originalBuildsNameTheirFamily() throws IOException {
        WowClientVersion vanilla = read(ClientFixture.executable(new int[]{1, 12, 2, 6005}));
        assertEquals(WowClientVersion.Family.VANILLA, vanilla.family);
        assertEquals(2, vanilla.patch);
        assertEquals("WoW Vanilla 1.12.2", GameClientIdentity.vanillaLabel(vanilla));
        assertEquals(WowClientVersion.Family.TBC, read(ClientFixture.executable(ClientFixture.TBC)).family);
        assertEquals(WowClientVersion.Family.WOTLK, read(ClientFixture.executable(ClientFixture.WOTLK)).family);
        // Another build of a known version, or another version, is not a supported client.
        assertEquals(WowClientVersion.Family.UNKNOWN, read(ClientFixture.executable(new int[]{3, 3, 5, 12213})).family);
        assertEquals(WowClientVersion.Family.UNKNOWN, read(ClientFixture.executable(new int[]{1, 12, 3, 5875})).family);
    }

    @Test
    public void missingOrDamagedExecutablesThrowIOException() throws IOException {
        assertThrows(IOException.class, () -> WowClientVersion.read(new File(temporary.getRoot(), "Wow.exe")));
        byte[] exe = ClientFixture.executable(ClientFixture.WOTLK);
        // The copy ends at 0x250, before offset 0x258, which the signature case below alters.
        byte[] truncated = java.util.Arrays.copyOf(exe, 0x250);
        assertThrows(IOException.class, () -> read(truncated));
        // Each damaged copy is cloned from the valid executable, so every case differs from a
        // readable file in one place only.
        byte[] noResource = exe.clone();
        noResource[0x58 + 96 + 16] = 0; noResource[0x58 + 96 + 17] = 0;
        assertThrows(IOException.class, () -> read(noResource));
        byte[] noSignature = exe.clone();
        noSignature[0x258 + 40] = 0;
        assertThrows(IOException.class, () -> read(noSignature));
        byte[] notPe = exe.clone();
        notPe[0] = 'Z';
        assertThrows(IOException.class, () -> read(notPe));
    }

    @Test
    public void readerIsLittleEndianUnsignedAndBounded() throws IOException {
        File file = temporary.newFile();
        byte[] data = new byte[10000];
        // The bytes fe ff ff ff read little-endian give u16 0xfffe, i32 -2 and u32 4 294 967 294.
        data[9000] = (byte) 0xfe; data[9001] = (byte) 0xff; data[9002] = (byte) 0xff; data[9003] = (byte) 0xff;
        Files.write(file.toPath(), data);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // The 16-byte buffer is far smaller than the 10 000-byte file, so the reads at 9000
            // and then at 0 fall in different parts of it.
            WowClientVersion.Reader reader = new WowClientVersion.Reader(new byte[16], input, input.length());
            assertEquals(0xfe, reader.byteAt(9000));
            assertEquals(0xfffe, reader.u16(9000));
            assertEquals(-2, reader.i32(9000));
            assertEquals(0xfffffffeL, reader.u32(9000));
            assertEquals(0, reader.byteAt(0));
            // A u16 at 9999 would need byte 10 000, one past the end.
            assertThrows(IOException.class, () -> reader.u16(9999));
        }
    }
}
