/*
 * Drives the second-screen feature end to end under Robolectric on a landscape phone with one
 * added display. Each test starts from a plain host activity, opens the display chooser, clicks
 * its only entry and builds the DualDisplayActivity that the click asked to launch. The tests then
 * check the canvas plan written into the client's files and its rollback, the planning and
 * geometry limits, the panel's key, pointer and typing events as one X server window receives
 * them, the HUD strip copied from rendered frames, and how closing the panel differs from closing
 * the game. openPanel keeps the panel's controller in a field so a test can drive its lifecycle
 * afterwards.
 */
package com.caltania.wowmobile.dualdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.widget.XServerView;
import com.caltania.wowmobile.WrathRTGameSessionService;
import com.caltania.wowmobile.WrathRTRenderArea;
import com.caltania.wowmobile.touch.WrathRTTextInput;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.Window;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;
import com.caltania.xserver.events.Event;
import com.caltania.xserver.events.InputDeviceEvent;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The second screen on a 2400x1080 phone with a 1240x1080 display added: chooser, plan, panel input, HUD mirror, panel close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class DualDisplayTest {
    /** The addon's docked beacon (state 2) in the top row of the HUD strip. */
    private static final int[] DOCKED = {5, 6, 3, 1, 4, 7, 2, 0, 6, 1, 5, 2, 7, 3, 0, 5};
    /**
     * Opaque fill for the whole rendered frame in hudMirror; finding it at the centre of the HUD
     * view shows the strip was copied across.
     */
    private static final int HUD_COLOR = 0xff3366cc;

    /**
     * A fresh folder for each test, holding the fake client and Wine prefix trees.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Host activity standing in for the game screen; the chooser and the panel launch are attached
     * to it.
     */
    private Activity game;
    /**
     * Id that ShadowDisplayManager gave the added display; launches and selections are checked
     * against it.
     */
    private int second;
    /**
     * Controller of the panel most recently built by openPanel, kept so closingThePanel can pause,
     * stop and destroy it.
     */
    private ActivityController<DualDisplayActivity> panel;

    @Before
    public void device() {
        // Activities get display-bound contexts as on a device, so Activity.getDisplay() answers.
        System.setProperty("robolectric.createActivityContexts", "true");
        Application app = RuntimeEnvironment.getApplication();
        // Sets imito_second_screen in the default preferences before any dual-display code runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("imito_second_screen", true).commit();
        // The stored hardware facts report 8192 for each texture, renderbuffer and viewport limit,
        // above any canvas width these tests plan.
        app.getSharedPreferences("wrathrt_hardware", 0).edit().putString("facts", "{\"maxTextureSize\":8192,"
                + "\"maxRenderbufferSize\":8192,\"maxViewportWidth\":8192,\"maxViewportHeight\":8192}").commit();
        // Declares the system feature for launching activities on secondary displays, which a
        // launch onto the added display relies on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS, true);
        // Adds a 1240x1080 display beside the default one; openPanel expects the chooser to list
        // it as "Display 1 (1240 x 1080)".
        second = ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Gives the host window focus, as a foreground activity on a device would have.
        host.windowFocusChanged(true);
        game = host.get();
    }

    @After
    public void clear() {
        // Clears the property so it does not carry over into other test classes run in the same
        // JVM.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /** The launcher's Play: the chooser opens the panel on the added display, and the game screen adopts it. */
    @Test
    public void chooser() {
        // One-slot array so the lambda can store the selection that the preparation reports.
        DualDisplayPreparation.Selection[] chosen = new DualDisplayPreparation.Selection[1];
        DualDisplayPreparation preparation = DualDisplayPreparation.start(game, selection -> chosen[0] = selection);
        // Lets the preparation show its chooser before openPanel looks for it.
        idle();
        DualDisplayActivity opened = openPanel(game);
        assertEquals(second, opened.getDisplay().getDisplayId());
        // Advances the main looper by 300 ms so that delayed work, including the report of the
        // selection, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(second, chosen[0].displayId);
        // The exact content size is not pinned; each side only has to exceed 64 px.
        assertTrue(chosen[0].contentWidth > 64 && chosen[0].contentHeight > 64);

        Intent launch = new Intent();
        // handoff writes the prepared state into the game screen's launch intent, and adopt reads
        // it back on the new activity, so that controller takes over the panel already open.
        preparation.handoff(launch);
        Activity screen = Robolectric.buildActivity(Activity.class, launch).setup().get();
        DualDisplayController controller = DualDisplayPreparation.adopt(screen, server(), () -> true, () -> { });
        controller.resume();
        controller.gameAvailable(true);
        idle();
        assertEquals(second, controller.preparedDisplay());
        // No new activity start and a panel that is not finishing show that the open panel was
        // reused, not relaunched.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(opened.isFinishing());
    }

    /** The plan: the HUD strip widens Config.wtf's main size; the canvas the game applied is rolled back. */
    @Test
    public void plan() throws Exception {
        // Minimal client tree: Config.wtf with a 1920x1080 main size, and the addon's Display.lua
        // that apply updates.
        File client = temp.newFolder("client");
        String settings = "SET gxApi \"D3D9\"\nSET gxResolution \"1920x1080\"\n";
        File config = write(new File(client, "WTF/Config.wtf"), settings);
        File display = write(new File(client, "Interface/AddOns/WoWImito/Display.lua"), "WoWImito.Display = {}\n");
        // For a 1920x1080 main size and the 1240x1080 display the plan is a 3135x1080 canvas, so
        // 3135 − 1920 leaves a 1215 px HUD strip starting at x 1920.
        DualHudCanvasSettings.Plan plan = new DualHudLaunch(game, new DualDisplayPreparation.Selection(second, 1240, 1080))
                .plan(config, DualHudCanvasSettings.Client.WRATH);
        DualHudLaunch.apply(client, plan);
        Intent intent = new Intent();
        // Round-trips the plan through an Intent to check that put and get keep the layout.
        DualHudLaunch.put(intent, plan);
        DualHudLaunch.Layout layout = DualHudLaunch.get(intent);
        assertEquals("3135x1080", layout.canvasResolution());
        // The desktop adds 64 px to each side of the canvas: 3135 + 64 = 3199 and 1080 + 64 =
        // 1144, the screen size that server() uses.
        assertEquals("3199x1144", layout.desktopResolution());
        assertTrue(read(display).contains("\nWoWImito.Display.dualCanvasWidth = 3135\n"));

        // Stands for the game having written the widened canvas back into Config.wtf.
        write(config, settings.replace("1920x1080", "3135x1080"));
        // restore puts back the 1920x1080 line; a second restore finds nothing left to undo and
        // returns false.
        assertTrue(new DualHudCanvasStore(client).restore());
        assertEquals(settings, read(config));
        assertFalse(new DualHudCanvasStore(client).restore());
    }

    /** Planning bounds: the widest canvas (4032) gives a 4096 desktop that the game side accepts, and only that. */
    @Test
    public void planAndGeometryRules() throws Exception {
        // Phone limits of 2400x1440, with every other limit at 4096.
        DualHudCanvasSettings.Limits limits = new DualHudCanvasSettings.Limits(2400, 1440, 4096, 4096, 4096, 4096);
        DualHudCanvasSettings.Plan widest = DualHudCanvasSettings.plan(DualHudCanvasSettings.Client.WRATH,
                2240, 1260, limits, true, true, 2000, 1000);
        // The 4032 canvas plus the 64 px margin lands exactly on the 4096 limit, and 1504 is the
        // 1440 height plus 64.
        assertEquals(4032, widest.canvasWidth);
        assertEquals("4096x1504", widest.desktopResolution());
        Intent intent = new Intent();
        DualHudLaunch.put(intent, widest);
        assertNotNull(DualHudLaunch.get(intent));
        File prefix = temp.newFolder("prefix");
        // Minimal LF registry with no Desktops section, so the injection has to add one.
        write(new File(prefix, "user.reg"), "WINE REGISTRY Version 2\n\n[Software\\\\Wine] 1\n\"A\"=\"b\"\n");
        DualHudDesktopMode desktop = new DualHudDesktopMode(prefix);
        assertTrue(desktop.injectResolution(widest.desktopResolution()));
        assertTrue(read(new File(prefix, "user.reg")).contains("\"Default\"=\"4096x1504\""));
        // One pixel past 4096 is refused with an IOException instead of being written.
        assertThrows(IOException.class, () -> desktop.injectResolution("4097x1504"));

        // A HUD under 300 px, or one under 15 % of the canvas, is no plan; nor is a phone narrower than the main size.
        assertNull(DualHudCanvasSettings.plan(DualHudCanvasSettings.Client.WRATH, 1920, 1080, limits, true, true, 300, 1080));
        assertNull(DualHudCanvasSettings.plan(DualHudCanvasSettings.Client.WRATH, 2400, 1080, limits, true, true, 430, 1080));
        assertNull(DualHudCanvasSettings.plan(DualHudCanvasSettings.Client.WRATH, 2560, 1080, limits, true, true, 1240, 1080));
        // The journal holds only what the planner could produce, and arming checks the main size is still there.
        assertThrows(IllegalArgumentException.class, () -> DualHudCanvasSettings.Record.fromStored(1,
                DualHudCanvasSettings.Client.WRATH, 1920, 1080, 299, "1920x1080", "2219x1080"));
        // The widest plan was made for a 2240x1260 main size, so a config that now says 1600x900
        // cannot be armed.
        assertThrows(IllegalArgumentException.class, () -> DualHudCanvasSettings.arm(
                "SET gxResolution \"1600x900\"\n", widest, true));
        // A size the user chose meanwhile survives the rollback.
        DualHudCanvasSettings.Record record = DualHudCanvasSettings.Record.fromStored(1,
                DualHudCanvasSettings.Client.WRATH, 1920, 1080, 1215, null, "3135x1080");
        assertEquals("SET gxResolution \"1600x900\"\n", DualHudCanvasSettings.restore("SET gxResolution \"1600x900\"\n", record).text);
        // With null where the other record holds "1920x1080", rolling back the applied 3135x1080
        // line removes it entirely and leaves an empty text.
        assertEquals("", DualHudCanvasSettings.restore("SET gxResolution \"3135x1080\"\n", record).text);

        // A 3135 wide area split at 1920 is the layout() geometry; a split at 1921 no longer
        // matches it.
        DualHudGeometry geometry = new DualHudGeometry(new WrathRTRenderArea(0, 0, 3135, 1080), 1920);
        assertTrue(layout().matches(geometry));
        assertFalse(layout().matches(new DualHudGeometry(new WrathRTRenderArea(0, 0, 3135, 1080), 1921)));
        // 2200 − 1920 leaves only a 280 px strip, which the constructor rejects.
        assertThrows(IllegalArgumentException.class, () -> new DualHudGeometry(new WrathRTRenderArea(0, 0, 2200, 1080), 1920));
        int[] marker = new int[DOCKED.length];
        // Builds the docked beacon cells from DOCKED through color().
        for (int i = 0; i < DOCKED.length; i++) marker[i] = color(DOCKED[i]);
        assertEquals(2, DualHudGeometry.markerState(marker));
        // Changing only the last cell drops the state from 2 to 1; a grey cell, which color()
        // never produces, drops it to 0.
        marker[15] = color(4);
        assertEquals(1, DualHudGeometry.markerState(marker));
        marker[3] = 0xff808080;
        assertEquals(0, DualHudGeometry.markerState(marker));
    }

    /** The panel's tabs: Targets sends Ctrl+Alt+Shift+1..8, the trackpad moves and clicks, the keyboard types. */
    @Test
    public void panelInput() {
        XServer server = server();
        Window window = gameWindow(server);
        gameController(server);
        DualDisplayActivity opened = openPanel(game);

        click(opened, "Targets");
        for (String target : new String[] {"Self", "Party 1", "Party 2", "Party 3", "Party 4",
                "Next enemy", "Previous enemy", "Clear target"}) click(opened, target);
        // Each of the eight targets yields eight events: Ctrl, Alt, Shift and the digit are
        // pressed in that order, then released in reverse; target i uses digit i + 1.
        List<String> keys = keys(window);
        for (int i = 0; i < 8; i++) {
            XKeycode digit = XKeycode.valueOf("KEY_" + (i + 1));
            assertEquals(Arrays.asList(down(XKeycode.KEY_CTRL_L), down(XKeycode.KEY_ALT_L), down(XKeycode.KEY_SHIFT_L),
                    down(digit), up(digit), up(XKeycode.KEY_SHIFT_L), up(XKeycode.KEY_ALT_L), up(XKeycode.KEY_CTRL_L)),
                    keys.subList(8 * i, 8 * i + 8));
        }

        click(opened, "Trackpad");
        // The trackpad surface is found by its simple class name, Pad.
        View pad = find(opened.getWindow().getDecorView(), view -> view.getClass().getSimpleName().equals("Pad"));
        int x = server.pointer.getX(), y = server.pointer.getY();
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 150, 30);
        touch(pad, MotionEvent.ACTION_UP, 200, 150, 60);
        // The pad's width maps onto the 3199 px desktop width, so a 100x50 drag moves the pointer
        // by 100 and 50 times that one scale, rounded.
        float scale = 3199f / pad.getWidth();
        assertEquals(x + Math.round(100 * scale), server.pointer.getX());
        assertEquals(y + Math.round(50 * scale), server.pointer.getY());
        // A touch that does not move and lasts 50 ms counts as a tap, giving a press and a release
        // of button 1.
        touch(pad, MotionEvent.ACTION_DOWN, 300, 300, 100);
        touch(pad, MotionEvent.ACTION_UP, 300, 300, 150);
        assertEquals(Arrays.asList("+1", "-1"), buttons(window));

        click(opened, "Keyboard");
        int typed = keys(window).size();
        // Shift stays on after q, so Enter is wrapped in Shift too; the eight events after the
        // count taken at typed cover both keys.
        click(opened, "Shift");
        click(opened, "q");
        click(opened, "Enter");
        assertEquals(Arrays.asList(down(XKeycode.KEY_SHIFT_L), down(XKeycode.KEY_Q), up(XKeycode.KEY_Q),
                up(XKeycode.KEY_SHIFT_L), down(XKeycode.KEY_SHIFT_L), down(XKeycode.KEY_ENTER), up(XKeycode.KEY_ENTER),
                up(XKeycode.KEY_SHIFT_L)), keys(window).subList(typed, typed + 8));
        click(opened, "Symbols");
        click(opened, "!");
        // '!' goes out on the first custom keycode, which the server keyboard maps to the keysym
        // for '!', with no Shift around it.
        XKeycode custom = XKeycode.getCustomKeys()[0];
        assertTrue(server.keyboard.hasKeysym(custom.id, WrathRTTextInput.xKeysym('!')));
        assertEquals(Arrays.asList(down(custom), up(custom)), keys(window).subList(typed + 8, typed + 10));
    }

    /** The HUD page shows the strip of the frame the renderer hands over, docks the HUD and crops the phone's view. */
    @Test
    public void hudMirror() {
        XServer server = server();
        Window window = gameWindow(server);
        XServerView view = new XServerView(game, server);
        DualDisplayController controller = new DualDisplayController(game, server, () -> true, () -> { });
        // configureHud links the controller to the renderer that later receives frames, and to the
        // 3135x1080 layout with its 1215 px strip.
        controller.configureHud(view.getRenderer(), layout());
        controller.resume();
        controller.gameAvailable(true);
        idle();
        DualDisplayActivity opened = openPanel(game);
        idle();
        // Opening the panel sends a press and a release of the 9 key to the game window.
        assertTrue(keys(window).containsAll(Arrays.asList(down(XKeycode.KEY_9), up(XKeycode.KEY_9))));
        DualHudView hud = (DualHudView) find(opened.getWindow().getDecorView(), item -> item instanceof DualHudView);

        // A full 3135x1080 frame in HUD_COLOR, with the 16 beacon cells placed in the docked
        // pattern inside the strip that starts at x 1920.
        Bitmap screen = Bitmap.createBitmap(3135, 1080, Bitmap.Config.ARGB_8888);
        screen.eraseColor(HUD_COLOR);
        for (int i = 0; i < DOCKED.length; i++)
            screen.setPixel(1920 + DualHudGeometry.markerX(i, 1215), DualHudGeometry.markerY(1080), color(DOCKED[i]));
        // Once the renderer has this frame, the phone's view is cropped and the panel draws the
        // strip, whose centre is HUD_COLOR.
        view.getRenderer().drawScreen(screen);
        idle();
        assertTrue(view.getRenderer().isCompanionCropped());
        Bitmap shown = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
        hud.draw(new Canvas(shown));
        assertEquals(HUD_COLOR, shown.getPixel(hud.getWidth() / 2, hud.getHeight() / 2));

        // The beacon goes stale without new frames: the panel empties and the phone shows the whole canvas.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(view.getRenderer().isCompanionCropped());
    }

    /** Closing the panel's task leaves the game and its controller running; the game's own task ends it. */
    @Test
    public void closingThePanel() {
        XServer server = server();
        DualDisplayController controller = gameController(server);
        DualDisplayActivity opened = openPanel(game);
        Intent task = opened.getIntent();
        // Pausing and stopping the panel is enough for it to finish itself; destroy then resets
        // the prepared display to -1 while the game keeps running.
        panel.pause().stop();
        idle();
        assertTrue(opened.isFinishing());
        panel.destroy();
        assertEquals(-1, controller.preparedDisplay());
        assertFalse(game.isFinishing());

        // The session service stops itself only when the removed task's intent is the game's own
        // activity, not the panel's.
        WrathRTGameSessionService service = Robolectric.buildService(WrathRTGameSessionService.class).create().get();
        service.onTaskRemoved(task);
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onTaskRemoved(new Intent(game, Activity.class));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The floating Displays button over the game reopens the chooser.
        idle();
        // After the panel closes, the game's window holds a visible DisplayReconnectButton;
        // clicking it shows the chooser again, which openPanel checks.
        View button = find(game.getWindow().getDecorView(), view -> view instanceof DisplayReconnectButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.performClick());
        assertNotNull(openPanel(game));
    }

    // ---- helpers ----

    private DualDisplayController gameController(XServer server) {
        // Both callbacks are inert and the game is reported available; after the idle, openPanel
        // expects a chooser on screen.
        DualDisplayController controller = new DualDisplayController(game, server, () -> true, () -> { });
        controller.resume();
        controller.gameAvailable(true);
        idle();
        return controller;
    }

    /**
     * Picks the added display in the latest chooser and builds the panel activity that the click
     * requested. The dialog must list that display first, labelled with its size, and the start
     * must be a startActivityForResult whose options name the added display. The intent and
     * options go to Robolectric so the panel is created on that display, and its controller is
     * kept in panel.
     */
    private DualDisplayActivity openPanel(Activity owner) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertEquals("Display 1 (1240 x 1080)", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult start = shadowOf(owner).getNextStartedActivityForResult();
        // The same intent must also head the plain started-activity queue.
        assertSame(start.intent, shadowOf(owner).getNextStartedActivity());
        assertEquals(second, ActivityOptions.fromBundle(start.options).getLaunchDisplayId());
        panel = Robolectric.buildActivity(DualDisplayActivity.class, start.intent, start.options).setup();
        panel.windowFocusChanged(true);
        idle();
        assertFalse(panel.get().isFinishing());
        return panel.get();
    }

    private static XServer server() {
        // A 3199x1144 screen, the desktop size planned for a 1920 main area plus the 1215 px strip
        // and the 64 px margins.
        return new XServer(new ScreenInfo(3199, 1144));
    }

    /** The game's window: focused, and selecting keys, buttons and motion. */
    private static Window gameWindow(XServer server) {
        // Id 2, a full-screen child of the root, mapped and focused with no revert mode.
        Window window = server.windowManager.createWindow(2, server.windowManager.rootWindow, 0, 0, 3199, 1144);
        window.setEventMask(1 | 2 | 4 | 8 | 64);
        server.windowManager.mapWindow(window);
        server.windowManager.setFocus(window, null);
        return window;
    }

    private static DualHudLaunch.Layout layout() {
        Intent intent = new Intent();
        DualHudLaunch.put(intent, DualHudCanvasSettings.plan(DualHudCanvasSettings.Client.WRATH, 1920, 1080,
                new DualHudCanvasSettings.Limits(2400, 1080, 4096, 4096, 4096, 4096), true, true, 1240, 1080));
        return DualHudLaunch.get(intent);
    }

    private static int color(int mask) {
        // Maps a 3-bit mask to an opaque colour: bit 1 turns on red, bit 2 green and bit 4 blue,
        // so 0 is black, 7 is white and 5 gives 0xffff00ff.
        return 0xff000000 | ((mask & 1) != 0 ? 0xff0000 : 0) | ((mask & 2) != 0 ? 0xff00 : 0) | ((mask & 4) != 0 ? 0xff : 0);
    }

    private static String down(XKeycode key) {
        // A press as "+" and the low byte of the key's id, the same form in which events() reports
        // delivered press details.
        return "+" + (key.id & 0xff);
    }

    private static String up(XKeycode key) {
        return "-" + (key.id & 0xff);
    }

    private static List<String> keys(Window window) {
        return events(window, InputDeviceEvent.KEY_PRESS, InputDeviceEvent.KEY_RELEASE);
    }

    private static List<String> buttons(Window window) {
        return events(window, InputDeviceEvent.BUTTON_PRESS, InputDeviceEvent.BUTTON_RELEASE);
    }

    /**
     * Lists a window's delivered events in order, "+detail" for the press code and "-detail" for
     * the release code, skipping every other event.
     */
    private static List<String> events(Window window, int press, int release) {
        List<String> result = new ArrayList<>();
        for (Event event : window.getDeliveredEvents()) {
            if (event.code == press) result.add("+" + ((InputDeviceEvent) event).detail);
            else if (event.code == release) result.add("-" + ((InputDeviceEvent) event).detail);
        }
        return result;
    }

    private static void click(Activity activity, String label) {
        // Clicks the first TextView whose text equals label and fails, with label as the message,
        // when no click listener handles it; then it runs the posted work.
        View button = find(activity.getWindow().getDecorView(),
                view -> view instanceof TextView && label.contentEquals(((TextView) view).getText()));
        assertTrue(label, button.performClick());
        idle();
    }

    /**
     * Depth-first, each parent before its children, returning the first match or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y, long at) {
        // The event time is the current uptime plus at; the tests use it to space the events of
        // one gesture, e.g. 50 ms between the down and up of a tap.
        long start = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(start, start + at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static File write(File file, String text) throws IOException {
        // Creates missing parent folders and replaces any existing content, written as UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        // Runs all main-looper work that is due now without moving the clock; idleFor is used
        // where time has to pass.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
