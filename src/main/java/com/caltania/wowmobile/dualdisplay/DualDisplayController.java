/*
 * Places a touch control panel for the game on another display and forwards its taps, keys and
 * gamepad events into the X server. The controller listens to DisplayManager and offers a chooser
 * of usable screens. It then tries to start a separate panel activity on the chosen display, found
 * again through a random session key in a static map. If that start is refused, or the activity
 * does not attach within five seconds, it shows a Presentation instead. Both routes host the same
 * PanelContent view, which shares the controller's fields: selected display, current page, HUD
 * session and server. The host drives it through gameAvailable, resume, pause, focus and close,
 * while a preparation instance only runs the chooser and measures the HUD area until adoptPrepared
 * rebinds it to a real game.
 */
package com.caltania.wowmobile.dualdisplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.caltania.renderer.GLRenderer;
import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.PublicTheme;
import com.caltania.wowmobile.official.ForeverActivity;
import com.caltania.wowmobile.touch.WrathRTTextInput;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shows game controls on a second display, as a panel activity or a presentation. */
public final class DualDisplayController implements DisplayManager.DisplayListener {
    /**
     * Maps each pending or attached panel session key to its controller through a weak reference,
     * so a panel activity started in a new task can find the controller through session(key)
     * without this map keeping it alive. Entries are added in showPanel and removed in
     * clearLaunch.
     */
    private static final HashMap<String, WeakReference<DualDisplayController>> SESSIONS = new HashMap<>();
    /**
     * Combined legacy system UI flags; hideBars compares the decor view's current visibility with
     * this exact value and only writes it when it differs.
     */
    private static final int IMMERSIVE_NAVIGATION = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Delayed work such as dock polling, the launch timeout and focus notices runs on this
     * main-thread handler, and the display listener is registered with it too, so those callbacks
     * run on the same thread as the UI code here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decides when the chooser may open by itself and when the reconnect button is offered;
     * offered() records that a choice has been shown or made.
     */
    private final DisplayOfferState offers = new DisplayOfferState();
    /**
     * Posted rather than run directly by notifyFocus; adoptPrepared removes the old callback from
     * the handler before replacing it, so a stale one cannot fire later.
     */
    private Runnable sessionFocusChanged;
    private final Runnable dockPoll = this::flushDock;
    /**
     * If the panel activity has not attached when this runs and a session key is still pending,
     * the launch is abandoned (the key leaves SESSIONS) and the presentation route is tried on the
     * same display.
     */
    private final Runnable launchTimeout = () -> { if ((this.sessionKey != null) && (this.panelActivity == null)) { clearLaunch(); showPresentation(); } };
    private DualHudSession hudSession;
    /**
     * Null means no dock request is outstanding; true asks for the left dock key (9) and false for
     * the right one (0). The value stays set until injection succeeds or the HUD session
     * acknowledges it.
     */
    private Boolean pendingDock;
    /**
     * currentPage outlives each PanelContent, so a rebuilt or reattached panel opens on the same
     * page; sessionKey is non-null from the panel activity launch until clearLaunch.
     */
    private String currentPage = "HUD", sessionKey;
    /**
     * preparing marks an instance made by forPreparation: it has no server, never accepts input
     * and consumes panel keys. preparedBoundsChanged is set by onLayout when the live HUD area
     * differs from the prepared size by more than one pixel.
     */
    private boolean game, resumed, registered, preparing, preparedBoundsChanged, closed;
    private BooleanSupplier targetsReady;
    private Activity activity;
    private DisplayManager displays;
    private XServer server;
    private Presentation presentation;
    private PanelContent content;
    private DualDisplayActivity panelActivity;
    private AlertDialog chooser;
    private DisplayReconnectButton reconnect;
    private DualDisplayPreparation preparation;
    /**
     * selected holds the chosen display id, or -1 when none is chosen. preparedWidth and
     * preparedHeight come from adoptPrepared and stay 0 otherwise, which turns off the size check
     * in onLayout.
     */
    private int selected = -1, preparedWidth, preparedHeight;

    /**
     * When this preference is off the constructor never registers a display listener, so
     * registered stays false and choose, offer and configureHud all return early.
     */
    public static boolean enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("imito_second_screen", false);
    }

    /**
     * True only for an explicit intent whose component DualDisplayPolicy treats as a controls task
     * of this package; a null intent or one without a component gives false.
     */
    public static boolean isPanelTask(Context context, Intent intent) {
        ComponentName component = intent == null ? null : intent.getComponent();
        return component != null && DualDisplayPolicy.isControlsTask(
                context.getPackageName(), component.getPackageName(), component.getClassName());
    }

    /**
     * Builds one config line wrapped in newlines; for example the prefix "X" with the setting on
     * gives "\nX.secondScreen = true\n".
     */
    public static String addonConfig(Context context, String idPrefix) {
        return "\n" + idPrefix + ".secondScreen = " + enabled(context) + "\n";
    }

    /**
     * Normal game-side controller; unlike a preparation instance it gets a reconnect button when
     * the feature is enabled.
     */
    public DualDisplayController(Activity activity, XServer server, BooleanSupplier targetsReady,
                                 Runnable sessionFocusChanged) {
        this(activity, server, targetsReady, sessionFocusChanged, false);
    }

    /**
     * The listener is registered only when the feature is enabled and DisplayManager exists. The
     * reconnect button is attached only for a non-preparation instance whose content root is a
     * FrameLayout.
     */
    private DualDisplayController(Activity activity, XServer server, BooleanSupplier targetsReady,
                          Runnable sessionFocusChanged, boolean preparing) {
        this.preparing = preparing;
        this.activity = activity;
        this.server = server;
        this.targetsReady = targetsReady;
        this.sessionFocusChanged = sessionFocusChanged;
        displays = activity.getSystemService(DisplayManager.class);
        if (enabled(activity) && (displays != null)) {
            displays.registerDisplayListener(this, handler);
            registered = true;
            View root = activity.findViewById(android.R.id.content);
            if (!preparing && root instanceof FrameLayout) reconnect =
                    new DisplayReconnectButton(activity, (FrameLayout) root, this::choose);
        }
    }

    /**
     * The controller gets no server, a target check that always answers false and an empty focus
     * callback, so nothing can be injected while the preparation screen uses it.
     */
    static DualDisplayController forPreparation(Activity activity, DualDisplayPreparation preparation) {
        DualDisplayController controller = new DualDisplayController(activity, null, () -> false, () -> { }, true);
        controller.preparation = preparation;
        return controller;
    }

    /**
     * Returns true only if a chooser dialog was actually shown. resumed is forced on because
     * active() requires it, and choose() stops without a dialog when no usable screen exists.
     */
    boolean beginPreparation() {
        if (closed || !registered || screens().isEmpty()) return false;
        resumed = true;
        choose();
        return chooser != null;
    }

    /**
     * Returns the chosen display id only while panel content exists and the display still passes
     * usable(); in every other case it returns -1.
     */
    int preparedDisplay() {
        return closed || content == null || chosen() == null ? -1 : selected;
    }

    /**
     * Compares by identity, so an older preparation cannot clear a newer one.
     */
    void detachPreparation(DualDisplayPreparation expected) { if (preparation == expected) preparation = null; }

    void choiceHandled() { offers.offered(); }

    /**
     * Moves a controller built during preparation onto the real game activity. The old reconnect
     * button is closed and the listener is registered again for the new activity; refreshReconnect
     * creates a new button on the next resume. game and resumed are reset, so nothing shows until
     * gameAvailable and resume are called. The prepared HUD size is kept for the bounds check, and
     * offers.offered() records the choice already made.
     */
    void adoptPrepared(Activity activity, XServer server, BooleanSupplier targetsReady,
                       Runnable sessionFocusChanged, DualDisplayPreparation.Selection assignment) {
        handler.removeCallbacks(this.sessionFocusChanged);
        if (reconnect != null) { reconnect.close(); reconnect = null; }
        if (registered) { displays.unregisterDisplayListener(this); registered = false; }
        this.activity = activity;
        this.server = server;
        this.targetsReady = targetsReady;
        this.sessionFocusChanged = sessionFocusChanged;
        displays = activity.getSystemService(DisplayManager.class);
        if (enabled(activity) && (displays != null)) {
            displays.registerDisplayListener(this, handler);
            registered = true;
        }
        preparation = null;
        preparing = false;
        game = resumed = false;
        preparedWidth = assignment.contentWidth;
        preparedHeight = assignment.contentHeight;
        offers.offered();
    }

    /**
     * Losing the game closes any panel and launch; gaining it lets offer() reopen the stored
     * display or show the chooser.
     */
    public void gameAvailable(boolean available) {
        game = available;
        if (!available) dismissPanel();
        else offer();
        updateHudSource();
        refreshReconnect();
    }

    /**
     * resumed must be set before updateHudSource and offer, because both test active().
     */
    public void resume() { resumed = true; updateHudSource(); offer(); refreshReconnect(); }

    public void pause() {
        // Close the chooser and the panel while the game is paused.
        resumed = false;
        dismissChooser();
        dismissPanel();
        updateHudSource();
        refreshReconnect();
    }

    /**
     * Replaces any previous HUD session; a new one is made only if the listener is registered and
     * both renderer and layout are given. Its DockSink queues requests in pendingDock so they are
     * retried until injected, and acknowledged() drops any request still waiting. Reopening the
     * current page swaps the HUD placeholder for a live view.
     */
    public void configureHud(GLRenderer renderer, DualHudLaunch.Layout layout) {
        if (closed) return;
        if (hudSession != null) {
            hudSession.close();
            hudSession = null;
        }
        if (registered && renderer != null && layout != null) hudSession =
                new DualHudSession(renderer, layout.mainFraction(), layout::matches,
                        new DualHudSession.DockSink() {
            @Override public void request(boolean left) { requestDock(left); }
                    @Override public boolean replay(boolean left) { return replayDock(left); }
            @Override public void acknowledged() {
                pendingDock = null;
                handler.removeCallbacks(dockPoll);
            }
        });
        updateHudSource();
        if (content != null) content.page(currentPage);
    }

    /**
     * Tells the HUD session whether frames can be taken and cancels dock polling; when active it
     * retries a pending dock at once and asks the content to reattach its HUD view.
     */
    private void updateHudSource() {
        if (hudSession != null) hudSession.setSourceAvailable(active());
        handler.removeCallbacks(dockPoll);
        if (!active()) return;
        flushDock();
        if (content != null) content.attachHudWhenReady();
    }

    /**
     * A newer request overwrites one not yet sent, so only the latest side is delivered.
     */
    private void requestDock(boolean left) {
        pendingDock = left;
        flushDock();
    }

    /**
     * Sends the dock key only when nothing is queued, targets are ready and injection succeeds; it
     * never queues, so false leaves the retry to the HUD session.
     */
    private boolean replayDock(boolean left) {
        return active() && pendingDock == null && targetsReady.getAsBoolean() && server.tryInjectPanelKey(
                left ? XKeycode.KEY_9 : XKeycode.KEY_0, 0,
                XKeycode.KEY_CTRL_L, XKeycode.KEY_ALT_L, XKeycode.KEY_SHIFT_L);
    }

    /**
     * Retries every 250 ms while targets are not ready or injection fails. It stops while
     * inactive, and updateHudSource calls it again on the next resume.
     */
    private void flushDock() {
        handler.removeCallbacks(dockPoll);
        if (!active() || pendingDock == null) return;
        if (!targetsReady.getAsBoolean()) { handler.postDelayed(dockPoll, 250); return; }
        if (server.tryInjectPanelKey(pendingDock ? XKeycode.KEY_9 : XKeycode.KEY_0, 0,
                XKeycode.KEY_CTRL_L, XKeycode.KEY_ALT_L,
                XKeycode.KEY_SHIFT_L)) pendingDock = null;
        else handler.postDelayed(dockPoll, 250);
    }

    private void detachHud() { if (hudSession != null) hudSession.detach(); }

    /**
     * Losing host focus releases every held panel button so none stays pressed; gaining it hides
     * the bars again on whichever panel window exists.
     */
    public void focus(boolean hasFocus) {
        if (closed) return;
        if (!hasFocus) release();
        else if (panelActivity != null) hideBars(panelActivity.getWindow());
        else if (presentation != null) hideBars(presentation.getWindow());
        notifyFocus();
        refreshReconnect();
    }

    /**
     * Removing before posting merges several focus changes in one message loop pass into one
     * callback.
     */
    private void notifyFocus() {
        handler.removeCallbacks(sessionFocusChanged);
        if (!closed) handler.post(sessionFocusChanged);
    }

    /**
     * closed is set first, so the nested calls in pause and any runnable already queued see it.
     * pause dismisses the chooser and the panel; afterwards configureHud and focus return early
     * and active() stays false.
     */
    public void close() {
        closed = true;
        pause();
        handler.removeCallbacks(sessionFocusChanged);
        if (hudSession != null) { hudSession.close(); hudSession = null; }
        pendingDock = null;
        handler.removeCallbacks(dockPoll);
        if (reconnect != null) { reconnect.close(); reconnect = null; }
        if (registered) { displays.unregisterDisplayListener(this); registered = false; }
    }

    /**
     * Gate for showing panels and sending input; a preparation instance counts as active without a
     * game.
     */
    private boolean active() { return !closed && resumed && (game || preparing)
            && !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * For the activity route the panel window must have focus and still be on the selected
     * display; for the presentation route decor view focus is enough.
     */
    boolean hasPanelWindowFocus() {
        return (panelActivity != null && panelActivity.hasWindowFocus() && panelActivity.getDisplay() != null
                && panelActivity.getDisplay().getDisplayId() == selected)
                || (presentation != null && presentation.getWindow().getDecorView().hasWindowFocus());
    }

    /**
     * Never true for a preparation instance or without a server; otherwise
     * DualDisplayPolicy.acceptsInput decides from host focus, panel focus and whether content
     * exists.
     */
    public boolean hasSessionFocus() {
        return !preparing && server != null && active() && DualDisplayPolicy.acceptsInput(resumed,
                activity.hasWindowFocus(), hasPanelWindowFocus(), content != null);
    }

    /**
     * Every panel control checks this before injecting anything into the server.
     */
    private boolean input() { return !preparing && server != null && hasSessionFocus(); }

    /**
     * A ForeverActivity host gets the matching panel subclass. NEW_TASK with MULTIPLE_TASK lets
     * the panel run as its own task on the other display.
     */
    private Intent panelIntent() {
        Class<?> panel = activity instanceof ForeverActivity ?
                ForeverDualDisplayActivity.class : DualDisplayActivity.class;
        return new Intent(activity, panel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }

    /**
     * Needs the secondary-display activity feature and ActivityManager's per-display start check;
     * a SecurityException or IllegalArgumentException from that check counts as not allowed.
     */
    private boolean canStart(Display display) {
        if (!activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) return false;
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        if (manager != null) try {
            if (manager.isActivityStartAllowedOnDisplay(activity, display.getDisplayId(), panelIntent()))
                return true;
        } catch (SecurityException | IllegalArgumentException exception) { return false; }
        return false;
    }

    /**
     * Builds a one-entry screen list (id, on and valid, presentation flag, activity start allowed)
     * and asks DualDisplayPolicy.select about it relative to the host display; a non-negative
     * result means usable. A missing host display or a null candidate is unusable.
     */
    private boolean usable(Display display) {
        Display host = activity.getDisplay();
        return host != null && display != null && DualDisplayPolicy.select(registered, host.getDisplayId(),
                display.getDisplayId(), new DualDisplayPolicy.Screen[] {new DualDisplayPolicy.Screen(display.getDisplayId(),
                        display.isValid() && display.getState() != Display.STATE_OFF,
                        (display.getFlags() & Display.FLAG_PRESENTATION) != 0, canStart(display))}) >= 0;
    }

    /**
     * Empty when DisplayManager is missing; otherwise every current display is filtered through
     * usable().
     */
    private ArrayList<Display> screens() {
        ArrayList<Display> screens = new ArrayList<>();
        if (displays == null) return screens;
        for (Display display : displays.getDisplays()) if (usable(display)) screens.add(display);
        return screens;
    }

    /**
     * Checks the stored id again on every call, so a display that turned off or lost start
     * permission yields null even though selected still holds its id.
     */
    private Display chosen() {
        Display display = selected < 0 || displays == null ? null : displays.getDisplay(selected);
        return usable(display) ? display : null;
    }

    /**
     * Makes a new reconnect button if the activity's content root changed, then shows it only when
     * offers.reconnect agrees, given whether screens exist, a panel is up, a launch is pending or
     * the chooser is open. Preparation instances never touch it.
     */
    private void refreshReconnect() {
        if (preparing) return;
        if (registered && !closed && resumed) {
            View root = activity.findViewById(android.R.id.content);
            if (root instanceof FrameLayout && (reconnect == null
                    || reconnect.getParent() != root)) {
                if (reconnect != null) reconnect.close();
                reconnect = new DisplayReconnectButton(activity, (FrameLayout) root, this::choose);
            }
        }
        if (reconnect != null) reconnect.available(registered && active()
                && offers.reconnect(!screens().isEmpty(), content != null, sessionKey != null,
                chooser != null));
    }

    /**
     * Does nothing while a panel, launch or chooser exists. A selection that is still usable
     * reopens its panel directly; the chooser opens by itself only when offers.automatic allows
     * it.
     */
    private void offer() {
        if (!registered || !active() || content != null || sessionKey != null || chooser != null) return;
        if (selected >= 0) {
            if (chosen() != null) showPanel();
            else selected = -1; // Forget a selection whose display is no longer usable.
        }
        if (offers.automatic(!screens().isEmpty(), content != null, sessionKey != null, chooser != null))
            choose();
    }

    /**
     * Labels are numbered from 1 in list order, so the second usable screen at 1920 x 1080 reads
     * "Display 2 (1920 x 1080)"; that number is not the display id. The dialog belongs to the
     * panel activity when one exists. Picking an item closes the current panel and posts showPanel
     * to run after the click handling; Disconnect clears the selection.
     */
    public void choose() {
        if (!registered || !active() || chooser != null) return;
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (Display display : screens()) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            ids.add(display.getDisplayId());
            labels.add(ImitoLanguage.format(activity, "Display %d (%d x %d)", ids.size(),
                    metrics.widthPixels, metrics.heightPixels));
        }
        // With no usable screen no dialog is made and the offer is not recorded.
        if (ids.isEmpty()) { refreshReconnect(); return; }
        offers.offered();
        if (preparation != null) preparation.offered();
        Activity owner = panelActivity != null ? panelActivity : activity;
        chooser = PublicTheme.dialog(owner).setTitle(ImitoLanguage.label(owner, "Second screen"))
                .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                    dismissPanel();
                    selected = ids.get(index);
                    handler.post(this::showPanel);
                }).setNegativeButton(ImitoLanguage.label(owner, "Cancel"), null)
                .setNeutralButton(ImitoLanguage.label(owner, "Disconnect"), (dialog, index) -> {
                    selected = -1;
                    dismissPanel();
                }).create();
        // A dialog closed without any selection tells a waiting preparation to go on without a
        // display.
        chooser.setOnDismissListener(dialog -> {
            chooser = null;
            if (preparation != null && selected < 0) preparation.withoutDisplay();
            refreshReconnect();
        });
        chooser.show();
        refreshReconnect();
    }

    /**
     * Returns early while a panel or launch already exists, so extra posts do nothing. Success of
     * startActivity only means the start was accepted; attach() must follow within 5000 ms or
     * launchTimeout switches to a presentation. A refused start drops the session key and falls
     * through to the presentation.
     */
    private void showPanel() {
        Display display = chosen();
        if (!active() || display == null || content != null || sessionKey != null) return;
        if (preparation != null) preparation.waitingForWindow();
        if (canStart(display)) {
            // Prefer a panel activity on the chosen display; fall back to a presentation.
            sessionKey = UUID.randomUUID().toString();
            // The key is stored before the start, so the new activity can find this controller
            // through session().
            SESSIONS.put(sessionKey, new WeakReference<>(this));
            refreshReconnect();
            // The panel activity receives the session key and display id as extras and gives the
            // key back in attach().
            Intent intent = panelIntent().putExtra("imito_panel_session", sessionKey)
                    .putExtra("imito_panel_display", selected);
            try {
                activity.startActivity(intent, ActivityOptions.makeBasic()
                        .setLaunchDisplayId(selected).setLaunchBounds(new Rect()).toBundle());
                handler.postDelayed(launchTimeout, 5000);
                return;
            } catch (SecurityException | IllegalArgumentException | ActivityNotFoundException ignored) {
                clearLaunch();
            }
        }
        showPresentation();
    }

    /**
     * Only displays flagged for presentations are tried. The dismiss listener acts only when the
     * dismissed dialog is still the current one; dismissPanel clears the field before dismissing,
     * so that path skips this cleanup. A failed show resets the fields and drops to the failure
     * path below.
     */
    private void showPresentation() {
        Display display = chosen();
        if (!active() || content != null || display == null) return;
        if ((display.getFlags() & Display.FLAG_PRESENTATION) != 0) {
            presentation = new PanelPresentation(display);
            presentation.setOnDismissListener(dialog -> {
                if (presentation == dialog) {
                    release();
                    detachHud();
                    presentation = null;
                    content = null;
                    notifyFocus();
                    refreshReconnect();
                    if (preparation != null) preparation.lostWindow();
                }
            });
            try {
                presentation.show();
                refreshReconnect();
                return;
            } catch (WindowManager.InvalidDisplayException | SecurityException exception) {
                detachHud();
                presentation = null;
                content = null;
            }
        }
        // Neither a panel activity nor a presentation could be shown on the chosen display.
        selected = -1;
        release();
        refreshReconnect();
        Toast.makeText(activity, ImitoLanguage.label(activity,
                "Android could not open controls on this display. The game remains on its current screen."),
                Toast.LENGTH_LONG).show();
        if (preparation != null) preparation.withoutDisplay();
    }

    /**
     * Always cancels the timeout; with no key set it only does that.
     */
    private void clearLaunch() {
        handler.removeCallbacks(launchTimeout);
        if (sessionKey != null) SESSIONS.remove(sessionKey);
        sessionKey = null;
    }

    /**
     * Null for an unknown key or a controller that has been garbage collected.
     */
    static DualDisplayController session(String key) {
        WeakReference<DualDisplayController> reference = SESSIONS.get(key);
        return reference == null ? null : reference.get();
    }

    /**
     * Called by the panel activity with the key from its intent. The panel is accepted only if the
     * key matches the pending one, the panel runs on the selected display, that display is still
     * usable and no panel is attached yet. On success the timeout is cancelled but the key stays
     * in SESSIONS until clearLaunch.
     */
    boolean attach(DualDisplayActivity panel, String key) {
        Display display = panel.getDisplay();
        if (!active() || sessionKey == null || !sessionKey.equals(key) || display == null
                || display.getDisplayId() != selected || chosen() == null
                || panelActivity != null) return false;
        handler.removeCallbacks(launchTimeout);
        panelActivity = panel;
        panel.setContentView(content = new PanelContent(panel));
        content.attachHudWhenReady();
        prepareWindow(panel.getWindow());
        notifyFocus();
        refreshReconnect();
        return true;
    }

    /**
     * Ignores a panel that is not the current one. The selection is cleared, so offer() does not
     * reopen a panel the user closed.
     */
    void detached(DualDisplayActivity panel) {
        if (panelActivity != panel) return;
        release();
        detachHud();
        panelActivity = null;
        content = null;
        clearLaunch();
        selected = -1;
        notifyFocus();
        refreshReconnect();
        if (preparation != null) preparation.lostWindow();
    }

    /**
     * Losing panel focus releases held buttons, as losing host focus does.
     */
    void panelFocus(boolean hasFocus) { if (!hasFocus) release(); notifyFocus(); }

    /**
     * If the panel moved off the selected display or that display became unusable, the panel is
     * closed. Otherwise held input is released and a fresh PanelContent is built for the new
     * configuration on currentPage.
     */
    void panelConfiguration(DualDisplayActivity panel) {
        if (panelActivity != panel) return;
        Display display = panel.getDisplay();
        if (display == null || display.getDisplayId() != selected || chosen() == null) {
            selected = -1;
            dismissPanel();
            return;
        }
        release();
        detachHud();
        panel.setContentView(content = new PanelContent(panel));
        content.attachHudWhenReady();
        prepareWindow(panel.getWindow());
    }

    /**
     * True means the key was consumed. Keys other than Back go through the host activity's key
     * dispatch, and only when input() allows it.
     */
    boolean panelKey(KeyEvent event) {
        if (preparing) {
            // While preparing, keys are swallowed; Back tells the preparation screen the window is gone.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && !event.isCanceled() && preparation != null) preparation.lostWindow();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back returns to the HUD page instead of closing the panel.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && content != null)
                content.page("HUD");
            return true;
        }
        return input() && activity.dispatchKeyEvent(event);
    }

    /**
     * Only joystick and gamepad motion is forwarded to the host activity; other sources return
     * false so the panel window handles them. A preparation instance, or one without a server,
     * consumes everything.
     */
    boolean panelMotion(MotionEvent event) {
        if (preparing || server == null) return true;
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && !event.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false;
        return input() && activity.dispatchGenericMotionEvent(event);
    }

    /**
     * Keeps the screen on, goes fullscreen and draws edge to edge, then hides the bars now and
     * once more from a post on the decor view.
     */
    static void prepareWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The panel has no text fields; keep the soft keyboard hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setNavigationBarContrastEnforced(false);
        window.setStatusBarContrastEnforced(false);
        window.setDecorFitsSystemWindows(false);
        hideBars(window);
        window.getDecorView().post(() -> hideBars(window));
    }

    /**
     * The swipe behavior lets bars appear briefly on a swipe and hide again; requestApplyInsets
     * makes the content's insets listener recompute its padding.
     */
    static void hideBars(Window window) {
        if (window == null) return;
        // Set the legacy immersive flags, then hide the bars through the insets controller too.
        if (window.getDecorView().getSystemUiVisibility() != IMMERSIVE_NAVIGATION) {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_NAVIGATION);
        }
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
        window.getDecorView().requestApplyInsets();
    }

    /** Applies occluding insets and, in Android multi-window, also the persistent and navigation bar insets. */
    static Insets panelInsets(WindowInsets raw, Activity activity) {
        // Outside multi-window only the visible bar and cutout insets are used. In multi-window
        // each side takes the largest of the visible, visibility-ignoring and live navigation bar
        // insets, so left values 0, 48 and 0 give 48.
        int occluding = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets systemBars = raw.getInsets(occluding);
        if (activity == null || !activity.isInMultiWindowMode()) return systemBars;

        Insets persistent = raw.getInsetsIgnoringVisibility(occluding);
        Insets padding = Insets.of(Math.max(systemBars.left, persistent.left),
                Math.max(systemBars.top, persistent.top),
                Math.max(systemBars.right, persistent.right),
                Math.max(systemBars.bottom, persistent.bottom));
        // Also take the navigation bar insets from the current window metrics.
        try {
            // If reading the current window metrics throws, the padding from the raw insets is
            // kept.
            WindowManager manager = activity.getWindowManager();
            if (manager != null) {
                Insets live = manager.getCurrentWindowMetrics().getWindowInsets()
                        .getInsets(WindowInsets.Type.navigationBars());
                padding = Insets.of(Math.max(padding.left, live.left),
                        Math.max(padding.top, live.top),
                        Math.max(padding.right, live.right),
                        Math.max(padding.bottom, live.bottom));
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {}
        return padding;
    }

    /**
     * The dialog's dismiss listener also clears the field and refreshes the reconnect button.
     */
    private void dismissChooser() {
        if (chooser != null) { chooser.dismiss(); chooser = null; }
    }

    /**
     * Fields are cleared before dismiss or finish, so the callbacks that follow see no current
     * panel and skip their own cleanup, since detached and the presentation listener compare
     * against these fields. selected is kept, so offer() can reopen the same display later.
     */
    private void dismissPanel() {
        release();
        detachHud();
        clearLaunch();
        content = null;
        if (presentation != null) {
            Presentation value = presentation;
            presentation = null;
            value.dismiss();
        }
        if (panelActivity != null) {
            DualDisplayActivity value = panelActivity;
            panelActivity = null;
            value.finishAndRemoveTask();
        }
        notifyFocus();
        refreshReconnect();
    }

    /**
     * Releases every owner name the panel presses buttons with ("scroll" presses are released at
     * once), then clears keyboard modifiers and trackpad state on the current content.
     */
    private void release() {
        if (server != null) for (String owner : new String[] {"left", "right", "drag", "hud"})
            server.releasePanelButton(owner);
        if (content != null) content.cancelInput();
    }

    /**
     * A new display only counts toward an automatic offer when nothing is selected and the
     * controller is active; the reconnect button is refreshed either way.
     */
    @Override public void onDisplayAdded(int displayId) {
        if (selected < 0 && active()) { offers.displayAdded(); offer(); } refreshReconnect();
    }

    /**
     * The chooser is always closed because its list may include the removed display.
     */
    @Override public void onDisplayRemoved(int displayId) {
        boolean wasSelected = displayId == selected;
        if (wasSelected) { selected = -1; dismissPanel(); }
        dismissChooser();
        refreshReconnect();
        // Tell the preparation screen that its display went away.
        if (wasSelected && preparation != null) preparation.lostWindow();
    }

    /**
     * A selected display that turned off or lost start permission ends the panel.
     */
    @Override public void onDisplayChanged(int displayId) {
        if (displayId == selected && chosen() == null) { selected = -1; dismissPanel(); }
        refreshReconnect();
    }

    /**
     * Builds its PanelContent in onCreate and stores it as the controller's content; keys and
     * motion go through the same panelKey and panelMotion as the activity route.
     */
    private final class PanelPresentation extends Presentation {
        PanelPresentation(Display target) { super(activity.getApplicationContext(), target); }

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            content = new PanelContent(getContext());
            setContentView(content);
            content.attachHudWhenReady();
            prepareWindow(getWindow());
        }

        @Override protected void onStart() {
            super.onStart();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            hideBars(getWindow());
            if (content != null) content.attachHudWhenReady();
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) hideBars(getWindow());
            panelFocus(hasFocus);
        }

        @Override public boolean dispatchKeyEvent(KeyEvent event) { return panelKey(event); }

        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Motion that panelMotion does not consume goes to the default dialog handling.
            return panelMotion(event) || super.dispatchGenericMotionEvent(event);
        }
    }

    /**
     * Panel root: a header with title and Displays button, a body that page() replaces, and a tab
     * row. Latched modifiers and the trackpad live here and are reset by cancelInput.
     */
    final class PanelContent extends LinearLayout {
        private final ArrayList<Button> tabs = new ArrayList<>(), modifiers = new ArrayList<>();
        private LinearLayout root, body;
        private Pad pad;
        private DualHudView hud;
        private View measuredHud;
        private boolean shift, ctrl, alt, symbols;

        PanelContent(Context context) { super(context); build(); }

        /**
         * Converts density-independent units to pixels with rounding; for example 8 at density
         * 2.75 gives 22.
         */
        private int dp(float value) { return Math.round(value * getContext()
                .getResources().getDisplayMetrics().density); }

        /**
         * The base padding of 8 dp and 6 dp is recomputed on every insets pass with the safe
         * insets added per side.
         */
        private void build() {
            root = this;
            root.setOrientation(VERTICAL);
            root.setPadding(dp(8), dp(6), dp(8), dp(6));
            root.setBackground(background(0xff1b2630, 0xff0c1119, 0xff6b5b3c));
            LinearLayout header = row();
            TextView title = new TextView(getContext());
            PublicTheme.text(title);
            ImitoLanguage.set(title, "WoW Imito");
            title.setTextColor(0xffedce87);
            title.setTextSize(20);
            header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // The Displays button releases held input before the chooser opens.
            header.addView(button("Displays", () -> { release(); choose(); }), new
                    LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)));
            root.addView(header);

            body = column();
            root.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            body.setPadding(0, dp(10), 0, dp(10));

            LinearLayout nav = row();
            for (String tab : new String[] {"HUD", "Targets", "Trackpad", "Keyboard"}) {
                Button item = button(tab, () -> page(tab));
                item.setTag(tab);
                tabs.add(item);
                add(nav, item);
            }
            root.addView(nav);
            // Runs after the tabs exist so the matching tab is marked selected.
            page(currentPage);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Context context = getContext();
                Insets safe = panelInsets(insets, context instanceof Activity ? (Activity) context : null);
                view.setPadding(dp(8) + safe.left, dp(6) + safe.top,
                        dp(8) + safe.right, dp(6) + safe.bottom);
                return insets;
            });
        }

        private LinearLayout column() { LinearLayout result = new LinearLayout(getContext());
            result.setOrientation(VERTICAL); return result; }

        private LinearLayout row() { LinearLayout result = new LinearLayout(getContext());
            result.setGravity(Gravity.CENTER_VERTICAL); return result; }

        private GradientDrawable background(int top, int bottom, int stroke) {
            GradientDrawable result = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
            result.setCornerRadius(dp(6));
            result.setStroke(dp(1), stroke);
            return result;
        }

        /**
         * Shortcut for a button whose label goes through ImitoLanguage.
         */
        private Button button(String label, Runnable action) {
            return button(label, action, true);
        }

        /**
         * Every button runs its action only when input() is true and is not focusable. The theme
         * tint is cleared so the pressed, selected and default drawables show their own colours.
         */
        private Button button(String label, Runnable action, boolean translated) {
            Button result = new Button(getContext());
            if (translated) ImitoLanguage.set(result, label);
            else result.setText(label);
            result.setTextSize(16);
            result.setTextColor(0xfff6e7c6);
            result.setAllCaps(false);
            result.setGravity(Gravity.CENTER);
            result.setMinWidth(0);
            result.setMinimumWidth(0);
            result.setMinHeight(dp(44));
            result.setPadding(dp(6), 0, dp(6), 0);
            result.setFocusable(false);
            // Button backgrounds are tinted by the theme; their state drawable must own the colors.
            result.setBackgroundTintList(null);
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[] { android.R.attr.state_pressed },
                    background(0xff805332, 0xff493020, 0xffffdc89));
            state.addState(new int[] { android.R.attr.state_selected },
                    background(0xff79342c, 0xff351b20, 0xffe7c470));
            state.addState(new int[] { },
                    background(0xff303943, 0xff19222b, 0xff786748));
            result.setBackground(state);
            result.setOnClickListener(ignored -> { if (input()) action.run(); });
            return result;
        }

        /**
         * Gives each view an equal-weight cell 48 dp high with 4 dp margins.
         */
        private void add(LinearLayout layout, View view) {
            LayoutParams params = new LayoutParams(0, dp(48), 1);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            layout.addView(view, params);
        }

        /**
         * Releases held input and detaches the HUD before clearing the body, then marks the
         * matching tab. Without a HUD session a message is shown instead, and it still becomes
         * measuredHud so the preparation screen can measure the area.
         */
        void page(String name) {
            release();
            detachHud();
            currentPage = name;
            pad = null;
            hud = null;
            body.removeAllViews();
            modifiers.clear();
            measuredHud = null;
            for (Button tab : tabs) tab.setSelected(name.equals(tab.getTag()));
            if (name.equals("HUD")) {
                if (hudSession == null) {
                    TextView message = new TextView(getContext());
                    ImitoLanguage.set(message, "Start the game with this second screen connected to show its live HUD here.");
                    message.setTextColor(0xffbecbd7);
                    message.setTextSize(18);
                    message.setGravity(Gravity.CENTER);
                    measuredHud = message;
                    body.addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    return;
                }
                DualHudSession session = hudSession;
                // The view's enabled check also requires this content to be current and the HUD
                // page to be shown.
                DualHudView view = session.createView(getContext(), new DualHudView.Sink() {
                    @Override public void click(int x, int y) { hudInput(x, y, 0); }
                    @Override public void scroll(int x, int y, int steps) { hudInput(x, y, steps); }
                }, () -> input() && content == PanelContent.this && "HUD".equals(currentPage));
                hud = view;
                measuredHud = view;
                body.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                attachHudWhenReady();
            } else if (name.equals("Trackpad")) {
                pad = new Pad();
                body.addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                LinearLayout commands = row();
                add(commands, hold("Left / drag", "left", Pointer.Button.BUTTON_LEFT));
                add(commands, hold("Right", "right", Pointer.Button.BUTTON_RIGHT));
                add(commands, button("Scroll +", () -> scroll(1)));
                add(commands, button("Scroll -", () -> scroll(-1)));
                body.addView(commands);
            } else {
                // The Targets and Keyboard pages scroll inside the body.
                ScrollView page = new ScrollView(getContext());
                page.setFillViewport(true);
                LinearLayout pageContent = column();
                page.addView(pageContent);
                body.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // Buttons come two per row; item j sends digit key j + 1 with Ctrl, Alt and Shift
                // held, so "Next enemy" at index 5 sends key 6. Nothing is sent while targetsReady
                // answers false.
                if (name.equals("Targets")) {
                    String[] targets = {"Self", "Party 1", "Party 2", "Party 3", "Party 4",
                            "Next enemy", "Previous enemy", "Clear target"};
                    for (int i = 0; i < targets.length; i += 2) {
                        LinearLayout line = row();
                        line.setMinimumHeight(dp(56));
                        for (int j = i; j < Math.min(i + 2, targets.length); j++) {
                            int command = j;
                            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                            params.setMargins(dp(4), dp(4), dp(4), dp(4));
                            line.addView(button(targets[j], () -> {
                                if (targetsReady.getAsBoolean()) server.injectPanelKey(
                                        XKeycode.valueOf("KEY_" + (command + 1)),
                                        0, XKeycode.KEY_CTRL_L,
                                        XKeycode.KEY_ALT_L,
                                        XKeycode.KEY_SHIFT_L);
                            }), params);
                        }
                        pageContent.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                    }
                    TextView note = new TextView(getContext());
                    ImitoLanguage.set(note, "Select a party member or target. Available in the world while no text field is active.");
                    note.setTextColor(0xffbecbd7);
                    note.setTextSize(14);
                    note.setPadding(dp(6), dp(10), dp(6), dp(4));
                    pageContent.addView(note);
                } else {
                    HorizontalScrollView horizontal = new HorizontalScrollView(getContext());
                    horizontal.setFillViewport(true);
                    LinearLayout keyboardContent = column();
                    // Preserve full-sized keys instead of compressing the alphabet to fit a
                    // short second display.
                    keyboardContent.setMinimumWidth(dp(560));
                    keyboard(keyboardContent);
                    horizontal.addView(keyboardContent);
                    pageContent.addView(horizontal);
                }
            }
        }

        /**
         * The post runs after the current layout pass, and by then the session, view or page may
         * have changed, so each is checked again before attaching.
         */
        void attachHudWhenReady() {
            DualHudSession session = hudSession;
            DualHudView view = hud;
            if (session == null || view == null) return;
            post(() -> {
                // Attach only if this view is still the live HUD page and is in a window.
                if (active() && content == this && hudSession == session && hud == view
                        && "HUD".equals(currentPage) && view.isAttachedToWindow()) {
                    session.attach(view);
                }
            });
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attachHudWhenReady();
        }

        /**
         * During preparation the HUD area is reported on every layout. After adoption a difference
         * above one pixel in either direction is flagged; prepared 1200 x 700 against measured
         * 1200 x 702 sets preparedBoundsChanged.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (measuredHud == null) return;
            DualDisplayPreparation setup = preparation;
            if (setup != null) {
                // Report the measured HUD area to the preparation screen.
                setup.measured(measuredHud);
                return;
            }
            if (preparedWidth > 0 && measuredHud.getWidth() > 0 && measuredHud.getHeight() > 0
                    && (Math.abs(measuredHud.getWidth() - preparedWidth) > 1
                    || Math.abs(measuredHud.getHeight() - preparedHeight) > 1))
                preparedBoundsChanged = true;
        }

        /**
         * Only the current content detaches the HUD, so an old content leaving its window does not
         * detach its successor's view.
         */
        @Override protected void onDetachedFromWindow() {
            if (content == this) detachHud();
            super.onDetachedFromWindow();
        }

        /**
         * Moves the pointer to the position the HUD view supplies, then presses. The finally block
         * releases each press even when pressing throws.
         */
        private void hudInput(int x, int y, int scrollSteps) {
            if (!input() || content != this || hud == null || !"HUD".equals(currentPage)) return;
            server.injectPointerMove(x, y);
            Pointer.Button button = scrollSteps == 0 ? Pointer.Button.BUTTON_LEFT
                    : scrollSteps > 0 ? Pointer.Button.BUTTON_SCROLL_UP : Pointer.Button.BUTTON_SCROLL_DOWN;
            // A tap sends one left click; a scroll sends up to six wheel notches.
            int repeats = scrollSteps == 0 ? 1 : Math.min(6, Math.abs(scrollSteps));
            for (int index = 0; index < repeats; ++index) try {
                server.injectPanelButton("hud", button, true);
            } finally { server.injectPanelButton("hud", button, false); }
        }

        /**
         * Shows either letter and digit rows or symbol rows. Toggling Symbols rebuilds the whole
         * page, and through release() that also clears latched modifiers on the current content.
         */
        private void keyboard(LinearLayout layout) {
            String[] lines = symbols ? new String[] {"1234567890", "!@#$%^&*()", "-_=+[]{}", ";:'\"/\\|?", ",.<>`~"}
                    : new String[] {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
            for (String line : lines) {
                LinearLayout keys = row();
                for (int i = 0; i < line.length(); ++i) { char key = line.charAt(i);
                    add(keys, button(String.valueOf(key), () -> character(key), false)); }
                layout.addView(keys);
            }
            LinearLayout modifierRow = row();
            String[] modifierLabels = {"Shift", "Ctrl", "Alt"};
            for (int i = 0; i < modifierLabels.length; ++i) {
                int index = i;
                // The modifiers list keeps the order Shift, Ctrl, Alt, which updateModifiers
                // relies on to pick each button's state.
                Button key = button(modifierLabels[i], () -> {
                    if (index == 0) shift = !shift; else if (index == 1) ctrl = !ctrl;
                    else alt = !alt; updateModifiers();
                });
                modifiers.add(key);
                add(modifierRow, key);
            }
            add(modifierRow, button(symbols ? "ABC" : "Symbols", () -> {
                symbols = !symbols;
                page("Keyboard");
            }));
            layout.addView(modifierRow);

            LinearLayout special = row();
            add(special, button("Esc", () -> key(XKeycode.KEY_ESC)));
            add(special, button("Tab", () -> key(XKeycode.KEY_TAB)));
            add(special, button("Space", () -> key(XKeycode.KEY_SPACE)));
            add(special, button("Backspace", () -> key(XKeycode.KEY_BKSP)));
            add(special, button("Enter", () -> key(XKeycode.KEY_ENTER)));
            layout.addView(special);
        }

        /**
         * Modifiers are returned in the order Shift, Ctrl, Alt, and only those currently latched.
         */
        private XKeycode[] heldModifiers() {
            ArrayList<XKeycode> keys = new ArrayList<>();
            if (shift) keys.add(XKeycode.KEY_SHIFT_L);
            if (ctrl) keys.add(XKeycode.KEY_CTRL_L);
            if (alt) keys.add(XKeycode.KEY_ALT_L);
            return keys.toArray(new XKeycode[0]);
        }

        /**
         * Latched modifiers stay on after a key until toggled or cancelled.
         */
        private void key(XKeycode keycode) {
            server.injectPanelKey(keycode, 0, heldModifiers());
        }

        /**
         * Lowercase letters and digits map to named keycodes, so 'q' becomes KEY_Q. Any other
         * character is sent on the first custom keycode with the keysym from
         * WrathRTTextInput.xKeysym.
         */
        private void character(char character) {
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9'))
                key(XKeycode.valueOf("KEY_" + Character.toUpperCase(character)));
            else server.injectPanelKey(XKeycode.getCustomKeys()[0],
                    WrathRTTextInput.xKeysym(character), heldModifiers());
        }

        private void updateModifiers() {
            for (int index = 0; index < modifiers.size(); ++index) modifiers.get(index).setSelected(
                    index == 0 ? shift : index == 1 ? ctrl : alt);
        }

        /**
         * Called by release(), so page changes, focus loss and panel teardown all drop latched
         * modifiers and any trackpad gesture.
         */
        void cancelInput() {
            shift = ctrl = alt = false;
            updateModifiers();
            if (pad != null) pad.cancel();
        }

        /**
         * The click action is empty because the touch listener consumes every event. Up and cancel
         * release the button even when input is no longer accepted, so a button pressed earlier is
         * not left held.
         */
        private Button hold(String label, String owner, Pointer.Button button) {
            Button result = button(label, () -> { });
            // Press the pointer button on touch down and release it only on up or cancel.
            result.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN && input()) {
                    server.injectPanelButton(owner, button, true);
                    view.setPressed(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (server != null) server.releasePanelButton(owner);
                    view.setPressed(false);
                }
                return true;
            });
            return result;
        }

        /**
         * Sends one press and release per step, capped at six steps in either direction.
         */
        private void scroll(int direction) {
            Pointer.Button button = direction > 0 ? Pointer.Button.BUTTON_SCROLL_UP
                    : Pointer.Button.BUTTON_SCROLL_DOWN;
            for (int i = 0; i < Math.min(6, Math.abs(direction)); ++i) {
                server.injectPanelButton("scroll", button, true);
                server.injectPanelButton("scroll", button, false);
            }
        }

        /**
         * One finger moves the pointer relatively, two fingers scroll, and a short touch with no
         * movement clicks.
         */
        private final class Pad extends View {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private float x, y, startX, startY, remX, remY, scrollY;
            private long started; private int fingers; private boolean moved;
            Pad() { super(PanelContent.this.getContext());
                setBackgroundColor(0xff1b2937);
                setContentDescription(ImitoLanguage.label(getContext(),
                        "Second-screen trackpad: tap to click; two fingers scroll")); }
            /**
             * Resets the gesture state but keeps the last position.
             */
            void cancel() { fingers = 0; scrollY = remX = remY = 0f; moved = false; }

            @Override protected void onDraw(Canvas canvas) {
                paint.setColor(0xffa8b8c8);
                paint.setTextSize(dp(16));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(ImitoLanguage.label(getContext(), "Move pointer · two fingers scroll"),
                        getWidth() / 2f, getHeight() / 2f, paint);
            }

            /**
             * When input stops being accepted the gesture resets while events are still consumed.
             */
            @Override public boolean onTouchEvent(MotionEvent event) {
                if (!input()) { cancel(); return true; }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    cancel(); fingers = 1; x = startX = event.getX(); y = startY = event.getY();
                    started = event.getEventTime();
                } else if (action == MotionEvent.ACTION_POINTER_DOWN
                        || action == MotionEvent.ACTION_POINTER_UP) {
                    // The held finger changed, so suppress one coordinate jump from becoming motion.
                    fingers = event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0);
                    // Any change in finger count marks the gesture as moved, so a multi-finger
                    // touch never ends as a tap.
                    moved = true;
                    scrollY = 0f;
                    // If the first pointer lifts, tracking continues from pointer 1; otherwise
                    // from pointer 0.
                    int held = action == MotionEvent.ACTION_POINTER_UP
                            && event.getActionIndex() == 0 ? 1 : 0;
                    x = event.getX(held); y = event.getY(held);
                } else if (action == MotionEvent.ACTION_MOVE && fingers > 0) {
                    float currentX = event.getX(), currentY = event.getY();
                    float dx = currentX - x, dy = currentY - y; x = currentX; y = currentY;
                    if (Math.abs(currentX - startX) + Math.abs(currentY - startY) > dp(6)) moved = true;
                    if (event.getPointerCount() > 1) {
                        // Each 24 dp of accumulated vertical movement is one step with the sign
                        // inverted; 60 dp downward gives 2 steps, scroll(-2) scrolls down, and 12
                        // dp carries over.
                        scrollY += dy; int steps = (int) (scrollY / dp(24));
                        if (steps != 0) { scroll(-steps); scrollY -= steps * dp(24); }
                    } else {
                        // One scale from pad width to screen width is applied to both axes, and
                        // fractional remainders carry over so slow motion is not lost. With screen
                        // width 1920 and a 640 px pad the scale is 3; dx 0.2 gives 0.6, which
                        // rounds to 1 and leaves -0.4.
                        float scale = (float) server.screenInfo.width / Math.max(1, getWidth());
                        remX += dx * scale; remY += dy * scale;
                        int pixelX = Math.round(remX), pixelY = Math.round(remY);
                        remX -= pixelX; remY -= pixelY;
                        if (pixelX != 0 || pixelY != 0) server.injectPointerMoveDelta(pixelX, pixelY);
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // A tap must stay within 6 dp of its start and end within 350 ms; it clicks
                    // the left button under the "drag" owner.
                    if (!moved && event.getEventTime() - started < 350) {
                        server.injectPanelButton("drag", Pointer.Button.BUTTON_LEFT, true);
                        server.injectPanelButton("drag", Pointer.Button.BUTTON_LEFT, false);
                    }
                    cancel();
                } else if (action == MotionEvent.ACTION_CANCEL) cancel();
                return true;
            }
        }
    }
}
