/*
 * Creates the WoW container through WowContainerHelper under Robolectric. It checks the
 * environment string and the drive mapping that the container stores. A second helper must then
 * reload the same container with the same environment and runtime profile extra. Both runs go
 * through the asynchronous ensure call, which the test waits on by polling the main looper.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.system.OsConstants;

import com.caltania.container.Container;
import com.caltania.core.EnvVars;
import com.caltania.xenvironment.RootFS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowOs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The container that the launcher creates stores its environment in the EnvVars text form. */
@RunWith(RobolectricTestRunner.class)
public class WowContainerHelperEnvTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newContainerKeepsTheProfileEnvironmentAcrossAReload() throws Exception {
        // The page size that sysconf reports is fixed at 4096 before the helper runs.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        // The prefix's drive_c folder is made inside the root file system before the helper looks
        // for it.
        Files.createDirectories(new File(RootFS.find(context).getRootDir(), "opt/wine-prefix/drive_c").toPath());
        File game = Files.createTempDirectory("wow").toFile();
        GameFolder folder = new GameFolder(game);

        Container created = ensure(new WowContainerHelper(context), folder);
        assertNotNull(created);
        EnvVars env = new EnvVars(created.getEnvVars());
        assertEquals("false", env.get("mesa_glthread"));
        // The expected WINEESYNC value follows WrathRTSyncPolicy rather than a fixed value.
        assertEquals(WrathRTSyncPolicy.enabled() ? "1" : "0", env.get("WINEESYNC"));
        assertTrue(created.getEnvVars().startsWith("ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact "));
        // The game folder is mapped as drive F by its path as given.
        assertEquals("F:" + game.getPath(), created.getDrives());

        // A second launch finds the saved container, already up to date, and keeps its settings.
        WowContainerHelper again = new WowContainerHelper(context);
        Container reloaded = ensure(again, folder);
        assertEquals(created.id, reloaded.id);
        assertEquals(created.getEnvVars(), reloaded.getEnvVars());
        assertEquals(created.id, again.getContainer().id);
        assertEquals(created.getExtra("wrathrtRuntimeProfile"), reloaded.getExtra("wrathrtRuntimeProfile"));
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each turn so that callbacks
     * posted there run; that is about 5 seconds in all. The called flag tells a callback that
     * passed null apart from no callback; both return null.
     */
    private static Container ensure(WowContainerHelper helper, GameFolder folder) throws InterruptedException {
        AtomicReference<Container> result = new AtomicReference<>();
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        helper.ensureContainerAsync(folder, container -> { result.set(container); called.set(true); });
        for (int i = 0; i < 500 && !called.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
