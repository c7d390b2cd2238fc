/*
 * Drives ForeverActivity through whole sessions under Robolectric while the runtime it starts runs
 * as real processes. Setup describes a 64-bit arm64 device to the shadows, copies prebuilt native
 * libraries into the app, and moves the data dir to a short path. Each test opens the activity
 * with intent extras, builds the session service and runs the probe services. It then advances by
 * writing control files into the runtime's state folder, mapping X windows by WM_CLASS and
 * clicking the status bar's buttons. await interleaves real sleeps with main-looper time and
 * records each status text, which the tests later check. Teardown destroys the activity, waits for
 * the storage lock and force-kills any processes listed in the state folder.
 */
package com.caltania.wowmobile.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.system.OsConstants;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.caltania.ShadowLinuxFiles;
import com.caltania.wowmobile.LauncherDevice;
import com.caltania.wowmobile.WrathRTHardwareTest;
import com.caltania.xserver.Atom;
import com.caltania.xserver.Property;
import com.caltania.xserver.Window;
import com.caltania.xserver.XServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * A Forever session started as WowMobileActivity.openForever starts it, on the stand-in runtime
 * (build/forever-assets.sh) whose Battle.net and game are real processes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLinuxFiles.class, WrathRTHardwareTest.Gpu.class})
public class ForeverSessionTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    // The runtime's state folder, where tests write control files such as sign-in and game-exit
    // and read game.pid, wine.log and pids.
    private File state;
    // Insertion-ordered and free of duplicates, it lists each status text in the order it first
    // appeared across a test.
    private final Set<String> statuses = new LinkedHashSet<>();
    // Kept so teardown can destroy an activity that a failed test left running.
    private ActivityController<ForeverActivity> controller;
    // Kept so a test can call onTaskRemoved on the service the activity started.
    private ForeverSessionService sessionService;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100);
        // The uid is taken from the owner of /proc/self, so the app's uid equals that of the real
        // processes the session starts.
        ShadowProcess.setUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSystemOnChipModel("SM8550");
        ShadowVMRuntime.setIs64Bit(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 12L << 30 is 12 884 901 888 bytes (12 GiB); the advertised size is set separately, to 12
        // 000 000 000.
        memory.totalMem = 12L << 30;
        memory.advertisedMem = 12_000_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        File nativeDir = temp.newFolder("native");
        // listFiles returns null when the folder does not exist, which the assertion below reports
        // as the build step not having run.
        File[] libraries = new File("target/runtime-native").listFiles();
        assertNotNull("build/forever-assets.sh has not run", libraries);
        for (File library : libraries) Files.copy(library.toPath(), new File(nativeDir, library.getName()).toPath());
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        // Robolectric's data dir makes the X socket path longer than a Unix socket path may be
        // (107 bytes); a device's is short. The app's data dir moves to a short one.
        Object context = app.getBaseContext();
        // The data dir is replaced through reflection on the base context's package info.
        Object packageInfo = field(context, "mPackageInfo").get(context);
        field(packageInfo, "mDataDirFile").set(packageInfo, temp.newFolder("d"));
        // Clearing the cached files dir makes getFilesDir resolve again under the short data dir.
        // state is computed after this, so it lies under the new path.
        field(context, "mFilesDir").set(context, null);
        state = new File(app.getFilesDir(), "forever/runtime/tmp/forever-standin");
    }

    /** Bootstrap, Battle.net, sign-in and install, the account choice, auto-play and the game window. */
    @Test
    public void run() throws Exception {
        ForeverActivity activity = open("PLAY");
        assertTrue(ForeverActivity.isActive());
        // Window 2 with the launcher's WM_CLASS plays the launcher's window being mapped.
        mapWindow(activity, 2, "battle.net.exe");
        awaitStatus(activity, "Sign in to Battle.net");
        assertEquals(View.GONE, activity.loadingCover.getVisibility());
        String gamePid = play(activity);
        // containsAll checks only that each status appeared, not the order; the download status is
        // matched by prefix because its text goes on with more detail.
        assertTrue(statuses.toString(), statuses.containsAll(List.of("Loading Battle.net...",
                "Sign in to Battle.net", "Choose your WoW account above Play", "Starting WoW Forever..."))
                && statuses.stream().anyMatch(text -> text.startsWith("Downloading WoW Forever")));
        // The process's command line proves which executable the runtime actually started for the
        // game.
        assertTrue(read(new File("/proc/" + gamePid + "/cmdline")).startsWith(
                "C:\\Program Files (x86)\\World of Warcraft\\_forever_\\Wow-arm64.exe"));
        File game = new File(activity.runtime.prefix, "drive_c/Program Files (x86)/World of Warcraft");
        assertTrue(new File(game, "_forever_/Interface/AddOns/WoWImito/Display.lua").isFile());
        // The Eco extra passed in open leads to an add-on file whose text begins with Eco enabled.
        assertTrue(read(new File(game, "_forever_/Interface/AddOns/WoWImito/EcoSession.lua"))
                .startsWith("WoWImitoForever.EcoEnabled = true"));

        // Mapping the game's window hides both the loading cover and the whole status bar.
        mapWindow(activity, 3, "Wow-arm64.exe");
        assertEquals(View.GONE, activity.loadingCover.getVisibility());
        assertEquals(View.GONE, bar(activity).getVisibility());
        // The launcher remembers the confirmed account once the game runs with it.
        File choice = new File(activity.runtime.prefix, ".imito-wow-account-choice");
        // The choice file is written once the game runs, so it is awaited rather than checked at
        // once.
        await(activity, choice::isFile, "the account choice to be remembered");
    }

    /**
     * With a saved Battle.net session and a remembered WoW account Play goes out without an offer;
     * the player quits, and the unmapped window with the process gone from /proc ends the session
     * normally.
     */
    @Test
    public void gameExit() throws Exception {
        // A saved launcher session and a remembered account hash are placed in the runtime's
        // prefix before opening, so Play needs no sign-in or offer.
        File wine = new File(app.getFilesDir(), "forever/runtime/home/xuser/.wine");
        File profile = new File(wine, "drive_c/users/xuser/AppData/Local/Battle.net");
        assertTrue(profile.mkdirs());
        Files.write(new File(profile, "session").toPath(), "player@example.org".getBytes(StandardCharsets.US_ASCII));
        // The remembered hash is built from the same text as the session file, so it matches the
        // account the runtime reports for that session; otherwise an offer would appear.
        String entity = sha256("player@example.org").substring(0, 8);
        Files.write(new File(wine, ".imito-wow-account-choice").toPath(),
                sha256("wowf:EU:2:1:" + entity).getBytes(StandardCharsets.US_ASCII));
        ForeverActivity activity = open("PLAY");
        File pid = new File(state, "game.pid");
        await(activity, pid::isFile, "automatic Play to start the game");
        assertFalse(statuses.contains("Sign in to Battle.net"));
        // Button 1 is the account offer, and it stays hidden because the remembered account is
        // accepted.
        assertEquals(View.GONE, button(activity, 1).getVisibility());
        Window window = mapWindow(activity, 3, "Wow-arm64.exe");

        // The game-exit file is written before the window is unmapped, so the unmap finds the game
        // process gone.
        assertTrue(new File(state, "game-exit").createNewFile());
        activity.xServer.windowManager.unmapWindow(window);
        await(activity, activity::isFinishing, "the game exit to end the session");
        assertFalse(new File("/proc/" + read(pid).trim()).exists());
        // A normal exit shows no toast; the assertion fails if any toast appeared.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(ForeverActivity.isActive());
        await(activity, this::free, "the storage lock to be released");
    }

    // Returns the SHA-256 digest of the ASCII text as lowercase hex, 64 characters long.
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : java.security.MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.US_ASCII))) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    /** Reload while the sign-in page shows, then Stop ends the game and restores Eco and audio. */
    @Test
    public void controls() throws Exception {
        ForeverActivity activity = open("PLAY");
        mapWindow(activity, 2, "battle.net.exe");
        awaitStatus(activity, "Sign in to Battle.net");
        File systemIni = new File(activity.runtime.prefix, "drive_c/windows/system.ini");
        // Button 3 is reload, shown while the sign-in page is up.
        assertEquals(View.VISIBLE, button(activity, 3).getVisibility());
        button(activity, 3).performClick();
        File wineLog = new File(state, "wine.log");
        // Two launch lines in wine.log mean the launcher was started again after the reload killed
        // it.
        await(activity, () -> count(wineLog, "--game=wowf") == 2, "Battle.net to start again");
        assertTrue(read(wineLog).contains("C:\\windows\\system32\\taskkill.exe /F /IM Battle.net.exe"));
        awaitStatus(activity, "Sign in to Battle.net");

        String gamePid = play(activity);
        File game = new File(activity.runtime.prefix, "drive_c/Program Files (x86)/World of Warcraft/_forever_");
        // Eco lowered the game's settings and journaled the values it replaced.
        assertTrue(new File(game, "WTF/.imito-eco-settings.json").isFile());
        String eco = read(new File(game, "WTF/Config.wtf"));
        mapWindow(activity, 3, "Wow-arm64.exe");
        // Button 4 is stop; the activity finishes at once, while the runtime's shutdown is awaited
        // through the storage lock.
        button(activity, 4).performClick();
        assertTrue(activity.isFinishing());
        await(activity, this::free, "the session to stop");
        assertFalse(new File("/proc/" + gamePid).exists());
        // After stop, the journal is gone and Config.wtf differs from its Eco-lowered copy. The
        // codec marker has also left system.ini.
        assertFalse(new File(game, "WTF/.imito-eco-settings.json").exists());
        assertFalse(eco.equals(read(new File(game, "WTF/Config.wtf"))));
        assertFalse(read(systemIni).contains(";imito-launcher-codec"));
        assertTrue(read(wineLog).contains("taskkill.exe /IM Wow.exe /IM WowClassic.exe /IM Wow-arm64.exe"));
    }

    /**
     * The folder the run installs is recognised as Forever; a copy on shared storage is adopted
     * once the private one is removed, and removing the setup keeps the adopted files.
     */
    @Test
    public void folder() throws Exception {
        // MANAGE_DOWNLOAD opens the session for the download, without automatic Play.
        ForeverActivity activity = open("MANAGE_DOWNLOAD");
        mapWindow(activity, 2, "battle.net.exe");
        awaitStatus(activity, "Sign in to Battle.net");
        Files.write(new File(state, "sign-in").toPath(), "player@example.org".getBytes(StandardCharsets.US_ASCII));
        awaitStatus(activity, "WoW Forever · Installed");
        File files = app.getFilesDir();
        // Removing is refused while the session holds the storage.
        assertThrows(java.io.IOException.class, () -> ForeverStorage.remove(files));
        // Removing the task from recents ends the session through the session service.
        sessionService.onTaskRemoved(new Intent(app, ForeverActivity.class));
        await(activity, this::free, "the session to stop");
        assertTrue(activity.isFinishing());

        assertTrue(ForeverStorage.hasGameFiles(files));
        // The installation folder is the parent of the game folder, which inspectExisting reads
        // for build, region and executable.
        File made = ForeverStorage.gameFolder(files).getParentFile();
        ForeverInstallation installed = ForeverInstallation.inspectExisting(made);
        assertEquals("1.15.7.61582", installed.build.version);
        assertEquals("eu", installed.build.region);
        assertEquals("Wow-arm64.exe", installed.executable.getName());

        File volume = temp.newFolder("storage");
        File picked = new File(volume, "Games/World of Warcraft");
        copy(made.toPath(), picked.toPath());
        // Selecting the copy is refused while the private installation still exists.
        assertThrows(java.io.IOException.class, () -> ForeverExternalStorage.select(files, picked,
                List.of(volume), List.of(), () -> true));
        ForeverStorage.remove(files);
        assertFalse(ForeverStorage.hasContent(files));
        // The callback's commit sets the preference that ForeverClient.selected reads below.
        ForeverInstallation adopted = ForeverExternalStorage.select(files, picked, List.of(volume), List.of(),
                () -> PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putBoolean("imito_official_forever_selected", true).commit());
        assertEquals(picked.getCanonicalFile(), adopted.root);
        assertTrue(ForeverClient.selected(app));
        assertNull(ForeverClient.unavailableReason(app));
        assertTrue(ForeverExternalStorage.configured(files));
        // After adoption, the game folder resolves into the picked copy on the shared volume.
        assertEquals(new File(picked.getCanonicalFile(), "_forever_"), ForeverStorage.gameFolder(files));
        assertTrue(ForeverStorage.hasGameFiles(files));

        // Removing the setup after adoption drops the configuration but leaves the game files on
        // the shared volume.
        ForeverStorage.remove(files);
        assertFalse(ForeverExternalStorage.configured(files));
        assertTrue(new File(picked, "_forever_/Wow-arm64.exe").isFile());
    }

    /** Ends a session a failed test leaves, and its stand-in processes, as wineserver -k does. */
    @After
    public void end() throws Exception {
        // Runs pause, stop and destroy only if a test left the activity alive.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // Waits up to 300 × 50 ms (15 s) for the storage lock; this is skipped when no activity
        // was opened.
        for (int i = 0; i < 300 && controller != null && !free(); i++) Thread.sleep(50);
        // state is null only when setup failed before computing it, and then there are no pids to
        // kill.
        if (state == null) return;
        File[] pids = new File(state, "pids").listFiles();
        // Each file name in pids is a process id, parsed as a long and killed if still running.
        if (pids != null) for (File pid : pids)
            ProcessHandle.of(Long.parseLong(pid.getName())).ifPresent(ProcessHandle::destroyForcibly);
    }

    private String play(ForeverActivity activity) throws Exception {
        // Writing sign-in makes the runtime's launcher report a signed-in account, which leads to
        // the offer on button 1.
        Files.write(new File(state, "sign-in").toPath(), "player@example.org".getBytes(StandardCharsets.US_ASCII));
        await(activity, () -> button(activity, 1).getVisibility() == View.VISIBLE, "the account offer");
        assertEquals("Play with WoW1 (EU)", button(activity, 1).getText().toString());
        button(activity, 1).performClick();
        File pid = new File(state, "game.pid");
        await(activity, pid::isFile, "automatic Play to start the game");
        return read(pid).trim();
    }

    private static int count(File file, String text) {
        try {
            // Splitting on the quoted literal with limit -1 keeps trailing empty parts, so the
            // part count minus one is the number of hits. For example, text ending in two launch
            // lines splits into 3 parts, giving 2.
            return read(file).split(java.util.regex.Pattern.quote(text), -1).length - 1;
        } catch (Exception missing) {
            // A log not yet written counts as zero hits, so await can poll before it exists.
            return 0;
        }
    }

    private static void copy(java.nio.file.Path from, java.nio.file.Path to) throws Exception {
        // Files.walk yields each folder before its contents, so every target folder exists before
        // files are copied into it.
        try (java.util.stream.Stream<java.nio.file.Path> tree = Files.walk(from)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) tree::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
    }

    private ForeverActivity open(String action) throws Exception {
        Intent intent = new Intent(app, ForeverActivity.class)
                .putExtra("imito.forever.language", "en")
                .putExtra("imito.forever.panvk_r10", false)
                .putExtra("imito.forever.account.action", action)
                .putExtra("imito.forever.eco.enabled", true)
                .putExtra("imito.forever.eco.fps", 30);
        controller = Robolectric.buildActivity(ForeverActivity.class, intent);
        // setup runs the activity through create, start and resume; the service it starts is then
        // built by the test.
        ForeverActivity activity = controller.setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ForeverSessionService.class.getName(), service.getComponent().getClassName());
        // The session service is created and given one start command by hand, with the intent the
        // activity started.
        sessionService = Robolectric.buildService(ForeverSessionService.class, service).create().startCommand(0, 1).get();
        // The started service must already have posted a foreground notification.
        assertNotNull(shadowOf(sessionService).getLastForegroundNotification());
        runProbes();
        return activity;
    }

    /**
     * Runs the device check's probe services as their processes answer: the result through the
     * app's receiver, and the lifetime binder's death when the app stops the service.
     */
    private void runProbes() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) LauncherDevice.runProbe(app, started);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Walks up the class chain because the field may be declared on a superclass of the
        // runtime object.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException next) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private boolean free() {
        // Acquiring succeeds only when no session holds the storage lock, and try-with-resources
        // releases it at once, so the check itself never keeps the lock.
        try (ForeverStorage ignored = ForeverStorage.acquire(app.getFilesDir())) {
            return true;
        } catch (java.io.IOException busy) {
            return false;
        }
    }

    private static Window mapWindow(ForeverActivity activity, int id, String className) {
        XServer server = activity.xServer;
        Window window = server.windowManager.createWindow(id, server.windowManager.rootWindow, 0, 0, 800, 480);
        // WM_CLASS holds two NUL-terminated strings, instance then class, both set to the given
        // name and stored with format 8.
        byte[] wmClass = (className + "\0" + className + "\0").getBytes(StandardCharsets.US_ASCII);
        server.windowManager.changeProperty(window, new Property(Atom.WM_CLASS, Atom.intern("STRING"), 8, wmClass));
        server.windowManager.mapWindow(window);
        // Idling the main looper lets the activity handle the map before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    private static android.widget.LinearLayout bar(ForeverActivity activity) {
        // The bar is the status text's parent layout.
        return (android.widget.LinearLayout) activity.status.getParent();
    }

    /** The bar's buttons in order: account, other account, reload, stop. */
    private static android.widget.Button button(ForeverActivity activity, int index) {
        return (android.widget.Button) bar(activity).getChildAt(index);
    }

    private void awaitStatus(ForeverActivity activity, String text) throws Exception {
        await(activity, () -> text.equals(activity.status.getText().toString()), "status " + text);
    }

    /** Waits in real time while the app's clock runs five times faster. */
    private void await(ForeverActivity activity, BooleanSupplier condition, String what) throws Exception {
        // Up to 900 rounds of 100 ms is 90 s of real time, while each round advances the looper
        // 500 ms (450 s of app time at most).
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The status is recorded after each round, so the timeout message and later assertions
            // can see every text shown.
            statuses.add(activity.status.getText().toString());
        }
        assertTrue("timed out waiting for " + what + "; seen " + statuses, condition.getAsBoolean());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
