/*
 * Drives a whole game session through XServerDisplayActivity under Robolectric, starting from the
 * intent the launcher builds. Each start prepares the root file system with RootFSInstaller and
 * makes a container and shortcut through WowContainerHelper for a client folder holding Wow.exe.
 * It then builds the activity and watches the files the game process writes under tmp/standin in
 * the root file system: its pid, its environment and the runtime's command log. The tests cover a
 * full play to exit, a start whose runtime step fails, a session task closed from outside, and the
 * FEX path. The await helper polls with the main looper idled between checks, because the session
 * works on other threads and posts back to the main thread.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.system.OsConstants;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.wowmobile.LauncherDevice;
import com.caltania.wowmobile.WowContainerHelper;
import com.caltania.wowmobile.WowMobileActivity;
import com.caltania.wowmobile.WrathRTGameSessionService;
import com.caltania.wowmobile.WrathRTHardware;
import com.caltania.wowmobile.WrathRTHardwareTest;
import com.caltania.wowmobile.WrathRTRuntimeFailure;
import com.caltania.xenvironment.RootFSInstaller;
import com.caltania.xserver.Window;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The game session job, started as the launcher starts it. Short names: Unix socket paths under Robolectric's data dir are near their 107-byte limit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinuxFiles.class)
public class GameSessionTest {
    /**
     * Holds the copied native libraries and the client folder; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    /**
     * Runs before each test so the session's reads of page size, clock ticks and uid get
     * device-like answers.
     */
    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What a device answers: 4 KiB pages, 100 clock ticks, and the app's own uid owns its processes.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100);
        ShadowProcess.setUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
    }

    /** Play to exit: runtime steps, guest in /proc, session service, game window, launcher extras. */
    @Test
    public void run() throws Exception {
        // A complete runtime: every copied native library stays in place.
        Intent intent = launchIntent(true);
        XServerDisplayActivity activity = Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup().get();
        // The game process writes its files into this folder of the root file system; the test
        // reads them, and creating stop there ends the session.
        File standin = new File(app.getFilesDir(), "rootfs/tmp/standin");
        File pidFile = new File(standin, "game.pid");
        // The pid file appears only once the game process runs; await allows about 15 s.
        await(pidFile::isFile, "the game stand-in to start");
        String pid = read(pidFile).trim();
        // Reading /proc/<pid>/comm checks that a real process named Wow.exe exists, not just a pid
        // file.
        assertEquals("Wow.exe", read(new File("/proc/" + pid + "/comm")).trim());
        // box64.log records the command that was run: wine with the client's Wow.exe on drive F:.
        assertTrue(read(new File(standin, "box64.log")).contains("/opt/wine/bin/wine F:\\Wow.exe"));
        String environment = read(new File(standin, "game.env"));
        // DISPLAY=:0 pairs with the X0 socket checked below, the path Xlib resolves for display 0.
        assertTrue(environment.contains("DISPLAY=:0"));
        assertTrue(environment.contains("WINEPREFIX=" + new File(app.getFilesDir(), "rootfs/home/xuser/.wine")));
        assertTrue(environment.contains("WINEDLLOVERRIDES=winemenubuilder.exe=d"));
        assertTrue(new File(app.getFilesDir(), "rootfs/tmp/.X11-unix/X0").exists());

        // getNextStartedService removes the intent it returns, so it is read once; the activity
        // started the session service during setup.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WrathRTGameSessionService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the test builds the service
        // from that intent and delivers one start command (flags 0, start id 1).
        WrathRTGameSessionService session = Robolectric.buildService(WrathRTGameSessionService.class, service)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(session).getLastForegroundNotification());
        assertTrue(XServerDisplayActivity.hasActiveWrathRTSession());
        // Until a game window shows content, the preloader dialog stays up.
        assertTrue(activity.preloaderDialog.isShowing());

        // A mapped 1280x720 window with id 2 and class wow.exe, as the game would create it;
        // updating its content is what dismisses the preloader below.
        Window game = XServerDisplayActivityTest.mapWindow(activity.xServer, 2, "wow.exe", 1280, 720);
        activity.xServer.windowManager.updateWindowContent(game);
        // Runs pending main-thread work before the dialog and the graphics startup record are
        // checked.
        idle();
        assertFalse(activity.preloaderDialog.isShowing());
        assertTrue(graphicsStartup().getBoolean("presented", false));
        // A bare activity plays the launcher: while a session is active, resuming from it starts
        // XServerDisplayActivity again.
        Activity launcher = Robolectric.buildActivity(Activity.class).get();
        assertTrue(XServerDisplayActivity.resumeWrathRTSession(launcher));
        assertEquals(XServerDisplayActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Creating the stop file ends the game process, and the activity finishes after it.
        assertTrue(new File(standin, "stop").createNewFile());
        await(activity::isFinishing, "the session to end");
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(WowMobileActivity.class.getName(), back.getComponent().getClassName());
        // Compare fail(): there no game window was presented, and imito_game_ended_before_world is
        // true instead of false.
        assertTrue(back.getBooleanExtra("imito_returned_from_game", false));
        assertFalse(back.getBooleanExtra("imito_game_ended_before_world", true));
        assertFalse(XServerDisplayActivity.hasActiveWrathRTSession());
        // Once the session has ended it can no longer be resumed, and no began key is left in the
        // graphics startup record.
        assertFalse(XServerDisplayActivity.resumeWrathRTSession(launcher));
        assertFalse(graphicsStartup().contains("began"));
    }

    /** A runtime step fails (its hashed library is missing): the start ends with that failure. */
    @Test
    public void fail() throws Exception {
        // An incomplete runtime: after preparation, only the libraries whose names start with the
        // one hashed prefix remain.
        Intent intent = launchIntent(false);
        XServerDisplayActivity activity = Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup().get();
        await(activity::isFinishing, "the failed start to end");
        // The failure is reported both through WrathRTRuntimeFailure and in the
        // imito_startup_result preferences, with presented false.
        assertEquals("native_preparation", WrathRTRuntimeFailure.category());
        assertEquals("native_runtime:IOException", WrathRTRuntimeFailure.preparation());
        SharedPreferences record = app.getSharedPreferences("imito_startup_result", 0);
        assertEquals("native_preparation", record.getString("category", ""));
        assertFalse(record.getBoolean("presented", true));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("imito_game_ended_before_world", false));
        // No box64.log means the game command never ran.
        assertFalse(new File(app.getFilesDir(), "rootfs/tmp/standin/box64.log").exists());
        assertFalse(XServerDisplayActivity.hasActiveWrathRTSession());
        assertFalse(graphicsStartup().contains("began"));
    }

    /** The session task is swiped away: the guest is stopped and the launcher is not reopened. */
    @Test
    public void swipe() throws Exception {
        XServerDisplayActivity activity = Robolectric.buildActivity(XServerDisplayActivity.class, launchIntent(true))
                .setup().get();
        File standin = new File(app.getFilesDir(), "rootfs/tmp/standin");
        await(new File(standin, "game.pid")::isFile, "the game stand-in to start");
        // The game's /proc entry, kept so the wait below can see the process disappear.
        File process = new File("/proc/" + read(new File(standin, "game.pid")).trim());
        File wineserver = new File(standin, "wineserver.log");
        // Stands for the system removing the session's task; no stop file is made, so the session
        // itself has to end the guest.
        XServerDisplayActivity.closeRemovedWrathRTTask();
        await(() -> activity.isFinishing() && !process.exists() && wineserver.isFile(), "the guest to stop");
        // The wineserver log holds exactly -k and a newline: the session called wineserver with -k
        // to kill the prefix's processes.
        assertEquals("-k\n", read(wineserver));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Either no activity was started or it was not the launcher.
        assertTrue(next == null || !WowMobileActivity.class.getName().equals(next.getComponent().getClassName()));
        assertFalse(XServerDisplayActivity.hasActiveWrathRTSession());
    }

    /**
     * On the start's own device the check picks FEX: Play's preparation installs the FEX runtime
     * (or fails when it cannot), and the game runs through FEXInterpreter and Proton's wine.
     */
    @Test
    @Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class})
    public void fex() throws Exception {
        // Opens the launcher device record with a no-op callback; with the Gpu shadow the hardware
        // check then chooses FEX.
        LauncherDevice.open(app, preferences -> { });
        assertTrue(WrathRTHardware.useFex(app));
        File runtime = new File(app.getFilesDir(), "runtime-fex9");
        // A plain file where the FEX runtime folder goes makes Play's preparation fail, which
        // prepareRuntime reports as false.
        assertTrue(runtime.createNewFile());
        assertFalse(prepareRuntime());
        // Removed so the preparation inside launchIntent can install the runtime there.
        assertTrue(runtime.delete());

        Intent intent = launchIntent(true);
        // Robolectric's data dir is longer than a device's: the sockets go through the short link the session looks for.
        Files.createSymbolicLink(Paths.get(app.getApplicationInfo().dataDir, "r"), runtime.toPath());
        XServerDisplayActivity activity = Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup().get();
        File standin = new File(runtime, "tmp/standin");
        await(new File(standin, "game.pid")::isFile, "the game stand-in to start");
        assertEquals("Wow.exe", read(new File("/proc/" + read(new File(standin, "game.pid")).trim() + "/comm")).trim());
        // FEX runs Proton's wine from inside the runtime folder, so the logged path starts with
        // that folder's absolute path.
        assertTrue(read(new File(standin, "fex.log")).contains(runtime + "/opt/proton/bin/wine F:\\Wow.exe"));
        assertTrue(read(new File(standin, "game.env")).contains("WINEPREFIX=" + new File(runtime, "home/xuser/.wine")));
        assertTrue(new File(standin, "stop").createNewFile());
        await(activity::isFinishing, "the session to end");
    }

    /** The launcher's way in: rootfs installed, a client folder, WowContainerHelper's container, shortcut and intent. */
    private Intent launchIntent(boolean completeRuntime) throws Exception {
        // The session loads its native libraries from nativeLibraryDir, so the built ones are
        // copied into a fresh folder that the test can prune.
        File nativeDir = temp.newFolder("native");
        File[] libraries = new File("target/runtime-native").listFiles();
        // listFiles returns null when the folder does not exist, which is the case when the build
        // script has not produced it.
        assertNotNull("build/runtime-assets.sh has not run", libraries);
        for (File library : libraries) Files.copy(library.toPath(), new File(nativeDir, library.getName()).toPath());
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();

        // Preparation runs with every library present, so even the incomplete case starts from an
        // installed root file system.
        assertTrue(prepareRuntime());
        // Without completeRuntime the Vortek library is gone afterwards, as after an incomplete update.
        if (!completeRuntime) for (File library : nativeDir.listFiles())
            if (!library.getName().startsWith("libwrathrt_rt_50b5949f")) assertTrue(library.delete());

        File client = temp.newFolder("client");
        Files.write(new File(client, "Wow.exe").toPath(), "stand-in game executable\n".getBytes(StandardCharsets.US_ASCII));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wow_game_folder", client.getPath()).commit();
        WowContainerHelper helper = new WowContainerHelper(app);
        // One-slot array so the callback lambda can hand back the container while the local itself
        // stays effectively final.
        Container[] container = new Container[1];
        helper.ensureContainerAsync(new com.caltania.wowmobile.GameFolder(client), created -> container[0] = created);
        await(() -> container[0] != null, "the container");
        File shortcut = helper.ensureShortcut(container[0], new com.caltania.wowmobile.GameFolder(client));
        assertNotNull(shortcut);
        // The intent WowContainerHelper builds for this container and shortcut, the same one the
        // launcher sends.
        return helper.createLaunchIntent(container[0], shortcut);
    }

    /** What Play runs before provisioning: RootFSInstaller's silent preparation. */
    private static boolean prepareRuntime() throws Exception {
        // done is kept apart from installed, so a false result still ends the wait.
        AtomicBoolean installed = new AtomicBoolean(), done = new AtomicBoolean();
        // The progress callback is ignored; only the final success flag matters.
        RootFSInstaller.prepareSilently(Robolectric.buildActivity(Activity.class).get(), (read, total) -> { },
                success -> { installed.set(success); done.set(true); });
        await(done::get, "the root file system");
        return installed.get();
    }

    /**
     * Preferences where the session records graphics startup: the tests expect presented after a
     * drawn window and no began key after the session ends.
     */
    private SharedPreferences graphicsStartup() {
        return app.getSharedPreferences("wrathrt_graphics_startup", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each turn so that
     * posted callbacks run; one more idle before the final check lets work posted by the last
     * change finish.
     */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
