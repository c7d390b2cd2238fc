/*
 * Exercises the game screen's input paths in a live session: the touch layer's reading of drawn
 * frames, the soft keyboard, the touch stick and camera, typed text and a game controller.
 * startSession prepares the root file system, a container and a launch intent the way the launcher
 * does, starts XServerDisplayActivity, and creates a focused 1280x720 game window whose delivered
 * events the tests inspect. Each frame reaches the touch layer twice over: frame() hands a bitmap
 * to the X server view's renderer and stores it in GameSurface.content, which the PixelCopy and
 * glReadPixels shadows read back. run() advances the main looper's clock in 100 ms steps while
 * giving background threads real time. endSession clears the shared bitmap and ends the session
 * after each test.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.widget.XServerView;
import com.caltania.wowmobile.GameFolder;
import com.caltania.wowmobile.WowContainerHelper;
import com.caltania.wowmobile.touch.WrathRTTouchView;
import com.caltania.xenvironment.RootFSInstaller;
import com.caltania.xserver.Atom;
import com.caltania.xserver.Property;
import com.caltania.xserver.Window;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.events.Event;
import com.caltania.xserver.events.InputDeviceEvent;
import com.caltania.winhandler.WinHandler;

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
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The game screen's input jobs, in a session started from the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLinuxFiles.class, GameSurface.Copy.class, GameSurface.Gl.class}, qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenInputTest {
    // Holds the copied native libraries and the client folder for one test.
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private XServerDisplayActivity activity;
    private Window game;
    // Counts world frames; each new value changes the marker's heartbeat cells, so every frame
    // reads as fresh game state.
    private int heartbeat;

    // Same preparation as the launcher path, but the installer's result is not checked, only that
    // it finished.
    @Before
    public void startSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100);
        ShadowProcess.setUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
        File nativeDir = temp.newFolder("native");
        for (File library : new File("target/runtime-native").listFiles())
            Files.copy(library.toPath(), new File(nativeDir, library.getName()).toPath());
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        AtomicBoolean done = new AtomicBoolean();
        RootFSInstaller.prepareSilently(Robolectric.buildActivity(Activity.class).get(), (read, total) -> { },
                success -> done.set(true));
        await(done::get);
        File client = temp.newFolder("client");
        Files.write(new File(client, "Wow.exe").toPath(), "stand-in game executable\n".getBytes(StandardCharsets.US_ASCII));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wow_game_folder", client.getPath()).commit();
        WowContainerHelper helper = new WowContainerHelper(app);
        Container[] container = new Container[1];
        helper.ensureContainerAsync(new GameFolder(client), created -> container[0] = created);
        await(() -> container[0] != null);
        // The display mode extra fixes the game at 1280x720, matching the mdpi 1280dp x 720dp
        // screen, so view, screen and marker coordinates are the same pixels.
        Intent intent = helper.createLaunchIntent(container[0], helper.ensureShortcut(container[0], new GameFolder(client)))
                .putExtra("imito_classic_display_mode", "1280x720");
        ActivityController<XServerDisplayActivity> controller =
                Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup();
        // Gives the activity window focus, as on a device, before any input is sent.
        controller.windowFocusChanged(true);
        activity = controller.get();
        // The game's window takes the X focus and selects key, button and motion events.
        game = activity.xServer.windowManager.createWindow(2, activity.xServer.windowManager.rootWindow, 0, 0, 1280, 720);
        // WM_CLASS holds the instance and class names, each NUL-terminated, in 8-bit format, so
        // the session sees a window of class wow.exe.
        activity.xServer.windowManager.changeProperty(game, new Property(Atom.WM_CLASS, Atom.intern("STRING"), 8,
                "wow.exe\0wow.exe\0".getBytes(StandardCharsets.US_ASCII)));
        // Core X event masks: KeyPress 1, KeyRelease 2, ButtonPress 4, ButtonRelease 8 and
        // PointerMotion 64.
        game.setEventMask(1 | 2 | 4 | 8 | 64);
        activity.xServer.windowManager.mapWindow(game);
        // With focus on the game window, key events go to it rather than to the root.
        activity.xServer.windowManager.setFocus(game, com.caltania.xserver.WindowManager.FocusRevertTo.PARENT);
        idle();
    }

    @After
    public void endSession() throws Exception {
        // GameSurface.content is static, so clearing it keeps one test's screen out of the next.
        GameSurface.content = null;
        // activity stays null when startSession failed before building it.
        if (activity == null) return;
        activity.endSession(-1, false);
        await(activity::isFinishing);
    }

    /** A marker row decodes into a world state; a login screen's user name box is tapped into a text keyboard. */
    @Test
    public void frames() throws Exception {
        // At mdpi one dp is one pixel, so the touch view covers the whole 1280x720 screen.
        assertEquals(1280, activity.touchView.getWidth());
        assertEquals(720, activity.touchView.getHeight());
        enterWorld();
        assertTrue(activity.touchView.isPlayMode());
        assertTrue(activity.touchView.secondaryTargetsReady());

        // The login probe confirms the screen over two probes; a tap on the user name box then opens its editor.
        frame(loginScreen());
        // Each round gives the probes 200 ms and then taps inside the first edit box: x 640 lies
        // within 550..735, and y 377 lies between its lines at rows 365 and 388. There are at most
        // 15 rounds before the assert below.
        for (int i = 0; i < 15 && activity.touchView.getTextField() != WrathRTTouchView.TextField.USERNAME; i++) {
            run(200);
            tap(640, 377);
        }
        assertEquals(WrathRTTouchView.TextField.USERNAME, activity.touchView.getTextField());
        EditorInfo info = new EditorInfo();
        activity.touchView.onCreateInputConnection(info);
        // Visible-password text without suggestions, so the keyboard offers no corrections; the
        // action key is Next.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_NEXT, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    /** Without fresh game state the keyboard button shows, and a tap on it opens the keyboard. */
    @Test
    public void button() throws Exception {
        // 400 ms with no frame drawn, so the touch layer holds no fresh game state.
        run(400);
        assertEquals(View.VISIBLE, activity.keyboardButton.getVisibility());
        assertTrue(activity.keyboardButton.performClick());
        idle();
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // Once a world state is decoded, the button hides.
        enterWorld();
        assertEquals(View.GONE, activity.keyboardButton.getVisibility());
    }

    /** A stick drag moves, a second finger turns the camera through WinHandler, and a tap clicks. */
    @Test
    public void touch() throws Exception {
        enterWorld();
        WinHandler winHandler = activity.xServer.getWinHandler();
        winHandler.setReady(true);
        // One down time shared by every event of this gesture.
        long at = SystemClock.uptimeMillis();
        // The stick's point is given in 1672x941 units and scaled to the 1280x720 view: 243
        // becomes about 186.0 and 704.4 about 539.0.
        float stickX = 243f * 1280 / 1672, stickY = 704.4f * 720 / 941;
        touch(at, MotionEvent.ACTION_DOWN, stickX, stickY);
        // Dragging 70 px up from the stick's point holds W.
        touch(at, MotionEvent.ACTION_MOVE, stickX, stickY - 70);
        assertTrue(activity.xServer.keyboard.isKeyPressed(XKeycode.KEY_W.id));
        // Pointer index 1 goes down as a second finger at (900, 300) while the first finger stays
        // on the stick.
        touch(at, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), stickX, stickY - 70, 900, 300);
        touch(at, MotionEvent.ACTION_MOVE, stickX, stickY - 70, 960, 320);
        touch(at, MotionEvent.ACTION_MOVE, stickX, stickY - 70, 1000, 330);
        // Commands may reach WinHandler later than the touch events that caused them, so the test
        // waits for at least two.
        await(() -> winHandler.getSentCommands().size() >= 2);
        touch(at, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), stickX, stickY - 70, 1000, 330);
        touch(at, MotionEvent.ACTION_UP, stickX, stickY - 70);
        // Lifting the stick finger releases W.
        assertFalse(activity.xServer.keyboard.isKeyPressed(XKeycode.KEY_W.id));
        await(() -> winHandler.getSentCommands().size() >= 3);
        List<int[]> commands = winHandler.getSentCommands();
        // Only the kind codes are checked: 8 first, then 1 with a positive second value, and 16
        // last.
        assertEquals(8, commands.get(0)[0]);
        assertEquals(1, commands.get(1)[0]);
        assertTrue(commands.get(1)[1] > 0);
        assertEquals(16, commands.get(commands.size() - 1)[0]);

        // Index of the first event the tap can add, so earlier deliveries are skipped.
        int mark = game.getDeliveredEvents().size();
        // A tap where the camera finger was, now that no finger is down.
        tap(900, 300);
        List<Integer> buttons = new ArrayList<>();
        for (InputDeviceEvent event : events(mark))
            if (event.code == InputDeviceEvent.BUTTON_PRESS || event.code == InputDeviceEvent.BUTTON_RELEASE) buttons.add((int) event.code);
        // Exactly one press then one release: a single click.
        assertEquals(List.of(InputDeviceEvent.BUTTON_PRESS, InputDeviceEvent.BUTTON_RELEASE), buttons);
    }

    /** Text typed through the input connection reaches the game as X keys; Unicode uses the spare keycodes. */
    @Test
    public void typing() {
        // commitText delivers a, é and Ж in one call.
        InputConnection connection = activity.touchView.onCreateInputConnection(new EditorInfo());
        connection.commitText("a\u00e9\u0416", 1);
        XKeycode[] spare = XKeycode.getCustomKeys();
        // Characters that are not on the keyboard get keysyms on the spare keycodes in order: é
        // has the Latin-1 keysym 0xe9, and Ж the Unicode keysym 0x1000000 + 0x416.
        assertTrue(activity.xServer.keyboard.hasKeysym(spare[0].id, 0xe9));
        assertTrue(activity.xServer.keyboard.hasKeysym(spare[1].id, 0x1000416));
        List<Integer> pressed = new ArrayList<>();
        // events(0) takes every input event delivered since the window was created.
        for (InputDeviceEvent event : events(0)) if (event.code == InputDeviceEvent.KEY_PRESS) pressed.add(event.detail);
        // a uses its own key; detail is an int, so the byte ids of the spare keys are masked to
        // read them unsigned.
        assertEquals(List.of((int) XKeycode.KEY_A.id, spare[0].id & 0xff, spare[1].id & 0xff), pressed);
    }

    /** A game controller's button and stick reach the game as the default layout maps them (A pulses F1, up holds W). */
    @Test
    public void gamepad() throws Exception {
        enterWorld();
        // Device 7 reports both gamepad and joystick sources, with X and Y axes from -1 to 1 and a
        // flat zone of 0.1.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setVendorId(0x45e).setProductId(0x2ea)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f).build();
        int mark = game.getDeliveredEvents().size();
        long at = SystemClock.uptimeMillis();
        // The event carries device id 7 and the gamepad source; fromPad attaches the InputDevice
        // so that getDevice() finds it.
        assertTrue(activity.dispatchKeyEvent(fromPad(new KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD), pad)));
        assertTrue(activity.dispatchKeyEvent(fromPad(new KeyEvent(at, at, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD), pad)));
        List<Integer> f1 = new ArrayList<>();
        for (InputDeviceEvent event : events(mark)) if (event.detail == XKeycode.KEY_F1.id) f1.add((int) event.code);
        assertEquals(List.of(InputDeviceEvent.KEY_PRESS, InputDeviceEvent.KEY_RELEASE), f1);

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        // Android's Y axis grows downward, so -1 is the stick pushed fully up.
        stick.setAxisValue(MotionEvent.AXIS_Y, -1f);
        // A single-pointer move from device 7 with the joystick source, sent as a generic motion
        // event.
        assertTrue(activity.dispatchGenericMotionEvent(fromPad(MotionEvent.obtain(at, at, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{stick}, 0, 0, 1f, 1f, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0), pad)));
        assertTrue(activity.xServer.keyboard.isKeyPressed(XKeycode.KEY_W.id));
    }

    // ---- Frames ----

    /** Frames with a changing heartbeat until the touch layer holds a fresh world state. */
    private void enterWorld() throws Exception {
        // Up to 20 frames, each with a new heartbeat and 300 ms for it to be read back.
        for (int i = 0; i < 20 && !activity.touchView.secondaryTargetsReady(); i++) {
            frame(worldScreen(++heartbeat));
            run(300);
        }
        assertTrue("no world state decoded", activity.touchView.secondaryTargetsReady());
    }

    /**
     * Base packet 5, 6, kind 1, flags (world) 1, 0, 0, heartbeat low and high, XOR from 5; then a
     * layout header (kind 1: touch scale 100, bank 1, no settings, revision 0, XOR from 3).
     */
    private static Bitmap worldScreen(int heartbeat) {
        // The heartbeat is split into two 3-bit cells, so it repeats every 64 frames; heartbeat 9
        // gives low 1 and high 1.
        int low = heartbeat & 7, high = (heartbeat >> 3) & 7;
        // Each packet ends with its XOR cell. For heartbeat 9 the base packet's cell is 5^1^1^1^1
        // = 5, and the layout header's is 3^1^4^4^1^1 = 2. Every symbol is 0..7 so that it fits
        // three colour bits.
        int[] cells = {5, 6, 1, 1, 0, 0, low, high, 5 ^ 1 ^ 1 ^ low ^ high, 1, 4, 4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3 ^ 1 ^ 4 ^ 4 ^ 1 ^ 1};
        Bitmap screen = screen(0xff102030);
        // Cell k spans x from k*10240/1672 to (k+1)*10240/1672 in rows 710..719, about 6 px wide:
        // cell 1 starts at x 6, and cell 2 at x 12.
        for (int cell = 0; cell < cells.length; cell++) {
            int symbol = cells[cell];
            // Bits 1, 2 and 4 of the symbol switch on red, green and blue, so 5 gives 0xffff00ff
            // and 0 gives black.
            fill(screen, cell * 1280 * 8 / 1672, 710, (cell + 1) * 1280 * 8 / 1672, 720, 0xff000000
                    | ((symbol & 1) != 0 ? 0xff0000 : 0) | ((symbol & 2) != 0 ? 0xff00 : 0) | ((symbol & 4) != 0 ? 0xff : 0));
        }
        // The 23 cells end at x 140; the rest of the row is black.
        fill(screen, cells.length * 1280 * 8 / 1672, 710, 1280, 720, 0xff000000);
        return screen;
    }

    /** The stock login screen: two edit boxes framed by grey lines, no marker row. */
    private static Bitmap loginScreen() {
        Bitmap screen = screen(0xff080808);
        // Four 2-px grey lines across x 550..735: rows 365 and 388 frame the first box, and 430
        // and 453 the second.
        for (int line : new int[]{365, 388, 430, 453}) fill(screen, 550, line, 735, line + 2, 0xffb0b0b0);
        return screen;
    }

    private static Bitmap screen(int color) {
        Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        fill(screen, 0, 0, 1280, 720, color);
        return screen;
    }

    // Fills with the right and bottom edges exclusive, copying one prepared row into each line of
    // the rectangle.
    private static void fill(Bitmap screen, int left, int top, int right, int bottom, int color) {
        int[] row = new int[right - left];
        java.util.Arrays.fill(row, color);
        for (int y = top; y < bottom; y++) screen.setPixels(row, 0, row.length, left, y, row.length, 1);
    }

    private void frame(Bitmap screen) {
        // Set first, so that PixelCopy and glReadPixels, which read this field, see the same frame
        // the renderer got.
        GameSurface.content = screen;
        // The X server view lies under the touch view in the game surface.
        ((XServerView) ((ViewGroup) activity.touchView.getParent()).getChildAt(0)).getRenderer().drawScreen(screen);
    }

    // ---- Input ----

    private void touch(long downAt, int action, float... xy) {
        // xy holds one x, y pair per pointer; pointer i gets id i and the finger tool type.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event of a gesture shares downAt, while its event time is the current uptime.
        activity.touchView.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    /** Robolectric's input events answer getDevice() only with a device set on them. */
    private static <T extends android.view.InputEvent> T fromPad(T event, InputDevice pad) {
        ((org.robolectric.shadows.ShadowInputEvent) org.robolectric.shadow.api.Shadow.extract(event)).setDevice(pad);
        return event;
    }

    /** The key and button events the game window received from the mark on. */
    private List<InputDeviceEvent> events(int mark) {
        List<InputDeviceEvent> events = new ArrayList<>();
        List<Event> delivered = game.getDeliveredEvents();
        for (Event event : delivered.subList(mark, delivered.size()))
            if (event instanceof InputDeviceEvent) events.add((InputDeviceEvent) event);
        return events;
    }

    private void tap(float x, float y) throws Exception {
        long at = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart.
        activity.touchView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.touchView.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // ---- Time ----

    /** Lets ms of device time pass in 100 ms steps, with the renderer's and the readback's threads running. */
    private static void run(long ms) throws InterruptedException {
        // Each 100 ms step advances the main looper's clock and runs due tasks, then twice sleeps
        // 15 ms of real time for the renderer and readback threads and runs what they posted.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
            idle();
            Thread.sleep(15);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls up to 300 times, 50 ms apart, idling the main looper each turn; unlike
    // GameSessionTest's version, it does not idle once more before the final check.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}


