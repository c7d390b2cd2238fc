/*
 * Tests that ContainerManager creates a container from JSON settings, gives it a .wine prefix
 * holding the user.reg found under the root file system, and points the home/xuser link at it. It
 * also tests that a fresh manager reads back what saveData stored. Creation is asynchronous: the
 * create helper pumps the main looper until the callback fires, and checks that it ran on the main
 * thread. Without a prepared root file system, creation yields null.
 */
package com.caltania.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.caltania.xenvironment.RootFS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContainerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createdContainerKeepsItsSettingsAcrossAReload() throws Exception {
        // Lays down the prefix this test relies on: a drive_c folder and a user.reg under
        // opt/wine-prefix of the root.
        File root = RootFS.find(context).getRootDir();
        Files.createDirectories(new File(root, "opt/wine-prefix/drive_c").toPath());
        Files.write(new File(root, "opt/wine-prefix/user.reg").toPath(), "WINE REGISTRY Version 2\n".getBytes());

        // The drives value maps F: to /games/wow, and extraData seeds a runtime profile that is
        // cleared below.
        Container created = create(new JSONObject().put("name", "WrathRT").put("drives", "F:/games/wow")
                .put("audioDriver", "alsa").put("extraData", new JSONObject().put("wrathrtRuntimeProfile", "p1")));
        assertNotNull(created);
        assertTrue(new File(created.getUserDir(), ".wine/user.reg").isFile());
        // The link is relative: it names xuser-<id> beside it rather than a full path.
        assertEquals(Paths.get("xuser-" + created.id), Files.readSymbolicLink(new File(root, "home/xuser").toPath()));
        created.setScreenSize("1280x720");
        created.putExtra("dxwrapper", "imito-d3d9-v1:2.4.1");
        // A null extra comes back after the reload as the empty string, not as null.
        created.putExtra("wrathrtRuntimeProfile", null);
        created.setCPUList("4,5");
        // Changes made after creation only reach a new manager through saveData.
        created.saveData();

        Container loaded = new ContainerManager(context).getContainers().get(0);
        assertEquals(created.id, loaded.id);
        assertEquals("WrathRT", loaded.getName());
        assertEquals("1280x720", loaded.getScreenSize());
        assertEquals("imito-d3d9-v1:2.4.1", loaded.getExtra("dxwrapper"));
        assertEquals("", loaded.getExtra("wrathrtRuntimeProfile"));
        assertEquals("4,5", loaded.getCPUList());
        // No WoW64 CPU list was set, so it stays null rather than taking the main list.
        assertNull(loaded.getCPUListWoW64());
        // Drive F: maps to /games/wow, so /games/wow/Wow.exe becomes F:\Wow.exe.
        assertEquals("F:\\Wow.exe", com.caltania.core.WineUtils.unixToDOSPath("/games/wow/Wow.exe", loaded));

        // A second container takes the next id and the guest home link.
        Container second = create(new JSONObject().put("name", "Second"));
        // Ids count up from the first container, and the home link moves to the newest one.
        assertEquals(created.id + 1, second.id);
        assertEquals(Paths.get("xuser-" + second.id), Files.readSymbolicLink(new File(root, "home/xuser").toPath()));
        assertEquals(2, new ContainerManager(context).getContainers().size());
    }

    @Test
    public void creationWithoutARootFileSystemGivesNull() throws Exception {
        // Nothing is placed under the root here, so creation reports null and stores no container.
        assertNull(create(new JSONObject().put("name", "WrathRT")));
        assertTrue(new ContainerManager(context).getContainers().isEmpty());
    }

    /**
     * Waits for the createContainerAsync callback, recording the container and the thread it ran
     * on. Returns null when the callback was given null.
     */
    private Container create(JSONObject data) throws InterruptedException {
        AtomicReference<Container> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        new ContainerManager(context).createContainerAsync(data, container -> {
            result.set(container);
            thread.set(Thread.currentThread());
        });
        // Runs up to 500 rounds of 10 ms, about five seconds in all. Each round idles the main
        // looper so a result posted there is delivered.
        for (int i = 0; i < 500 && thread.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the callback never came (null thread) or came on another thread.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        return result.get();
    }
}
