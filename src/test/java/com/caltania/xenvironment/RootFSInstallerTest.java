/*
 * Runs RootFSInstaller.prepareSilently under Robolectric against the packaged root archive and
 * checks the installed root: its validity, version, executable bits, library links and progress
 * reports. The DeviceOs shadow gives Os a 4096-byte page size and real symbolic links, so the
 * installer behaves as on a device. The run helper starts an install and then polls while idling
 * the main looper, so that a result posted there can arrive. A second install over a current root
 * must leave deleted files deleted, and a root path taken by a plain file must make the install
 * report false.
 */
package com.caltania.xenvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

/** Installs the packaged stand-in root file system (asset rootfs/rootfs.tzst, made by the build). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootFSInstallerTest.DeviceOs.class)
public class RootFSInstallerTest {
    /** On the JVM host Os answers -1 for the page size and makes no links; a device does both. */
    @Implements(Os.class)
    public static class DeviceOs {
        @Implementation
        public static long sysconf(int name) {
            // Any other sysconf name answers -1, as the host does.
            return name == OsConstants._SC_PAGESIZE ? 4096 : -1;
        }

        @Implementation
        public static void symlink(String target, String link) throws ErrnoException {
            try {
                // Os.symlink takes (target, link), while Files.createSymbolicLink takes (link,
                // target), so the arguments swap here.
                Files.createSymbolicLink(Paths.get(link), Paths.get(target));
            } catch (IOException e) {
                // Any failure to make the link reaches the installer as an ErrnoException with
                // EIO.
                throw new ErrnoException("symlink", OsConstants.EIO);
            }
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void installsOnceAndThenOnlyRefreshes() throws Exception {
        // The hashed libraries that the root links to are the app's native libraries on a device.
        activity.getApplicationContext().getApplicationInfo().nativeLibraryDir =
                new File("target/runtime-native").getAbsolutePath();
        RootFS rootFS = RootFS.find(activity);
        // Before the first install there is no valid root.
        assertFalse(rootFS.isValid());
        AtomicReference<long[]> progress = new AtomicReference<>();
        // The callback keeps only the latest (done, total) pair, which the check further down
        // compares.
        assertTrue(run((done, total) -> progress.set(new long[] {done, total})));
        assertTrue(rootFS.isValid());
        assertEquals(22, rootFS.getVersion());
        assertTrue(new File(rootFS.getRootDir(), "opt/wine/bin/wine").canExecute());
        // The link points into the nativeLibraryDir set above, so the installer resolves link
        // targets against that directory.
        assertTrue(Files.readSymbolicLink(new File(rootFS.getRootDir(), "usr/lib/libvulkan_vortek.so").toPath())
                .startsWith(new File("target/runtime-native").getAbsolutePath()));
        // The last progress report has done equal to total.
        assertEquals(progress.get()[1], progress.get()[0]);

        // A current root is not extracted again.
        File wineserver = new File(rootFS.getRootDir(), "opt/wine/bin/wineserver");
        // Deleting a file that the archive contains shows whether the next run extracts again.
        assertTrue(wineserver.delete());
        assertTrue(run((done, total) -> {}));
        assertFalse(wineserver.exists());
    }

    @Test
    public void aRootThatCannotBeWrittenReportsFailure() throws Exception {
        File root = RootFS.find(activity).getRootDir();
        Files.createDirectories(root.getParentFile().toPath());
        // A one-byte regular file takes the root directory's path, so the installer cannot create
        // the root there.
        Files.write(root.toPath(), new byte[] {1});
        assertFalse(run((done, total) -> {}));
    }

    private boolean run(RootFSInstaller.Progress progress) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        RootFSInstaller.prepareSilently(activity, progress, result::set);
        // The loop waits at most 1000 rounds of 10 ms, about 10 seconds, running main-looper tasks
        // after each sleep.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
