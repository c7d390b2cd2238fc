/*
 * The session screen of the Forever client, run in process :forever. onCreate applies the session
 * language, reads the launcher's five extras, builds the X server stand-in with its XServerView,
 * the launcher bar (status line, account choice, Reload, Stop) and the loading cover in code, and
 * registers the window listeners. The device check for Forever then picks the Vulkan driver, and
 * the session thread takes the Forever storage lock, constructs ForeverRuntime, opens the X and
 * SysV sockets under its root and starts Battle.net. Progress and termination come back from the
 * runtime's threads and are posted to the UI thread. Mapping the game window shows the game; its
 * unmap (ForeverActivityWindowListener) and the runtime's /proc check end the session. Ending
 * stops the runtime on the session thread and releases the storage lock only after that.
 */
package com.caltania.wowmobile.official;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltania.core.AppUtils;
import com.caltania.widget.XServerView;
import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.WrathRTHardware;
import com.caltania.wowmobile.WrathRTRenderArea;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.dualdisplay.DualDisplayPreparation;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasSettings;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasStore;
import com.caltania.wowmobile.dualdisplay.DualHudDesktopMode;
import com.caltania.wowmobile.dualdisplay.DualHudLaunch;
import com.caltania.xconnector.UnixSocketConfig;
import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.components.SysVSharedMemoryComponent;
import com.caltania.xenvironment.components.XServerComponent;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.Window;
import com.caltania.xserver.XClientConnectionHandler;
import com.caltania.xserver.XClientRequestHandler;
import com.caltania.xserver.XServer;
import com.caltania.xserver.extensions.NativePresentTrace;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForeverActivity extends Activity {
    private static final String TAG = "ImitoForever";

    /** The running session screen of this process, or null; ForeverSessionService asks it. */
    private static volatile ForeverActivity active;

    // Read on the X server thread by ForeverActivityWindowListener and the map listener below.
    volatile Window selectedGameWindow;
    volatile Window launcherWindow;
    volatile boolean gameViewport;
    volatile ForeverRuntime runtime;
    // UI thread only.
    boolean launcherLoginPageStalled;
    final Session session = new Session();
    TextView status;
    TextView loadingHint;
    View loadingCover;

    private final ExecutorService sessionThread = Executors.newSingleThreadExecutor();
    private final List<EnvironmentComponent> components = new ArrayList<>();
    private final NativePresentTrace presentTrace = new NativePresentTrace();
    XServer xServer;
    private XServerView xServerView;
    private LinearLayout launcherBar;
    private Button accountButton;
    private Button otherAccountButton;
    private Button reloadButton;
    private String offeredAccount = "";
    private ForeverStorage storage;
    private DualDisplayController dualDisplay;
    private DualDisplayPreparation dualPreparation;
    private DualHudCanvasSettings.Plan dualHudPlan;
    private DualHudLaunch.Layout dualHudLayout;
    private boolean resumed;
    private ForeverActivityWindowListener unmapListener;
    private final com.caltania.xserver.WindowManager.OnWindowModificationListener mapListener =
            new com.caltania.xserver.WindowManager.OnWindowModificationListener() {
                @Override public void onMapWindow(Window window) {
                    windowMapped(window);
                }
            };

    /** The lifetime of one session; it stops once and never starts again. */
    static final class Session {
        private final AtomicBoolean stopping = new AtomicBoolean();

        boolean isStopping() {
            return stopping.get();
        }

        /** True for the one call that begins the stop. */
        boolean stop() {
            return stopping.compareAndSet(false, true);
        }
    }

    static boolean isActive() {
        ForeverActivity activity = active;
        return activity != null && !activity.session.isStopping();
    }

    /** The user removed the task: the session stops and its screen closes. */
    static void closeRemovedTask() {
        ForeverActivity activity = active;
        if (activity != null) activity.runOnUiThread(() -> activity.end(null));
    }

    /** Whether unmapping window loses the selected game window: the window itself or a parent. */
    static boolean lostSelectedGameWindow(Window window, Window selectedGameWindow) {
        return window != null && selectedGameWindow != null
                && (window == selectedGameWindow || window.isAncestorOf(selectedGameWindow));
    }

    /** The bar over the launcher: shown while Battle.net is in front, hidden over the game. */
    void showLauncherBar(boolean visible) {
        launcherBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ImitoLanguage.useSessionLanguage(intent.getStringExtra("imito.forever.language"));
        synchronized (ForeverActivity.class) {
            if (isActive()) {
                // A second screen never starts a second runtime; the running one stays in front.
                finish();
                return;
            }
            active = this;
        }
        boolean panvkR10 = intent.getBooleanExtra("imito.forever.panvk_r10", false);
        ForeverAccountAction action = ForeverAccountAction.parse(
                intent.getStringExtra("imito.forever.account.action"));
        boolean ecoEnabled = intent.getBooleanExtra("imito.forever.eco.enabled", false);
        int ecoFps = intent.getIntExtra("imito.forever.eco.fps", 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.hideSystemUI(this);
        startForegroundService(new Intent(this, ForeverSessionService.class));
        // The second screen is chosen and measured before the X screen exists; the continuation
        // gets null without a usable display (or with the setting off) and the session starts either way.
        dualPreparation = DualDisplayPreparation.start(this,
                selection -> begin(selection, panvkR10, action, ecoEnabled, ecoFps));
    }

    private void begin(DualDisplayPreparation.Selection selection, boolean panvkR10,
                       ForeverAccountAction action, boolean ecoEnabled, int ecoFps) {
        if (session.isStopping()) return;
        File game = new File(RootFS.forever(this).getRootDir(),
                "home/xuser/.wine/drive_c/Program Files (x86)/World of Warcraft/_forever_");
        try {
            // A canvas left by the last session is rolled back before the plan reads the settings.
            if (game.isDirectory()) new DualHudCanvasStore(game).restore();
            // Without a chosen display there is no plan (DualHudLaunch would answer null too).
            if (selection != null) dualHudPlan = new DualHudLaunch(this, selection).plan(
                    new File(game, "WTF/Config.wtf"), DualHudCanvasSettings.Client.FOREVER);
        } catch (IOException failure) {
            Log.w(TAG, "forever-dual-plan-unavailable", failure);
        }
        DualHudLaunch.put(getIntent(), dualHudPlan);
        dualHudLayout = DualHudLaunch.get(getIntent());
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        xServer = new XServer(dualHudLayout != null
                ? new ScreenInfo(dualHudLayout.desktopWidth, dualHudLayout.desktopHeight)
                : new ScreenInfo(Math.max(bounds.width(), bounds.height()), Math.min(bounds.width(), bounds.height())));
        xServerView = new XServerView(this, xServer);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(xServerView);
        root.addView(buildLoadingCover());
        root.addView(buildLauncherBar(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        ImitoLanguage.set(status, "Loading Battle.net...");
        ImitoLanguage.set(loadingHint, "Loading Battle.net...");

        unmapListener = new ForeverActivityWindowListener(this);
        xServer.windowManager.addOnWindowModificationListener(unmapListener);
        xServer.windowManager.addOnWindowModificationListener(mapListener);
        dualPreparation.handoff(getIntent());
        dualPreparation = null;
        dualDisplay = DualDisplayPreparation.adopt(this, xServer, () -> gameViewport, () -> { });
        dualDisplay.configureHud(xServerView.getRenderer(), dualHudLayout);
        // onResume ran before the preparation settled.
        if (resumed) dualDisplay.resume();

        WrathRTHardware.inspectForForever(this, panvkR10, error -> {
            if (session.isStopping()) return;
            if (error != null) {
                end(error);
                return;
            }
            JSONObject facts = WrathRTHardware.facts(this);
            String driverPath;
            long[] r10 = panvkR10 ? r10Proof(facts) : null;
            String r10Identity = null;
            try {
                if (r10 != null) {
                    File driver = new File(getApplicationInfo().nativeLibraryDir, "libimito_panvk_r10.so");
                    driverPath = driver.getPath();
                    r10Identity = String.valueOf(Os.stat(driverPath).st_ino);
                } else driverPath = WrathRTHardware.foreverVulkanPath(this, facts);
            } catch (IllegalStateException | ErrnoException failure) {
                end(failure.getMessage());
                return;
            }
            String identity = r10Identity;
            sessionThread.execute(() -> run(ecoEnabled, ecoFps, action, facts, driverPath, r10, identity));
        });
    }

    private View buildLoadingCover() {
        FrameLayout cover = new FrameLayout(this);
        cover.setBackgroundColor(Color.BLACK);
        cover.setClickable(true);
        loadingHint = new TextView(this);
        loadingHint.setTextColor(0xFFE7C77E);
        loadingHint.setTextSize(18);
        loadingHint.setGravity(Gravity.CENTER);
        cover.addView(loadingHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingCover = cover;
        return cover;
    }

    private View buildLauncherBar() {
        launcherBar = new LinearLayout(this);
        launcherBar.setOrientation(LinearLayout.HORIZONTAL);
        launcherBar.setGravity(Gravity.CENTER_VERTICAL);
        launcherBar.setBackgroundColor(0xCC000000);
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        launcherBar.setPadding(padding, padding, padding, padding);
        status = new TextView(this);
        status.setTextColor(0xFFE7C77E);
        status.setSingleLine(true);
        launcherBar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        accountButton = barButton("", v -> confirmAccount());
        otherAccountButton = barButton("Choose another account", v -> chooseAnotherAccount());
        reloadButton = barButton("Reload", v -> reloadLauncher());
        barButton("Stop", v -> end(null));
        accountButton.setVisibility(View.GONE);
        otherAccountButton.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        return launcherBar;
    }

    private Button barButton(String label, View.OnClickListener click) {
        Button button = new Button(this);
        ImitoLanguage.set(button, label);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        launcherBar.addView(button);
        return button;
    }

    /** The proof that the r10 stage of this check passed, kept only in memory by WrathRTHardware. */
    private static long[] r10Proof(JSONObject facts) {
        JSONArray values = facts.optJSONArray("foreverPanvkR10");
        if (values == null) return null;
        long[] proof = new long[values.length()];
        for (int i = 0; i < proof.length; i++) proof[i] = values.optLong(i);
        return proof;
    }

    // ---- Session thread ----

    private void run(boolean ecoEnabled, int ecoFps, ForeverAccountAction action, JSONObject facts,
                     String driverPath, long[] r10, String r10Identity) {
        try {
            // Held from before the runtime rewrites anything until after it stopped (see end()).
            storage = ForeverStorage.acquire(getFilesDir());
            if (session.isStopping()) return;
            ForeverRuntime started = new ForeverRuntime(this, ecoEnabled, ecoFps, action, facts,
                    driverPath, r10, r10Identity);
            started.bindPresentTrace(presentTrace);
            runtime = started;
            if (session.isStopping()) return;
            started.setDualHudPlan(dualHudPlan);
            // Same as the local screen: the Wine virtual desktop takes the plan's desktop size
            // (null undoes an earlier one); a prefix that is not there yet has nothing to change.
            if (dualHudLayout != null || started.prefix.isDirectory()) try {
                new DualHudDesktopMode(started.prefix).injectResolution(
                        dualHudLayout != null ? dualHudLayout.desktopResolution() : null);
            } catch (IOException failure) {
                Log.w(TAG, "forever-dual-desktop-unavailable", failure);
            }
            components.add(new XServerComponent(new UnixSocketConfig(started.root, "tmp/.X11-unix/X0"),
                    new XClientConnectionHandler(xServer), new XClientRequestHandler()));
            components.add(new SysVSharedMemoryComponent(xServer,
                    new UnixSocketConfig(started.root, "tmp/.sysvshm/SM0")));
            for (EnvironmentComponent component : components) component.start();
            started.start(session::isStopping,
                    update -> runOnUiThread(() -> progress(update)),
                    message -> runOnUiThread(() -> end(message)));
        } catch (IOException | RuntimeException failure) {
            Log.w(TAG, "forever-session-start-failed", failure);
            String message = failure.getMessage();
            runOnUiThread(() -> end(message != null ? message : "WoW Forever could not start."));
        }
    }

    // ---- UI thread ----

    private void progress(ForeverRuntime.ProgressUpdate update) {
        if (session.isStopping()) return;
        ImitoLanguage.set(status, update.text);
        launcherLoginPageStalled = update.loginPageStalled;
        reloadButton.setVisibility(update.stalled || update.showLoginHelp || update.loginPageStalled
                ? View.VISIBLE : View.GONE);
        offeredAccount = update.accountHash;
        boolean offer = !offeredAccount.isEmpty();
        if (offer) ImitoLanguage.set(accountButton, ImitoLanguage.format(this, "Play with %s",
                update.accountLabel));
        accountButton.setVisibility(offer ? View.VISIBLE : View.GONE);
        otherAccountButton.setVisibility(offer ? View.VISIBLE : View.GONE);
        if (gameViewport) return;
        Window launcher = launcherWindow;
        boolean showLauncher = update.showLauncherWindow && launcher != null
                && launcher.attributes.isViewable();
        if (!showLauncher) ImitoLanguage.set(loadingHint, update.text);
        loadingCover.setVisibility(showLauncher ? View.GONE : View.VISIBLE);
        showLauncherBar(true);
    }

    private void confirmAccount() {
        ForeverRuntime current = runtime;
        if (current == null || offeredAccount.isEmpty()) return;
        current.confirmAccount(offeredAccount);
        offeredAccount = "";
        accountButton.setVisibility(View.GONE);
        otherAccountButton.setVisibility(View.GONE);
    }

    private void chooseAnotherAccount() {
        ForeverRuntime current = runtime;
        if (current == null) return;
        current.chooseAnotherAccount();
        offeredAccount = "";
        accountButton.setVisibility(View.GONE);
        otherAccountButton.setVisibility(View.GONE);
    }

    private void reloadLauncher() {
        ForeverRuntime current = runtime;
        if (current == null) return;
        reloadButton.setVisibility(View.GONE);
        launcherLoginPageStalled = false;
        ImitoLanguage.set(status, "Loading Battle.net...");
        // reloadLauncher waits for Battle.net to close, so it runs off the UI thread; the session
        // thread is busy with start() only until the launcher runs.
        new Thread(() -> {
            try {
                current.reloadLauncher();
            } catch (IOException failure) {
                String message = failure.getMessage() != null ? failure.getMessage()
                        : "Battle.net could not be reloaded.";
                runOnUiThread(() -> {
                    if (!session.isStopping()) Toast.makeText(this,
                            ImitoLanguage.text(this, message), Toast.LENGTH_LONG).show();
                });
            }
        }, "ForeverReload").start();
    }

    /** X server thread: a window became mapped. */
    private void windowMapped(Window window) {
        String name = window.getClassName().toLowerCase(Locale.ROOT);
        if (name.equals("battle.net.exe")) {
            launcherWindow = window;
            runOnUiThread(() -> {
                if (session.isStopping() || gameViewport) return;
                ForeverInputFocus.restore(xServer, window);
                if (!launcherLoginPageStalled) loadingCover.setVisibility(View.GONE);
            });
        } else if (name.equals("wow.exe") || name.equals("wow-arm64.exe") || name.equals("wowclassic.exe")) {
            selectedGameWindow = window;
            gameViewport = true;
            runOnUiThread(() -> gameShown(window));
        }
    }

    private void gameShown(Window window) {
        if (session.isStopping() || selectedGameWindow != window) return;
        ForeverRuntime current = runtime;
        if (current != null) current.setGameVisible(true);
        presentTrace.select(window, SystemClock.elapsedRealtime());
        // A game area smaller than the screen with the screen's shape is drawn from a buffer of
        // its own size and scaled up; otherwise the view's surface follows the layout.
        WrathRTRenderArea area = ForeverWindowLayout.content(window.getX(), window.getY(),
                window.getWidth(), window.getHeight(), true);
        if (ForeverWindowLayout.useGameBuffer(xServer.screenInfo.width, xServer.screenInfo.height, area))
            xServerView.getHolder().setFixedSize(area.width, area.height);
        else xServerView.getHolder().setSizeFromLayout();
        ForeverInputFocus.restore(xServer, window);
        loadingCover.setVisibility(View.GONE);
        showLauncherBar(false);
        if (dualDisplay != null) dualDisplay.gameAvailable(true);
    }

    /** Ends the session: message null is a normal end, anything else is shown first. */
    private void end(String message) {
        if (message != null && !session.isStopping())
            Toast.makeText(this, ImitoLanguage.text(this, message), Toast.LENGTH_LONG).show();
        if (!isFinishing()) finish();
        stopSession();
    }

    private void stopSession() {
        if (!session.stop()) return;
        if (xServer != null) {
            xServer.windowManager.removeOnWindowModificationListener(unmapListener);
            xServer.windowManager.removeOnWindowModificationListener(mapListener);
        }
        if (dualDisplay != null) dualDisplay.close();
        if (dualPreparation != null) dualPreparation.cancel();
        // Stopping waits for the game and Wine to close, and the storage lock is released only
        // after that, so the launcher never sees the storage free while Forever still runs.
        sessionThread.execute(() -> {
            ForeverRuntime current = runtime;
            if (current != null) current.stop();
            for (EnvironmentComponent component : components) component.stop();
            components.clear();
            if (storage != null) try {
                storage.close();
            } catch (IOException ignored) {
            }
            storage = null;
            ImitoLanguage.useSessionLanguage(null);
        });
        sessionThread.shutdown();
        synchronized (ForeverActivity.class) {
            if (active == this) active = null;
        }
        // The service sees no active session and removes its notification.
        startService(new Intent(this, ForeverSessionService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notification reopens the running session with the language to show.
        String language = intent.getStringExtra("imito.forever.language");
        if (language != null) ImitoLanguage.useSessionLanguage(language);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (xServerView != null) xServerView.onResume();
        presentTrace.setResumed(true, SystemClock.elapsedRealtime());
        if (dualDisplay != null) dualDisplay.resume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (dualDisplay != null) dualDisplay.pause();
        presentTrace.setResumed(false, SystemClock.elapsedRealtime());
        if (xServerView != null) xServerView.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppUtils.hideSystemUI(this);
            Window target = gameViewport ? selectedGameWindow : launcherWindow;
            if (xServer != null) ForeverInputFocus.restore(xServer, target);
        }
        if (dualDisplay != null) dualDisplay.focus(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Back never ends the session: the launcher comes back and Forever keeps running.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        if (active == this) stopSession();
        super.onDestroy();
    }
}
