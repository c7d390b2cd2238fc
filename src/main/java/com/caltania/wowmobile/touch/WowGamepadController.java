/*
 * Turns game-controller buttons, sticks, hat and triggers, plus the same controller's touchpad or
 * mouse events, into calls on WowGamepadRouter; the router's sink callbacks are forwarded to the
 * WrathRTInputRouter sink as keys, mouse buttons, pointer moves and scrolls. Only one controller
 * is tracked at a time through deviceId, and another device takes over only on a first press or a
 * non-neutral stick, which first releases everything the previous one held. Held buttons live in
 * two bitmasks, keyMask from key events and axisMask from hat and trigger axes, and every change
 * is diffed against the old union in buttons(). Game state given to context() gates world-only
 * behaviour and hint keystrokes, and a frame callback ticks the router on each animation frame
 * while the router asks for frames.
 */
package com.caltania.wowmobile.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.caltania.inputcontrols.ExternalController;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class WowGamepadController implements InputManager.InputDeviceListener {
    private final WowGamepadRouter router;
    private final WrathRTInputRouter.Sink sink;
    private final WowControllerTouchpad touchpad;
    private final InputManager manager;
    private final boolean enabled;
    private final String labelStyle;
    private final Runnable takeTouchOwnership;
    private final View view;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the delayed post queued
     * by pointer().
     */
    private final Runnable endPadMotion = this::endTouchpadMotion;

    private Consumer<Boolean> cursorListener;
    private BooleanSupplier sessionFocus;

    private boolean consolePortCamera;
    /**
     * Latched when a camera drag starts, so the matching stop carries the same flag even if
     * consolePortCamera changes during the drag.
     */
    private boolean cameraKeyHeld;

    /**
     * Any stored value outside 0..2, such as 5 or -1, falls back to 0, so the router only ever
     * gets one of three layouts.
     */
    public static int modifierLayout(Context context) {
        int layout = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("wow_consoleport_modifiers", 0);
        return layout >= 0 && layout <= 2 ? layout : 0;
    }

    private boolean world;
    private boolean shortcutMenu;
    private boolean active;
    private boolean frameQueued;
    private boolean registered;
    /**
     * -1 means no controller is tracked.
     */
    private int deviceId = -1;
    private int profile;
    private WrathRTGameState gameState = WrathRTGameState.UNKNOWN;
    /**
     * Last profile and cursor mode sent as hint keystrokes; -1 forces the next publishHints() to
     * send again.
     */
    private int sentProfile = -1;
    private int sentMode = -1;
    /**
     * One bit per Button ordinal; their union is the full set of held buttons.
     */
    private int axisMask;
    private int keyMask;

    public WowGamepadController(Context context, View view, WrathRTInputRouter.Sink sink, Runnable takeTouchOwnership,
                                Runnable keyboard) {
        this.view = view;
        this.sink = sink;
        manager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("wow_controller_enabled", true);
        labelStyle = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("wow_controller_labels", "auto");
        this.takeTouchOwnership = takeTouchOwnership;
        router = new WowGamepadRouter(new WowGamepadRouter.Sink() {
            @Override
            public void key(com.caltania.xserver.XKeycode key, boolean down) {
                sink.key(key, down);
            }

            @Override
            public void camera(boolean on) {
                // The flag is latched on start and cleared only after the stop has been sent with
                // the latched value.
                if (on) cameraKeyHeld = consolePortCamera;
                sink.cameraDrag(on, cameraKeyHeld);
                if (!on) cameraKeyHeld = false;
            }

            @Override
            public void cameraMove(float x, float y) {
                sink.relativePointer(x, y);
            }

            @Override
            public void pointer(float x, float y) {
                sink.pointer(x, y);
            }

            @Override
            public void mouse(boolean right, boolean down) {
                sink.button(right ? WrathRTInputRouter.MouseButton.RIGHT : WrathRTInputRouter.MouseButton.LEFT, down);
            }

            @Override
            public void scroll(int steps) {
                // In the shortcut menu each step becomes a Ctrl+F11 chord (positive) or Ctrl+F12
                // chord (negative), capped at 20. For example, steps = -3 sends three Ctrl+F12
                // chords and steps = 50 sends twenty Ctrl+F11 chords.
                if (shortcutMenu) {
                    for (int i = 0; i < Math.min(20, Math.abs(steps)); i++)
                        chord(com.caltania.xserver.XKeycode.KEY_CTRL_L,
                                steps > 0 ? com.caltania.xserver.XKeycode.KEY_F11 : com.caltania.xserver.XKeycode.KEY_F12);
                } else sink.scroll(steps);
            }

            @Override
            public void cursor(boolean visible) {
                if (cursorListener != null) cursorListener.accept(visible);
                // A visibility change can flip router.cursorMode(), so the mode hint is
                // re-checked.
                publishHints();
            }

            @Override
            public void escape() {
                sink.menuRequested();
            }

            @Override
            public void keyboard() {
                keyboard.run();
            }

            @Override
            public void bank(boolean second) {
                chord(second ? com.caltania.xserver.XKeycode.KEY_CTRL_L : com.caltania.xserver.XKeycode.KEY_ALT_L,
                        com.caltania.xserver.XKeycode.KEY_F10);
            }

            @Override
            public void inventory() {
                // Taps F8 with right Ctrl, Shift and Alt held, through hint().
                hint(com.caltania.xserver.XKeycode.KEY_F8);
            }
        }, modifierLayout(context));
        // The touchpad drives the same router as the buttons and sticks.
        touchpad = new WowControllerTouchpad(router);
    }

    public void setSessionFocus(BooleanSupplier source) {
        sessionFocus = source;
    }

    public void sessionFocusChanged() {
        // Losing focus drops all held buttons, axes and touchpad state, so nothing stays pressed
        // in the session.
        if (!focused()) release();
    }

    private boolean focused() {
        // A supplied focus source replaces the view's window focus.
        return sessionFocus == null ? view.hasWindowFocus() : sessionFocus.getAsBoolean();
    }

    public void setCursorListener(Consumer<Boolean> listener) {
        cursorListener = listener;
    }

    public boolean wantsCursor() {
        return router.wantsCursor();
    }

    public void context(WrathRTGameState state) {
        gameState = state == null ? WrathRTGameState.UNKNOWN : state;
        // A null state never counts as world; a non-null one must also be fresh at the current
        // uptime.
        boolean nowWorld = state != null && state.world() && state.fresh(SystemClock.uptimeMillis());
        if (!nowWorld) {
            // Outside the world the hints are sent again on the next entry.
            sentMode = -1;
            sentProfile = -1;
        }
        world = nowWorld;
        shortcutMenu = nowWorld && state.has(4);
        // Outside the world all four flags go to the router as false.
        router.consolePort(world && state.has(512),
                world && state.has(1024),
                world && state.has(4096),
                world && state.has(8192));
        consolePortCamera = world && state.has(512);
        // The second argument is true outside the world, while an interface is open, or when flag
        // 4 is set.
        router.context(world, !world || state.interfaceOpen() || state.has(4));
        publishHints();
        // The new context can change whether the router needs frames, so the frame loop is started
        // or stopped here.
        scheduleFrame();
    }

    public void attach() {
        if (!enabled) return;
        // Repeated calls do nothing, and without an InputManager the listener is never registered.
        if (registered || manager == null) return;
        manager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
        registered = true;
        // Picks up a controller that was already connected before registration.
        refreshDevice();
    }

    public void detach() {
        release();
        if (registered) {
            manager.unregisterInputDeviceListener(this);
            registered = false;
        }
    }

    /**
     * Resets every held input and the frame loop; publishHints() then sends the cursor-mode hint
     * matching the released router.
     */
    public void release() {
        releaseTouchpad();
        router.release();
        active = false;
        axisMask = 0;
        keyMask = 0;
        view.removeCallbacks(frame);
        frameQueued = false;
        publishHints();
    }

    /**
     * Called when screen touch takes over. inGame needs a focused session, fresh state with flag
     * 2, no layout editing and has(300) false. The router returns a mask of buttons it keeps held,
     * both masks are cut to it, and the controller stays active only if something is retained.
     */
    public void releaseForTouch() {
        releaseTouchpad();
        boolean inGame = focused() && gameState.fresh(SystemClock.uptimeMillis())
                && gameState.has(2)
                && !gameState.layoutEditing && !gameState.has(300);
        int retained = router.releaseForTouch(inGame);
        keyMask &= retained;
        axisMask &= retained;
        active = retained != 0;
        view.removeCallbacks(frame);
        frameQueued = false;
        publishHints();
    }

    /**
     * Touch ownership is taken once per active period, before the router is activated.
     */
    private void activate() {
        if (active) return;
        takeTouchOwnership.run();
        active = true;
        router.activate();
    }

    /**
     * The tracked device is always accepted; a different one only on firstButtonDown. Switching
     * releases the old device's input, recomputes the label profile and zeroes the router's axes
     * so no stale stick value carries over.
     */
    private boolean accept(InputDevice source, boolean firstButtonDown) {
        if (!enabled || !focused() || !view.isShown() || !isController(source)) return false;
        if (deviceId == source.getId()) return true;
        if (!firstButtonDown) return false;
        release();
        deviceId = source.getId();
        profile = profile(source);
        router.axes(0, 0, 0, 0);
        publishHints();
        return true;
    }

    public static boolean isController(InputDevice d) {
        return ExternalController.isGameController(d);
    }

    /**
     * Returns false for non-controller keys, unmapped codes and other actions, so those events
     * pass on to other handlers.
     */
    public boolean key(KeyEvent e) {
        if (!ExternalController.isGameControllerKey(e)) return false;
        WowGamepadRouter.Button button = map(e.getKeyCode());
        if (button == null) return false;
        if (e.getAction() != KeyEvent.ACTION_DOWN && e.getAction() != KeyEvent.ACTION_UP) return false;
        // A cancelled ACTION_DOWN is treated as a release.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN && !e.isCanceled();
        if (!accept(e.getDevice(), down && e.getRepeatCount() == 0)) return false;
        // Auto-repeats are consumed but not re-sent, because the button is already in keyMask.
        if (e.getRepeatCount() > 0) return true;
        if (down) activate();
        int oldButtons = keyMask | axisMask;
        // Holds only while Button has at most 32 constants.
        int bit = 1 << button.ordinal();
        keyMask = down ? keyMask | bit : keyMask & ~bit;
        buttons(oldButtons, e.getEventTime());
        return true;
    }

    public boolean motion(MotionEvent e) {
        // Touchpad and mouse events from the controller are handled first; only joystick
        // ACTION_MOVE events reach the axis code.
        if (pointer(e, false)) return true;
        if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK) || e.getActionMasked() != MotionEvent.ACTION_MOVE
                || !isController(e.getDevice())) return false;
        InputDevice d = e.getDevice();
        float lx = centered(e, d, MotionEvent.AXIS_X);
        float ly = centered(e, d, MotionEvent.AXIS_Y);
        // If both Z and RZ have signed ranges (min below 0, max above 0), the right stick is read
        // from Z/RZ; otherwise it is read from RX/RY.
        boolean indirectRightAxes = centeredRange(d, MotionEvent.AXIS_Z, e.getSource())
                && centeredRange(d, MotionEvent.AXIS_RZ, e.getSource());
        float rx = centered(e, d, indirectRightAxes ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
        float ry = centered(e, d, indirectRightAxes ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Hat values past ±0.5 become d-pad bits, so a diagonal hat sets two bits.
        int mask = 0;
        if (hx < -0.5f) mask |= bit(WowGamepadRouter.Button.LEFT);
        if (hx > 0.5f) mask |= bit(WowGamepadRouter.Button.RIGHT);
        if (hy < -0.5f) mask |= bit(WowGamepadRouter.Button.UP);
        if (hy > 0.5f) mask |= bit(WowGamepadRouter.Button.DOWN);
        // Whichever of the two trigger axes reads higher wins, so a device reporting either one
        // works.
        float leftTrigger = Math.max(trigger(e, MotionEvent.AXIS_BRAKE), trigger(e, MotionEvent.AXIS_LTRIGGER));
        float rightTrigger = Math.max(trigger(e, MotionEvent.AXIS_GAS), trigger(e, MotionEvent.AXIS_RTRIGGER));
        // With the right stick on RX/RY, Z and RZ may be triggers; unsignedTrigger counts them
        // only when their range has no negative minimum.
        if (!indirectRightAxes && centeredRange(d, MotionEvent.AXIS_RX, e.getSource())
                && centeredRange(d, MotionEvent.AXIS_RY, e.getSource())) {
            leftTrigger = Math.max(leftTrigger, unsignedTrigger(e, MotionEvent.AXIS_Z));
            rightTrigger = Math.max(rightTrigger, unsignedTrigger(e, MotionEvent.AXIS_RZ));
        }
        // Another device can take over only if, after dead zones, a stick is off centre, a hat bit
        // is set, or a trigger is past the press threshold.
        if (!accept(d, lx != 0 || ly != 0 || rx != 0 || ry != 0 || mask != 0
                || leftTrigger > 0.55f || rightTrigger > 0.55f)) return false;
        // Hysteresis: a trigger presses above 0.55 and releases only at or below 0.35. A reading
        // of 0.45 keeps a held LT pressed but does not press a released one.
        float leftThreshold = (axisMask & bit(WowGamepadRouter.Button.LT)) != 0 ? 0.35f : 0.55f;
        if (leftTrigger > leftThreshold) mask |= bit(WowGamepadRouter.Button.LT);
        float rightThreshold = (axisMask & bit(WowGamepadRouter.Button.RT)) != 0 ? 0.35f : 0.55f;
        if (rightTrigger > rightThreshold) mask |= bit(WowGamepadRouter.Button.RT);
        // Stick motion activates the controller only when the router can take motion; any pressed
        // hat or trigger bit always does.
        if (((lx != 0 || ly != 0 || rx != 0 || ry != 0) && router.canTakeMotion()) || mask != 0) activate();
        int oldButtons = keyMask | axisMask;
        // Replaced wholesale, because each move event carries the full state of every axis.
        axisMask = mask;
        buttons(oldButtons, e.getEventTime());
        // Button changes reach the router before the new stick values, and the frame loop is then
        // started if the router needs it.
        router.axes(lx, ly, rx, ry);
        scheduleFrame();
        return true;
    }

    /**
     * Cancels the pending end-of-motion callback before cancelling the touchpad gesture, so a late
     * endMotion cannot follow the cancel.
     */
    public void releaseTouchpad() {
        view.removeCallbacks(endPadMotion);
        if (touchpad != null) touchpad.cancel();
    }

    private void endTouchpadMotion() {
        touchpad.endMotion();
    }

    /**
     * Accepts touchpad or mouse events only from the tracked controller or from a device with the
     * same non-zero vendor and product IDs that supports SOURCE_TOUCHPAD. focusGained makes mouse
     * moves go through the relative path.
     */
    public boolean pointer(MotionEvent e, boolean focusGained) {
        boolean absolute = e.isFromSource(InputDevice.SOURCE_TOUCHPAD);
        boolean relativeMouse = e.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        if (!absolute && !relativeMouse && !e.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        InputDevice source = e.getDevice();
        InputDevice controller = InputDevice.getDevice(deviceId);
        if (!enabled || !focused() || !view.isShown() || source == null || controller == null) return false;
        // Touchpad events may come from a separate device of the same controller; match it by vendor and product.
        boolean sameProduct = source.getId() == deviceId
                || source.getVendorId() != 0 && source.getProductId() != 0
                && source.getVendorId() == controller.getVendorId()
                && source.getProductId() == controller.getProductId();
        if (!sameProduct || !source.supportsSource(InputDevice.SOURCE_TOUCHPAD)) return false;
        int action = e.getActionMasked();
        long time = e.getEventTime();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_HOVER_EXIT) {
            releaseTouchpad();
            return true;
        }
        // A release arriving while inactive is consumed without activating, so lifting a finger
        // cannot take touch ownership.
        if (!active && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_BUTTON_RELEASE)) return true;
        activate();
        // Pointer capture routes later touchpad and mouse events to this view as captured input.
        if (!view.hasPointerCapture()) view.requestPointerCapture();
        view.removeCallbacks(endPadMotion);
        // A second finger on an absolute touchpad cancels the gesture instead of tracking either
        // finger.
        if (absolute && e.getPointerCount() != 1) {
            releaseTouchpad();
            return true;
        }
        if (e.getPointerCount() == 0) {
            releaseTouchpad();
            return true;
        }
        InputDevice.MotionRange xRange = source.getMotionRange(MotionEvent.AXIS_X, e.getSource());
        // Coordinates are scaled to 1672 units across the touchpad's X range (range + 1) or,
        // without a usable range, across the view width. For example, an X range of 0..1919 gives
        // 1672 / 1920 ≈ 0.871, so x = 960 maps to about 836.
        float scale = 1672f / (absolute && xRange != null && xRange.getRange() > 0
                ? xRange.getRange() + 1 : Math.max(1, view.getWidth()));
        float x = e.getX() * scale, y = e.getY() * scale;
        int id = e.getPointerId(0);
        // Down or move comes first, then the button state, then up, so the lift is seen after the
        // final buttons.
        if (absolute) {
            if (action == MotionEvent.ACTION_DOWN) touchpad.down(id, x, y, time);
            else if (action == MotionEvent.ACTION_MOVE) touchpad.move(id, x, y, time);
            touchpad.buttons((e.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0,
                    (e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0);
            if (action == MotionEvent.ACTION_UP) touchpad.up(id, x, y, time);
        } else {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
                // Plain mouse moves are fed as positions; relative-mouse moves, or any move right
                // after focus was gained, are fed as deltas.
                if (!relativeMouse && !focusGained) touchpad.move(id, x, y, time);
                else touchpad.relative(x, y, time);
            }
            touchpad.buttons((e.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0,
                    (e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0);
            // Each event removes the pending callback first, so endMotion runs only after a 120 ms
            // gap with no events.
            view.postDelayed(endPadMotion, 120);
        }
        return true;
    }

    /**
     * Non-modifier releases are sent first, then modifier changes, then non-modifier presses. A
     * release is thus seen under the old modifiers and a press under the new ones. A release that
     * ends the active state stops delivery.
     */
    private void buttons(int old, long time) {
        int now = axisMask | keyMask;
        for (WowGamepadRouter.Button button : WowGamepadRouter.Button.values()) {
            if (router.isModifier(button)) continue;
            int bit = bit(button);
            if ((old & bit) != 0 && (now & bit) == 0) router.button(button, false, time);
            // A release may drop controller ownership; stop delivering further buttons then.
            if (!active) return;
        }
        for (WowGamepadRouter.Button button : WowGamepadRouter.Button.values()) {
            if (!router.isModifier(button)) continue;
            int bit = bit(button);
            if (((old ^ now) & bit) != 0) router.button(button, (now & bit) != 0, time);
        }
        for (WowGamepadRouter.Button button : WowGamepadRouter.Button.values()) {
            if (router.isModifier(button)) continue;
            int bit = bit(button);
            if ((old & bit) == 0 && (now & bit) != 0) router.button(button, true, time);
            if (!active) return;
        }
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Cleared first so the scheduleFrame() call below can post the next frame.
            frameQueued = false;
            // Losing focus or hiding the view ends the loop and releases all held input.
            if (!focused() || !view.isShown()) {
                release();
                return;
            }
            router.frame(SystemClock.uptimeMillis());
            scheduleFrame();
        }
    };

    /**
     * Keeps at most one frame posted, and cancels a posted one once the router stops needing
     * frames.
     */
    private void scheduleFrame() {
        if (!frameQueued && router.needsFrames()) {
            frameQueued = true;
            view.postOnAnimation(frame);
        } else if (frameQueued && !router.needsFrames()) {
            view.removeCallbacks(frame);
            frameQueued = false;
        }
    }

    private static int bit(WowGamepadRouter.Button button) {
        return 1 << button.ordinal();
    }

    private static float unsignedTrigger(MotionEvent e, int axis) {
        InputDevice.MotionRange r = e.getDevice().getMotionRange(axis, e.getSource());
        // An axis with a negative minimum is treated as a stick, not a trigger, and reads 0.
        return r == null || r.getMin() < 0 ? 0 : trigger(e, axis);
    }

    /**
     * Normalises the value to 0..1 over the device range; for example, min 0, range 255 and value
     * 128 give about 0.502. A missing range, an empty range or a non-finite value gives 0.
     */
    private static float trigger(MotionEvent e, int axis) {
        InputDevice.MotionRange r = e.getDevice().getMotionRange(axis, e.getSource());
        if (r == null || r.getRange() <= 0) return 0;
        float value = e.getAxisValue(axis);
        return Float.isFinite(value)
                ? Math.max(0, Math.min(1, (value - r.getMin()) / r.getRange())) : 0;
    }

    /**
     * The dead zone is the device's flat value clamped to 0.15..0.80, and output is rescaled to
     * rise from 0 just past it. For example, flat 0.1 becomes 0.15, so v = 0.575 gives (0.575 -
     * 0.15) / 0.85 = 0.5; magnitudes are capped at 1.
     */
    private static float centered(MotionEvent e, InputDevice d, int axis) {
        InputDevice.MotionRange r = d.getMotionRange(axis, e.getSource());
        if (r == null) return 0;
        float v = e.getAxisValue(axis);
        if (!Float.isFinite(v)) return 0;
        float flat = Math.max(0.15f, Math.min(0.80f, r.getFlat()));
        return Math.abs(v) <= flat ? 0 : Math.signum(v) * Math.min(1, (Math.abs(v) - flat) / (1 - flat));
    }

    private static boolean centeredRange(InputDevice d, int axis, int source) {
        InputDevice.MotionRange r = d.getMotionRange(axis, source);
        return r != null && r.getMin() < 0 && r.getMax() > 0;
    }

    /**
     * Taps action while primary is held, releasing in reverse order, for example Ctrl held around
     * F10.
     */
    private void chord(com.caltania.xserver.XKeycode primary, com.caltania.xserver.XKeycode action) {
        sink.key(primary, true);
        sink.key(action, true);
        sink.key(action, false);
        sink.key(primary, false);
    }

    /**
     * Modifiers are released in reverse order of pressing so no modifier is left down.
     */
    private void hint(com.caltania.xserver.XKeycode key) {
        sink.key(com.caltania.xserver.XKeycode.KEY_CTRL_R, true);
        sink.key(com.caltania.xserver.XKeycode.KEY_SHIFT_R, true);
        sink.key(com.caltania.xserver.XKeycode.KEY_ALT_R, true);
        sink.key(key, true); sink.key(key, false);
        sink.key(com.caltania.xserver.XKeycode.KEY_ALT_R, false);
        sink.key(com.caltania.xserver.XKeycode.KEY_SHIFT_R, false);
        sink.key(com.caltania.xserver.XKeycode.KEY_CTRL_R, false);
    }

    private void publishHints() {
        // Runs only in the world; context() resets the sent values on leaving, so re-entering
        // sends both hints again.
        if (!world || router == null) return;
        if (profile != sentProfile) {
            sentProfile = profile;
            hint(WowControllerStyle.statusKey(profile));
        }
        int mode = router.cursorMode() ? 1 : 0;
        // The cursor-mode hint (F6 when the cursor is shown, F7 otherwise) is sent only for a
        // non-zero profile, and only when the mode changed.
        if (profile != 0 && mode != sentMode) {
            sentMode = mode;
            hint(mode == 1 ? com.caltania.xserver.XKeycode.KEY_F6 : com.caltania.xserver.XKeycode.KEY_F7);
        }
    }

    /**
     * Static form for use before a controller object exists; it uses the first controller found,
     * or 0 when there is none or the feature is disabled.
     */
    public static int startupProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("wow_controller_enabled", true)) return 0;
        String style = prefs.getString("wow_controller_labels", "auto");
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (isController(device)) return profile(context, device, style);
        }
        return 0;
    }

    private int profile(InputDevice device) {
        return profile(view.getContext(), device, labelStyle);
    }

    private static int profile(Context context, InputDevice device, String labelStyle) {
        // Lowercased with Locale.ROOT so the substring checks don't depend on the user's locale.
        String build = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " "
                + Build.DEVICE).toLowerCase(Locale.ROOT);
        boolean odin = build.contains("ayn") || build.contains("odin");
        int odinFlip = -1;
        if (odin || device.getName().toLowerCase(Locale.ROOT).contains("odin")) {
            // The system setting is read only when the build or device name matches, and becomes
            // -1 when it is absent or cannot be read.
            try {
                odinFlip = Settings.System.getInt(context.getContentResolver(), "flip_button_layout", -1);
            } catch (RuntimeException ignored) {
                odinFlip = -1;
            }
        }
        return WowControllerStyle.choose(labelStyle, device.getVendorId(), device.getProductId(),
                device.getName(), odin, odinFlip);
    }

    private void refreshDevice() {
        // Keeps the current device while it is still a controller; otherwise it picks the first
        // controller listed, and profile stays 0 when none is found.
        if (isController(InputDevice.getDevice(deviceId))) return;
        deviceId = -1;
        profile = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (isController(d)) {
                deviceId = id;
                profile = profile(d);
                break;
            }
        }
        publishHints();
    }

    @Override
    public void onInputDeviceAdded(int id) {
        refreshDevice();
    }

    @Override
    public void onInputDeviceChanged(int id) {
        // A changed device is released and forgotten first, so held input is dropped before the
        // rescan, which may pick it again with a fresh profile.
        if (id == deviceId) {
            release();
            deviceId = -1;
        }
        refreshDevice();
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // Removing the tracked device releases everything it held before another controller is
        // looked for.
        if (id == deviceId) {
            release();
            deviceId = -1;
        }
        refreshDevice();
    }

    private static WowGamepadRouter.Button map(int code) {
        return switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A -> WowGamepadRouter.Button.A;
            case KeyEvent.KEYCODE_BUTTON_B -> WowGamepadRouter.Button.B;
            case KeyEvent.KEYCODE_BUTTON_X -> WowGamepadRouter.Button.X;
            case KeyEvent.KEYCODE_BUTTON_Y -> WowGamepadRouter.Button.Y;
            case KeyEvent.KEYCODE_BUTTON_L1 -> WowGamepadRouter.Button.LB;
            case KeyEvent.KEYCODE_BUTTON_R1 -> WowGamepadRouter.Button.RB;
            case KeyEvent.KEYCODE_BUTTON_L2 -> WowGamepadRouter.Button.LT;
            case KeyEvent.KEYCODE_BUTTON_R2 -> WowGamepadRouter.Button.RT;
            case KeyEvent.KEYCODE_BUTTON_THUMBL -> WowGamepadRouter.Button.L3;
            case KeyEvent.KEYCODE_BUTTON_THUMBR -> WowGamepadRouter.Button.R3;
            // BACK maps to START as well; codes not listed return null, and key() then leaves the
            // event unhandled.
            case KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BACK -> WowGamepadRouter.Button.START;
            case KeyEvent.KEYCODE_BUTTON_SELECT -> WowGamepadRouter.Button.SELECT;
            case KeyEvent.KEYCODE_DPAD_UP -> WowGamepadRouter.Button.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> WowGamepadRouter.Button.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> WowGamepadRouter.Button.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> WowGamepadRouter.Button.RIGHT;
            default -> null;
        };
    }
}
