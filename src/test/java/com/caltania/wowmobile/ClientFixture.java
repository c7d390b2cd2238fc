/*
 * Builds minimal client folders for tests. client creates Data/enUS and WTF, writes an executable
 * from executable, and wraps the root in GameFolder. executable lays out, in a 2048-byte
 * little-endian buffer, just enough PE structure for a version reader. A DOS header points to the
 * PE header, and one .rsrc section holds a three-level resource tree down to a VS_FIXEDFILEINFO
 * carrying the four given numbers as file version.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Builds client folders for tests: a 32-bit PE executable with a version resource, Data and WTF. */
final class ClientFixture {
    private ClientFixture() {}

    /**
     * Major, minor, patch and build, packed by executable into the file version words.
     */
    static final int[] VANILLA = {1, 12, 1, 5875}, TBC = {2, 4, 3, 8606}, WOTLK = {3, 3, 5, 12340};

    /** A client folder with the named executable, Data/enUS and WTF. */
    static GameFolder client(File root, String exe, int[] version) throws IOException {
        new File(root, "Data/enUS").mkdirs();
        new File(root, "WTF").mkdirs();
        Files.write(new File(root, exe).toPath(), executable(version));
        return new GameFolder(root);
    }

    /** MZ and PE headers, one .rsrc section holding RT_VERSION/1/0x409 with VS_FIXEDFILEINFO. */
    static byte[] executable(int[] version) {
        ByteBuffer pe = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        // MZ signature, and e_lfanew at 0x3c pointing to the PE header at 0x40.
        pe.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x40);
        // PE signature, machine 332 (i386), one section, 224-byte optional header, characteristics
        // 0x0102 (executable, 32-bit).
        pe.putInt(0x40, 0x4550).putShort(0x44, (short) 332).putShort(0x46, (short) 1)
                .putShort(0x54, (short) 224).putShort(0x56, (short) 0x0102);
        int optional = 0x58;
        // PE32 magic 0x10b and 16 data directories; directory 2, the resource table, sits at RVA
        // 0x1000 with size 0x100.
        pe.putShort(optional, (short) 0x10b).putInt(optional + 92, 16)
                .putInt(optional + 96 + 16, 0x1000).putInt(optional + 96 + 20, 0x100);
        int section = optional + 224;
        // The section maps RVA 0x1000 to file offset 0x200, so later RVAs of the form 0x1000 + n
        // are found at file offset 0x200 + n.
        pe.put(section, ".rsrc".getBytes(StandardCharsets.US_ASCII), 0, 5)
                .putInt(section + 8, 0x100).putInt(section + 12, 0x1000)
                .putInt(section + 16, 0x200).putInt(section + 20, 0x200);
        int rsrc = 0x200;
        // Root level: one ID entry, type 16 (RT_VERSION). Its high bit marks a subdirectory at
        // 0x18.
        pe.putShort(rsrc + 14, (short) 1).putInt(rsrc + 16, 16).putInt(rsrc + 20, 0x80000018);
        // Name level: ID 1, pointing to the language subdirectory at 0x30.
        pe.putShort(rsrc + 0x18 + 14, (short) 1).putInt(rsrc + 0x28, 1).putInt(rsrc + 0x2c, 0x80000030);
        // Language level: 0x409, whose high bit is clear, so 0x48 is a data entry, not a
        // directory.
        pe.putShort(rsrc + 0x30 + 14, (short) 1).putInt(rsrc + 0x40, 0x409).putInt(rsrc + 0x44, 0x48);
        // Data entry: RVA 0x1058, which is 0x1000 + 0x58, the info block below; size 92.
        pe.putInt(rsrc + 0x48, 0x1058).putInt(rsrc + 0x4c, 92);
        int info = rsrc + 0x58;
        // VS_VERSIONINFO header: total length 92, value length 52, the size of VS_FIXEDFILEINFO.
        pe.putShort(info, (short) 92).putShort(info + 2, (short) 52);
        byte[] key = "VS_VERSION_INFO".getBytes(StandardCharsets.UTF_16LE);
        pe.put(info + 6, key, 0, key.length);
        // Signature and structure version, then the file version high and low words. For example,
        // 3.3.5.12340 becomes 0x00030003 and 0x00053034.
        pe.putInt(info + 40, 0xfeef04bd).putInt(info + 44, 0x10000)
                .putInt(info + 48, version[0] << 16 | version[1])
                .putInt(info + 52, version[2] << 16 | version[3]);
        return pe.array();
    }
}
