/*
 * Tests three parts of XServerDisplayActivity under Robolectric. The first is how its Launch
 * holder reads intent extras and falls back on malformed ones. The second is how ShortcutEntry
 * reads a desktop shortcut whose Exec line splitCommand must split back into the game path. The
 * third is how a GameWindowListener attached to an XServer's window manager decides, from the
 * windows that get mapped, when the startup preloader is dismissed. The window test drives real
 * XServer objects through mapWindow, which creates, tags and maps each window in that order.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caltania.core.StringUtils;
import com.caltania.xenvironment.components.GuestProgramLauncherComponent;
import com.caltania.xserver.Atom;
import com.caltania.xserver.Property;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.Window;
import com.caltania.xserver.XServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XServerDisplayActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void launchReadsEveryExtraAndRejectsMalformedOnes() {
        // Every extra here has a valid value. Display mode 1600x900 wins over the fallback passed
        // to screenSize, and with no grimfall_glue or dual HUD extras set, both read as null.
        Intent intent = new Intent().putExtra("container_id", 3).putExtra("shortcut_path", "/x.desktop")
                .putExtra("wrathrt_realm", "logon.example").putExtra("wrathrt_fps_limit", 60)
                .putExtra("modified_glue", true).putExtra("coa_native_flags", true)
                .putExtra("imito_classic_display_mode", "1600x900").putExtra("imito_client_lease", "/c")
                .putExtra("imito_client_lease_token", "t");
        XServerDisplayActivity.Launch launch = new XServerDisplayActivity.Launch(intent);
        assertEquals(3, launch.containerId);
        assertEquals(60, launch.fpsLimit);
        assertTrue(launch.modifiedGlue && launch.coaNativeFlags && !launch.rebuffedGlue);
        assertNull(launch.grimfallGlue);
        assertEquals("1600x900", launch.screenSize("1280x720"));
        assertEquals("t", launch.leaseToken);
        assertNull(launch.dualHud);

        // These puts replace earlier extras on the same intent and add the dual HUD sizes. The
        // 12,000 FPS limit comes back as 0, and the mode "big" leaves displayMode null.
        intent.putExtra("wrathrt_fps_limit", 12_000).putExtra("imito_classic_display_mode", "big")
                .putExtra("grimfall_glue", false).putExtra("imito.dual.hud.mainWidth", 1440)
                .putExtra("imito.dual.hud.mainHeight", 1080).putExtra("imito.dual.hud.hudWidth", 480)
                .putExtra("imito.dual.hud.desktopWidth", 2048).putExtra("imito.dual.hud.desktopHeight", 1200);
        launch = new XServerDisplayActivity.Launch(intent);
        assertEquals(0, launch.fpsLimit);
        assertNull(launch.displayMode);
        assertEquals(Boolean.FALSE, launch.grimfallGlue);
        // With dual HUD extras present, screenSize answers the desktop size 2048x1200. It uses
        // neither the main size 1440x1080 nor the fallback.
        assertEquals("2048x1200", launch.screenSize("1280x720"));
    }

    @Test
    public void shortcutCommandKeepsTheGamePath() throws Exception {
        // The DOS path, with its space and backslashes, is escaped twice before it goes into the
        // Exec line. splitCommand must still return it as one argument, unchanged.
        String path = StringUtils.escapeDOSPath(StringUtils.escapeDOSPath("F:\\Program Files\\Wow.exe"));
        File shortcut = temp.newFile("game.desktop");
        // This is the smallest shortcut used here: a Desktop Entry section with Exec, and an Extra
        // Data section whose imitoRuntime value fex9 the entry reports as fex.
        Files.write(shortcut.toPath(), ("[Desktop Entry]\nExec=wine " + path + "\n\n[Extra Data]\nimitoRuntime=fex9\n")
                .getBytes(StandardCharsets.UTF_8));
        XServerDisplayActivity.ShortcutEntry entry = XServerDisplayActivity.ShortcutEntry.read(shortcut);
        assertTrue(entry.fex);
        assertEquals(Arrays.asList("wine", "F:\\Program Files\\Wow.exe"),
                GuestProgramLauncherComponent.splitCommand(entry.exec));
    }

    @Test
    public void onlyAMappedGameWindowDismissesThePreloader() {
        // The activity is made with new, not through Robolectric, and only the fields that the
        // listener sets are read from it.
        XServerDisplayActivity activity = new XServerDisplayActivity();
        XServer server = new XServer(new ScreenInfo(1280, 720));
        server.windowManager.addOnWindowModificationListener(new GameWindowListener(activity, true, true));

        // A full-screen explorer.exe window does not count as the game. A small wow.exe window,
        // even after a content update, leaves the preloader up but shows the startup prompt.
        mapWindow(server, 2, "explorer.exe", 1280, 720);
        server.windowManager.updateWindowContent(mapWindow(server, 3, "wow.exe", 300, 150));
        assertFalse(activity.startupPreloaderDismissed.get());
        assertTrue(activity.startupPromptShown.get());
        // Only a wow.exe window mapped at the full 1280x720 screen size dismisses the preloader.
        // It also becomes the window whose frames are rated, here id 4.
        mapWindow(server, 4, "wow.exe", 1280, 720);
        assertTrue(activity.startupPreloaderDismissed.get());
        assertTrue(activity.wrathrtGameWindowMapped.get());
        assertEquals(4, activity.frameRatingWindowId);
    }

    /**
     * Creates a child of the root window at 0,0 and sets WM_CLASS before mapping, so the class is
     * already present when the window is mapped. The window is returned for callers that update
     * its content.
     */
    static Window mapWindow(XServer server, int id, String className, int width, int height) {
        Window window = server.windowManager.createWindow(id, server.windowManager.rootWindow, 0, 0, width, height);
        // WM_CLASS holds an instance name and a class name, each ended by NUL. Both are the given
        // name here, as 8-bit ASCII items.
        byte[] wmClass = (className + "\0" + className + "\0").getBytes(StandardCharsets.US_ASCII);
        server.windowManager.changeProperty(window, new Property(Atom.WM_CLASS, Atom.intern("STRING"), 8, wmClass));
        server.windowManager.mapWindow(window);
        return window;
    }
}
