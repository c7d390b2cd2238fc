/*
 * The game screen of a local classic client. onCreate reads the launcher's intent (Launch), takes
 * over the client lease, shows the X server stand-in in an XServerView under the startup preloader
 * and registers GameWindowListener on its window manager. A single session thread then
 * prepares the runtime step by step (root file system, native links, DNS, Wine paths, GL dispatch,
 * D3D9, virgl, wined3d alpha fix, startup registry, hardware history, shader caches, driver scopes,
 * environment), starts the X and SysV sockets under the root file system and runs the shortcut's
 * command (after WrathRTMobileStart.exe when the realm signs in automatically) through
 * WrathRTGuestSequence. WrathRTGameLifetime follows the game process in /proc. The first mapped
 * game window dismisses the preloader and makes the game ready; the end of the game or of the guest
 * ends the session, records it and returns to the launcher. The static session state answers the
 * launcher and WrathRTGameSessionService. Touch, IME, keyboard button, gamepad and frame sampler
 * are attached to root and xServer; dualDisplay drives the second screen.
 */
package com.caltania;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.AppUtils;
import com.caltania.core.EnvVars;
import com.caltania.core.GraphicsDriverGlapi;
import com.caltania.core.KeyValueSet;
import com.caltania.core.NativeRuntime;
import com.caltania.core.PreloaderDialog;
import com.caltania.core.RuntimeDns;
import com.caltania.core.StringUtils;
import com.caltania.core.WineProfilePaths;
import com.caltania.core.WineUtils;
import com.caltania.widget.XServerView;
import com.caltania.wowmobile.BenchmarkSupport;
import com.caltania.wowmobile.ClassicVulkanDrivers;
import com.caltania.wowmobile.ClientUpdateLease;
import com.caltania.wowmobile.CoaRuntimePolicy;
import com.caltania.wowmobile.FramePacingPolicy;
import com.caltania.wowmobile.GameFolder;
import com.caltania.wowmobile.GameHardwareHistory;
import com.caltania.wowmobile.GameRuntimeEvidence;
import com.caltania.wowmobile.GameStartupRecord;
import com.caltania.wowmobile.StartupProgress;
import com.caltania.wowmobile.WowMobileActivity;
import com.caltania.wowmobile.WrathRTAutoLogin;
import com.caltania.wowmobile.WrathRTD3D9Runtime;
import com.caltania.wowmobile.WrathRTGameLifetime;
import com.caltania.wowmobile.WrathRTGameSessionService;
import com.caltania.wowmobile.WrathRTGraphicsRecovery;
import com.caltania.wowmobile.WrathRTGuestSequence;
import com.caltania.wowmobile.WrathRTHandoffServer;
import com.caltania.wowmobile.WrathRTHardware;
import com.caltania.wowmobile.WrathRTLaunchOptions;
import com.caltania.wowmobile.WrathRTRealm;
import com.caltania.wowmobile.WrathRTRuntimeFailure;
import com.caltania.wowmobile.WrathRTShaderCache;
import com.caltania.wowmobile.WrathRTShaderCachePaths;
import com.caltania.wowmobile.WrathRTStartupRegistry;
import com.caltania.wowmobile.WrathRTVirglCompatibility;
import com.caltania.wowmobile.WrathRTVulkanDriver;
import com.caltania.wowmobile.WrathRTWineAlphaFix;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.dualdisplay.DualDisplayPreparation;
import com.caltania.wowmobile.dualdisplay.DualHudDesktopMode;
import com.caltania.wowmobile.dualdisplay.DualHudLaunch;
import com.caltania.winhandler.WinHandler;
import com.caltania.wowmobile.touch.WrathRTForegroundRecovery;
import com.caltania.wowmobile.touch.WrathRTFrameStateSampler;
import com.caltania.wowmobile.touch.WrathRTGameState;
import com.caltania.wowmobile.touch.WrathRTImeController;
import com.caltania.wowmobile.touch.WrathRTKeyboardButton;
import com.caltania.wowmobile.touch.WrathRTLoginProfile;
import com.caltania.wowmobile.touch.WrathRTSurfaceReadback;
import com.caltania.wowmobile.touch.WrathRTTouchView;
import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.components.GraphicsDriverComponent;
import com.caltania.xenvironment.components.GuestProgramLauncherComponent;
import com.caltania.xenvironment.components.SysVSharedMemoryComponent;
import com.caltania.xenvironment.components.XServerComponent;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.Window;
import com.caltania.xserver.XClientConnectionHandler;
import com.caltania.xserver.XClientRequestHandler;
import com.caltania.xserver.XLock;
import com.caltania.xserver.XServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.wowimito.R;

public class XServerDisplayActivity extends Activity {
    private static final String TAG = "WrathRTSession";
    /** Mesa version of the guest's virgl driver, the wrapper fingerprint GraphicsDriverGlapi expects. */
    private static final String VIRGL_MESA_VERSION = "23.1.9";

    /** The running session, or null; the launcher, the updaters and the session service ask it. */
    private static XServerDisplayActivity activeSession;

    // Read and written by GameWindowListener on the X server thread.
    final AtomicBoolean startupPreloaderDismissed = new AtomicBoolean();
    final AtomicBoolean startupPromptShown = new AtomicBoolean();
    final AtomicBoolean wrathrtGameWindowMapped = new AtomicBoolean();
    volatile PreloaderDialog preloaderDialog;
    volatile StartupProgress startupProgress;
    volatile long wrathrtStartupStartedAtMs;
    volatile long classicMappedGameWindowId;
    volatile boolean classicPanvkStartupRecovery;
    volatile String gameExecutable;
    volatile int frameRatingWindowId = -1;
    final FrameRating frameRating = new FrameRating();
    /** Per-program window fixes; none apply to the game clients run here. */
    volatile Win32AppWorkarounds win32AppWorkarounds;

    private final AtomicBoolean sessionEnded = new AtomicBoolean();
    private final AtomicBoolean gameReady = new AtomicBoolean();
    private final AtomicBoolean gamePresented = new AtomicBoolean();
    private final ExecutorService sessionThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WrathRTSession");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EnvironmentComponent> components = Collections.synchronizedList(new ArrayList<>());
    private Launch launch;
    private Container container;
    private GameFolder folder;
    private ClientUpdateLease lease;
    XServer xServer;
    private XServerView xServerView;
    private FrameLayout root;
    private GameWindowListener windowListener;
    private DualDisplayController dualDisplay;
    private DualHudLaunch.Layout dualHudLayout;
    // Input layer: touch, soft keyboard, keyboard button, gamepad and frame state.
    /** Holds the X server view and the touch view; the IME controller scales it around the edited field. */
    private FrameLayout gameSurface;
    WrathRTTouchView touchView;
    private WrathRTImeController imeController;
    WrathRTKeyboardButton keyboardButton;
    /** Sampled on the renderer's thread; its results are handed to the UI thread. */
    private volatile WrathRTFrameStateSampler frameSampler;
    /** width, height, originX, originY, scaleX, scaleY (GL window coordinates) and tracked (1/0). */
    private volatile int[] sampleGeometry;
    private final WrathRTForegroundRecovery foregroundRecovery = new WrathRTForegroundRecovery();
    private final Runnable frameStateTick = this::frameStateTick;
    private final Runnable sampleFrame = this::sampleFrame;
    /** A finger is on the screen (dispatchTouchEvent); the game's input is paused otherwise. */
    private volatile boolean touching;
    /** Login screens of the client, for the frame sampler of the touch layer. */
    WrathRTLoginProfile loginProfile;
    private volatile GuestProgramLauncherComponent guestPrograms;
    private volatile WrathRTGuestSequence guestSequence;
    private volatile WrathRTHandoffServer handoff;
    private final WrathRTGameLifetime gameLifetime = new WrathRTGameLifetime();
    private volatile long evidenceGeneration = -1;
    // Set by prepareRuntime for startEnvironment and startGuest (same session thread).
    private String shortcutCommand;
    private File guestRoot, guestRunner, guestWineDir, socketRoot;

    /** Thrown by a preparation step whose failure ends the session before the guest starts. */
    private static final class StartFailure extends Exception {
        final String step;

        /** A step that only reports false gets an IOException with its message as the cause. */
        StartFailure(String step, String message, Throwable cause) {
            super(message, cause != null ? cause : new IOException(message));
            this.step = step;
        }
    }

    /** What the launcher put on the intent (WowContainerHelper, WowMobileActivity, DualHudLaunch, ...). */
    static final class Launch {
        final int containerId;
        final String shortcutPath;
        final String realm;
        final int fpsLimit;
        final boolean modifiedGlue, rebuffedGlue, originalGlue, coaNativeFlags;
        /** Null when the launcher could not decide (the extra is absent). */
        final Boolean grimfallGlue;
        /** "WxH", or null when absent or malformed. */
        final String displayMode;
        final String leasePath, leaseToken;
        final DualHudLaunch.Layout dualHud;

        Launch(Intent intent) {
            containerId = intent.getIntExtra("container_id", -1);
            shortcutPath = intent.getStringExtra("shortcut_path");
            realm = intent.getStringExtra("wrathrt_realm");
            fpsLimit = FramePacingPolicy.checkedLimit(intent.getIntExtra("wrathrt_fps_limit", 0));
            modifiedGlue = intent.getBooleanExtra("modified_glue", false);
            rebuffedGlue = intent.getBooleanExtra("rebuffed_glue", false);
            grimfallGlue = intent.hasExtra("grimfall_glue") ? intent.getBooleanExtra("grimfall_glue", false) : null;
            originalGlue = intent.getBooleanExtra("original_glue", false);
            coaNativeFlags = intent.getBooleanExtra("coa_native_flags", false);
            String mode = intent.getStringExtra("imito_classic_display_mode");
            displayMode = mode != null && mode.matches("[1-9][0-9]{2,3}x[1-9][0-9]{2,3}") ? mode : null;
            leasePath = intent.getStringExtra("imito_client_lease");
            leaseToken = intent.getStringExtra("imito_client_lease_token");
            dualHud = DualHudLaunch.get(intent);
        }

        WrathRTLoginProfile loginProfile() {
            return WrathRTLoginProfile.fromFlags(modifiedGlue, rebuffedGlue, originalGlue,
                    grimfallGlue != null && grimfallGlue);
        }

        /** The X screen: the second-screen desktop, else the game's display mode, else the container's. */
        String screenSize(String containerScreenSize) {
            if (dualHud != null) return dualHud.desktopResolution();
            return displayMode != null ? displayMode : containerScreenSize;
        }
    }

    /** Counts content updates of the tracked game window; its first one is the game's first frame. */
    final class FrameRating {
        private final AtomicLong frames = new AtomicLong();

        void update() {
            if (frames.getAndIncrement() == 0) firstGameFrame();
        }
    }

    /** Window fixes for a Win32 program, applied to every mapped window. */
    interface Win32AppWorkarounds {
        void applyWindowWorkarounds(Window window);
    }

    // ---- Session state asked by the launcher and the session service ----

    public static synchronized boolean hasActiveWrathRTSession() {
        return activeSession != null && !activeSession.sessionEnded.get();
    }

    /** Brings a running session back to the front; the launcher then finishes itself. */
    public static boolean resumeWrathRTSession(Activity activity) {
        if (!hasActiveWrathRTSession()) return false;
        activity.startActivity(new Intent(activity, XServerDisplayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    /** The session's task was swiped away: the game is stopped without returning to the launcher. */
    public static void closeRemovedWrathRTTask() {
        XServerDisplayActivity session;
        synchronized (XServerDisplayActivity.class) {
            session = activeSession;
        }
        if (session != null) session.runOnUiThread(() -> session.endSession(-1, false));
    }

    // ---- Window classes for the startup preloader (GameWindowListener) ----

    static boolean isGameContentWindow(Window window) {
        return isGameContentWindow(window, null);
    }

    /** A drawn window of the game executable (of exe, when given) that is neither a dialog nor small. */
    static boolean isGameContentWindow(Window window, String exe) {
        String className = window.getClassName();
        return window.isRenderable() && GameFolder.isGameExecutable(className)
                && (exe == null || className.equalsIgnoreCase(exe))
                && window.getType() != Window.Type.DIALOG
                && !(window.getWidth() < 320 && window.getHeight() < 200);
    }

    static boolean hasMappedStartupFrame(Window window) {
        return window.attributes.isMapped() && isGameContentWindow(window);
    }

    void dismissStartupPreloader() {
        if (!startupPreloaderDismissed.compareAndSet(false, true)) return;
        runOnUiThread(this::gameReady);
    }

    void changeFrameRatingVisibility(Window window, boolean visible) {
        if (visible && isGameContentWindow(window, gameExecutable)) frameRatingWindowId = window.id;
        else if (!visible && window.id == frameRatingWindowId) frameRatingWindowId = -1;
    }

    /** The game window the compatibility surface waited on is gone, so its surface is retired. */
    void forgetHiddenCompatibilitySurface(Window window) {
        long windowId = Integer.toUnsignedLong(window.id);
        if (classicMappedGameWindowId != windowId) return;
        classicMappedGameWindowId = 0;
        GameRuntimeEvidence.classicCompatibilitySurfaceRetired(evidenceGeneration, windowId);
    }

    // ---- Lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (XServerDisplayActivity.class) {
            if (activeSession != null && !activeSession.sessionEnded.get()) {
                // A second game screen never starts a second guest: the running one comes back.
                sessionEnded.set(true);
                finish();
                resumeWrathRTSession(this);
                return;
            }
            activeSession = this;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.hideSystemUI(this);
        long launchedAt = SystemClock.elapsedRealtime();
        wrathrtStartupStartedAtMs = launchedAt;
        startupProgress = new StartupProgress(launchedAt);
        launch = new Launch(getIntent());
        loginProfile = launch.loginProfile();
        dualHudLayout = launch.dualHud;
        root = new FrameLayout(this);
        setContentView(root);
        preloaderDialog = new PreloaderDialog(this);
        preloaderDialog.show(R.string.wrathrt_launching);
        startForegroundService(new Intent(this, WrathRTGameSessionService.class));

        String folderPath = PreferenceManager.getDefaultSharedPreferences(this).getString("wow_game_folder", null);
        try {
            folder = folderPath == null ? null : new GameFolder(folderPath);
            if (folder == null) throw new IOException("No game folder is selected.");
            // The launcher's lease covers this folder; without a ticket a fresh one is taken.
            lease = ClientUpdateLease.claimGame(launch.leasePath != null
                    ? new File(launch.leasePath) : folder.root, launch.leaseToken);
            if (!folder.root.getCanonicalFile().equals(new File(launch.leasePath != null
                    ? launch.leasePath : folder.root.getPath()).getCanonicalFile()))
                throw new IOException("The game client changed during launch.");
            container = findContainer(launch.containerId);
            if (container == null) throw new IOException("The game container is missing.");
        } catch (IOException | RuntimeException error) {
            if (launch.leaseToken != null && lease == null) ClientUpdateLease.cancelHandoff(launch.leaseToken);
            Log.e(TAG, "Game session could not start", error);
            failBeforeStart(error.getMessage());
            return;
        }
        gameExecutable = folder.getWowExe().getName();

        xServer = new XServer(screenInfo(launch.screenSize(container.getScreenSize())));
        xServerView = new XServerView(this, xServer);
        if (launch.fpsLimit > 0) xServerView.setTargetFrameRate(launch.fpsLimit);
        root.addView(xServerView);
        windowListener = new GameWindowListener(this, true, true);
        xServer.windowManager.addOnWindowModificationListener(windowListener);
        attachInput();
        // Adopted while the launcher's prepared panel is still waiting (it cancels after 30 s).
        dualDisplay = DualDisplayPreparation.adopt(this, xServer, touchView::secondaryTargetsReady, this::sessionFocusChanged);
        // The panel's HUD page mirrors the right strip of the canvas from the renderer's companion frames.
        dualDisplay.configureHud(xServerView.getRenderer(), dualHudLayout);

        sessionThread.execute(() -> prepareAndStart(launchedAt));
        handler.postDelayed(this::watchStartup, 1000L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A resume from the launcher carries no launch; the running session keeps its own intent.
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (xServerView != null) xServerView.onResume();
        if (frameSampler != null && !sessionEnded.get()) handler.post(frameStateTick);
        if (dualDisplay != null) dualDisplay.resume();
    }

    @Override
    protected void onPause() {
        if (dualDisplay != null) dualDisplay.pause();
        handler.removeCallbacks(frameStateTick);
        if (xServerView != null) xServerView.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) AppUtils.hideSystemUI(this);
        if (dualDisplay != null) dualDisplay.focus(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Back belongs to the game (the input layer sends it as Escape); it never ends the session.
    }

    @Override
    protected void onDestroy() {
        // Destroyed while the game runs (not through endSession): the game ends with the screen.
        endSession(-1, false);
        sessionThread.shutdown();
        super.onDestroy();
    }

    private void sessionFocusChanged() {
        // Input routing of the touch and panel layers follows session focus.
        if (touchView != null) touchView.controllerSessionFocusChanged();
    }

    // ---- Preparation and start (session thread) ----

    private void prepareAndStart(long launchedAt) {
        try {
            EnvVars environment = prepareRuntime();
            if (sessionEnded.get()) return;
            startEnvironment(environment);
            startupProgress.advance(2, SystemClock.elapsedRealtime());
            startGuest(environment, launchedAt);
        } catch (StartFailure failure) {
            Log.e(TAG, "Runtime preparation failed at " + failure.step, failure);
            WrathRTRuntimeFailure.nativePreparationFailed(failure.step, failure.getCause());
            runOnUiThread(() -> startFailed(failure.getMessage()));
        } catch (RuntimeException error) {
            Log.e(TAG, "Game session could not start", error);
            WrathRTRuntimeFailure.nativePreparationFailed("session", error);
            runOnUiThread(() -> startFailed(error.getMessage()));
        }
    }

    /** Runs the preparation steps in order and returns the guest environment. */
    EnvVars prepareRuntime() throws StartFailure {
        Intent intent = getIntent();
        boolean explicitDriver = intent.hasExtra("imito_custom_driver_client");
        // Starts the startup record of this launch: runtime failure state and the evidence reset.
        WrathRTGraphicsRecovery.begin(this, explicitDriver, folder.root.getPath());
        evidenceGeneration = GameRuntimeEvidence.generation();
        WrathRTRuntimeFailure.watchGameExecutable(gameExecutable);
        ClassicVulkanDrivers.Selection customDriver;
        try {
            customDriver = ClassicVulkanDrivers.fromIntent(this, intent, folder.root);
            if (customDriver != null) customDriver.verify();
        } catch (ClassicVulkanDrivers.SelectionException error) {
            throw new StartFailure("custom_driver", error.getMessage(), error);
        }
        ShortcutEntry shortcut;
        try {
            shortcut = ShortcutEntry.read(new File(launch.shortcutPath));
        } catch (IOException | RuntimeException error) {
            throw new StartFailure("shortcut", "The game shortcut could not be read.", error);
        }
        boolean fex = shortcut.fex;
        if (fex) WrathRTGraphicsRecovery.nativeRuntime(this);

        RootFS rootFS = RootFS.find(this);
        File rootDir = fex ? new File(getFilesDir(), "runtime-fex9") : rootFS.getRootDir();
        if (fex ? !rootDir.isDirectory() : !rootFS.isValid())
            throw new StartFailure("root_file_system", "The game runtime is not installed.", null);
        File home = new File(rootDir, "home/xuser");
        if (!fex) activateContainer(home);
        File winePrefix = new File(home, ".wine");
        // The Wine virtual desktop takes the second-screen desktop size; null undoes an earlier launch's.
        if (dualHudLayout != null || winePrefix.isDirectory()) try {
            new DualHudDesktopMode(winePrefix).injectResolution(
                    dualHudLayout != null ? dualHudLayout.desktopResolution() : null);
        } catch (IOException error) {
            throw new StartFailure("dual_display", "The second-screen desktop could not be prepared.", error);
        }

        if (!NativeRuntime.refresh(this, rootDir))
            throw new StartFailure("native_runtime", "The packaged runtime is incomplete.", null);
        RuntimeDns.update(this, rootDir);
        if (!fex) {
            try {
                WineProfilePaths.prepare(new File(getApplicationInfo().dataDir), rootDir, getPackageName());
            } catch (IOException error) {
                // The packaged modules still name /data/data/<package>/files/rootfs, which is this
                // root for the device owner; the guest loader reports a real path problem itself.
                Log.w(TAG, "Wine profile paths were not rewritten: " + error.getMessage());
            }
        }

        String driver = container.getGraphicsDriver();
        String renderer = driver.substring(driver.lastIndexOf(',') + 1);
        KeyValueSet driverConfig = new KeyValueSet(stripLeadingSeparator(container.getGraphicsDriverConfig()));
        KeyValueSet wrapperConfig = new KeyValueSet(container.getDXWrapperConfig());
        String wrapper = container.getDXWrapper();
        boolean virgl = "virgl".equals(renderer);
        // The fex9 runtime carries its own Wine (Proton) and DXVK; the D3D9 and wined3d steps
        // below are those of the classic root's Wine.
        File wineDir = fex ? new File(rootDir, "opt/proton") : new File(rootDir, rootFS.getWinePath());
        try {
            GraphicsDriverGlapi.select(this, new File(wineDir, "lib"), renderer,
                    virgl ? VIRGL_MESA_VERSION : null);
        } catch (IOException error) {
            throw new StartFailure("graphics_dispatch", "The graphics runtime could not be prepared.", error);
        }
        if (!fex) try {
            String d3d9 = "dxvk".equals(wrapper) ? wrapperConfig.get("version") : null;
            if (WrathRTD3D9Runtime.prepare(this, rootFS, container, d3d9)) container.saveData();
        } catch (RuntimeException error) {
            throw new StartFailure("d3d9_runtime", "The Direct3D runtime could not be prepared.", error);
        }
        String wineVersion = version(container.getWineVersion());
        boolean virglRequired = WrathRTVirglCompatibility.eligible(!BenchmarkSupport.enabled(), fex,
                renderer, virgl ? VIRGL_MESA_VERSION : "", wrapperConfig.get("version"), wrapper,
                wineVersion, wrapperConfig.get("renderer"), driverConfig.get("glVersion"));
        try {
            new WrathRTVirglCompatibility(new File(home, ".wine")).prepare(virglRequired);
        } catch (IOException error) {
            throw new StartFailure("virgl_compatibility", "The OpenGL settings could not be prepared.", error);
        }
        if (!fex && "wined3d".equals(wrapper)) {
            WrathRTWineAlphaFix.Report builtins = WrathRTWineAlphaFix.prepareBuiltins(rootDir);
            WrathRTWineAlphaFix.Report prefix = WrathRTWineAlphaFix.prepare(home);
            Log.i(TAG, "wined3d alpha fix: builtin " + builtins.system32 + "/" + builtins.syswow64
                    + ", prefix " + prefix.system32 + "/" + prefix.syswow64);
        }
        EnvVars environment = new EnvVars(container.getEnvVars());
        Log.i(TAG, "startup registry: " + WrathRTStartupRegistry.prepare(home, environment.get("WINEDLLOVERRIDES")));
        environment.put("WINEDLLOVERRIDES", WrathRTLaunchOptions.disableUnusedMenuBuilder(environment.get("WINEDLLOVERRIDES")));
        Log.i(TAG, "hardware history: " + GameHardwareHistory.prepare(new File(home, ".wine")));

        // The in-process Vulkan driver (host side of Vortek) and the guest's caches share a directory.
        String driverIdentity = customDriver != null ? customDriver.libraryHash : null;
        WrathRTShaderCache.configureNative(this, rootDir, driverIdentity);
        File cache = WrathRTShaderCache.prepareOptional(this, rootDir, driverIdentity);
        WrathRTShaderCachePaths.applyClassic(environment, rootDir, cache,
                WrathRTHardware.performance(this).cacheMb);

        JSONObject facts = WrathRTHardware.facts(this);
        String vulkanLibrary;
        try {
            vulkanLibrary = customDriver != null ? customDriver.library.getAbsolutePath()
                    : fex ? WrathRTHardware.fexVulkanPath(this) : WrathRTHardware.selectedVulkanPath(this);
        } catch (IllegalStateException error) {
            throw new StartFailure("vulkan_driver", error.getMessage(), error);
        }
        boolean alternative = customDriver == null && !fex && WrathRTHardware.usesAlternative(this);
        boolean exactPanvkTextures = alternative && WrathRTVulkanDriver.classicPanvkExactTextures(
                facts.optLong("vkDevice"), facts.optInt("vkDriver"), facts.optString("alternativeHash"),
                facts.optLong("alternativeDriver"));
        addComponent(new GraphicsDriverComponent(facts.optString("renderer"), facts.optString("glVendor"),
                vulkanLibrary, exactPanvkTextures));
        classicPanvkStartupRecovery = !explicitDriver && !fex && WrathRTHardware.classicPanvkStartupExitMatches(this);

        CoaRuntimePolicy.apply(environment, !fex, launch.coaNativeFlags);
        int dxvkLimit = FramePacingPolicy.dxvkLimit(launch.fpsLimit);
        if (dxvkLimit > 0) environment.put("DXVK_FRAME_RATE", dxvkLimit);
        environment.put("DXVK_CONFIG", "dxvk.numCompilerThreads = " + WrathRTHardware.compilerThreads(this));
        environment.put("HOME", home);
        environment.put("USER", "xuser");
        environment.put("TMPDIR", new File(rootDir, "tmp"));
        environment.put("DISPLAY", ":0");
        environment.put("WINEPREFIX", new File(home, ".wine"));
        environment.put("PATH", wineDir + "/bin:" + rootDir + "/usr/local/bin:" + rootDir + "/usr/bin:/system/bin:/bin:/usr/bin");
        environment.put("LD_LIBRARY_PATH", rootDir + "/usr/lib");
        socketRoot = socketRoot(rootDir);
        environment.put("ANDROID_SYSVSHM_SERVER", new File(socketRoot, "tmp/.sysvshm/SM0"));
        shortcutCommand = shortcut.exec;
        guestRoot = rootDir;
        guestRunner = fex ? new File(rootDir, "usr/bin/FEXInterpreter") : new File(rootDir, "usr/local/bin/box64");
        guestWineDir = wineDir;
        try {
            linkDrives(new File(home, ".wine/dosdevices"));
        } catch (IOException error) {
            throw new StartFailure("wine_drives", "The game drive could not be prepared.", error);
        }
        return environment;
    }

    /**
     * Unix socket paths are limited to 107 bytes, so sockets are reached through the short link
     * <dataDir>/r that WineProfilePaths keeps on the classic root, when it points there.
     */
    private File socketRoot(File rootDir) {
        File link = new File(getApplicationInfo().dataDir, "r");
        try {
            if (Files.isSymbolicLink(link.toPath()) && Files.isSameFile(link.toPath(), rootDir.toPath())) return link;
        } catch (IOException ignored) {
            // A missing or broken link leaves the full path.
        }
        return rootDir;
    }

    /** Starts the driver scope, the X display socket and the SysV shared memory socket. */
    private void startEnvironment(EnvVars environment) throws StartFailure {
        addComponent(new XServerComponent(new UnixSocketConfig(socketRoot, "tmp/.X11-unix/X0"),
                new XClientConnectionHandler(xServer), new XClientRequestHandler()));
        addComponent(new SysVSharedMemoryComponent(xServer, new UnixSocketConfig(socketRoot, "tmp/.sysvshm/SM0")));
        guestPrograms = new GuestProgramLauncherComponent(guestRunner, new File(guestWineDir, "bin"),
                new File(guestRoot, "home/xuser"), environment);
        addComponent(guestPrograms);
        synchronized (components) {
            for (EnvironmentComponent component : components) {
                try {
                    component.start();
                } catch (RuntimeException error) {
                    throw new StartFailure("environment", "The game display could not start.", error);
                }
            }
        }
    }

    private void startGuest(EnvVars environment, long launchedAt) throws StartFailure {
        String preferred = shortcutCommand;
        String fallback = null;
        if (WrathRTRealm.usesWrathRTLogin(launch.realm)) {
            // The helper receives the saved sign-in over the loopback handoff, then the game starts.
            try {
                handoff = WrathRTAutoLogin.prepare(this, folder.root,
                        status -> Log.i(TAG, "Automatic sign-in finished with status " + status));
            } catch (IOException error) {
                throw new StartFailure("automatic_sign_in", error.getMessage(), error);
            }
            String helper = WineUtils.unixToDOSPath(new File(folder.root, "WrathRTMobileStart.exe").getPath(), container);
            preferred = "wine " + StringUtils.escapeDOSPath(helper) + " " + handoff.arguments();
            fallback = shortcutCommand;
            handoff.start();
        }
        if (sessionEnded.get()) {
            WrathRTHandoffServer signIn = handoff;
            if (signIn != null) signIn.close();
            return;
        }
        guestSequence = new WrathRTGuestSequence(guestPrograms, guestPrograms::kill,
                code -> runOnUiThread(() -> guestExited(code)));
        guestSequence.start(preferred, fallback);
        gameLifetime.start(gameExecutable, launchedAt, status -> runOnUiThread(() -> gameEnded(status)));
    }

    private void addComponent(EnvironmentComponent component) {
        components.add(component);
    }

    /** home/xuser is the guest home of the container this session runs. */
    private void activateContainer(File home) throws StartFailure {
        try {
            Path link = home.toPath();
            Path target = container.getRootDir().toPath();
            if (Files.isSymbolicLink(link) && Files.isSameFile(link, target)) return;
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(link))
                throw new IOException("The guest home is not a container link.");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, target);
        } catch (IOException error) {
            throw new StartFailure("container", "The game container could not be activated.", error);
        }
    }

    /** Points the prefix's drive letters at the container's drives ("F:/path" entries). */
    private void linkDrives(File dosdevices) throws IOException {
        if (!dosdevices.isDirectory() && !dosdevices.mkdirs()) throw new IOException("No dosdevices folder");
        Matcher drive = WineUtils.drives(container);
        while (drive.find()) {
            Path link = new File(dosdevices, drive.group(1).toLowerCase(Locale.ROOT) + ":").toPath();
            Path target = new File(drive.group(2)).toPath();
            if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).equals(target)) continue;
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, target);
        }
    }

    // ---- Game progress (UI thread) ----

    private void gameReady() {
        if (sessionEnded.get() || !gameReady.compareAndSet(false, true)) return;
        PreloaderDialog preloader = preloaderDialog;
        if (preloader != null) preloader.close();
        WowMobileActivity.releaseAfterGameReady();
        if (dualDisplay != null) dualDisplay.gameAvailable(true);
        Log.i(TAG, "Game ready after " + (SystemClock.elapsedRealtime() - wrathrtStartupStartedAtMs) + " ms");
    }

    private void firstGameFrame() {
        if (!gamePresented.compareAndSet(false, true)) return;
        startupProgress.advance(4, SystemClock.elapsedRealtime());
        WrathRTGraphicsRecovery.presented(this);
    }

    /** Runs every second until the game is ready: slow-start notice, present-wait recovery. */
    private void watchStartup() {
        if (sessionEnded.get() || startupPreloaderDismissed.get()) return;
        long now = SystemClock.elapsedRealtime();
        long generation = evidenceGeneration;
        if (generation >= 0 && GameRuntimeEvidence.lostRgbaPresentWait())
            WrathRTGraphicsRecovery.presentWaitLost(this, generation, gamePresented.get());
        long waitingWindow = readyWindowId();
        boolean compatibility = classicPanvkStartupRecovery && waitingWindow != 0
                && GameRuntimeEvidence.classicReadyWithoutPresent(generation, waitingWindow);
        PreloaderDialog preloader = preloaderDialog;
        if (preloader != null && startupProgress.claimNotice(now, true, compatibility)) {
            preloader.showSlowStartup(startupProgress.stageLabel(),
                    () -> startupProgress.choose(StartupProgress.NoticeChoice.WAIT),
                    () -> {
                        startupProgress.choose(StartupProgress.NoticeChoice.CANCEL);
                        endSession(-1, true);
                    },
                    compatibility ? this::retryWithCompatibility : null);
        }
        handler.postDelayed(this::watchStartup, 1000L);
    }

    /** The window the classic startup is waiting on: the mapped game window, else the last ready one. */
    private long readyWindowId() {
        long mapped = classicMappedGameWindowId;
        return mapped != 0 ? mapped : GameRuntimeEvidence.classicWindowAwaitingFirstPresent(evidenceGeneration);
    }

    private boolean retryWithCompatibility() {
        if (!WrathRTGraphicsRecovery.retryStartupWithCompatibility(this, evidenceGeneration, readyWindowId()))
            return false;
        // The retry is recorded; the launcher starts the next launch with the compatibility runtime.
        endSession(-1, true);
        return true;
    }

    /** The host process (wine, or the sign-in helper then wine) ended. */
    private void guestExited(int code) {
        if (sessionEnded.get()) return;
        GameStartupRecord.ended(this, code, gamePresented.get());
        if (!gamePresented.get()) {
            WrathRTRuntimeFailure.classicGameExitedBeforePresent(code, readyWindowId());
            startupEndedWithoutGame();
        }
        endSession(code, true);
    }

    /** The game process followed by WrathRTGameLifetime ended. */
    private void gameEnded(int status) {
        if (sessionEnded.get()) return;
        GameStartupRecord.gameEnded(this, status, gamePresented.get(), !gameReady.get());
        if (!gamePresented.get()) startupEndedWithoutGame();
        if (status == 9 && gamePresented.get()) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            getSystemService(ActivityManager.class).getMemoryInfo(memory);
            GameStartupRecord.markExpectedHostExit(this, android.os.Process.myPid(), memory.lowMemory);
        }
        endSession(status, true);
    }

    private void startFailed(String message) {
        GameStartupRecord.ended(this, -1, false);
        startupEndedWithoutGame();
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        endSession(-1, true);
    }

    /** The start failed by itself (not a user's cancel): the next launch may switch to a fallback. */
    private void startupEndedWithoutGame() {
        if (evidenceGeneration >= 0 && WrathRTGraphicsRecovery.failedStartup(this))
            Log.i(TAG, "The next start uses the graphics fallback");
    }

    private void failBeforeStart(String message) {
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        endSession(-1, true);
    }

    /** Ends the session once: stops the guest and the environment, records it, leaves the screen. */
    void endSession(int status, boolean returnToLauncher) {
        if (!sessionEnded.compareAndSet(false, true)) return;
        handler.removeCallbacksAndMessages(null);
        boolean ready = gameReady.get();
        gameLifetime.close();
        WrathRTHandoffServer signIn = handoff;
        if (signIn != null) signIn.close();
        WrathRTGuestSequence sequence = guestSequence;
        if (sequence != null) sequence.stop();
        List<EnvironmentComponent> started;
        synchronized (components) {
            started = new ArrayList<>(components);
            components.clear();
        }
        // Stopped on the session thread (wineserver may take a moment), in reverse start order.
        Collections.reverse(started);
        try {
            sessionThread.execute(() -> {
                for (EnvironmentComponent component : started) {
                    try {
                        component.stop();
                    } catch (RuntimeException error) {
                        Log.w(TAG, "Environment component did not stop cleanly", error);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            for (EnvironmentComponent component : started) component.stop();
        }
        if (folder != null) WrathRTAutoLogin.clearHandoff(folder.root);
        if (evidenceGeneration >= 0) WrathRTGraphicsRecovery.finished(this);
        if (lease != null) lease.close();
        lease = null;
        if (xServer != null && windowListener != null)
            xServer.windowManager.removeOnWindowModificationListener(windowListener);
        if (dualDisplay != null) dualDisplay.close();
        WrathRTFrameStateSampler sampler = frameSampler;
        frameSampler = null;
        if (sampler != null) sampler.close();
        if (imeController != null) imeController.dispose();
        PreloaderDialog preloader = preloaderDialog;
        if (preloader != null) preloader.close();
        startupProgress.finish(SystemClock.elapsedRealtime());
        synchronized (XServerDisplayActivity.class) {
            if (activeSession == this) activeSession = null;
        }
        // The service sees no session and removes its notification.
        startService(new Intent(this, WrathRTGameSessionService.class));
        Log.i(TAG, "Game session ended with status " + status);
        if (returnToLauncher && !isFinishing()) {
            startActivity(new Intent(this, WowMobileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("imito_returned_from_game", true)
                    .putExtra("imito_game_ended_before_world", !ready));
        }
        if (!isFinishing()) finish();
    }

    // ---- Input: touch, soft keyboard, gamepad and frame state ----

    /**
     * Puts the touch view over the X server view in one game surface, which the IME controller
     * fits around the edited field, adds the floating keyboard button over both, and creates the
     * frame state sampler that the renderer's thread runs.
     */
    private void attachInput() {
        // Camera drags go to the guest helper through WinHandler once it reports ready.
        if (xServer.getWinHandler() == null) xServer.setWinHandler(new WinHandler(xServer));
        root.removeView(xServerView);
        gameSurface = new FrameLayout(this);
        gameSurface.addView(xServerView);
        touchView = new WrathRTTouchView(this, xServer);
        gameSurface.addView(touchView);
        root.addView(gameSurface, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        imeController = new WrathRTImeController(this, gameSurface, root, touchView,
                preferences.getBoolean("imito_auto_keyboard", true),
                preferences.getBoolean("imito_auto_text_zoom", true));
        touchView.setPlayModeAvailable(true);
        // Edit boxes that gain focus open the keyboard as the launcher's option says; the button
        // and the controller's keyboard button open it on request.
        touchView.setKeyboardCallback(imeController::showAutomatically);
        touchView.setControllerKeyboardCallback(this::showKeyboard);
        // The second screen may hold the session's input focus (dualDisplay is set after this).
        touchView.setControllerSessionFocus(() -> dualDisplay != null
                ? dualDisplay.hasSessionFocus() : touchView.hasWindowFocus());
        keyboardButton = new WrathRTKeyboardButton(this, root, touchView::needsKeyboardFallback, this::showKeyboard);
        touchView.setKeyboardFallbackRefresh(keyboardButton::refresh);
        frameSampler = new WrathRTFrameStateSampler(
                state -> handler.post(() -> acceptFrameState(state)),
                (screen, at) -> handler.post(() -> acceptLoginScreen(screen, at)),
                new WrathRTSurfaceReadback(xServerView, xServerView::requestRender), loginProfile);
        touchView.requestFocus();
    }

    private void showKeyboard() {
        if (sessionEnded.get()) return;
        touchView.prepareManualEditor();
        imeController.show();
    }

    /** Every 100 ms while resumed: the renderer's thread samples the marker row of the last frame. */
    private void frameStateTick() {
        if (sessionEnded.get() || frameSampler == null) return;
        // The game is drawn into the touch view's viewport of the surface; GL rows count upwards.
        RectF viewport = touchView.getViewport();
        int height = xServerView.getHeight();
        sampleGeometry = new int[]{xServerView.getWidth(), height, Math.round(viewport.left),
                Math.round(height - viewport.bottom), Math.round(viewport.width()),
                Math.round(viewport.height()), frameRatingWindowId != -1 ? 1 : 0};
        xServerView.queueStatusEvent(sampleFrame);
        handler.postDelayed(frameStateTick, 100L);
    }

    /** On the renderer's thread. */
    private void sampleFrame() {
        WrathRTFrameStateSampler sampler = frameSampler;
        int[] geometry = sampleGeometry;
        if (sampler != null && geometry != null) sampler.sample(geometry[0], geometry[1], geometry[2],
                geometry[3], geometry[4], geometry[5], geometry[6] != 0);
    }

    private void acceptFrameState(WrathRTGameState state) {
        if (sessionEnded.get()) return;
        touchView.acceptGameState(state);
        keyboardButton.refresh();
        // A game that reads as throttled to the background while nobody touches the screen gets
        // its window focus back, once per streak.
        if (foregroundRecovery.observe(state, !touching, SystemClock.uptimeMillis())) refocusGameWindow();
    }

    private void acceptLoginScreen(int screen, long at) {
        if (!sessionEnded.get()) touchView.acceptLoginScreen(screen, at);
    }

    private void refocusGameWindow() {
        try (XLock lock = xServer.lock(XServer.Lockable.WINDOW_MANAGER)) {
            Window game = xServer.windowManager.getWindow(frameRatingWindowId);
            if (game == null) return;
            xServer.windowManager.setFocus(xServer.windowManager.rootWindow, com.caltania.xserver.WindowManager.FocusRevertTo.POINTER_ROOT);
            xServer.windowManager.setFocus(game, com.caltania.xserver.WindowManager.FocusRevertTo.PARENT);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Game controller buttons go to the gamepad layer; the touch view does not catch them.
        if (touchView != null && touchView.onControllerKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Sticks, hat and triggers, and the controller's touchpad.
        if (touchView != null && touchView.onControllerMotion(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) touching = true;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
        return super.dispatchTouchEvent(event);
    }

    // ---- Helpers ----

    private Container findContainer(int id) {
        for (Container candidate : new ContainerManager(this).getContainers())
            if (candidate.id == id) return candidate;
        return null;
    }

    private static ScreenInfo screenInfo(String size) {
        String[] parts = size == null ? new String[0] : size.split("x");
        try {
            if (parts.length == 2) return new ScreenInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException ignored) {
        }
        return new ScreenInfo(1280, 720);
    }

    /** The compatibility driver config starts with "|" ("|glVersion=auto,..."). */
    private static String stripLeadingSeparator(String config) {
        return config.startsWith("|") ? config.substring(1) : config;
    }

    /** "wine-10.10-x86_64" → "10.10". */
    private static String version(String identifier) {
        Matcher matcher = Pattern.compile("([0-9]+\\.[0-9]+)").matcher(identifier == null ? "" : identifier);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The desktop entry that WowContainerHelper writes: its Exec command and runtime choice. */
    static final class ShortcutEntry {
        /** The Exec value with the outer level of escaping undone ("wine F:\\Wow.exe"). */
        final String exec;
        final boolean fex;

        private ShortcutEntry(String exec, boolean fex) {
            this.exec = exec;
            this.fex = fex;
        }

        static ShortcutEntry read(File file) throws IOException {
            String exec = null;
            boolean fex = false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("Exec=")) exec = unescapeValue(line.substring(5));
                else if (line.trim().equals("imitoRuntime=fex9")) fex = true;
            }
            if (exec == null || !exec.startsWith("wine ")) throw new IOException("The shortcut has no wine command.");
            return new ShortcutEntry(exec, fex);
        }

        /** Undoes one level of StringUtils.escapeDOSPath: a backslash keeps the next character. */
        private static String unescapeValue(String value) {
            StringBuilder text = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) c = value.charAt(++i);
                text.append(c);
            }
            return text.toString();
        }
    }
}
