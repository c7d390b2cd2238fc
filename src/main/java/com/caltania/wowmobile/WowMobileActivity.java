/*
 * Hosts the launcher screen: it shows the state of the selected game client, download and
 * client-update progress, and the device check, and it runs the Play pipeline. onCreate builds the
 * helper controllers and starts the hardware check. onResume first shows the language choice or
 * the tutorial if either is pending, then resumeLauncher starts a one-second loop that repaints
 * through renderDownload and renderClientLibrary. Play runs onPlay, optional sign-in on the
 * executor, prepareRuntime, the memory warning, the client-update check, prepareRuntimeAfterUpdate
 * with its lease, then prepareCheckedRuntime, provisionAndLaunch and provisionAndLaunchMeasured,
 * and finally openGame. The starting flag and the clientPreparation lease are shared state that
 * every step re-checks, so callbacks from a cancelled or replaced launch stop quietly.
 */
package com.caltania.wowmobile;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.core.AppUtils;
import com.caltania.core.FileUtils;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.dualdisplay.DualDisplayPreparation;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasSettings;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasStore;
import com.caltania.wowmobile.dualdisplay.DualHudLaunch;
import com.caltania.wowmobile.official.ForeverAccountAction;
import com.caltania.wowmobile.official.ForeverActivity;
import com.caltania.wowmobile.official.ForeverClient;
import com.caltania.wowmobile.official.ForeverStorage;
import com.caltania.wowmobile.touch.WowGamepadController;
import com.caltania.xenvironment.RootFS;
import com.caltania.xenvironment.RootFSInstaller;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import pub.wowimito.R;

/** WoW Imito launcher: client selection, downloads, settings and game launch. */
public class WowMobileActivity extends AppCompatActivity {
    /**
     * Request code passed with the notification permission request made by
     * requestStartupNotifications.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7301;
    /**
     * Static weak handle to the launcher instance, so the static releaseAfterGameReady can finish
     * it without keeping the activity alive. onCreate sets it. onDestroy clears it only while it
     * still points at that instance, so destroying an older launcher cannot unregister a newer
     * one.
     */
    private static WeakReference<WowMobileActivity> visibleLauncher =
            new WeakReference<>(null);

    private ImageView hero;
    private LauncherScene launcherScene;
    private LinearLayout panel;
    private ProgressBar progress;
    private TextView status;
    private TextView currentFile;
    private TextView percent;
    private TextView eta;
    private Button play;
    private Button retry;
    private View account;
    private View settingsButton;
    private CheckBox ecoMode;
    private SharedPreferences downloadPreferences;
    private LauncherTutorial tutorial;
    private GameReportController gameReports;
    private AppUpdateController appUpdates;
    private ClassicDriverOptions classicDrivers;
    private PublicGameFiles gameFiles;
    private ClientLibrary clientLibrary;
    private ClientUpdateController clientUpdates;
    /**
     * True when the stored game folder exists and GameFolder.isValid accepts it. inspectClient
     * recomputes it. It is always false while the Forever client is selected, because no folder is
     * built for that case.
     */
    private boolean ready;
    /**
     * True from showPreparing until finishPreparation. While it is set, renderDownload returns at
     * once so launch status text is not overwritten, and Play, settings, account and driver
     * actions refuse to run.
     */
    private boolean starting;
    /**
     * Starts true so Play and settings stay disabled until the first WrathRTHardware.inspect
     * result arrives. onCreate clears it directly when the launcher is reopened after a game, and
     * that path skips the check.
     */
    private boolean hardwareChecking = true;
    /**
     * Message from the last hardware inspection, or null when the device passed. While it is
     * non-null, Play, downloads and graphics actions are blocked and the retry button re-runs the
     * inspection.
     */
    private String hardwareError;
    /**
     * Path most recently handled by inspectClient. Non-forced calls compare against it, so the
     * one-second refresh only rebuilds the scene when the selection changes. Forever selection is
     * stored as a fixed marker string instead of a folder path.
     */
    private String inspectedPath;
    private SharedPreferences preferences;
    /**
     * True when no language preference is stored yet. onResume then shows the language dialog
     * before anything else, and onCreate postpones the hardware inspection until the activity is
     * recreated with a language chosen.
     */
    private boolean languageSelectionPending;
    /**
     * Makes the notification request and the startup update check run once per activity instance,
     * even though resumeLauncher runs on every resume.
     */
    private boolean startupPromptsStarted;
    /**
     * The open language dialog, kept so a second one is not stacked on top and so onDestroy can
     * dismiss it.
     */
    private android.app.AlertDialog languageDialog;
    /**
     * Set from the launch intent when the user comes back from the game. It skips the startup
     * hardware check and is passed to the update controller's startup check.
     */
    private boolean returnedFromGame;
    /**
     * Written by startDownload together with requestedAt when a download start is requested.
     * requestedAt goes back to 0 if the service fails to start.
     */
    private boolean autoStartRequested;
    private long requestedAt;
    /**
     * Second-display measurement for the launch in progress. cancelPreparation and onStop cancel
     * it. openGame hands it to the game intent and then drops the reference.
     */
    private DualDisplayPreparation dualPreparation;
    /**
     * Main-looper handler for the refresh loop. onDestroy removes all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Repaints the launcher every 1000 ms by re-posting itself. onPause and the tutorial restart
     * remove it, and resumeLauncher removes it before posting, so only one chain of this runnable
     * is ever queued.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            renderDownload();
            renderClientLibrary();
            if (clientLibrary != null) clientLibrary.resume();
            // Checked on every tick, so a pending graphics-recovery relaunch starts as soon as its
            // blocking conditions clear, without any other trigger.
            retryGraphicsStartupIfReady();
            handler.postDelayed(this, 1_000);
        }
    };
    /**
     * Single background thread for sign-in, provisioning, config reads and writes, and driver and
     * client work, so these tasks run one after another and never overlap. onDestroy shuts it
     * down; later submissions throw RejectedExecutionException, which provisionAndLaunchMeasured
     * catches.
     */
    private final ExecutorService preparationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Lease for the launch in progress. Its identity is what preparationCurrent compares, so any
     * callback holding an older or cancelled preparation returns without effect.
     */
    private ClientUpdateLease.Preparation clientPreparation;

    @Override protected void attachBaseContext(Context base) {
        // Wraps the base context before any resources load, so strings and layouts resolve in the
        // chosen language. recreate after a language change runs this again.
        super.attachBaseContext(ImitoLanguage.context(base));
    }

    public static void releaseAfterGameReady() {
        // Clears the handle before finishing, so a second call finds nothing and does nothing.
        WowMobileActivity current = visibleLauncher.get();
        visibleLauncher.clear();
        // An instance that is already finishing or destroyed is left alone rather than finished
        // twice.
        if (current != null && !current.isFinishing() && !current.isDestroyed()) current.finish();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Each controller is offered the result in turn and the first one that claims it consumes
        // it. The order matters only if two use the same request code. Unclaimed results reach the
        // superclass.
        if (classicDrivers != null && classicDrivers.result(request, result, data)) return;
        if (GameCrashReport.saveResult(this, request, result, data, preparationExecutor)) return;
        if (appUpdates != null && appUpdates.installerResult(request, result, data)) return;
        super.onActivityResult(request, result, data);
    }

    @Override protected void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so the window is created with it.
        AppUtils.setActivityTheme(this);
        super.onCreate(bundle);
        GameJavaReport.install(this);
        // When a game session is already running, the launcher closes immediately and leaves the
        // game in front. No views or controllers exist on this path, which is why onResume checks
        // preferences for null and onDestroy null-checks every field.
        if (XServerDisplayActivity.resumeWrathRTSession(this)) {
            finish();
            return;
        }
        setContentView(R.layout.wow_main_activity);
        ImitoLanguage.fonts(findViewById(android.R.id.content));
        // Registers this instance for releaseAfterGameReady. It happens after the session check,
        // so an instance that finishes at once is never registered.
        visibleLauncher = new WeakReference<>(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        languageSelectionPending = !preferences.contains("imito_language");
        // The tutorial gets callbacks to open the settings dialog, a game-files page, and the eco
        // FPS choice, plus resumeLauncher to run once it finishes. onResume holds back normal
        // startup until then.
        tutorial = new LauncherTutorial(this, preferences, this::createSettingsDialog,
                page -> gameFiles.fileDialog(page, true), () -> showEcoFpsChoice(false, null),
                this::resumeLauncher);
        gameReports = new GameReportController(this, this::newDialogBuilder);
        downloadPreferences = getSharedPreferences(
                "wrathrt_download", MODE_PRIVATE);
        clientUpdates = new ClientUpdateController(this, preparationExecutor,
                this::newDialogBuilder, this::renderDownload);
        hero = findViewById(R.id.WrathRTHero);
        // The scene controller loads the hero image on the executor and gets positionScene as a
        // callback, so the crop matrix can be recomputed for a new picture.
        launcherScene = new LauncherScene(this, hero,
                findViewById(R.id.ImitoSceneSubtitle), preparationExecutor,
                this::positionScene);
        panel = findViewById(R.id.WrathRTDownloadPanel);
        progress = findViewById(R.id.WrathRTProgress);
        status = findViewById(R.id.TVWrathRTStatus);
        currentFile = findViewById(R.id.TVWrathRTFile);
        percent = findViewById(R.id.TVWrathRTPercent);
        eta = findViewById(R.id.TVWrathRTEta);
        play = findViewById(R.id.BTPlay);
        retry = findViewById(R.id.BTWrathRTRetry);
        account = findViewById(R.id.BTWrathRTAccount);
        settingsButton = findViewById(R.id.BTImitoSettings);
        settingsButton.setOnClickListener(v -> showSettings());
        // Settings start disabled and dimmed. renderDownload enables them only when no download is
        // running and the hardware check has finished.
        settingsButton.setEnabled(false);
        settingsButton.setAlpha(.32f);
        findViewById(R.id.BTImitoDonateCoffee)
                .setOnClickListener(v -> ProjectDonate.show(this));
        findViewById(R.id.BTImitoDistribution)
                .setOnClickListener(v -> showInstalledReleaseNotes());
        ((TextView) findViewById(R.id.BTImitoDistribution)).setText(
                "WoW Imito\n1.5.22");
        // The update controller may prompt only while the tutorial is not pending and no
        // client-selection work is busy, so an update dialog never covers a running operation.
        appUpdates = new AppUpdateController(this, this::newDialogBuilder,
                () -> !tutorial.pending() && !clientSelectionBusy());

        ecoMode = findViewById(R.id.WrathRTEcoMode);
        refreshEcoChoice();
        // The checkbox's own toggle is undone right away, and its state changes only through
        // preferences. When eco is on, a tap turns it off. When it is off, a tap opens the FPS
        // dialog with selectedByMenu true, which enables and checks it only when an FPS is picked.
        // Cancelling leaves it unchecked.
        ecoMode.setOnClickListener(v -> {
            boolean forever = ForeverClient.selected(this);
            boolean enabled = EcoModeSettings.enabled(preferences, forever);
            ecoMode.setChecked(false);
            if (enabled) EcoModeSettings.setEnabled(preferences, forever, false);
            else showEcoFpsChoice(true, null);
        });

        play.setOnClickListener(v -> onPlay());
        // The library counts as blocked while selection work or a game-files operation is running.
        // When the selection changes, the folder is re-inspected and both panels are repainted.
        clientLibrary = new ClientLibrary(this, preparationExecutor,
                () -> clientSelectionBusy() || gameFiles != null && gameFiles.busy(),
                this::newDialogBuilder, () -> {
                    inspectClient(true);
                    renderDownload();
                    renderClientLibrary();
                });
        // Driver options read the current game folder on demand and are blocked while a driver
        // change or library work is running.
        classicDrivers = new ClassicDriverOptions(this, preparationExecutor,
                this::getGameFolder,
                () -> driverChangeBusy() || clientLibrary != null && clientLibrary.working(),
                () -> {
                    renderDownload();
                    renderClientLibrary();
                });
        findViewById(R.id.BTClientSelect).setOnClickListener(v -> clientLibrary.show());
        findViewById(R.id.BTClientSearch).setOnClickListener(
                v -> clientLibrary.findClients());
        // This button is hidden for good, but renderClientLibrary still updates its enabled state
        // and alpha every tick.
        findViewById(R.id.BTGameFiles).setVisibility(View.GONE);
        play.setOnLongClickListener(v -> {
            clientLibrary.show();
            return true;
        });

        // Game-files callbacks re-inspect and repaint after changes, start a client search, pass
        // chosen clients to the library, and block while selection or library work is running.
        gameFiles = new PublicGameFiles(this, preparationExecutor, () -> {
            inspectClient(true);
            renderDownload();
            renderClientLibrary();
        }, () -> clientLibrary.findClients(), clientLibrary::choose,
                () -> clientSelectionBusy() || clientLibrary.working());

        account.setOnClickListener(v -> gameFiles.show());
        // Retry re-runs the hardware check when that is what failed. Otherwise it goes to
        // startDownload, which first gives a pending client update a chance to resume.
        retry.setOnClickListener(v -> {
            if (hardwareError != null) inspectHardware();
            else startDownload();
        });
        findViewById(R.id.WrathRTWordmark).setOnLongClickListener(v -> {
            showHelp();
            return true;
        });
        // The crop matrix depends on the view size, so every layout change of the hero recomputes
        // it.
        hero.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft,
                                        oldTop, oldRight, oldBottom) -> positionScene());
        enterImmersiveMode();
        // Posted so the first positioning runs after the hero has been measured. Before that,
        // positionScene returns on zero size.
        hero.post(this::positionScene);
        GameDownloadService.ensureNotificationChannel(this);
        returnedFromGame = getIntent().getBooleanExtra(
                "imito_returned_from_game", false);
        // Both extras are removed after reading, so later reads of this same intent see them as
        // false and the toasts are not shown again.
        getIntent().removeExtra("imito_returned_from_game");
        boolean gameEndedBeforeWorld = getIntent().getBooleanExtra(
                "imito_game_ended_before_world", false);
        getIntent().removeExtra("imito_game_ended_before_world");
        // The low-memory notice takes precedence, so at most one toast appears after returning
        // from the game.
        if (returnedFromGame && GameStartupRecord.consumeLowAvailableMemoryReturn(this)) {
            Toast.makeText(this, R.string.imito_classic_low_memory_after_exit,
                    Toast.LENGTH_LONG).show();
        } else if (returnedFromGame && gameEndedBeforeWorld) {
            Toast.makeText(this, ImitoLanguage.text(this,
                            "The game closed. Press Play again or use Report a problem."),
                    Toast.LENGTH_LONG).show();
        }
        // After a game, the hardware check is skipped and the UI unlocks at once. On first run
        // with no language, hardwareChecking stays true and the check starts when recreate runs
        // onCreate again with a language stored.
        if (returnedFromGame) {
            hardwareChecking = false;
        } else if (!languageSelectionPending) {
            inspectHardware();
        }
        BenchmarkSupport.attach(this);
    }

    private void inspectHardware() {
        // The flag is set and the old error cleared before the asynchronous check, so repaints in
        // the meantime show "Checking device..." and keep Play disabled.
        hardwareChecking = true;
        hardwareError = null;
        WrathRTHardware.inspect(this, result -> {
            // A result that arrives after the activity started closing is dropped, because the
            // views and controllers are going away.
            if (isFinishing() || isDestroyed()) return;
            hardwareChecking = false;
            hardwareError = result;
            // A previous graphics crash is only examined once the device passes. The retry that
            // follows can then relaunch through retryGraphicsStartupIfReady.
            if (hardwareError == null) WrathRTGraphicsRecovery.inspectPreviousCrash(this);
            renderDownload();
            retryGraphicsStartupIfReady();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs before the early returns, so the update relaunch hook sees every resume, including
        // one in an instance whose onCreate stopped early.
        AppUpdateRelaunch.foreground(this);
        // A null preferences field means onCreate returned before building anything, so nothing
        // else here may run.
        if (isFinishing() || preferences == null) return;
        // Checked again on resume, because a game session may have started while the launcher was
        // in the background.
        if (XServerDisplayActivity.resumeWrathRTSession(this)) {
            finish();
            return;
        }
        if (languageSelectionPending) {
            showLanguageChoice(true);
            return;
        }
        // While the tutorial is pending, the screen is painted once so it has real content behind
        // it, but the refresh loop is not started. The tutorial calls resumeLauncher when it ends.
        if (tutorial.pending()) {
            inspectClient(true);
            renderDownload();
            renderClientLibrary();
            tutorial.show();
            return;
        }
        resumeLauncher();
    }

    private void resumeLauncher() {
        if (!startupPromptsStarted) {
            // Notification and update prompts are raised once, and only after the language and
            // tutorial gates, so they never compete with those dialogs.
            startupPromptsStarted = true;
            requestStartupNotifications();
            appUpdates.checkAtStartup(returnedFromGame);
        }
        resumeGameFiles();
        inspectClient(true);
        if (clientLibrary != null) {
            clientLibrary.foreground();
            clientLibrary.resume();
        }
        // Removing before posting keeps a single refresh chain alive even across repeated resumes.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
        enterImmersiveMode();
        gameReports.resume(getGameFolder());
        if (appUpdates != null) appUpdates.resume();
    }

    private void resumeGameFiles() {
        if (gameFiles != null) gameFiles.resume();
    }

    private void requestStartupNotifications() {
        // The runtime notification permission exists only from API 33, so earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The flag is stored before the request, so the prompt appears at most once per install
        // whatever the user answers.
        if (preferences.getBoolean("download_notification_asked", false)) return;
        preferences.edit().putBoolean("download_notification_asked", true).apply();
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST);
    }

    private void showLanguageChoice(boolean firstRun) {
        if (isFinishing() || isDestroyed()) return;
        // Guards against stacking a second dialog when onResume runs again while the first is
        // still open.
        if (languageDialog != null && languageDialog.isShowing()) return;
        android.app.AlertDialog.Builder builder = newDialogBuilder()
                .setTitle("Language");
        // Each row's typeface is forced back to the platform default font, whatever styling the
        // adapter's base row view carries.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(
                        builder.getContext(), android.R.layout.simple_list_item_single_choice,
                        ImitoLanguage.NAMES) {
                    @Override public View getView(int position, View convertView,
                                                  ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTypeface(android.graphics.Typeface.DEFAULT);
                        return view;
                    }
                }, ImitoLanguage.index(this),
                (dialog, position) -> {
                    String previous = ImitoLanguage.selected(this);
                    String selected = ImitoLanguage.CODES[position];
                    ImitoLanguage.select(this, selected);
                    dialog.dismiss();
                    // On first run the activity is recreated even when the default language was
                    // kept, so onCreate runs again, sees a stored language, and starts the
                    // hardware check. Later, re-picking the same language just closes the dialog.
                    if (!firstRun && previous.equals(selected)) return;
                    recreate();
                });
        // The first-run dialog cannot be cancelled, so a language must be picked before the
        // launcher continues.
        if (firstRun) builder.setCancelable(false);
        else builder.setNegativeButton("Cancel", null);
        languageDialog = builder.create();
        // The reference is cleared on dismiss so the guard above lets a new dialog open later.
        languageDialog.setOnDismissListener(dialog -> languageDialog = null);
        languageDialog.show();
    }

    @Override protected void onPause() {
        // The passive client scan, report and update polling, and the refresh loop all stop while
        // the launcher is not in the foreground. resumeLauncher restarts them.
        if (clientLibrary != null) clientLibrary.cancelPassiveScan();
        if (gameReports != null) gameReports.pause();
        if (appUpdates != null) appUpdates.pause();
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (tutorial != null) tutorial.dispose();
        if (languageDialog != null) languageDialog.dismiss();
        if (classicDrivers != null) classicDrivers.dispose();
        if (launcherScene != null) launcherScene.dispose();
        if (appUpdates != null) appUpdates.dispose();
        if (clientLibrary != null) clientLibrary.dispose();
        if (clientUpdates != null) clientUpdates.dispose();
        // Closes any launch lease that is still held, so an unfinished preparation does not keep
        // the client locked.
        cancelPreparation();
        if (gameReports != null) gameReports.pause();
        handler.removeCallbacksAndMessages(null);
        // shutdown lets tasks already queued finish. Their UI callbacks check isFinishing and
        // isDestroyed before touching views.
        preparationExecutor.shutdown();
        if (visibleLauncher.get() == this) visibleLauncher.clear();
        // Dropping the hero drawable lets its large bitmap be freed with the activity.
        if (hero != null) hero.setImageDrawable(null);
        super.onDestroy();
    }

    @Override protected void onStop() {
        super.onStop();
        // Only a launch that still holds its second-display preparation (measuring, or preparing
        // the game files after it) is abandoned on stop, and the launcher's controls come back for
        // the return. A launch already handed to openGame performs its own focus checks.
        if (dualPreparation != null) {
            cancelPreparation();
            finishPreparation();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the new orientation's view size is known before the crop is recomputed.
        if (hero != null) hero.post(this::positionScene);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterImmersiveMode();
            // Regaining focus is a chance to start a pending graphics-recovery retry that earlier
            // focus checks had blocked.
            retryGraphicsStartupIfReady();
        }
    }

    private void retryGraphicsStartupIfReady() {
        // A retry needs all of these: no tutorial, a passed and finished hardware check, no launch
        // running, window focus, a live activity, and a retry recorded as pending.
        if (preferences == null || tutorial.pending() || hardwareChecking
                || hardwareError != null || starting || !hasWindowFocus()
                || isFinishing() || isDestroyed()
                || !WrathRTGraphicsRecovery.retryPending(this)) return;
        // When client selection, library work or an app update is blocking, the recovery code is
        // still called, with a null path and ready false, so takeRetry decides what happens to the
        // pending retry.
        boolean ready = !clientSelectionBusy()
                && (clientLibrary == null || !clientLibrary.working())
                && (appUpdates == null || !appUpdates.blocksGameLaunch());
        GameFolder folder = ready ? getGameFolder() : null;
        try {
            if (WrathRTGraphicsRecovery.takeRetry(this,
                    folder == null ? null : folder.root.getCanonicalPath(), ready)) {
                onPlay();
            }
        } catch (java.io.IOException ignored) {
        }
    }

    private void enterImmersiveMode() {
        AppUtils.hideSystemUI(this);
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding. For example, dp(48) at density 2.75 gives
        // round(132.0) = 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void positionScene() {
        int width = hero.getWidth();
        int height = hero.getHeight();
        // Nothing is done before the hero is measured or while it has no image, so the scale below
        // never divides by a zero view size.
        if (width <= 0 || height <= 0 || hero.getDrawable() == null) return;

        boolean landscape = width > height;
        int imageWidth = hero.getDrawable().getIntrinsicWidth();
        int imageHeight = hero.getDrawable().getIntrinsicHeight();
        // Center-crop scale: the larger ratio makes the image cover the whole view. For a
        // 2400x1080 view and a 1920x1080 image, the scale is max(1.25, 1.0) = 1.25, giving
        // 2400x1350.
        float scale = Math.max((float) width / imageWidth,
                (float) height / imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The image is centered horizontally. In landscape it is top-aligned, so in the example
        // above the extra 270 px are cropped at the bottom. In portrait it is also centered
        // vertically.
        matrix.postTranslate((width - imageWidth * scale) / 2f,
                landscape ? 0f : (height - imageHeight * scale) / 2f);
        hero.setImageMatrix(matrix);

        View wordmark = findViewById(R.id.WrathRTWordmark);
        FrameLayout.LayoutParams brand =
                (FrameLayout.LayoutParams) wordmark.getLayoutParams();
        // In landscape the wordmark sits at the top start with a 44dp inset. In portrait it is
        // centered under a larger top margin.
        brand.gravity = (landscape ? Gravity.START : Gravity.CENTER_HORIZONTAL)
                | Gravity.TOP;
        brand.topMargin = dp(landscape ? 26 : 56);
        brand.setMarginStart(dp(landscape ? 44 : 0));
        wordmark.setLayoutParams(brand);

        FrameLayout.LayoutParams panelParams =
                (FrameLayout.LayoutParams) panel.getLayoutParams();
        // Panel width is the view width minus side space, capped at 650dp. A 1080 px portrait view
        // at density 3 gives min(1080 - 192, 1950) = 888 px.
        panelParams.width = Math.min(width - dp(landscape ? 88 : 64), dp(650));
        panelParams.bottomMargin = dp(130);
        panelParams.setMarginStart(0);
        panelParams.setMarginEnd(0);
        panel.setLayoutParams(panelParams);

        FrameLayout.LayoutParams playParams =
                (FrameLayout.LayoutParams) play.getLayoutParams();
        playParams.bottomMargin = dp(landscape ? 54 : 70);
        play.setLayoutParams(playParams);

        FrameLayout.LayoutParams selectParams =
                (FrameLayout.LayoutParams) findViewById(R.id.BTClientSelect).getLayoutParams();
        // The client-select button shares Play's bottom margin so both sit on one line.
        selectParams.bottomMargin = playParams.bottomMargin;
        findViewById(R.id.BTClientSelect).setLayoutParams(selectParams);

        FrameLayout.LayoutParams selectionParams =
                (FrameLayout.LayoutParams) findViewById(R.id.TVClientSelection)
                        .getLayoutParams();
        // The selection label sits 68dp above that line, so it clears the buttons.
        selectionParams.bottomMargin = playParams.bottomMargin + dp(68);
        findViewById(R.id.TVClientSelection).setLayoutParams(selectionParams);
        View shade = findViewById(R.id.WrathRTBottomShade);
        positionDonateButton();

        FrameLayout.LayoutParams shadeParams =
                (FrameLayout.LayoutParams) shade.getLayoutParams();
        // The shade never grows taller than the hero view itself.
        shadeParams.height = Math.min(height, dp(landscape ? 245 : 360));
        shade.setLayoutParams(shadeParams);
    }

    // The donate button moves up only on narrow screens while the client search is shown.
    private void positionDonateButton() {
        View donate = findViewById(R.id.BTImitoDonateCoffee);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) donate.getLayoutParams();
        // Narrow means the screen width is under 600dp.
        boolean narrow = getResources().getDisplayMetrics().widthPixels < dp(600);
        boolean searchVisible = findViewById(R.id.BTClientSearch).getVisibility()
                == View.VISIBLE;
        // With the search button showing, the donate button sits at 20dp end and 66dp bottom on a
        // narrow screen, at 140dp end and 6dp bottom on a wide one. Without it, the margins are
        // 80dp end and 6dp bottom.
        int endMargin = dp(searchVisible ? (narrow ? 20 : 140) : 80);
        int bottomMargin = dp(searchVisible && narrow ? 66 : 6);
        // Layout params are reassigned only when a margin changes, because this runs on every
        // one-second refresh and each reassignment requests a new layout.
        if (params.getMarginEnd() != endMargin || params.bottomMargin != bottomMargin) {
            params.setMarginEnd(endMargin);
            params.bottomMargin = bottomMargin;
            donate.setLayoutParams(params);
        }
    }

    public GameFolder getGameFolder() {
        // Forever selection has no local folder, so callers get null for it just as when no folder
        // is stored. The returned folder is not validated here.
        if (ForeverClient.selected(this)) return null;
        String path = preferences.getString("wow_game_folder", null);
        return path == null ? null : new GameFolder(path);
    }

    private boolean clientSelectionBusy() {
        // Busy while a driver change is blocked or the driver options report their own work in
        // progress.
        return driverChangeBusy() || classicDrivers != null && classicDrivers.busy();
    }

    private boolean driverChangeBusy() {
        // Blocked while a launch is starting, the device check runs, a client-update check or
        // operation is running, a download is pending, or a game session is active.
        return starting || hardwareChecking || clientUpdates.checking()
                || GameDownloadService.pending(this)
                || ClientUpdateController.operation(this)
                || XServerDisplayActivity.hasActiveWrathRTSession();
    }

    private void renderClientLibrary() {
        View gameFilesButton = findViewById(R.id.BTGameFiles);
        // The game-files button is usable only when no selection work and no library operation is
        // running.
        boolean available = clientLibrary != null && !clientSelectionBusy()
                && !clientLibrary.working();
        gameFilesButton.setEnabled(available);
        gameFilesButton.setAlpha(available ? 1f : .35f);
        TextView selection = findViewById(R.id.TVClientSelection);
        if (clientLibrary != null) {
            clientLibrary.render(findViewById(R.id.BTClientSelect), selection, play,
                    findViewById(R.id.BTClientSearch), panel.getVisibility() == View.VISIBLE);
        }
        // The PanVK suggestion label is only offered when the selection is idle and
        // suggestForeverDriver currently holds.
        boolean suggestDriver = available && suggestForeverDriver();
        // The click handler checks the suggestion again at tap time, because the preference can
        // change between this repaint and the tap.
        selection.setOnClickListener(suggestDriver ? v -> {
            if (suggestForeverDriver()) showForeverDriverChoice(null, true);
        } : null);
        selection.setClickable(suggestDriver);
        // Overrides the text the library just rendered into the selection label.
        if (suggestDriver) ImitoLanguage.set(selection, "WoW Forever · Try PanVK r10");
        // Run after the library has changed the search button's visibility, which decides the
        // donate button's position.
        positionDonateButton();
    }

    private void inspectClient(boolean force) {
        boolean forever = ForeverClient.selected(this);
        String path = forever ? "official:wowf"
                : preferences.getString("wow_game_folder", null);
        // Non-forced calls skip unchanged paths, so the per-second repaint does not rebuild the
        // scene. Forced calls always re-validate, for example after files change inside the same
        // folder.
        if (!force && Objects.equals(path, inspectedPath)) return;
        inspectedPath = path;
        // No folder is built for Forever selection, so ready stays false and the scene is
        // refreshed with null.
        GameFolder folder = path == null || forever ? null : new GameFolder(path);
        ready = folder != null && folder.isValid();
        launcherScene.refresh(folder);
    }

    private void renderDownload() {
        // While a launch is starting, the preparing UI owns the panel, so repaints stop until
        // finishPreparation clears the flag.
        if (starting || isFinishing() || isDestroyed()) return;
        refreshEcoChoice();
        // Order matters: Forever selection has its own layout, an unfinished client update or
        // repair comes next, and only then the normal download and Play state.
        if (renderForeverSelection()) return;
        if (renderClientUpdate()) return;
        settingsButton.setVisibility(View.VISIBLE);
        account.setVisibility(View.VISIBLE);
        ImitoLanguage.set((TextView) account, "Game files");
        // Non-forced, so the once-a-second call costs nothing unless the folder preference
        // changed.
        inspectClient(false);
        boolean running = GameDownloadService.pending(this);
        // Play is possible only with a valid client, no pending download, no official-download
        // operation, and a passed hardware check.
        boolean downloadReady = ready && !running
                && !PublicOfficialDownloads.operation(this) && !hardwareChecking && hardwareError == null;
        // Browse state means no usable client yet and nothing in progress, so the status is shown
        // as a prompt to pick files instead of a progress message.
        boolean browse = !ready && !running && !hardwareChecking && hardwareError == null;
        status.setGravity(Gravity.CENTER);
        status.setTextColor(browse ? 0xfff0d690 : getColor(R.color.imito_progress_gold));
        status.setTextSize(browse ? 16 : 18);
        status.setShadowLayer(dp(3), 0, dp(1), 0xff000000);
        // Settings follow only the download and hardware-check state here. When renderClientUpdate
        // returns false, it enables settings first, and this line then overrides that.
        boolean settingsAvailable = !running && !hardwareChecking;
        settingsButton.setEnabled(settingsAvailable);
        settingsButton.setAlpha(settingsAvailable ? 1f : .32f);
        boolean playAllowed = downloadReady
                && (appUpdates == null || !appUpdates.blocksGameLaunch());
        play.setVisibility(View.VISIBLE);
        play.setEnabled(playAllowed);
        play.setAlpha(playAllowed ? 1f : .32f);
        ecoMode.setVisibility(View.VISIBLE);

        // With a playable client there is nothing to report, so the panel is hidden and only the
        // Play row remains.
        if (downloadReady) {
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        currentFile.setVisibility(View.GONE);
        eta.setVisibility(View.GONE);
        percent.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // The hardware state takes over the panel: an indeterminate bar while checking, the error
        // text with a retry button afterwards.
        if (hardwareChecking || hardwareError != null) {
            ImitoLanguage.set(status, hardwareChecking ? "Checking device..." : hardwareError);
            progress.setVisibility(hardwareChecking ? View.VISIBLE : View.GONE);
            progress.setIndeterminate(true);
            if (!hardwareChecking) {
                retry.setVisibility(View.VISIBLE);
                retry.setEnabled(true);
            }
            return;
        }

        // A single snapshot of the download preferences, so all fields below come from the same
        // moment.
        Map<String, ?> values = downloadPreferences.getAll();
        String state = value(values, "state", "idle");
        String phase = value(values, "phase", "");
        boolean verifying = phase.equals("checking") || phase.equals("verifying");

        if (!running) {
            // With no service running, a stored paused, error or running state means a download
            // was left unfinished, so a retry button appears. A paused state gets its own text,
            // the others the stored message or a default.
            if ("paused".equals(state) || "error".equals(state) || "running".equals(state)) {
                ImitoLanguage.set(status, "paused".equals(state) ? "Download paused."
                        : value(values, "message",
                        "Download interrupted. Tap Resume."));
                retry.setVisibility(View.VISIBLE);
                retry.setEnabled(true);
            } else {
                ImitoLanguage.set(status, "Choose your WoW client using Game files.");
            }
            return;
        }

        long done = number(values, "done", 0L);
        long total = number(values, "total", 0L);
        ImitoLanguage.set(status,
                verifying ? "Preparing your client"
                        : (PublicOfficialDownloads.operation(this)
                        ? "Downloading client files"
                        : "Downloading and unpacking"));
        currentFile.setVisibility(View.VISIBLE);
        ImitoLanguage.set(currentFile,
                value(values, "current_file", ""));
        long filesDone = number(values, "files_done", 0L);
        long filesTotal = number(values, "files_total", 0L);
        // When a file count is stored, the file line becomes count plus name. With files_done 3,
        // files_total 12 and a file name, it reads "3 / 12 · name".
        if (filesTotal > 0) {
            currentFile.setText(String.format(Locale.getDefault(), "%d / %d · %s",
                    filesDone, filesTotal, DownloadMessages.file(
                            value(values, "current_file", ""))));
        }
        progress.setVisibility(View.VISIBLE);
        percent.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        showProgress(done, total);
        eta.setVisibility(View.VISIBLE);
        // With no start time stored, the current time is used, so the elapsed time shows 0 s
        // instead of a huge value.
        long startedMs = number(values, "started_wall_ms",
                System.currentTimeMillis());
        long elapsedSeconds = Math.max(0L,
                (System.currentTimeMillis() - startedMs) / 1000L);
        // During verification the ETA line shows a checking message, with elapsed seconds for
        // archive downloads. Otherwise it shows the stored ETA, and -1 means pending.
        ImitoLanguage.set(eta, verifying && PublicOfficialDownloads.operation(this)
                ? "Checking files and available storage..."
                : verifying ? "Elapsed " + elapsedSeconds + " s - checking archive"
                        + " contents and available storage."
                : formatEta(number(values, "eta_seconds", -1L)));
        // When the unpacked size is unknown, the ETA line shows bytes done in GiB. 5368709120
        // bytes shows "5.00 GiB unpacked".
        if ("downloading_unknown".equals(phase)) {
            ImitoLanguage.set(eta, String.format(Locale.ROOT,
                    "Unpacked size unavailable; 20 GiB storage budget checked. %.2f GiB unpacked.", done / 1_073_741_824.0));
        }
    }

    private static String value(Map<String, ?> values, String key, String fallback) {
        Object value = values.get(key);
        // Type-checked lookup: a missing key or a value stored with another type returns the
        // fallback instead of throwing ClassCastException.
        return value instanceof String ? (String) value : fallback;
    }

    private static long number(Map<String, ?> values, String key, long fallback) {
        Object value = values.get(key);
        // Accepts any stored Number, so values saved as int or long both read back as long.
        // Anything else gives the fallback.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private String formatEta(long seconds) {
        // Negative means unknown and under a minute gets the short text. Minutes round up: 125 s
        // gives (125 + 59) / 60 = 3 minutes. 3725 s gives 63 minutes, shown as 1 hour 3 minutes.
        if (seconds < 0) return getString(R.string.wrathrt_eta_pending);
        if (seconds < 60) return getString(R.string.wrathrt_eta_short);
        long minutes = (seconds + 59) / 60;
        if (minutes < 60) return getString(R.string.wrathrt_eta_minutes, minutes);
        return getString(R.string.wrathrt_eta_hours, minutes / 60, minutes % 60);
    }

    private void showProgress(long done, long total) {
        // An unknown total (0 or less) switches the bar to indeterminate and clears the percent
        // text, so callers can pass (0, 0) to show a spinner.
        boolean known = total > 0;
        progress.setIndeterminate(!known);
        if (!known) {
            percent.setText("");
            return;
        }
        // The fraction is clamped to 0..1 even if done exceeds total. Done 3 of total 4 gives
        // 0.75, progress 7500 and text "75 %".
        double fraction = Math.max(0, Math.min(1, done / (double) total));
        progress.setProgress((int) Math.round(fraction * 10_000));
        percent.setText(String.format(Locale.getDefault(), "%.0f %%", fraction * 100));
    }

    private boolean renderClientUpdate() {
        if (clientUpdates == null) return false;
        boolean checking = clientUpdates.checking();
        boolean updating = ClientUpdateController.operation(this);
        GameFolder folder = getGameFolder();
        // An unfinished update left in the folder counts as repair work, so Play stays blocked
        // after a restart until the update is finished.
        boolean repairing = folder != null && ClientUpdateEngine.incomplete(folder.root);
        // With no update work, controls that this method may have disabled on an earlier tick are
        // restored and the retry label goes back to Resume. Returning false lets renderDownload
        // paint the normal state.
        if (!checking && !updating && !repairing) {
            account.setEnabled(true);
            settingsButton.setEnabled(true);
            settingsButton.setAlpha(1f);
            ImitoLanguage.set(retry, "Resume");
            return false;
        }
        // Running needs both an update operation and a pending download service. An operation with
        // no service is treated as paused or stopped.
        boolean running = updating && GameDownloadService.pending(this);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(18);
        status.setTextColor(getColor(R.color.imito_progress_gold));
        ecoMode.setVisibility(View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        // Settings and game files stay usable while an update is stopped, and are blocked only
        // while checking or actively transferring.
        settingsButton.setEnabled(!checking && !running);
        settingsButton.setAlpha(checking || running ? .32f : 1f);
        account.setVisibility(View.VISIBLE);
        account.setEnabled(!checking && !running);
        play.setVisibility(View.VISIBLE);
        play.setEnabled(false);
        play.setAlpha(.32f);
        panel.setVisibility(View.VISIBLE);
        findViewById(R.id.TVClientSelection).setVisibility(View.GONE);
        currentFile.setVisibility(View.VISIBLE);
        eta.setVisibility(View.INVISIBLE);
        retry.setVisibility(View.VISIBLE);
        retry.setEnabled(true);
        // The same retry button cancels a check, pauses a running update, or resumes a stopped
        // one. The startDownload path relies on clientUpdates.retry to handle these.
        ImitoLanguage.set(retry, checking ? "Cancel" : (running ? "Pause" : "Resume"));

        // Sub-phases of a running update choose the status text and decide whether the ETA line
        // appears.
        boolean waiting = "waiting".equals(
                downloadPreferences.getString("phase", ""));
        boolean checkingFiles = "checking".equals(
                downloadPreferences.getString("phase", ""))
                || "verifying".equals(
                downloadPreferences.getString("phase", ""));
        boolean changing = "installing".equals(
                downloadPreferences.getString("phase", ""));
        boolean paused = "paused".equals(
                downloadPreferences.getString("state", ""));
        // Checking shows the check text. Running shows waiting, checking-files or updating.
        // Stopped shows the paused text or the stored message, with a default asking the user to
        // finish the update.
        ImitoLanguage.set(status, checking ? "Checking for updates..."
                : (running ? (waiting ? "Waiting for connection..."
                : (checkingFiles ? "Checking game files..." : "Updating game files..."))
                : (paused ? "Update paused."
                : downloadPreferences.getString(
                "message", "Finish the update before playing."))));
        if (checking) ImitoLanguage.set(currentFile, clientUpdates.message());
        else currentFile.setText(downloadPreferences.getString(
                "current_file", ""));
        if (!checking && !running) currentFile.setVisibility(View.GONE);
        // During a check, progress comes from the controller. During an update it comes from the
        // stored download counters.
        long done = checking ? clientUpdates.done()
                : downloadPreferences.getLong("done", 0L);
        long total = checking ? clientUpdates.total()
                : downloadPreferences.getLong("total", 0L);
        progress.setVisibility(checking || running ? View.VISIBLE : View.GONE);
        percent.setVisibility(total > 0 && (checking || running) ? View.VISIBLE : View.GONE);
        showProgress(done, total);
        // The ETA is shown only while bytes are actually moving, not while waiting, verifying or
        // installing.
        if (running && !waiting && !checkingFiles && !changing) {
            eta.setVisibility(View.VISIBLE);
            ImitoLanguage.set(eta, formatEta(downloadPreferences.getLong(
                    "eta_seconds", -1L)));
        }
        return true;
    }

    private void startDownload() {
        // A true result from clientUpdates.retry means the update controller handled the tap.
        // Downloads are also refused during a hardware check or failure, or while the service is
        // already pending.
        if (clientUpdates.retry(getGameFolder()) || hardwareChecking || hardwareError != null
                || GameDownloadService.pending(this)) return;
        // Without a stored archive URL there is nothing to resume, so the game-files chooser opens
        // instead.
        if (downloadPreferences.getString("zip_url", "").isEmpty()) {
            gameFiles.show();
            return;
        }
        autoStartRequested = true;
        requestedAt = SystemClock.elapsedRealtime();
        retry.setEnabled(false);
        retry.setVisibility(View.GONE);
        try {
            GameDownloadService.start(this);
        } catch (RuntimeException error) {
            requestedAt = 0L;
            downloadPreferences.edit()
                    .putString("state", "error")
                    .putString("message", getString(R.string.wrathrt_phase_error))
                    .apply();
            Log.e("WrathRT", "Unable to start download", error);
        }
        renderDownload();
    }

    private void onPlay() {
        // The cheap guards come first. An app update blocking play shows its own status dialog
        // before returning.
        if (classicDrivers != null && classicDrivers.busy()) return;
        if (appUpdateBlocksPlay()) return;
        if (clientLibrary != null && clientLibrary.working()) return;
        // The Forever client is opened before the hardware and folder checks, because it uses its
        // own activity and has no local folder.
        if (ForeverClient.selected(this)) {
            openForever();
            return;
        }
        if (starting || hardwareChecking || hardwareError != null) return;
        GameFolder folder = getGameFolder();
        // A missing or invalid folder just refreshes the screen, which then shows the game-files
        // prompt.
        if (folder == null || !folder.isValid()) {
            inspectClient(true);
            renderDownload();
            return;
        }
        String realm = WrathRTRealmSettings.selected(this);
        // Servers without private login only need a non-empty launch executable for the realm,
        // checked before any preparation.
        if (!folder.usesPrivateLogin(realm)) {
            File executable = folder.getLaunchExe(realm);
            if (!executable.isFile() || executable.length() == 0) {
                newDialogBuilder().setTitle("Game server")
                        .setMessage("The downloaded client is missing Wow.exe. Custom servers require the standard WoW 3.3.5a executable.")
                        .setPositiveButton("Close", null).show();
                return;
            }
        } else {
            try {
                // Private-login servers must pass the login policy for this folder and realm. Its
                // IOException message is shown as the launch error.
                LauncherLoginPolicy.verify(folder.root, realm);
            } catch (java.io.IOException error) {
                showLaunchError(error.getMessage());
                return;
            }
            // Without stored credentials the sign-in dialog opens, and a successful sign-in
            // continues through prepareRuntime.
            if (!new WrathRTCredentialVault(this).exists()) {
                showAccount();
                return;
            }
            // The preparing UI is shown before the network work, so starting is set and Play
            // cannot be pressed twice.
            showPreparing();
            ImitoLanguage.set(status, "Connecting...");
            preparationExecutor.execute(() -> {
                String authFailure;
                // try-with-resources closes the loaded credentials, and the session below, on
                // every path, including failures.
                try (WrathRTCredentialVault.Credentials credentials =
                             new WrathRTCredentialVault(this).load()) {
                    String message = null;
                    // A vault that exists but yields no credentials is reported as needing
                    // sign-in, not as an error.
                    if (credentials == null) {
                        message = "Sign in to your Game account.";
                    } else {
                        WrathRTAuthClient client = new WrathRTAuthClient();
                        try (WrathRTAuthClient.Session session =
                                     client.login(credentials.email,
                                             credentials.password)) {
                            client.preparePlay(session, folder.root);
                        }
                    }
                    authFailure = message;
                } catch (WrathRTAuthClient.AuthException error) {
                    // Only the exception's diagnostic fields, code and HTTP status are logged,
                    // never the credentials.
                    Log.w("WrathRTAuth", error.safeDiagnostic
                            + " code=" + error.code.name()
                            + " http=" + error.httpStatus);
                    authFailure = error.getMessage();
                } catch (WrathRTCredentialVault.VaultException error) {
                    authFailure = error.getMessage();
                } catch (RuntimeException error) {
                    authFailure = "Unable to connect to the account service. Please try again.";
                }
                String message = authFailure;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // On failure the preparing state is reset and a dialog offers a new attempt
                    // through onPlay, a sign-in, or closing.
                    if (message != null) {
                        finishPreparation();
                        newDialogBuilder().setTitle("Game account")
                                .setMessage(message)
                                .setPositiveButton("Try again",
                                        (dialog, which) -> onPlay())
                                .setNeutralButton("Sign in", (dialog, which) -> showAccount())
                                .setNegativeButton("Close", null).show();
                        return;
                    }
                    // The launch goes on only if the launcher still has focus after sign-in.
                    // Otherwise the preparing UI is reset, and the user presses Play again.
                    if (hasWindowFocus()) prepareRuntime(folder);
                    else finishPreparation();
                });
            });
            return;
        }
        prepareRuntime(folder);
    }

    private boolean showStartupMemoryWarning(Runnable continueAction) {
        // Benchmark runs skip the warning so they are never stopped by a dialog.
        if (BenchmarkSupport.enabled()) return false;
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager == null) return false;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // Continues silently unless the memory check reports severe pressure from the system's
        // low-memory flag, available memory and threshold.
        if (!WrathRTPerformanceProfile.hasSevereStartupMemoryPressure(
                memory.lowMemory, memory.availMem, memory.threshold)) return false;
        // A sign-in may already have set starting, so the preparing UI is reset before asking.
        // "Start anyway" re-enters the launch through continueAction.
        if (starting) finishPreparation();
        newDialogBuilder()
                .setTitle("Low memory")
                .setMessage("Android has very little memory available. "
                        + "Close other apps and tap Play again, or try starting "
                        + "the game anyway.")
                .setPositiveButton("Start anyway",
                        (dialog, which) -> continueAction.run())
                .setNegativeButton("Cancel", null)
                .show();
        // Returning true tells the caller to stop. The launch continues only from the dialog
        // button.
        return true;
    }

    private void showPreparing() {
        // Setting starting freezes renderDownload and blocks the other actions until
        // finishPreparation.
        starting = true;
        settingsButton.setVisibility(View.GONE);
        ecoMode.setVisibility(View.GONE);
        findViewById(R.id.WrathRTLoadingAnimation).setVisibility(View.VISIBLE);
        play.setVisibility(View.GONE);
        account.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        currentFile.setVisibility(View.GONE);
        eta.setVisibility(View.GONE);
        percent.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        ImitoLanguage.set(status, R.string.wrathrt_phase_preparing);
        // (0, 0) puts the bar into indeterminate mode with no percentage.
        showProgress(0, 0);
    }

    private void prepareRuntime(GameFolder folder) {
        if (appUpdateBlocksPlay()) return;
        // The memory warning comes first. The client-update controller then checks the folder
        // before play and calls prepareRuntimeAfterUpdate only when the launch may go on.
        Runnable continueAction = () -> clientUpdates.beforePlay(folder,
                () -> prepareRuntimeAfterUpdate(folder));
        if (showStartupMemoryWarning(continueAction)) return;
        continueAction.run();
    }

    private void prepareRuntimeAfterUpdate(GameFolder folder) {
        // The update check is asynchronous, so the activity or the app-update state may have
        // changed by the time this runs.
        if (isFinishing() || isDestroyed() || appUpdateBlocksPlay()) return;
        // Any earlier lease is released before a new one is taken, so at most one preparation is
        // current.
        cancelPreparation();
        ClientUpdateLease.Preparation preparation;
        try {
            preparation = ClientUpdateLease.prepare(folder.root);
            // Storing the new lease makes it the one preparationCurrent accepts. Every later
            // callback in this chain compares against it.
            clientPreparation = preparation;
        } catch (java.io.IOException error) {
            showLaunchError(error.getMessage());
            return;
        }
        showPreparing();
        ImitoLanguage.set(status, "Checking device...");
        // The device is checked again right before launch. A failure there cancels the lease
        // through showLaunchError.
        WrathRTHardware.inspect(this, result -> {
            // A result for a preparation that was cancelled or replaced in the meantime is
            // dropped.
            if (!preparationCurrent(preparation)) return;
            hardwareError = result;
            if (result != null) {
                showLaunchError(result);
            } else {
                WrathRTGraphicsRecovery.inspectPreviousCrash(this);
                prepareCheckedRuntime(folder, preparation);
            }
        });
    }

    private boolean appUpdateBlocksPlay() {
        // When an app update blocks launching, any launch in progress is abandoned, the preparing
        // UI is reset, and the installation status is shown instead.
        if (appUpdates == null || !appUpdates.blocksGameLaunch()) return false;
        cancelPreparation();
        if (starting) finishPreparation();
        appUpdates.showInstallationStatus();
        return true;
    }

    private void prepareCheckedRuntime(GameFolder folder,
                                       ClientUpdateLease.Preparation preparation) {
        if (!preparationCurrent(preparation)) return;
        RootFS rootFs = RootFS.find(this);
        boolean installNeeded;
        try {
            // An install is needed when the root filesystem is invalid, older than version 22, or
            // has no container. Any runtime exception during the check also counts as needing an
            // install.
            installNeeded = !rootFs.isValid()
                    || rootFs.getVersion() < 22
                    || new WowContainerHelper(this).getContainer() == null;
        } catch (RuntimeException error) {
            installNeeded = true;
        }
        long available = getFilesDir().getUsableSpace();
        // Only an install needs 2 GiB (2147483648 bytes) free in internal storage. With 1.5 GiB
        // free the message reads "available 1.50 GiB".
        if (installNeeded && available < 2_147_483_648L) {
            showLaunchError(String.format(Locale.ROOT,
                    "Not enough internal storage for installation. Need 2.00 GiB; available %.2f GiB. Game files can stay on your SD card.",
                    available / 1_073_741_824.0));
            return;
        }
        // The write handle is closed on every path: in the installer callback, or at once if
        // starting the installer throws.
        ClientUpdateLease.Work write = preparation.beginWrite();
        if (write == null) return;
        try {
            // The installer reports progress through showProgress. Success moves on to
            // provisioning, failure shows the generic start error.
            RootFSInstaller.prepareSilently(this, this::showProgress, success -> {
                write.close();
                if (!preparationCurrent(preparation)) return;
                if (!success) {
                    showLaunchError(null);
                    return;
                }
                showProgress(0, 0);
                provisionAndLaunch(folder, preparation);
            });
        } catch (RuntimeException error) {
            write.close();
            if (preparationCurrent(preparation)) showLaunchError(null);
        }
    }

    private void showAccount() {
        // Only a valid folder on a realm that uses private login has an account to manage.
        if (starting || isFinishing() || isDestroyed()) return;
        GameFolder folder = getGameFolder();
        if (folder == null || !folder.isValid()
                || !folder.usesPrivateLogin(WrathRTRealmSettings.selected(this))) return;
        String realm = WrathRTRealmSettings.selected(this);
        try {
            LauncherLoginPolicy.verify(folder.root, realm);
        } catch (java.io.IOException error) {
            showLaunchError(error.getMessage());
            return;
        }
        // Successful sign-in continues the launch through prepareRuntime; the other callback
        // restarts from onPlay.
        WrathRTAccountDialog.show(this, preparationExecutor, folder.root,
                () -> prepareRuntime(folder), this::onPlay);
    }

    private void manageAccount() {
        if (starting || isFinishing() || isDestroyed()) return;
        String realm = WrathRTRealmSettings.selected(this);
        GameFolder folder = getGameFolder();
        // Realms without private login have no stored account, so the user is told to sign in
        // inside the game.
        if (folder == null || !folder.usesPrivateLogin(realm)) {
            newDialogBuilder().setTitle(realm)
                    .setMessage("Tap Play and sign in inside the game with this server's account.")
                    .setPositiveButton("Close", null).show();
            return;
        }
        WrathRTCredentialVault vault = new WrathRTCredentialVault(this);
        if (!vault.exists()) {
            showAccount();
            return;
        }
        newDialogBuilder().setTitle("Game account")
                .setMessage("Your login is saved securely on this device.")
                .setPositiveButton("Switch account", (dialog, which) -> showAccount())
                .setNeutralButton("Forget login", (dialog, which) ->
                        preparationExecutor.execute(() -> {
                            String message;
                            try {
                                vault.clear();
                                message = null;
                            } catch (WrathRTCredentialVault.VaultException error) {
                                message = error.getMessage();
                            }
                            String result = message;
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                Toast.makeText(this, ImitoLanguage.text(this,
                                        result == null ? "Saved login removed." : result),
                                        Toast.LENGTH_LONG).show();
                            });
                        }))
                .setNegativeButton("Close", null).show();
    }

    private void refreshEcoChoice() {
        boolean forever = ForeverClient.selected(this);
        // Eco state and FPS are stored separately for the Forever client and for local clients, so
        // the label follows the current selection.
        ecoMode.setText(ImitoLanguage.format(this, "Eco mode (%1$d FPS)",
                EcoModeSettings.selected(preferences, forever)));
        ecoMode.setChecked(EcoModeSettings.enabled(preferences, forever));
    }

    private android.app.AlertDialog showEcoFpsChoice(boolean selectedByMenu, Button label) {
        boolean forever = ForeverClient.selected(this);
        android.app.AlertDialog.Builder builder = newDialogBuilder();
        TextView title = new TextView(builder.getContext());
        PublicTheme.text(title);
        ImitoLanguage.set(title, "Eco FPS limit");
        title.setTextSize(18);
        title.setTextColor(0xffefcf82);
        title.setGravity(Gravity.CENTER);
        title.setAccessibilityHeading(true);
        title.setPadding(dp(12), dp(12), dp(12), dp(8));
        LinearLayout content = new LinearLayout(builder.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), 0, dp(12), 0);
        if (ForeverClient.selected(this)) {
            TextView note = new TextView(builder.getContext());
            PublicTheme.text(note);
            ImitoLanguage.set(note, "Reduces 3D render scale and background activity. HD interface stays sharp. Graphics settings return after playing.");
            note.setTextSize(12);
            note.setPadding(0, 0, 0, dp(8));
            content.addView(note);
        }
        android.app.AlertDialog dialog = builder.setTitle("Eco FPS limit")
                .setCustomTitle(title)
                .setView(content)
                .setNegativeButton("Cancel", null).create();
        // Builds a 2x2 grid where fps = 30 + (row * 2 + column) * 10, so row 0 gives 30 and 40 and
        // row 1 gives 50 and 60.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(builder.getContext());
            for (int column = 0; column < 2; column++) {
                int fps = 30 + (row * 2 + column) * 10;
                RadioButton radio = new RadioButton(builder.getContext());
                PublicTheme.text(radio);
                radio.setText(fps + " FPS");
                // The 40 FPS button gets a fixed view id so it can be found by that id.
                if (fps == 40) radio.setId(R.id.ImitoEcoForty);
                radio.setTextSize(16);
                radio.setMinHeight(dp(48));
                // The stored FPS is pre-checked. Buttons sit in separate rows, not one RadioGroup,
                // so each dialog session stays correct only because a click closes the dialog.
                radio.setChecked(fps == EcoModeSettings.selected(preferences, forever));
                radio.setOnClickListener(v -> {
                    EcoModeSettings.select(preferences, fps, forever);
                    // Only the eco checkbox path also turns eco on. From settings or the tutorial,
                    // just the FPS value changes.
                    if (selectedByMenu) {
                        EcoModeSettings.setEnabled(preferences, forever, true);
                        ecoMode.setChecked(true);
                    }
                    ecoMode.setText(ImitoLanguage.format(this, "Eco mode (%1$d FPS)", fps));
                    if (label != null) label.setText(ImitoLanguage.format(this,
                            "Eco limit: %1$d FPS", fps));
                    dialog.dismiss();
                });
                line.addView(radio, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            content.addView(line);
        }
        // The dialog is shown first, because its buttons and window size can only be changed once
        // it is showing.
        dialog.show();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(14);
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(
                Math.min(dp(300), getResources().getDisplayMetrics().widthPixels - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private void showSettings() {
        if (classicDrivers != null && classicDrivers.busy()) return;
        if (starting || hardwareChecking || GameDownloadService.pending(this)) return;
        if (clientLibrary != null && clientLibrary.working()) return;
        // Settings are refused during any launch, check, download, driver or library work.
        if (clientUpdates.checking() || GameDownloadService.pending(this)) return;
        createSettingsDialog();
    }

    private android.app.AlertDialog createSettingsDialog() {
        boolean forever = ForeverClient.selected(this);
        View content = getLayoutInflater().inflate(R.layout.wow_settings_dialog, null);
        if (classicDrivers != null) {
            // The driver options fill the graphics page for the current folder before fonts are
            // applied to the whole dialog.
            classicDrivers.bind(content.findViewById(R.id.ImitoSettingsGraphicsPage),
                    getGameFolder());
        }
        ImitoLanguage.fonts(content);
        bindForeverDriver(content.findViewById(R.id.BTImitoForeverDriver));
        TextView language = content.findViewById(R.id.BTImitoLanguage);
        language.setText(ImitoLanguage.format(this, "Language: %1$s",
                ImitoLanguage.NAMES[ImitoLanguage.index(this)]));
        language.setOnClickListener(v -> showLanguageChoice(false));
        Button eco = content.findViewById(R.id.BTImitoEcoFps);
        eco.setText(ImitoLanguage.format(this, "Eco limit: %1$d FPS",
                EcoModeSettings.selected(preferences, ForeverClient.selected(this))));
        eco.setOnClickListener(v -> showEcoFpsChoice(false, eco));
        content.findViewById(R.id.BTPublicRealm)
                .setOnClickListener(v -> PublicRealmDialog.show(this,
                        preparationExecutor, getGameFolder()));
        content.findViewById(R.id.BTPublicRealm).setVisibility(
                ForeverClient.selected(this) ? View.GONE : View.VISIBLE);
        // The server-account button appears only for a folder whose selected realm uses private
        // login.
        View serverAccount = content.findViewById(R.id.BTServerAccount);
        GameFolder settingsFolder = getGameFolder();
        serverAccount.setVisibility(settingsFolder != null && settingsFolder.usesPrivateLogin(
                WrathRTRealmSettings.selected(this)) ? View.VISIBLE : View.GONE);
        serverAccount.setOnClickListener(v -> manageAccount());
        View textLink = content.findViewById(R.id.BTPublicTextRendering);
        GameFolder textFolder = getGameFolder();
        // The text-rendering option appears only for clients the validator marks as rebuffed.
        textLink.setVisibility(textFolder != null
                && PublicClientValidator.isRebuffed(textFolder.root) ? View.VISIBLE : View.GONE);
        textLink.setOnClickListener(v -> PublicTextRendering.show(this,
                preparationExecutor, getGameFolder()));
        content.findViewById(R.id.BTImitoGameCrashReport)
                .setOnClickListener(v -> gameReports.show(getGameFolder()));

        Switch autoZoom = content.findViewById(R.id.ImitoAutoZoom);
        Switch automaticUpdates = content.findViewById(R.id.ImitoAutoAppUpdates);
        automaticUpdates.setChecked(appUpdates.automatic());
        // Toggles in this dialog write their preference immediately. There is no save step.
        automaticUpdates.setOnCheckedChangeListener((button, enabled) ->
                appUpdates.setAutomatic(enabled));
        Switch autoClients = content.findViewById(R.id.ImitoAutoFindClients);
        autoClients.setChecked(clientLibrary.automaticDetection());
        autoClients.setOnCheckedChangeListener((button, enabled) -> {
            clientLibrary.setAutomaticDetection(enabled);
            renderClientLibrary();
        });
        Switch autoKeyboard = content.findViewById(R.id.ImitoAutoKeyboard);
        Switch controller = content.findViewById(R.id.ImitoControllerEnabled);
        controller.setChecked(preferences.getBoolean(
                "wow_controller_enabled", true));
        controller.setOnCheckedChangeListener((button, enabled) ->
                preferences.edit().putBoolean("wow_controller_enabled", enabled).apply());
        // Parallel arrays: the label at an index matches the stored value at the same index. An
        // unknown stored value gives indexOf -1, which Math.max turns into 0, so it shows as
        // Automatic.
        String[] labelChoices = {"Automatic", "Xbox", "PlayStation / DualShock",
                "PlayStation / DualSense", "Android / generic", "Odin 2 / Xbox mode",
                "Odin 2 / Odin mode", "Nintendo Switch Pro", "Razer Kishi V2 / Android"};
        String[] labelValues = {"auto", "xbox", "playstation", "dualsense",
                "generic", "odin_xbox", "odin_native", "switch", "kishi"};
        TextView labels = content.findViewById(R.id.BTImitoControllerLabels);
        labels.setText(ImitoLanguage.format(this, "Controller labels: %1$s",
                ImitoLanguage.label(this, labelChoices[Math.max(0,
                        java.util.Arrays.asList(labelValues).indexOf(preferences.getString(
                                "wow_controller_labels", "auto")))])));
        labels.setOnClickListener(v -> newDialogBuilder().setTitle("Controller labels")
                .setSingleChoiceItems(labelChoices,
                        Math.max(0, java.util.Arrays.asList(labelValues).indexOf(preferences.getString(
                                "wow_controller_labels", "auto"))), (dialog, which) -> {
                            preferences.edit().putString("wow_controller_labels",
                                    labelValues[which]).apply();
                            labels.setText(ImitoLanguage.format(this, "Controller labels: %1$s",
                                    ImitoLanguage.label(this, labelChoices[which])));
                            dialog.dismiss();
                        }).setNegativeButton("Cancel", null).show());
        Switch secondScreen = content.findViewById(R.id.ImitoSecondScreen);
        secondScreen.setChecked(DualDisplayController.enabled(this));
        secondScreen.setOnCheckedChangeListener((button, enabled) ->
                preferences.edit().putBoolean(
                        "imito_second_screen", enabled).apply());
        TextView modifiers = content.findViewById(R.id.BTImitoControllerModifiers);
        modifiers.setVisibility(forever ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.ImitoControllerModifierHint)
                .setVisibility(forever ? View.GONE : View.VISIBLE);
        if (forever) ImitoLanguage.set((TextView) content.findViewById(
                R.id.ImitoControllerSetupHint),
                "Enable WoW Imito Input and WoW Imito Touch UI in the game's AddOns menu.");
        // The stored modifier preference is the index into these labels, which modifierLayout
        // reads back.
        String[] modifierLabels = {"LT / RT (L2 / R2)", "LB / LT (L1 / L2)", "LB / RB (L1 / R1)"};
        modifiers.setText(ImitoLanguage.format(this,
                "ConsolePort modifiers: %1$s",
                modifierLabels[WowGamepadController.modifierLayout(this)]));
        modifiers.setOnClickListener(v -> newDialogBuilder()
                .setTitle("ConsolePort action layers")
                .setSingleChoiceItems(modifierLabels,
                        WowGamepadController.modifierLayout(this), (d, which) -> {
                            preferences.edit().putInt(
                                    "wow_consoleport_modifiers",
                                    which).apply();
                            modifiers.setText(ImitoLanguage.format(this,
                                    "ConsolePort modifiers: %1$s", modifierLabels[which]));
                            d.dismiss();
                        }).setNegativeButton("Cancel", null).show());
        autoZoom.setChecked(preferences.getBoolean("imito_auto_text_zoom", true));
        autoKeyboard.setChecked(preferences.getBoolean("imito_auto_keyboard", true));
        autoZoom.setOnCheckedChangeListener((button, enabled) ->
                preferences.edit().putBoolean("imito_auto_text_zoom", enabled).apply());
        autoKeyboard.setOnCheckedChangeListener((button, enabled) ->
                preferences.edit().putBoolean("imito_auto_keyboard", enabled).apply());
        content.findViewById(R.id.BTImitoDistributionDetails)
                .setOnClickListener(v -> showDistributionNotice());
        content.findViewById(R.id.BTImitoDonate)
                .setOnClickListener(v -> ProjectDonate.show(this));
        // Page wiring is set up before the header is taken out of the layout.
        LauncherOptions.bindPages(content);
        View header = content.findViewById(R.id.ImitoSettingsHeader);
        ((ViewGroup) header.getParent()).removeView(header);
        android.app.AlertDialog dialog = newDialogBuilder().setTitle("Options")
                .setCustomTitle(header)
                .setView(content).create();
        // Restarting the guide pauses polling and stops the refresh loop, which the tutorial
        // restarts later through resumeLauncher.
        content.findViewById(R.id.BTImitoLauncherGuide).setOnClickListener(guideView -> {
            dialog.dismiss();
            gameReports.pause();
            appUpdates.pause();
            handler.removeCallbacks(refresh);
            tutorial.restart();
        });
        header.findViewById(R.id.ImitoSettingsClose)
                .setOnClickListener(close -> dialog.dismiss());
        content.findViewById(R.id.BTImitoManageAddons).setOnClickListener(addons -> {
            dialog.dismiss();
            AddonManager.show(this, preparationExecutor, getGameFolder(),
                    ForeverClient.selected(this));
        });
        // No addon-guide link is offered while the Forever client is selected.
        Runnable openOptionalAddons = forever ? null : () -> {
            dialog.dismiss();
            AddonManager.show(this, preparationExecutor, getGameFolder(), false);
        };
        content.findViewById(R.id.BTImitoControllerGuide).setOnClickListener(help ->
                LauncherOptions.showControllerGuide(this, openOptionalAddons));
        content.findViewById(R.id.ImitoForeverAccounts).setVisibility(
                forever ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.BTImitoForeverSwitchAccount)
                .setOnClickListener(view -> {
                    dialog.dismiss();
                    openForeverAccount(ForeverAccountAction.SWITCH_WOW_ACCOUNT);
                });
        content.findViewById(R.id.BTImitoForeverSignOut)
                .setOnClickListener(view -> {
                    dialog.dismiss();
                    openForeverAccount(ForeverAccountAction.SIGN_OUT);
                });
        content.findViewById(R.id.BTImitoFindClients).setOnClickListener(find -> {
            dialog.dismiss();
            clientLibrary.show();
        });
        Button updateClient = content.findViewById(R.id.BTImitoClientUpdates);
        String selected = clientLibrary.selectedLabel();
        updateClient.setText(selected == null
                ? ImitoLanguage.label(this, "Update selected client")
                : ImitoLanguage.format(this, "Update %1$s", selected));
        // Starts disabled. resolveClientUpdateButton enables it after showing, once the client
        // supports updates.
        updateClient.setEnabled(false);
        updateClient.setAlpha(.35f);
        updateClient.setOnClickListener(update -> {
            dialog.dismiss();
            if (ForeverClient.selected(this)) {
                openForever(ForeverAccountAction.MANAGE_DOWNLOAD);
            } else {
                clientUpdates.show(getGameFolder());
            }
        });
        View defaults = content.findViewById(R.id.BTWrathRTDefaults);
        View lowSpecs = content.findViewById(R.id.BTImitoLowSpecs);
        View resolution = content.findViewById(R.id.BTImitoResolution);
        resolution.setVisibility(getGameFolder() != null ? View.VISIBLE : View.GONE);
        // Graphics actions need a valid local client and a passed hardware check. Resolution also
        // needs idle client selection.
        boolean graphics = ready && !hardwareChecking && hardwareError == null;
        defaults.setEnabled(graphics);
        lowSpecs.setEnabled(graphics);
        resolution.setEnabled(graphics && !clientSelectionBusy());
        resolution.setOnClickListener(v -> {
            dialog.dismiss();
            showResolutionChoice();
        });
        TextView lowSpecsHint = content.findViewById(R.id.ImitoLowSpecsHint);
        GameFolder lowSpecsFolder = getGameFolder();
        if (lowSpecsFolder != null) {
            lowSpecsHint.setText(ImitoLanguage.format(this,
                    "Minimum detail at %1$s. Keeps your Eco setting.",
                    WrathRTPerformanceProfile.lowSpecResolution(
                            WrathRTHardware.display(this), lowSpecsFolder.isVanilla() ? 480 : 360)));
            lowSpecsHint.setVisibility(View.VISIBLE);
        }
        defaults.setOnClickListener(v -> {
            dialog.dismiss();
            resetGraphicsDefaults(false);
        });
        lowSpecs.setOnClickListener(v -> {
            dialog.dismiss();
            resetGraphicsDefaults(true);
        });
        dialog.show();
        // Sizing and the asynchronous bindings run after show, so their later UI callbacks can
        // check dialog.isShowing.
        LauncherOptions.size(dialog);
        resolveClientUpdateButton(dialog, updateClient, getGameFolder());
        bindVanillaShadows(dialog, content.findViewById(R.id.ImitoVanillaShadows), textFolder);
        return dialog;
    }

    private void resolveClientUpdateButton(android.app.AlertDialog dialog, Button button,
                                           GameFolder launchedFolder) {
        // The Forever client manages its own downloads, so its update button is always enabled.
        if (ForeverClient.selected(this)) {
            button.setEnabled(true);
            button.setAlpha(1f);
            return;
        }
        // With no local folder the button stays disabled as built.
        if (launchedFolder == null) return;
        preparationExecutor.execute(() -> {
            boolean supported;
            try {
                // Detection runs on the executor. Read or permission failures count as an
                // unsupported client.
                supported = ClientUpdateSources.detect(launchedFolder.root) != null;
            } catch (java.io.IOException | SecurityException failure) {
                supported = false;
            }
            boolean available = supported;
            runOnUiThread(() -> {
                GameFolder current = getGameFolder();
                // The result is applied only while the dialog is still open and the same folder is
                // selected, so a stale answer never changes a newer dialog.
                if (isFinishing() || isDestroyed() || !dialog.isShowing()
                        || current == null || !launchedFolder.root.equals(current.root)) return;
                button.setEnabled(available);
                button.setAlpha(available ? 1f : .35f);
            });
        });
    }

    private void bindVanillaShadows(android.app.AlertDialog dialog, Switch shadows,
                                    GameFolder launchedFolder) {
        if (launchedFolder == null) return;
        preparationExecutor.execute(() -> {
            // Only valid vanilla clients get the shadow switch. It stays hidden otherwise.
            if (!launchedFolder.isValid() || !launchedFolder.isVanilla()) return;
            Provisioner provisioner = new Provisioner(this, launchedFolder);
            String value = provisioner.getConfigValue("shadowLOD");
            // A missing value without a read error still shows the switch, as enabled.
            boolean readable = value != null || provisioner.getLastError() == null;
            runOnUiThread(() -> {
                if (!readable) return;
                if (!isClientSettingsOpen(dialog, launchedFolder)) return;
                shadows.setVisibility(View.VISIBLE);
                ImitoLanguage.set(shadows, "Vanilla shadows");
                // Any value other than "0", including a missing one, shows the switch as on.
                shadows.setChecked(!"0".equals(value));
                shadows.setOnClickListener(view -> {
                    boolean enabled = shadows.isChecked();
                    // A tap while selection is busy, or after the folder changed, undoes the
                    // toggle and writes nothing.
                    if (clientSelectionBusy() || !isClientSettingsOpen(dialog, launchedFolder)) {
                        shadows.setChecked(!enabled);
                        return;
                    }
                    // Disabled during the write so a second tap cannot queue a conflicting value.
                    shadows.setEnabled(false);
                    preparationExecutor.execute(() -> {
                        boolean saved = provisioner.setConfigValue(
                                "shadowLOD", enabled ? "1" : "0");
                        runOnUiThread(() -> {
                            if (!isClientSettingsOpen(dialog, launchedFolder)) return;
                            shadows.setEnabled(true);
                            // A failed write puts the switch back and reports it, so the switch
                            // always matches what is stored.
                            if (!saved) {
                                shadows.setChecked(!enabled);
                                Toast.makeText(this, ImitoLanguage.label(this,
                                        "Cannot read or write game settings."),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    });
                });
            });
        });
    }

    private boolean isClientSettingsOpen(android.app.AlertDialog dialog,
                                         GameFolder folder) {
        GameFolder current = getGameFolder();
        // Shared check for asynchronous settings callbacks: the activity is live, the dialog is
        // open, and the folder is still the one the work started with.
        return !isFinishing() && !isDestroyed() && dialog.isShowing()
                && current != null && folder.root.equals(current.root);
    }

    private void bindForeverDriver(Button button) {
        if (!ForeverClient.selected(this)) return;
        JSONObject facts = WrathRTHardware.facts(this);
        // The driver option counts as supported only after a completed system probe whose facts
        // match the hardware rule for this SoC.
        boolean supported = "complete".equals(facts.optString("systemProbeState"))
                && ForeverPanvkR10.hardware(facts, Build.SOC_MODEL);
        boolean enabled = preferences.getBoolean("forever_panvk_r10", false);
        // The button also appears when the driver is already on but unsupported, so the user can
        // switch it back off.
        if (!supported && !enabled) return;
        button.setVisibility(View.VISIBLE);
        updateForeverDriverLabel(button, enabled);
        button.setOnClickListener(v -> showForeverDriverChoice(button, supported));
    }

    private boolean suggestForeverDriver() {
        // Suggested only for an available Forever client whose hardware and device match, passing
        // whether the preference was ever stored.
        return ForeverClient.selected(this)
                && ForeverClient.unavailableSummary(this) == null
                && ForeverPanvkR10.suggestForOppo(
                WrathRTHardware.facts(this), Build.SOC_MODEL,
                Build.MANUFACTURER, Build.MODEL,
                preferences.contains("forever_panvk_r10"));
    }

    private String optionalForeverDriverLabel() {
        return ForeverPanvkR10.experimental(Build.MANUFACTURER, Build.MODEL)
                ? "PanVK r10 (experimental)" : "PanVK r10";
    }

    private void updateForeverDriverLabel(Button button, boolean panvk) {
        button.setText(ImitoLanguage.format(this, "Graphics driver: %1$s",
                ImitoLanguage.label(this, panvk ? optionalForeverDriverLabel()
                        : "Default graphics driver")));
    }

    private void showForeverDriverChoice(Button button, boolean supported) {
        if (clientSelectionBusy()) return;
        // Without hardware support only the default choice is listed, which means picking it
        // always turns the driver off.
        String[] choices = supported
                ? new String[] {"Default graphics driver", optionalForeverDriverLabel()}
                : new String[] {"Default graphics driver"};
        newDialogBuilder().setTitle("Graphics driver")
                .setSingleChoiceItems(ImitoLanguage.items(this, choices),
                        supported && preferences.getBoolean("forever_panvk_r10", false)
                                ? 1 : 0,
                        (dialog, which) -> {
                            preferences.edit().putBoolean("forever_panvk_r10",
                                    which == 1).apply();
                            if (button != null) {
                                updateForeverDriverLabel(button, which == 1);
                                // An unsupported device that switched back to default no longer
                                // needs the button, so it is hidden.
                                if (!supported) button.setVisibility(View.GONE);
                            }
                            renderClientLibrary();
                            dialog.dismiss();
                        }).setNegativeButton("Cancel", null).show();
    }

    private void openForever() { openForever(ForeverAccountAction.PLAY); }

    private void openForeverAccount(ForeverAccountAction action) {
        // Account actions first explain what to do, then open the Forever activity on
        // confirmation.
        newDialogBuilder().setTitle(action.title())
                .setMessage(action.instructions())
                .setPositiveButton("Open Battle.net",
                        (dialog, which) -> openForever(action))
                .setNegativeButton("Cancel", null).show();
    }

    private void openForever(ForeverAccountAction action) {
        // Same blockers as Play. An app update that blocks launching shows its status and stops
        // here.
        if (!ForeverClient.selected(this) || clientSelectionBusy()
                || clientLibrary != null && clientLibrary.working()
                || appUpdateBlocksPlay()) return;
        String unavailable = ForeverClient.unavailableReason(this);
        if (unavailable != null) {
            newDialogBuilder().setTitle("WoW Forever").setMessage(unavailable)
                    .setPositiveButton("Close", null).show();
            return;
        }
        // Actions other than automatic play need the Forever storage to be free. Acquiring and
        // releasing it at once checks that no running session holds it.
        if (!action.automaticPlay()) {
            try {
                ForeverStorage storage = ForeverStorage.acquire(getFilesDir());
                if (storage != null) storage.close();
            } catch (java.io.IOException busy) {
                newDialogBuilder().setTitle(action.title()).setMessage(
                                "Close WoW Forever and Battle.net first, then open this option again.")
                        .setPositiveButton("OK", null).show();
                return;
            }
        }
        // Language, driver, account action and Forever-specific eco settings are passed as extras,
        // because the Forever activity reads its configuration from them.
        startActivity(new Intent(this, ForeverActivity.class)
                .putExtra("imito.forever.language", ImitoLanguage.selected(this))
                .putExtra("imito.forever.panvk_r10",
                        preferences.getBoolean("forever_panvk_r10", false))
                .putExtra("imito.forever.account.action", action.name())
                .putExtra("imito.forever.eco.enabled", EcoModeSettings.enabled(preferences, true))
                .putExtra("imito.forever.eco.fps", EcoModeSettings.selected(preferences, true)));
    }

    private boolean renderForeverSelection() {
        if (!ForeverClient.selected(this)) return false;
        inspectClient(false);
        // Controls are usable unless selection work or an app update blocks them. Play also needs
        // the Forever client to report no unavailable reason.
        boolean available = !clientSelectionBusy()
                && (appUpdates == null || !appUpdates.blocksGameLaunch());
        panel.setVisibility(View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setEnabled(available);
        settingsButton.setAlpha(available ? 1f : .32f);
        boolean ready = ForeverClient.unavailableReason(this) == null;
        play.setVisibility(View.VISIBLE);
        play.setEnabled(available && ready);
        play.setAlpha(available && ready ? 1f : .32f);
        ecoMode.setVisibility(View.VISIBLE);
        ecoMode.setEnabled(available);
        account.setVisibility(View.VISIBLE);
        ImitoLanguage.set((TextView) account, "Game files");
        return true;
    }

    private void showResolutionChoice() {
        // Needs idle selection, a passed hardware check and a valid folder. The configured value
        // is read on the executor behind the preparing UI.
        if (clientSelectionBusy() || hardwareError != null) return;
        GameFolder folder = getGameFolder();
        if (folder == null || !folder.isValid()) return;
        WrathRTDisplayPolicy display = WrathRTHardware.display(this);
        int height = folder.isVanilla() ? 480 : 360;
        showPreparing();
        preparationExecutor.execute(() -> {
            Provisioner provisioner = new Provisioner(getApplicationContext(), folder);
            String configured = provisioner.getConfigValue("gxResolution");
            String error = provisioner.getLastError();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                finishPreparation();
                GameFolder current = getGameFolder();
                // The answer is dropped if another client was selected or selection work began
                // while reading.
                if (current == null || !folder.root.equals(current.root)
                        || clientSelectionBusy()) return;
                if (error != null) {
                    newDialogBuilder().setTitle("Game resolution")
                            .setMessage(error)
                            .setPositiveButton("Close", null).show();
                    return;
                }
                // Choices come from the display policy for this height, given the configured
                // value. An empty list shows nothing.
                String[] choices = display.selectableResolutions(height, configured);
                if (choices.length == 0) return;
                // With no configured value, the performance profile's default for this display is
                // preselected.
                String initial = configured == null
                        ? WrathRTHardware.performance(this).defaultResolution(display, height)
                        : configured;
                // Single-element array so the list listener can update the index. An initial value
                // not in the list gives -1, and Apply then does nothing until a row is picked.
                final int[] selected = {java.util.Arrays.asList(choices).indexOf(initial)};
                android.app.AlertDialog.Builder alertBuilder = newDialogBuilder().setTitle("Game resolution");
                LinearLayout resolutionLayout = new LinearLayout(alertBuilder.getContext());
                resolutionLayout.setOrientation(LinearLayout.VERTICAL);
                TextView resolutionTitle = new TextView(alertBuilder.getContext());
                PublicTheme.text(resolutionTitle);
                ImitoLanguage.set(resolutionTitle, "Game resolution");
                resolutionTitle.setTextSize(23);
                resolutionTitle.setTextColor(0xffefcf82);
                resolutionTitle.setGravity(Gravity.CENTER);
                resolutionTitle.setAccessibilityHeading(true);
                resolutionTitle.setPadding(dp(16), dp(12), dp(16), 0);
                resolutionLayout.addView(resolutionTitle);
                TextView note = new TextView(alertBuilder.getContext());
                PublicTheme.text(note);
                note.setTextSize(14);
                note.setPadding(dp(20), dp(8), dp(20), dp(8));
                ImitoLanguage.set(note, "Applies to this client at the next launch. "
                        + "Higher resolutions need more performance.");
                resolutionLayout.addView(note);
                android.app.AlertDialog dialog = alertBuilder.setCustomTitle(resolutionLayout).setSingleChoiceItems(choices, selected[0],
                                (d, position) -> selected[0] = position)
                        .setPositiveButton("Apply", (d, position) -> {
                            GameFolder currentFolder = getGameFolder();
                            // Apply checks again for busy selection and a changed folder before
                            // writing, since the dialog may have stayed open.
                            if (selected[0] < 0 || clientSelectionBusy() || currentFolder == null
                                    || !folder.root.equals(currentFolder.root)) return;
                            String chosen = choices[selected[0]];
                            showPreparing();
                            preparationExecutor.execute(() -> {
                                // Reuses the provisioner from the read, so getLastError below
                                // reports this write's failure.
                                boolean saved = provisioner.setConfigValue("gxResolution", chosen);
                                runOnUiThread(() -> {
                                    if (isFinishing() || isDestroyed()) return;
                                    finishPreparation();
                                    Toast.makeText(this, saved ? ImitoLanguage.format(this,
                                                    "Resolution %1$s saved for the next launch.", chosen)
                                                    : ImitoLanguage.text(this, provisioner.getLastError()),
                                            Toast.LENGTH_LONG).show();
                                });
                            });
                        }).setNegativeButton("Cancel", null).create();
                dialog.show();
                if (dialog.getWindow() != null) {
                    android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Caps the dialog at 520dp wide and 600dp tall, keeping 32dp horizontal and
                    // 16dp vertical margins on small screens.
                    dialog.getWindow().setLayout(Math.min(dp(520),
                            metrics.widthPixels - dp(32)), Math.min(dp(600), metrics.heightPixels - dp(16)));
                }
            });
        });
    }

    private void resetGraphicsDefaults(boolean reduceQuality) {
        if (starting || hardwareChecking || hardwareError != null) return;
        GameFolder folder = getGameFolder();
        if (folder == null || !folder.isValid()) return;
        WrathRTDisplayPolicy display = WrathRTHardware.display(this);
        int height = folder.isVanilla() ? 480 : 360;
        // The default resolution is worked out even for low specs, because the confirmation text
        // names it as what Defaults restores.
        String defaultResolution = WrathRTHardware.performance(this)
                .defaultResolution(display, height);
        String resolution = reduceQuality
                ? WrathRTPerformanceProfile.lowSpecResolution(display, height)
                : defaultResolution;
        newDialogBuilder().setTitle(reduceQuality ? "Low specs"
                        : "Graphics defaults")
                .setMessage(reduceQuality
                        ? "Use " + resolution + " resolution, minimum graphics, no ground grass or blood effects, and no floating combat numbers? Nameplates may overlap.\n\nEco mode keeps its current setting. Defaults restores normal Low graphics and "
                        + defaultResolution + "."
                        : "Reset graphics to Low and resolution to "
                        + resolution + "?")
                .setPositiveButton(reduceQuality ? "Apply" : "Reset", (dialog, which) -> {
                    showPreparing();
                    ImitoLanguage.set(status, "Resetting graphics...");
                    preparationExecutor.execute(() -> {
                        Provisioner provisioner = new Provisioner(
                                getApplicationContext(), folder);
                        // Both variants write through a fresh provisioner. The failure toast shows
                        // its last error.
                        boolean saved = reduceQuality
                                ? provisioner.applyLowSpecGraphics()
                                : provisioner.resetGraphicsDefaults();
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            finishPreparation();
                            Toast.makeText(this, ImitoLanguage.text(this, saved
                                            ? (reduceQuality
                                            ? "Low specs applied. Resolution "
                                            + resolution + "."
                                            : "Graphics set to Low, resolution "
                                            + resolution + ".")
                                            : provisioner.getLastError()),
                                    Toast.LENGTH_LONG).show();
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void provisionAndLaunch(GameFolder folder,
                                    ClientUpdateLease.Preparation preparation) {
        if (!preparationCurrent(preparation)) return;
        // An earlier measurement is cancelled so only one second-display measurement is ever
        // pending.
        if (dualPreparation != null) dualPreparation.cancel();
        dualPreparation = DualDisplayPreparation.start(this, selection -> {
            // The measurement result is ignored when the launch it was started for has been
            // cancelled or replaced.
            if (!preparationCurrent(preparation)) return;
            provisionAndLaunchMeasured(folder, preparation, selection);
        });
    }

    private void provisionAndLaunchMeasured(GameFolder folder,
                                            ClientUpdateLease.Preparation preparation,
                                            DualDisplayPreparation.Selection selection) {
        if (!preparationCurrent(preparation)) return;
        // The dual-HUD plan is built from the measured display selection before provisioning
        // starts.
        DualHudLaunch dualHudLaunch = new DualHudLaunch(this, selection);
        ImitoLanguage.set(status, "Preparing game files...");
        ClientUpdateLease.Work write = preparation.beginWrite();
        // This write handle covers the background provisioning and is closed by try-with-resources
        // when that work ends, before the UI step.
        if (write == null) return;
        try {
            preparationExecutor.execute(() -> {
                WowClientVersion.Family clientFamily = null;
                boolean prepared = false;
                boolean officialClient = false;
                String error = null;
                Provisioner provisioner = null;
                DualHudCanvasSettings.Plan dualHudPlan = null;
                try (ClientUpdateLease.Work activeWrite = write) {
                    // A cancellation that happened while the task was queued ends the task before
                    // any file changes.
                    if (preparation.isCancelled()) return;
                    // The stored dual-HUD canvas settings are restored before provisioning reads
                    // the config, so an earlier launch's changes do not carry over.
                    new DualHudCanvasStore(folder.root).restore();
                    provisioner = new Provisioner(getApplicationContext(), folder);
                    // Provisioner progress text is posted to the status line, but only while this
                    // launch is still current.
                    provisioner.setProgress(text -> runOnUiThread(() -> {
                        if (preparationCurrent(preparation)) ImitoLanguage.set(status, text);
                    }));
                    clientFamily = PublicClientValidator.validate(folder.root,
                            folder.getLaunchExe(WrathRTRealmSettings.selected(
                                    this)), null);
                    PublicClientGraphics.prepare(folder.root);
                    PublicClientPerformance.prepare(folder.root);
                    // prepared stays true only if provisioning and frame pacing both succeed. It
                    // later gates the dual-HUD plan, launch recording and the launch itself.
                    prepared = provisioner.provision();
                    if (prepared) prepared = provisioner.applyFramePacing(
                            preferences.getBoolean(
                                    "wrathrt_eco_mode", false));
                    if (prepared) {
                        // Vanilla and TBC clients get their own renderer. Every other family,
                        // including an unvalidated null, uses the WRATH renderer.
                        DualHudCanvasSettings.Client renderer = clientFamily
                                == WowClientVersion.Family.VANILLA
                                ? DualHudCanvasSettings.Client.VANILLA
                                : (clientFamily == WowClientVersion.Family.TBC
                                ? DualHudCanvasSettings.Client.TBC
                                : DualHudCanvasSettings.Client.WRATH);
                        dualHudPlan = dualHudLaunch.plan(
                                folder.getConfigWtf(), renderer);
                    }
                    if (prepared) {
                        BenchmarkSupport.prepare(getApplicationContext(), folder);
                        GameReportController.recordLaunch(getApplicationContext(), folder);
                    }
                } catch (RuntimeException | java.io.IOException failure) {
                    // Failures are turned into the most specific message available: a
                    // client-validation detail first, then a driver detail. Only validation
                    // failures look for an official client.
                    prepared = false;
                    Log.e("WrathRT", "Game preparation failed", failure);
                    error = PublicClientValidator.launchErrorDetail(failure);
                    if (error == null) error = ClassicDriverOptions.launchErrorDetail(failure);
                    else {
                        try {
                            // Only client validation failures offer the client update as recovery.
                            officialClient = OctoClient.matches(folder.root);
                        } catch (java.io.IOException ignored) {
                            officialClient = false;
                        }
                    }
                }
                // With no exception, a false result is explained by the provisioner's last error.
                String finalError = error == null && provisioner != null
                        ? provisioner.getLastError() : error;
                boolean failedOfficialClient = officialClient;
                boolean finalPrepared = prepared;
                Provisioner finalProvisioner = provisioner;
                DualHudCanvasSettings.Plan finalDualHudPlan = dualHudPlan;
                runOnUiThread(() -> {
                    if (!preparationCurrent(preparation)) return;
                    if (!finalPrepared) {
                        // A validation failure on an official client forgets the earlier update
                        // verification and offers the update dialog as recovery.
                        if (failedOfficialClient) {
                            clientUpdates.forgetVerification(preparation.path());
                            showLaunchError(finalError, folder);
                        } else {
                            showLaunchError(finalError);
                        }
                        return;
                    }
                    ImitoLanguage.set(status, R.string.wrathrt_launching);
                    // A separate write handle covers container and shortcut creation. A null
                    // handle ends the launch here.
                    ClientUpdateLease.Work shortcutWrite = preparation.beginWrite();
                    if (shortcutWrite == null) return;
                    try {
                        WowContainerHelper helper = new WowContainerHelper(this);
                        helper.ensureContainerAsync(folder, container -> {
                            Intent intent;
                            try {
                                if (!preparationCurrent(preparation)) return;
                                // A missing container or shortcut ends with the generic start
                                // error, because there is no more specific cause.
                                if (container == null) {
                                    showLaunchError(null);
                                    return;
                                }
                                File shortcut = helper.ensureShortcut(container, folder);
                                if (shortcut != null && shortcut.isFile()) {
                                    intent = helper.createLaunchIntent(container, shortcut);
                                    // The dual-HUD plan is written into the client folder and into
                                    // the intent only when one was produced.
                                    if (finalDualHudPlan != null) {
                                        DualHudLaunch.apply(folder.root, finalDualHudPlan);
                                        DualHudLaunch.put(intent, finalDualHudPlan);
                                    }
                                    intent.putExtra("wrathrt_fps_limit",
                                            finalProvisioner.preparedFrameLimit());
                                    BenchmarkSupport.runtime(this, container);
                                } else {
                                    showLaunchError(null);
                                    return;
                                }
                            } catch (RuntimeException | java.io.IOException failure) {
                                if (preparationCurrent(preparation)) {
                                    showLaunchError(ClassicDriverOptions
                                            .launchErrorDetail(failure));
                                }
                                return;
                            } finally {
                                // The handle is closed on every path, before openGame, so the
                                // lease is no longer in write mode at handoff.
                                shortcutWrite.close();
                            }
                            openGame(intent, preparation);
                        });
                    } catch (RuntimeException failure) {
                        shortcutWrite.close();
                        if (!preparationCurrent(preparation)) return;
                        showLaunchError(ClassicDriverOptions.launchErrorDetail(failure));
                    }
                });
            });
        } catch (java.util.concurrent.RejectedExecutionException failure) {
            write.close();
            if (preparationCurrent(preparation)) showLaunchError(null);
        }
    }

    private void openGame(Intent intent, ClientUpdateLease.Preparation preparation) {
        if (!preparationCurrent(preparation)) return;
        // A cancelled measurement, lost focus (unless the dual preparation owns panel focus), or a
        // closing activity each abandon the launch and restore the launcher UI instead of opening
        // the game.
        if (dualPreparation != null && dualPreparation.isCancelled()) {
            cancelPreparation();
            finishPreparation();
            return;
        }
        if (!hasWindowFocus()
                && (dualPreparation == null || !dualPreparation.belongsToPanelFocus())) {
            cancelPreparation();
            finishPreparation();
            return;
        }
        if (isFinishing() || isDestroyed()) {
            cancelPreparation();
            finishPreparation();
            return;
        }
        String token = null;
        try {
            // The handoff token and lease path travel with the intent, so the game activity takes
            // over the lease instead of it being closed here.
            token = preparation.handoff();
            intent.putExtra("imito_client_lease", preparation.path());
            intent.putExtra("imito_client_lease_token", token);
            if (dualPreparation != null) dualPreparation.handoff(intent);
            startActivity(intent);
            // The references are cleared without cancel or close after a successful start, because
            // the game activity now owns the lease and the dual preparation.
            dualPreparation = null;
            clientPreparation = null;
            finishPreparation();
        } catch (RuntimeException error) {
            // A failed start withdraws the handoff token before showing the error.
            if (token != null) ClientUpdateLease.cancelHandoff(token);
            Log.e("WrathRT", "Game activity could not be opened", error);
            showLaunchError(null);
        }
    }

    private boolean preparationCurrent(ClientUpdateLease.Preparation preparation) {
        // A preparation is current only while it is still the stored lease, not cancelled, and the
        // activity is alive.
        return clientPreparation == preparation && !preparation.isCancelled()
                && !isFinishing() && !isDestroyed();
    }

    private void cancelPreparation() {
        if (dualPreparation != null) {
            dualPreparation.cancel();
            dualPreparation = null;
        }
        ClientUpdateLease.Preparation preparation = clientPreparation;
        // The field is cleared before closing, so pending callbacks already see the preparation as
        // not current.
        clientPreparation = null;
        if (preparation != null) preparation.close();
    }

    private void finishPreparation() {
        findViewById(R.id.WrathRTLoadingAnimation).setVisibility(View.GONE);
        starting = false;
        // Forced inspection picks up files the preparation may have changed before the normal
        // repaint.
        inspectClient(true);
        renderDownload();
    }

    private void showLaunchError(String detail) {
        showLaunchError(detail, null);
    }

    private void showLaunchError(String detail, GameFolder recoveryFolder) {
        // Cancels the launch, logs the detail and restores the launcher UI before showing the
        // dialog. A null detail shows the generic start error.
        cancelPreparation();
        if (detail != null) Log.e("WrathRT", detail);
        finishPreparation();
        android.app.AlertDialog.Builder error = newDialogBuilder().setTitle(R.string.app_name)
                .setMessage(detail == null
                        ? getString(R.string.wrathrt_start_failed) : detail);
        // With a recovery folder, the update button opens the client-update dialog, but only if
        // that folder is still selected when tapped.
        if (recoveryFolder != null) {
            error.setNegativeButton(R.string.wow_close, null).setPositiveButton(
                    ImitoLanguage.text(this, "Game update"), (dialog, which) -> {
                        GameFolder current = getGameFolder();
                        if (current != null && current.root.equals(recoveryFolder.root)) {
                            clientUpdates.show(current);
                        }
                    });
        } else {
            error.setPositiveButton(R.string.wow_close, null);
        }
        error.show();
    }

    private android.app.AlertDialog.Builder newDialogBuilder() {
        return PublicTheme.dialog(this);
    }

    private void showDistributionNotice() {
        newDialogBuilder()
                .setTitle(R.string.imito_distribution_title)
                .setMessage(R.string.imito_distribution_notice)
                .setPositiveButton(R.string.wow_close, null)
                .show();
    }

    private void showInstalledReleaseNotes() {
        // Release notes for this build are loaded from the app assets in the selected language.
        // When nothing can be loaded, a fixed notice is shown.
        String notes = ReleaseNotesLoader.load(name -> getAssets().open(name),
                "1.5.22", ImitoLanguage.selected(this));
        android.app.AlertDialog.Builder builder = newDialogBuilder();
        String appVersion = "WoW Imito 1.5.22";
        ReleaseNotesView release = new ReleaseNotesView(builder.getContext(),
                notes == null ? ImitoLanguage.label(this,
                        "Release notes for this installed version are unavailable.") : notes,
                appVersion);
        LinearLayout content = new LinearLayout(builder.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        Button github = new Button(builder.getContext(), null,
                android.R.attr.borderlessButtonStyle);
        github.setText("WoW Imito · GitHub");
        github.setAllCaps(false);
        github.setTextColor(0xffebd39d);
        github.setMinHeight(dp(48));
        // Opens the project page in a browser. Without a browser activity, a short toast is shown
        // instead of a crash.
        github.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://repository.example/wow-imito"))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (android.content.ActivityNotFoundException missing) {
                Toast.makeText(this, ImitoLanguage.label(this, "No browser is available."),
                        Toast.LENGTH_SHORT).show();
            }
        });
        content.addView(github);
        // Weight 1 lets the notes fill the remaining height under the link button.
        content.addView(release, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.app.AlertDialog dialog = builder.setTitle(appVersion).setView(content)
                .setPositiveButton(ImitoLanguage.label(this, "Close"), null).create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(Math.min(dp(720),
                    getResources().getDisplayMetrics().widthPixels - dp(32)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showHelp() {
        android.app.AlertDialog.Builder builder = newDialogBuilder();
        ScrollView scrollView = new ScrollView(builder.getContext());
        TextView text = new TextView(builder.getContext());
        text.setPadding(dp(20), dp(20), dp(20), dp(20));
        // Help combines the touch help, the distribution notice and the credits in one selectable,
        // scrollable text.
        text.setText(getString(R.string.wrathrt_touch_help) + "\n\n"
                + getString(R.string.imito_distribution_notice)
                + "\n\n" + getString(R.string.wow_credits));
        text.setTextSize(16);
        text.setTextIsSelectable(true);
        scrollView.addView(text);
        builder.setTitle(R.string.wow_help_title)
                .setView(scrollView)
                .setNeutralButton(R.string.wow_licenses,
                        (dialog, which) -> showLicenses())
                .setPositiveButton(R.string.wow_close, null)
                .show();
    }

    private void showLicenses() {
        String[] assets = {"wrathrt/WOW-IMITO-NOTICE.txt",
                "wrathrt/OPEN-SOURCE-NOTICES.txt", "wrathrt/LGPL-2.1.txt",
                "wrathrt/ConsolePort-LICENSE.md"};
        StringBuilder text = new StringBuilder();
        // The four bundled notice files are joined with a blank line between them, and the
        // separator is only added after the first.
        for (String asset : assets) {
            if (text.length() > 0) text.append("\n\n");
            text.append(FileUtils.readString(this, asset));
        }
        android.app.AlertDialog.Builder builder = newDialogBuilder();
        ScrollView scrollView = new ScrollView(builder.getContext());
        TextView licenses = new TextView(builder.getContext());
        licenses.setPadding(dp(20), dp(20), dp(20), dp(20));
        licenses.setText(text);
        licenses.setTextSize(14);
        licenses.setTextIsSelectable(true);
        scrollView.addView(licenses);
        builder.setTitle(R.string.wow_licenses)
                .setView(scrollView)
                .setPositiveButton(R.string.wow_close, null)
                .show();
    }
}
