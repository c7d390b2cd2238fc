/*
 * Tests TarCompressorUtils.extract on archives built here with commons-compress. A zstd-compressed
 * tar must unpack files with their permission bits, replace an existing file with a symlink, and
 * keep the link's relative target. An entry that climbs out of the target, a wrong compression
 * type, or a missing archive must each make extract return false. The file helper writes every
 * regular entry.
 */
package com.caltania.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.luben.zstd.ZstdOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

public class TarCompressorUtilsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsZstdTarKeepingLinksAndModes() throws Exception {
        // Entry names are given both with and without a leading ./, and the assertions read them
        // back at the same paths.
        File archive = folder.newFile("rootfs.tzst");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new ZstdOutputStream(new FileOutputStream(archive)))) {
            // 040755 is the directory type bits plus rwxr-xr-x. The trailing slash makes the entry
            // a directory.
            TarArchiveEntry directory = new TarArchiveEntry("./usr/bin/");
            directory.setMode(040755);
            tar.putArchiveEntry(directory);
            tar.closeArchiveEntry();
            // 0100755 is the regular-file type plus rwxr-xr-x; only the permission part is checked
            // below.
            file(tar, "./usr/bin/wine", "#!/bin/sh\n", 0100755);
            // A symlink entry carries no data. Its target is the bare name wine, relative to
            // usr/bin.
            TarArchiveEntry link = new TarArchiveEntry("usr/bin/wine64", TarConstants.LF_SYMLINK);
            link.setLinkName("wine");
            tar.putArchiveEntry(link);
            tar.closeArchiveEntry();
            // A read-only file, 0444, whose permission bits are checked after extraction.
            file(tar, "etc/readonly.conf", "x", 0100444);
        }
        File target = folder.newFolder("root");
        // An earlier file at the link's place is replaced by the link.
        Files.createDirectories(new File(target, "usr/bin").toPath());
        // Writing one byte makes this a regular file, not a link, before extraction.
        Files.write(new File(target, "usr/bin/wine64").toPath(), new byte[] {1});

        assertTrue(TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, archive, target));
        assertEquals("#!/bin/sh\n", new String(Files.readAllBytes(new File(target, "usr/bin/wine").toPath()), StandardCharsets.UTF_8));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(target, "usr/bin/wine").toPath())));
        assertEquals("r--r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(target, "etc/readonly.conf").toPath())));
        assertTrue(Files.isSymbolicLink(new File(target, "usr/bin/wine64").toPath()));
        assertEquals(Paths.get("wine"), Files.readSymbolicLink(new File(target, "usr/bin/wine64").toPath()));
    }

    @Test
    public void failsOnBrokenOrEscapingArchives() throws Exception {
        File escaping = folder.newFile("escaping.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(escaping))) {
            // The path ../outside would land in the temporary folder's root, beside target.
            file(tar, "../outside", "x", 0100644);
        }
        File target = folder.newFolder("target");
        assertFalse(TarCompressorUtils.extract(TarCompressorUtils.Type.TAR, escaping, target));
        // No file is written outside target, even though extract fails.
        assertFalse(new File(folder.getRoot(), "outside").exists());
        // A plain tar is not an XZ stream, and a missing archive is a failure too.
        assertFalse(TarCompressorUtils.extract(TarCompressorUtils.Type.XZ, escaping, target));
        assertFalse(TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, new File(folder.getRoot(), "none"), target));
    }

    /**
     * The size is set before putArchiveEntry because the tar header carries it. commons-compress
     * then rejects closing an entry whose written byte count differs from that size.
     */
    private static void file(TarArchiveOutputStream tar, String name, String text, int mode) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setMode(mode);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }
}
