/*
 * Turns touch, gamepad and soft-keyboard input into X server key, pointer and scroll events, and
 * draws a small overlay of movement controls, a status strip and a battery gauge. Touches are
 * converted from view pixels into a fixed 1672×941 design space and handed to a
 * WrathRTInputRouter, which calls back through the Sink built in the constructor to inject X
 * events. Game-state and login-screen samples arrive from outside through acceptGameState and
 * acceptLoginScreen; they decide which text field the IME edits and when the keyboard is requested
 * or dismissed. A 200 ms watchdog keeps the router and gamepad controller ticking while the view
 * is attached and visible. Redraws happen only when the drawn movement, autorun, battery or stick
 * state differs from what onDraw last recorded.
 */
package com.caltania.wowmobile.touch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.caltania.winhandler.WinHandler;
import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.WrathRTRenderArea;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class WrathRTTouchView extends View {
    public enum TextField {GENERIC, USERNAME, PASSWORD, AUTHENTICATOR, CHARACTER_NAME, CHAT, SCRIPT_MEMORY}
    private final XServer xServer;
    private final WrathRTInputRouter router;
    private final WowGamepadController controller;
    private final RectF viewport = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed shader for the stick knob; drawStick translates the canvas to the knob centre before
     * drawing, so the gradient's offset centre stays in the same place on the knob wherever it
     * moves.
     */
    private final RadialGradient stickShader = new RadialGradient(-12f, -16f, 60f, new int[]{0xd783817a,0xd9363634,0xd9181919}, new float[]{0f,.7f,1f}, Shader.TileMode.CLAMP);
    private final WrathRTWorldEditorLease worldEditorLease = new WrathRTWorldEditorLease();
    private TextField textField = TextField.GENERIC;
    /**
     * activeTouches counts fingers currently down and gates flushEditorRequest; firstTouchId is
     * the finger whose movement decides whether a gesture is a tap, and is -1 between gestures.
     */
    private int firstTouchId = -1, activeTouches;
    /**
     * Reused buffer of pointer ids for router.synchronizePointers; onTouchEvent only ever grows
     * it, never shrinks it.
     */
    private int[] pointerIds = new int[16];
    private float touchStartX, touchStartY;
    /**
     * Timestamp of the last nonzero login-screen sample; -10 000 keeps loginFresh false until a
     * real sample arrives.
     */
    private long loginConfirmedAt = -10_000L;
    private int glueScreen;
    private final WrathRTLoginTap loginTap = new WrathRTLoginTap();
    private int loginTouchField;
    /**
     * Sub-pixel leftovers of relative camera motion, carried between relativePointer calls so slow
     * drags still add up to whole pixels.
     */
    private float relativeRemainderX, relativeRemainderY;
    private WinHandler cameraHandler;
    private Runnable menuCallback, keyboardCallback, controllerKeyboardCallback, editorBoundsCallback;
    private Consumer<WrathRTInputRouter.Mode> modeChangedListener;
    private float[] remoteEditorRect;
    private boolean multilineEditor, hadTextFocus, pendingTextFocus, touchMoved;
    /**
     * lastEditorTapAt records which explicit tap already opened an editor, so a single tap can
     * open at most one newly appeared edit box.
     */
    private long lastExplicitTapAt, lastEditorTapAt = -10_000L, editorRevision;
    private WrathRTInputConnection inputConnection;
    /**
     * Maps ASCII characters to Android key events that the X keyboard understands; codePoint uses
     * it before falling back to the rotating custom keycodes.
     */
    private final KeyCharacterMap characterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private final XKeycode[] unicodeKeys = XKeycode.getCustomKeys();
    private int unicodeSlot;
    private BooleanSupplier imeDismissCallback;
    private Runnable keyboardFallbackRefresh;
    private long lastTouchUiWorldAt = -10_000L;
    private final WrathRTGlueEditorLease glueEditorLease = new WrathRTGlueEditorLease();
    /**
     * editorGlueScreen and editorGlueField record the login screen and field the current editor
     * was opened for; tokenAbsentSamples counts consecutive login samples that were not the token
     * screen while the authenticator field is open.
     */
    private int editorGlueScreen, editorGlueField, tokenAbsentSamples;
    private int lastLoginTapField, lastLoginTapScreen;
    private boolean backConsumed, playModeAvailable;
    private float viewportOffsetY;
    private int batteryPercent = -1;
    private boolean batteryCharging, batteryRegistered;
    private float[] batteryBounds;
    private int statusStripCells;
    private final MovementGlyphs movementGlyphs;
    private final Typeface batteryTypeface = Typeface.create("serif", Typeface.NORMAL);
    private boolean expandedSpells, fourWayMovement, walkControl;
    private boolean viewportOverride;
    private float touchUiScale = 1f;
    private float[][] controlPositions;
    private boolean watchdogRunning;
    private boolean visualStateKnown, visualAutorun, visualBattery;
    private int visualMovement;
    private float visualStickX, visualStickY;
    private WrathRTRenderArea renderArea;

    /**
     * Keeps batteryPercent, batteryCharging and batteryText current from battery broadcasts and
     * repaints only when the gauge was visible or becomes visible.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percent is level scaled to 0..100 and clamped; for example level 37 with scale 50
            // gives round(74.0) = 74. A missing level or a non-positive scale yields -1, which
            // hides the gauge.
            int nextPercent = level < 0 || scale <= 0
                    ? -1
                    : Math.max(0, Math.min(100, Math.round(100f * level / scale)));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean nextCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            // Identical readings return early, so frequent broadcasts with no visible change cost
            // no redraw.
            if (nextPercent == batteryPercent && nextCharging == batteryCharging) return;
            boolean wasVisible = batteryVisible();
            batteryPercent = nextPercent;
            batteryCharging = nextCharging;
            batteryText = batteryPercent < 0 ? "" : batteryPercent + "%";
            // Visibility is checked both before and after the update so a gauge that has just
            // disappeared is also erased.
            if (wasVisible || batteryVisible()) invalidate();
        }
    };

    /**
     * Runs every 200 ms while watchdogRunning is set: advances router timers, passes the router's
     * game state to the controller, repaints if the drawn controls changed and refreshes the
     * keyboard fallback. Clearing watchdogRunning stops it at the next run even if a post is still
     * queued.
     */
    private final Runnable stateWatchdog = new Runnable() {
        @Override public void run() {
            if (!watchdogRunning) return;
            router.tick(SystemClock.uptimeMillis()); controller.context(router.getGameState());
            invalidateControlsIfChanged(); if (keyboardFallbackRefresh != null) keyboardFallbackRefresh.run();
            postDelayed(this, 200L);
        }
    };

    public WrathRTTouchView(Context context, XServer xServer) {
        // Defaults the status strip to 23 cells; acceptGameState can only widen it later.
        this(context, xServer, 23);
    }

    public WrathRTTouchView(Context context, XServer xServer, int statusStripCells) {
        super(context);
        // Every Sink callback and the initial render area read xServer, so construction fails fast
        // without one.
        if (xServer == null) throw new IllegalArgumentException("XServer is required.");
        this.statusStripCells = statusStripCells;
        movementGlyphs = new MovementGlyphs(context.getResources());
        this.xServer = xServer;
        // The render area starts as the whole X screen until setRenderArea supplies a narrower
        // one; pointer mapping and fitViewport both depend on it.
        renderArea = new WrathRTRenderArea(0, 0, xServer.screenInfo.width, xServer.screenInfo.height);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true); setFocusable(true); setFocusableInTouchMode(true);
        setContentDescription(ImitoLanguage.label(context, "WoW Imito touch controls"));

        // Sink through which the router and gamepad controller reach the X server; all
        // design-space coordinates are turned into render-area pixels here.
        WrathRTInputRouter.Sink sink = new WrathRTInputRouter.Sink() {
            @Override public long pointerWarpSerial() { return xServer.pointer.clientWarpSerial; }
            @Override public void key(XKeycode keyCode, boolean down) {
                if (down) xServer.injectKeyPress(keyCode); else xServer.injectKeyRelease(keyCode);
            }

            @Override public void tutorialAction(int action) {
                // Only actions 0..3 map to F1..F4; anything else is ignored.
                if (action < 0 || action > 3) return;
                XKeycode keyCode = action == 0 ? XKeycode.KEY_F1
                        : action == 1 ? XKeycode.KEY_F2
                        : action == 2 ? XKeycode.KEY_F3 : XKeycode.KEY_F4;
                // Checks modifier mask bits 1 and 4 so that only modifiers not already held are
                // pressed here, and only those are released afterwards, leaving any key the user
                // holds untouched.
                boolean shiftWasHeld = xServer.keyboard.getModifiersMask().isSet(1);
                boolean controlWasHeld = xServer.keyboard.getModifiersMask().isSet(4);
                if (!controlWasHeld) xServer.injectKeyPress(XKeycode.KEY_CTRL_L);
                if (!shiftWasHeld) xServer.injectKeyPress(XKeycode.KEY_SHIFT_L);
                // Order is modifiers down, function key down and up, then modifiers up in reverse
                // order, so the function key is always seen with both modifiers held.
                xServer.injectKeyPress(keyCode); xServer.injectKeyRelease(keyCode);
                if (!shiftWasHeld) xServer.injectKeyRelease(XKeycode.KEY_SHIFT_L);
                if (!controlWasHeld) xServer.injectKeyRelease(XKeycode.KEY_CTRL_L);
            }
            @Override public void pointer(float x, float y) {
                // Design coordinates are divided into 0..1 fractions of the 1672×941 space, and
                // the render area converts those fractions into X screen pixels.
                xServer.injectPointerMove(renderArea.pointerX(x / 1672f), renderArea.pointerY(y / 941f));
            }

            @Override public void relativePointer(float dx, float dy) {
                // Deltas are scaled from design units to render-area pixels and accumulated. For
                // example, with a render width of 1672, two moves of 0.6 give 0.6 (rounds to 1,
                // leaving -0.4) and then 0.2 (rounds to 0); nothing is lost between calls.
                relativeRemainderX += dx * renderArea.width / 1672f;
                relativeRemainderY += dy * renderArea.height / 941f;
                int ix = Math.round(relativeRemainderX);
                int iy = Math.round(relativeRemainderY);
                relativeRemainderX -= ix;
                relativeRemainderY -= iy;
                if (ix == 0 && iy == 0) return;
                // A ready WinHandler captured at drag start gets the motion directly; otherwise
                // the delta is injected as X pointer motion.
                if (cameraHandler != null) cameraHandler.cameraMove(ix, iy); else xServer.injectPointerMoveDelta(ix, iy);
            }

            @Override public void cameraDrag(boolean pressed) { cameraDrag(pressed, false); }

            @Override public void cameraDrag(boolean pressed, boolean sprintAssist) {
                // Leftovers are discarded at every press and release so motion from an earlier
                // drag cannot leak into the next one.
                relativeRemainderX = relativeRemainderY = 0;
                if (pressed) {
                    WinHandler handler = xServer.getWinHandler();
                    // The handler is captured only on press, so the matching release goes to the
                    // same handler even if readiness changes mid-drag; it is cleared after the
                    // release.
                    cameraHandler = handler == null || !handler.isReady() ? null : handler;
                }
                if (cameraHandler != null) cameraHandler.cameraDrag(pressed, sprintAssist);
                else if (sprintAssist) key(XKeycode.KEY_KP_DIVIDE, pressed);
                else button(WrathRTInputRouter.MouseButton.RIGHT, pressed);
                if (!pressed) cameraHandler = null;
            }

            @Override public void button(WrathRTInputRouter.MouseButton button, boolean down) {
                Pointer.Button xButton = button == WrathRTInputRouter.MouseButton.LEFT ? Pointer.Button.BUTTON_LEFT : Pointer.Button.BUTTON_RIGHT;
                if (down) xServer.injectPointerButtonPress(xButton); else xServer.injectPointerButtonRelease(xButton);
                // Releasing the right button ends a camera drag that was done by the mouse
                // fallback, so the leftovers are reset here as well.
                if (button == WrathRTInputRouter.MouseButton.RIGHT && !down) relativeRemainderX = relativeRemainderY = 0;
            }

            @Override public void scroll(int notches) {
                Pointer.Button xButton = notches > 0 ? Pointer.Button.BUTTON_SCROLL_UP : Pointer.Button.BUTTON_SCROLL_DOWN;
                // Positive notches scroll up; each notch is a press and release of the scroll
                // button, capped at 20 per call.
                for (int i = 0; i < Math.min(20, Math.abs(notches)); i++) {
                    xServer.injectPointerButtonPress(xButton);
                    xServer.injectPointerButtonRelease(xButton);
                }
            }

            @Override public void modeChanged(WrathRTInputRouter.Mode mode) {
                invalidate();
                if (modeChangedListener != null) modeChangedListener.accept(mode);
            }

            @Override public void keyboardRequested() { requestEditor(TextField.GENERIC); }

            @Override public void menuRequested() {
                if (menuCallback != null) menuCallback.run();
                else {
                    xServer.injectKeyPress(XKeycode.KEY_ESC);
                    xServer.injectKeyRelease(XKeycode.KEY_ESC);
                }
            }
        };
        router = new WrathRTInputRouter(sink);
        // The controller's first callback releases every router input and the touch gesture; the
        // second opens the keyboard through controllerKeyboardCallback, or through the generic
        // editor when none is set.
        controller = new WowGamepadController(context, this, sink, () -> { router.releaseAll(); resetGesture(); }, () -> { if (controllerKeyboardCallback != null) controllerKeyboardCallback.run(); else requestEditor(TextField.GENERIC); });
        // Play mode and keyboard start disabled; setPlayModeAvailable and setKeyboardCallback
        // enable them later.
        router.setPlayModeAvailable(false);
        router.setKeyboardAvailable(false);
    }

    public WrathRTInputRouter.Mode getMode() { return router.getMode(); }

    public boolean isPlayMode() { return getMode() == WrathRTInputRouter.Mode.PLAY; }

    public boolean onControllerKey(KeyEvent event) { return controller.key(event); }

    public boolean onControllerMotion(MotionEvent event) { return controller.motion(event); }

    public boolean onControllerPointer(MotionEvent event, boolean edgeSelector) {
        return controller.pointer(event, edgeSelector);
    }

    public void onControllerCaptureLost() { controller.releaseTouchpad(); }

    @Override public boolean onCapturedPointerEvent(MotionEvent event) {
        // Captured pointer events go to the controller as edge-selector input; anything it
        // declines falls back to the default handling.
        return controller.pointer(event, true) || super.onCapturedPointerEvent(event);
    }

    @Override public void onPointerCaptureChange(boolean hasCapture) {
        super.onPointerCaptureChange(hasCapture);
        if (!hasCapture && controller != null) controller.releaseTouchpad();
    }

    public boolean isControllerCursorVisible() { return controller.wantsCursor(); }

    public void setControllerCursorListener(Consumer<Boolean> listener) {
        controller.setCursorListener(listener);
    }

    public void setControllerKeyboardCallback(Runnable callback) { controllerKeyboardCallback = callback; }

    public void setMode(WrathRTInputRouter.Mode mode) { router.setMode(mode); invalidate(); }

    public void setPlayModeAvailable(boolean available) {
        // Inputs are released before availability changes so no key or button stays held in a mode
        // that may no longer exist.
        releaseAllInputs();
        playModeAvailable = available;
        router.setPlayModeAvailable(available);
        invalidate();
    }

    /**
     * The router's keyboard action is available exactly when a keyboard callback is installed.
     */
    public void setKeyboardCallback(Runnable callback) { keyboardCallback = callback; router.setKeyboardAvailable(callback != null); invalidate(); }

    public void setMenuCallback(Runnable callback) { menuCallback = callback; }

    public void setModeChangedListener(Consumer<WrathRTInputRouter.Mode> listener) { modeChangedListener = listener; }

    public void setCameraSensitivity(float multiplier) { router.setCameraSensitivity(multiplier); }

    public void setEditorBoundsCallback(Runnable callback) { editorBoundsCallback = callback; }

    public void setKeyboardFallbackRefresh(Runnable refresh) { keyboardFallbackRefresh = refresh; }

    public boolean needsKeyboardFallback() {
        // True when no fresh in-world game state has arrived for more than 3 seconds;
        // lastTouchUiWorldAt starts 10 seconds in the past, so this is true until the first one
        // arrives.
        return SystemClock.uptimeMillis() - lastTouchUiWorldAt > 3_000L;
    }

    /**
     * Applies one game-state sample: updates layout inputs and rebuilds control geometry when they
     * change, forwards the state to the router and controller, then decides whether the IME should
     * open on a game edit box, follow a new box, or close. Invalid or null samples still reach the
     * router and controller but change no stored layout or focus flags.
     */
    public void acceptGameState(WrathRTGameState state) {
        if (state != null && state.world() && state.fresh(SystemClock.uptimeMillis()))
            lastTouchUiWorldAt = SystemClock.uptimeMillis();
        float[] previousBatteryBounds = batteryBounds;
        // The strip width only grows, so a sample reporting fewer cells never shrinks it.
        if (state != null && state.valid && state.stripCells > statusStripCells) {
            statusStripCells = state.stripCells;
            invalidate();
        }
        if (state != null && state.valid
                && (fourWayMovement != state.fourWayMovement || walkControl != state.walkControl)) {
            fourWayMovement = state.fourWayMovement;
            walkControl = state.walkControl;
            invalidate();
        }
        boolean layoutChanged = state != null && state.valid
                && expandedSpells != state.expandedSpells;
        if (layoutChanged) expandedSpells = state.expandedSpells;
        // Positions are compared by reference, so any new array instance counts as a layout change
        // even if its contents are equal.
        if (state != null && state.valid && controlPositions != state.controlPositions) {
            controlPositions = state.controlPositions; layoutChanged = true; invalidate();
        }
        if (state != null && state.valid && touchUiScale != state.touchScalePercent / 100f) {
            touchUiScale = state.touchScalePercent / 100f; layoutChanged = true; invalidate();
        }
        // Geometry is rebuilt only on a layout change and only once the viewport has a width;
        // otherwise null is passed to the router.
        WrathRTControlGeometry geometry = !layoutChanged || viewport.width() <= 0 ? null
                : new WrathRTControlGeometry(viewport.width(), viewport.height(), touchUiScale, controlPositions, expandedSpells);
        // Platform touch slop in pixels is converted into design units; for example, 24 px on a
        // 1920 px wide viewport becomes 24 × 1672 / 1920 ≈ 20.9.
        if (geometry != null) router.setTouchSlop(ViewConfiguration.get(getContext()).getScaledTouchSlop() * 1672f / viewport.width());
        router.applyGameState(state, geometry, SystemClock.uptimeMillis());
        controller.context(state);
        batteryBounds = state == null ? null : state.retainBatteryBounds(batteryBounds);
        // State flag 32 marks a game edit box as active; flag 8 chooses CHAT over GENERIC below.
        boolean editorActive = state != null && state.has(32);
        // A valid sample with no active edit box ends any editor opened for a login screen.
        if (state != null && state.valid && !editorActive && editorGlueScreen != 0) {
            dismissGlueEditor();
        }
        boolean tappedNewEditor = false;
        if (state != null && state.valid) {
            boolean rectChanged = !Arrays.equals(remoteEditorRect, state.editorRect);
            boolean editorStructureChanged = multilineEditor != state.multilineEditor;
            remoteEditorRect = state.editorRect;
            multilineEditor = state.multilineEditor;
            // A new edit box that appeared shortly after an explicit tap takes the keyboard.
            tappedNewEditor = rectChanged && remoteEditorRect != null
                    && lastExplicitTapAt > lastEditorTapAt
                    && SystemClock.uptimeMillis() - lastExplicitTapAt < 1_200L;
            if (rectChanged && editorBoundsCallback != null)
                editorBoundsCallback.run();
            // When the active box changes between single-line and multiline, the editor is
            // requested again so the next input connection gets the matching input type.
            if (editorActive && hadTextFocus && editorStructureChanged)
                requestEditor(state.has(8)
                        ? TextField.CHAT : TextField.GENERIC);
        }
        // The keyboard opens when an edit box first gains focus or a new box follows a recent tap;
        // it closes when focus is lost while a CHAT or GENERIC editor is open.
        if (editorActive && (!hadTextFocus || tappedNewEditor))
            requestEditor(state.has(8) ? TextField.CHAT : TextField.GENERIC);
        else if (state != null && state.valid && hadTextFocus && !editorActive
                && (textField == TextField.CHAT || textField == TextField.GENERIC)
                && imeDismissCallback != null) {
            imeDismissCallback.getAsBoolean();
        }
        // Only valid samples update hadTextFocus, so a stale or invalid sample cannot flip focus.
        if (state != null && state.valid) hadTextFocus = editorActive;
        // When the world editor lease reports expiry, all remembered editor focus is dropped and
        // the IME is asked to close.
        if (worldEditorLease.expired(
                state != null && state.valid,
                editorActive,
                textField == TextField.CHAT || textField == TextField.GENERIC,
                SystemClock.uptimeMillis())) {
            hadTextFocus = false;
            pendingTextFocus = false;
            remoteEditorRect = null;
            multilineEditor = false;
            if (imeDismissCallback != null) imeDismissCallback.getAsBoolean();
        }
        // Battery bounds are compared by content, so an equal array kept by retainBatteryBounds
        // causes no repaint.
        if (!Arrays.equals(previousBatteryBounds, batteryBounds)) invalidate();
        invalidateControlsIfChanged();
    }

    public void acceptLoginScreen(int screen, long nowMs) {
        // Any nonzero screen is treated as a login screen; screen 0 means no login screen, and the
        // freshness timestamp is reset for it.
        if (screen != 0) router.clearUnavailableStickGuard();
        loginTap.screenChanged(screen);
        // A screen change forgets the last tapped login field, so prepareManualEditor cannot reuse
        // a field from another screen.
        if (screen != lastLoginTapScreen) {
            lastLoginTapScreen = lastLoginTapField = 0;
        }
        glueScreen = screen;
        loginConfirmedAt = screen == 0 ? -10_000L : nowMs;
        if (textField == TextField.AUTHENTICATOR) {
            // Example: with the authenticator open, screens 0, 0, 0 give counts 1, 2, 3 and the
            // third dismisses; any nonzero screen other than TOKEN dismisses at once, and a TOKEN
            // sample resets the count.
            tokenAbsentSamples = screen == WrathRTLoginProfile.Screen.TOKEN.id ? 0
                    : tokenAbsentSamples + 1;
            if ((screen != 0 && screen != WrathRTLoginProfile.Screen.TOKEN.id)
                    || tokenAbsentSamples >= 3) {
                dismissGlueEditor();
            }
        } else if (glueEditorLease.expired(screen, nowMs)) {
            dismissGlueEditor();
        }
    }

    /**
     * Ends a login-screen editor: clears its lease and pending focus, resets the field to GENERIC
     * and asks the IME to close.
     */
    private void dismissGlueEditor() {
        glueEditorLease.clear();
        pendingTextFocus = false;
        tokenAbsentSamples = 0;
        editorGlueScreen = 0;
        textField = TextField.GENERIC;
        if (imeDismissCallback != null) imeDismissCallback.getAsBoolean();
    }

    private boolean loginFresh(long nowMs) {
        // A login sample counts as fresh for 900 ms after it arrives, and a timestamp later than
        // nowMs never counts.
        return nowMs >= loginConfirmedAt && nowMs - loginConfirmedAt <= 900L;
    }

    public TextField getTextField() { return textField; }

    /**
     * Prepares the editor for a keyboard the user opened by hand: it reuses the last tapped login
     * field only if that tap was on the current screen, drops remembered game edit-box state, and
     * leaves no pending focus request behind.
     */
    public void prepareManualEditor() {
        TextField field = lastLoginTapScreen == glueScreen && lastLoginTapField != 0
                ? loginTextField(lastLoginTapField) : TextField.GENERIC;
        remoteEditorRect = null;
        multilineEditor = false;
        hadTextFocus = false;
        worldEditorLease.expired(false, false, false, SystemClock.uptimeMillis());
        prepareEditor(field);
        pendingTextFocus = false;
    }

    /**
     * Returns the on-screen rectangle of the field being edited, in view pixels. The remote box is
     * used while a game edit box has focus; CHAT, login fields and the fallback use fixed
     * fractions of the viewport.
     */
    public RectF getEditorBounds() {
        float left, top, width, height;
        if (hadTextFocus && remoteEditorRect != null
                && (textField == TextField.CHAT || textField == TextField.GENERIC)) {
            left = remoteEditorRect[0];
            top = remoteEditorRect[1];
            width = remoteEditorRect[2];
            height = remoteEditorRect[3];
        } else if (textField == TextField.CHAT) {
            // Fixed chat box in design units, 156..976 × 658..720, the same area onTouchEvent
            // tests for chat taps.
            left = 156f / 1672f;
            top = 658f / 941f;
            width = 820f / 1672f;
            height = 62f / 941f;
        } else if (textField == TextField.SCRIPT_MEMORY
                || textField == TextField.AUTHENTICATOR
                || textField == TextField.USERNAME
                || textField == TextField.PASSWORD
                || textField == TextField.CHARACTER_NAME) {
            // Maps the field to a login-profile field kind; CHARACTER_NAME uses kind 4 when the
            // touched login field was 4, otherwise 3.
            int fieldKind = textField == TextField.SCRIPT_MEMORY ? 6
                    : (textField == TextField.AUTHENTICATOR ? 5
                    : (textField == TextField.USERNAME ? 1
                    : (textField == TextField.PASSWORD ? 2
                    : (editorGlueField == 4 ? 4 : 3))));
            float[] bounds = WrathRTLoginProfile.Screen.fromId(editorGlueScreen)
                    .editorBounds(fieldKind, viewport.width() / viewport.height());
            left = bounds[0];
            top = bounds[1];
            width = bounds[2] - left;
            height = bounds[3] - top;
        } else {
            // Fallback box, 20% wide and 5% high, centred on the last touch start; clamping the
            // centre to 0.10..0.90 and 0.03..0.97 keeps it inside the viewport. For example, a
            // touch at x = 50 design units gives centre 0.10 and left edge 0.
            float x = Math.max(.10f, Math.min(.90f, touchStartX / 1672f));
            float y = Math.max(.03f, Math.min(.97f, touchStartY / 941f));
            left = x - .10f; top = y - .025f; width = .20f; height = .05f;
        }
        // Fractions are scaled by the viewport size and offset by its origin; for example, a left
        // of 0.1 on a viewport at 240 with width 1920 gives 240 + 192 = 432. The vertical offset
        // is not applied here.
        return new RectF(viewport.left + left * viewport.width(),
                viewport.top + top * viewport.height(),
                viewport.left + (left + width) * viewport.width(),
                viewport.top + (top + height) * viewport.height());
    }

    public long getEditorRevision() { return editorRevision; }

    public void finishImeComposition() { if (inputConnection != null) inputConnection.finishComposingText(); }

    public void setImeDismissCallback(BooleanSupplier callback) { imeDismissCallback = callback; }

    /**
     * The keyboard is shown only when no finger is down; otherwise the request waits until the
     * last finger lifts.
     */
    private void requestEditor(TextField field) {
        prepareEditor(field);
        pendingTextFocus = true;
        if (activeTouches == 0) flushEditorRequest();
    }

    /**
     * Records which field and login context the next input connection serves. The revision counter
     * increases on every call so observers can tell a new editor from the old one.
     */
    private void prepareEditor(TextField field) {
        tokenAbsentSamples = 0;
        boolean credentials = field == TextField.USERNAME || field == TextField.PASSWORD
                || field == TextField.CHARACTER_NAME || field == TextField.SCRIPT_MEMORY;
        // Only username, password, character-name and script-memory editors arm the lease with the
        // current login screen; other fields arm it with 0.
        glueEditorLease.arm(
                credentials ? glueScreen : 0, SystemClock.uptimeMillis());
        editorGlueScreen = glueScreen;
        editorGlueField = loginTouchField;
        finishImeComposition();
        lastEditorTapAt = lastExplicitTapAt;
        editorRevision++;
        textField = field;
    }

    /**
     * Login field 1 is username, 2 password, 5 authenticator and 6 script memory; any other
     * nonzero field is treated as a character name.
     */
    private static TextField loginTextField(int field) {
        return field == 1 ? TextField.USERNAME : field == 2 ? TextField.PASSWORD
                : field == 5 ? TextField.AUTHENTICATOR
                : field == 6 ? TextField.SCRIPT_MEMORY : TextField.CHARACTER_NAME;
    }

    private void flushEditorRequest() {
        // The pending flag is consumed once; without a keyboard callback it stays set for a later
        // flush.
        if (!pendingTextFocus || keyboardCallback == null) return;
        pendingTextFocus = false;
        // Held interface inputs are released before the keyboard appears, so nothing stays pressed
        // under it.
        releaseInterfaceInputs();
        keyboardCallback.run();
    }

    /**
     * Builds IME attributes from the current field. The assignments override each other in order:
     * a text default, then numeric types for authenticator and script memory, then multiline for a
     * multiline generic box.
     */
    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = (textField == TextField.PASSWORD
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (textField == TextField.AUTHENTICATOR)
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        else if (textField == TextField.SCRIPT_MEMORY)
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        if (multilineEditor && textField == TextField.GENERIC)
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Username offers Next, which onImeAction turns into a jump to the password field; every
        // other field offers Done.
        outAttrs.imeOptions = (textField == TextField.USERNAME
                ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        if (multilineEditor && textField == TextField.GENERIC)
            outAttrs.imeOptions = (outAttrs.imeOptions & ~EditorInfo.IME_MASK_ACTION)
                    | EditorInfo.IME_ACTION_NONE;
        // Unknown selection, since the text lives in the game rather than in this view.
        outAttrs.initialSelStart = outAttrs.initialSelEnd = -1;
        // Any earlier connection is closed before a new one is created, so only one connection is
        // live at a time.
        if (inputConnection != null) inputConnection.closeConnection();
        return inputConnection = new WrathRTInputConnection(this);
    }

    WrathRTTextInput.Sink getTextInputSink() {
        return new WrathRTTextInput.Sink() {
            // Newline and tab become Enter and Tab key taps; other control characters and DEL are
            // dropped.
            @Override public void codePoint(int codePoint) {
                if (codePoint == '\n' || codePoint == '\r') sendImeKey(KeyEvent.KEYCODE_ENTER);
                else if (codePoint == '\t') sendImeKey(KeyEvent.KEYCODE_TAB);
                else if (codePoint < 32 || codePoint == 127) {
                    // Other control characters are dropped.
                }
                else {
                    // ASCII characters go through the virtual keyboard map; non-ASCII characters,
                    // or ASCII with no mapping, fall through to the custom keycodes.
                    KeyEvent[] events = codePoint < 128
                            ? characterMap.getEvents(Character.toChars(codePoint)) : null;
                    if (events == null) {
                        int keysym = WrathRTTextInput.xKeysym(codePoint);
                        XKeycode keyCode = null;
                        // A custom keycode that already carries the keysym is reused; otherwise
                        // the next slot is taken round-robin, so the mapping lasts until that slot
                        // comes round again.
                        for (XKeycode candidate : unicodeKeys)
                            if (xServer.keyboard.hasKeysym(candidate.id, keysym)) {
                                keyCode = candidate;
                                break;
                            }
                        if (keyCode == null)
                            keyCode = unicodeKeys[
                                    unicodeSlot++ % unicodeKeys.length];
                        xServer.injectKeyPress(keyCode, keysym);
                        xServer.injectKeyRelease(keyCode);
                    } else for (KeyEvent event : events) xServer.keyboard.onKeyEvent(event);
                }
            }

            @Override public void backspace() { sendImeKey(KeyEvent.KEYCODE_DEL); }

            @Override public void deleteForward() { sendImeKey(KeyEvent.KEYCODE_FORWARD_DEL); }
        };
    }

    void sendImeKey(int keyCode) {
        sendImeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        sendImeKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    boolean sendImeKeyEvent(KeyEvent event) {
        // Back never reaches the X server; a non-cancelled Back release asks the IME to close, and
        // both the press and the release report as handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && imeDismissCallback != null)
                imeDismissCallback.getAsBoolean();
            return true;
        }
        return xServer.keyboard.onKeyEvent(event);
    }

    void onImeEnterKey() {
        // In a multiline generic box, Enter inserts a line break instead of finishing the edit.
        if (textField == TextField.GENERIC && multilineEditor) return;
        onImeAction(EditorInfo.IME_ACTION_DONE);
    }

    void onImeAction(int action) {
        // Next from the username field records a tap on login field 2 of the current screen and
        // moves the editor to the password field; any other action closes the IME.
        if (action == EditorInfo.IME_ACTION_NEXT && textField == TextField.USERNAME) {
            loginTouchField = 2;
            lastLoginTapScreen = glueScreen;
            lastLoginTapField = 2;
            requestEditor(TextField.PASSWORD);
        } else if (imeDismissCallback != null) imeDismissCallback.getAsBoolean();
    }

    /**
     * The decision is taken on the first Back press: if the IME close callback reports it handled,
     * that press, its repeats and the matching release are all consumed, and the release resets
     * the flag.
     */
    public boolean consumeImeBack(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || imeDismissCallback == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            backConsumed = imeDismissCallback.getAsBoolean();
        if (!backConsumed) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) backConsumed = false;
        return true;
    }

    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // From API 33 Back is not intercepted before the IME here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return super.onKeyPreIme(keyCode, event);
        return consumeImeBack(event) || super.onKeyPreIme(keyCode, event);
    }

    public boolean dismissGamePopup() {
        return router.dismissPopup();
    }

    public void setRenderArea(WrathRTRenderArea nextRenderArea) {
        // An identical render area leaves held inputs and the viewport untouched.
        if (nextRenderArea.sameBounds(renderArea)) return;
        releaseAllInputs();
        renderArea = nextRenderArea;
        if (!viewportOverride) fitViewport();
    }

    public void setViewport(RectF nextViewport) {
        if (nextViewport == null || nextViewport.width() <= 0 || nextViewport.height() <= 0
                || !Float.isFinite(nextViewport.left) || !Float.isFinite(nextViewport.top)
                || !Float.isFinite(nextViewport.right) || !Float.isFinite(nextViewport.bottom))
            throw new IllegalArgumentException("A finite, non-empty viewport is required.");
        // The first explicit viewport counts as a change even when its rectangle equals the fitted
        // one, because control ownership moves from the fitted viewport to the override.
        boolean geometryChanged = !viewport.equals(nextViewport) || !viewportOverride;
        if (geometryChanged) releaseInterfaceInputs();
        viewportOverride = true;
        viewport.set(nextViewport);
        updateSlop();
        invalidate();
    }

    public void clearViewportOverride() {
        // Returns viewport control to fitViewport, which recentres the render area in the view.
        releaseInterfaceInputs();
        viewportOverride = false;
        fitViewport();
    }

    public void setViewportOffsetY(float offset) {
        if (!Float.isFinite(offset)) return;
        // Held inputs are released only when the vertical offset actually changes.
        if (offset != viewportOffsetY) releaseInterfaceInputs();
        viewportOffsetY = offset;
        invalidate();
    }

    public RectF getViewport() {
        // Returns a copy shifted by the vertical offset; the stored viewport stays unshifted.
        RectF vertical = new RectF(viewport);
        vertical.offset(0f, viewportOffsetY);
        return vertical;
    }

    public void releaseAllInputs() {
        router.releaseAll();
        if (controller != null) controller.release();
        resetGesture();
    }

    /**
     * Secondary targets need fresh in-world state with no active edit box (flag 32) and no layout
     * editing.
     */
    public boolean secondaryTargetsReady() {
        WrathRTGameState state = router.getGameState();
        return state.fresh(SystemClock.uptimeMillis()) && state.world()
                && !state.has(32)
                && !state.layoutEditing;
    }

    /**
     * Lighter than releaseAllInputs: the router releases only what interface changes require,
     * while the controller and the gesture are still fully reset.
     */
    private void releaseInterfaceInputs() {
        router.releaseForInterface();
        if (controller != null) controller.release();
        resetGesture();
    }

    private void resetGesture() {
        // Clears gesture tracking, including any queued keyboard request, so an editor request
        // made mid-gesture is dropped.
        loginTap.cancel();
        activeTouches = 0;
        firstTouchId = -1;
        pendingTextFocus = false;
        relativeRemainderX = relativeRemainderY = 0;
        invalidateControlsIfChanged();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        releaseAllInputs();
        if (!viewportOverride) fitViewport();
    }

    /**
     * Fits the render area into the view, keeping its aspect ratio and centring it. Example: a
     * 1280×720 area in a 2400×1080 view gives scale min(1.875, 1.5) = 1.5, size 1920×1080 and left
     * 240.
     */
    private void fitViewport() {
        if (getWidth() <= 0 || getHeight() <= 0 || renderArea.width <= 0
                || renderArea.height <= 0) return;
        float scale = Math.min(getWidth() / (float) renderArea.width, getHeight() / (float) renderArea.height);
        float width = (float) Math.ceil(renderArea.width * scale);
        float height = (float) Math.ceil(renderArea.height * scale);
        // Offsets are truncated to whole pixels; sizes are rounded up so the viewport covers the
        // scaled area.
        float left = (int) ((getWidth() - renderArea.width * scale) / 2f);
        float top = (int) ((getHeight() - renderArea.height * scale) / 2f);
        // Measures top from the bottom edge, so an odd leftover pixel goes above: a 1080 px area
        // in a 1081 px view gets top = 1081 - 0 - 1080 = 1.
        top = getHeight() - top - height;
        viewport.set(left, top, left + width, top + height);
        updateSlop();
        invalidate();
    }

    /**
     * Rebuilds control geometry and design-space touch slop for the current viewport; an empty
     * viewport leaves the old values in place.
     */
    private void updateSlop() {
        if (viewport.width() <= 0) return;
        router.setControlGeometry(new WrathRTControlGeometry(
                viewport.width(), viewport.height(), touchUiScale, controlPositions, expandedSpells));
        router.setTouchSlop(ViewConfiguration.get(getContext()).getScaledTouchSlop()
                * 1672f / viewport.width());
    }

    /**
     * View x to design x; with left 240 and width 1920, x = 1200 maps to 960 × 1672 / 1920 = 836.
     */
    private float designX(float x) { return (x - viewport.left) * 1672f / viewport.width(); }

    /**
     * Also removes the vertical offset, matching the shifted canvas used by onDraw.
     */
    private float designY(float y) { return (y - viewport.top - viewportOffsetY) * 941f / viewport.height(); }

    /**
     * Converts each touch event into design coordinates for the router and, on the way, tracks
     * whether the gesture is a single tap of the first finger, then uses that to pick login fields
     * or reopen game edit boxes. Mouse events and events arriving before a viewport exists are
     * left to other handlers.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        if (viewport.width() <= 0 || viewport.height() <= 0) return false;
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        long eventTime = event.getEventTime();
        int pointerCount = event.getPointerCount();
        if (pointerIds.length < pointerCount) pointerIds = new int[pointerCount];
        for (int i = 0; i < pointerCount; i++) pointerIds[i] = event.getPointerId(i);
        // The router aligns its contacts with the ids in this event; DOWN starts fresh and CANCEL
        // releases everything, so both skip this.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_CANCEL) {
            router.synchronizePointers(pointerIds, pointerCount);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) {
                // A new gesture takes over from the gamepad, commits any IME composition and drops
                // stale router touches before anything else.
                controller.releaseForTouch();
                finishImeComposition();
                router.cancelTouches();
                resetGesture();
            }
            activeTouches = pointerCount;
            if (action == MotionEvent.ACTION_DOWN) {
                firstTouchId = event.getPointerId(actionIndex);
                touchStartX = designX(event.getX(actionIndex));
                touchStartY = designY(event.getY(actionIndex));
                touchMoved = false;
                lastLoginTapField = lastLoginTapScreen = 0;
                // The login field under the finger is looked up only while login data is fresh, so
                // taps shortly after leaving a login screen hit no field.
                loginTouchField = loginFresh(eventTime)
                        ? WrathRTLoginDetector.fieldAt(glueScreen, touchStartX, touchStartY, viewport.width() / viewport.height()) : 0;
                loginTap.begin(glueScreen, loginTouchField, loginConfirmedAt, eventTime);
            } else {
                // A second finger means the gesture is no longer a single tap.
                touchMoved = true; loginTap.cancel();
            }
            // Keeps parents such as scroll containers from taking over the gesture; released again
            // on the final up or on cancel.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            router.down(event.getPointerId(actionIndex), designX(event.getX(actionIndex)), designY(event.getY(actionIndex)), eventTime);
        } else if (action == MotionEvent.ACTION_MOVE) {
            activeTouches = pointerCount;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (event.getPointerId(i) == firstTouchId
                        && Math.hypot(designX(event.getX(i)) - touchStartX, designY(event.getY(i)) - touchStartY) > 16.0) touchMoved = true;
                router.moveContact(event.getPointerId(i), designX(event.getX(i)), designY(event.getY(i)), eventTime);
            }
            // Called once after all contacts are moved, so the router sees one complete movement
            // per event.
            router.finishPointerMoves();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            boolean cancelledPointer = (event.getFlags() & MotionEvent.FLAG_CANCELED) != 0;
            // A tap is an uncancelled lift of the first finger that never moved far and never had
            // company.
            boolean singleTap = !cancelledPointer && event.getPointerId(actionIndex) == firstTouchId && !touchMoved;
            if (singleTap) lastExplicitTapAt = eventTime;
            if (cancelledPointer) router.cancelPointer(event.getPointerId(actionIndex));
            else router.up(event.getPointerId(actionIndex), designX(event.getX(actionIndex)), designY(event.getY(actionIndex)), eventTime);
            // On POINTER_UP the event still lists the lifting finger, so one is subtracted.
            activeTouches = action == MotionEvent.ACTION_UP ? 0 : Math.max(0, pointerCount - 1);
            if (action == MotionEvent.ACTION_UP) router.cancelTouches();
            // Login taps take priority; otherwise a tap on the chat strip, or inside the
            // remembered game edit box, reopens the editor while an edit box has focus.
            int tappedField = loginTap.finish(glueScreen, WrathRTLoginDetector.fieldAt(
                    glueScreen, designX(event.getX(actionIndex)), designY(event.getY(actionIndex)),
                    viewport.width() / viewport.height()), eventTime, singleTap);
            if (tappedField != 0) {
                lastLoginTapScreen = glueScreen;
                lastLoginTapField = tappedField;
                requestEditor(loginTextField(tappedField));
            } else if (singleTap
                    && hadTextFocus
                    && router.getGameState().has(8)
                    && touchStartX >= 156f && touchStartX <= 976f
                    && touchStartY >= 658f
                    && touchStartY <= 720f) {
                requestEditor(TextField.CHAT);
            } else if (singleTap && hadTextFocus && remoteEditorRect != null
                    && getEditorBounds().contains(event.getX(actionIndex), event.getY(actionIndex))) {
                requestEditor(router.getGameState().has(8)
                        ? TextField.CHAT : TextField.GENERIC);
            }
            // Runs any keyboard request deferred while fingers were down.
            if (activeTouches == 0) flushEditorRequest();
            if (action == MotionEvent.ACTION_UP) {
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (!cancelledPointer) performClick();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            releaseAllInputs();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidateControlsIfChanged();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setControllerSessionFocus(BooleanSupplier resolver) { controller.setSessionFocus(resolver); }

    public void controllerSessionFocusChanged() { controller.sessionFocusChanged(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus releases every held input so nothing stays pressed in the game.
        if (!hasFocus) releaseAllInputs();
    }

    @Override protected void onDetachedFromWindow() {
        controller.detach();
        // Unregisters only when registered, so repeated detaches are harmless.
        if (batteryRegistered) { getContext().unregisterReceiver(batteryReceiver); batteryRegistered = false; }
        // Both the queued post and the flag are cleared, so the watchdog cannot run after detach.
        removeCallbacks(stateWatchdog); watchdogRunning = false;
        releaseAllInputs(); super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.attach();
        if (!batteryRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // From API 33 a non-exported receiver is required for this registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else getContext().registerReceiver(batteryReceiver, filter);
            batteryRegistered = true;
        }
        updateStateWatchdog();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // router is null while the superclass constructor runs, so visibility callbacks arriving
        // then are skipped.
        if (router != null) { if (!isShown()) releaseAllInputs(); updateStateWatchdog(); }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (router != null) { if (visibility != View.VISIBLE) releaseAllInputs(); updateStateWatchdog(); }
    }

    private void updateStateWatchdog() {
        // The watchdog runs only while attached, shown and in a visible window; it is reposted
        // only when that decision changes.
        boolean shouldRun = isAttachedToWindow() && isShown() && getWindowVisibility() == View.VISIBLE;
        if (shouldRun == watchdogRunning) return;
        watchdogRunning = shouldRun;
        removeCallbacks(stateWatchdog);
        if (shouldRun) postDelayed(stateWatchdog, 200L);
    }

    private String batteryText = "";
    /**
     * The gauge needs bounds from the game, a known percent and fresh in-world state without flag
     * 256.
     */
    private boolean batteryVisible() {
        WrathRTGameState state;
        return router != null && batteryBounds != null
                && batteryPercent >= 0 && (state = router.getGameState()).fresh(SystemClock.uptimeMillis())
                && state.world() && !state.has(256);
    }

    /**
     * Repaints only when something onDraw would draw differently from its last recorded snapshot,
     * so frequent ticks cost nothing while nothing changes.
     */
    private void invalidateControlsIfChanged() {
        int visible = visibleMovementControls();
        boolean stick = (visible & 1) != 0;
        boolean autorun = (visible & 2) != 0 && router.isAutoRunning();
        boolean battery = batteryVisible();
        float stickX = stick ? router.getStickX() : 0f;
        float stickY = stick ? router.getStickY() : 0f;
        if (!visualStateKnown || visible != visualMovement || autorun != visualAutorun
                || battery != visualBattery || stickX != visualStickX
                || stickY != visualStickY) invalidate();
    }

    // Bit 1: stick, bit 2: autorun button, bit 4: walk button.
    private int visibleMovementControls() {
        WrathRTGameState state = router.getGameState();
        // Nothing is drawn while the layout is being edited, outside the world or on stale state.
        if (state.layoutEditing || !state.world()
                || !state.fresh(SystemClock.uptimeMillis())) return 0;
        // Outside PLAY mode the controls appear only for a touch preview or when the state asks
        // for movement controls.
        if (!isPlayMode() && !state.touchPreview && !state.movementControls()) return 0;
        int visible = (state.touchPreview || state.hasControlPosition(17)) ? 1 : 0;
        visible |= (state.touchPreview || state.hasControlPosition(18)) ? 2 : 0;
        // The walk button needs both walk control and its control position; a preview alone does
        // not show it.
        return state.walkControl && state.hasControlPosition(31)
                ? visible | 4 : visible;
    }

    /**
     * Draws in design units: the canvas is moved to the shifted viewport and scaled by
     * viewport/1672 and viewport/941. The snapshot is stored afterwards for
     * invalidateControlsIfChanged.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing the known flag forces a repaint once a viewport exists.
        if (viewport.width() <= 0 || viewport.height() <= 0) { visualStateKnown = false; return; }
        int movement = visibleMovementControls();
        boolean stick = (movement & 1) != 0;
        boolean autorun = (movement & 2) != 0 && router.isAutoRunning();
        boolean battery = batteryVisible();
        float stickX = stick ? router.getStickX() : 0f;
        float stickY = stick ? router.getStickY() : 0f;
        canvas.save();
        canvas.translate(viewport.left, viewport.top + viewportOffsetY);
        canvas.scale(viewport.width() / 1672f, viewport.height() / 941f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff000000);
        // Black strip along the bottom 9 design rows, 8 units per cell plus 1; 23 cells give 185
        // units.
        canvas.drawRect(0f, 932f, statusStripCells * 8f + 1f, 941f, paint);
        if (battery) drawBattery(canvas);
        if (stick) drawStick(canvas);
        if (autorun) drawAutorun(canvas);
        if ((movement & 4) != 0) drawWalk(canvas);
        canvas.restore();
        visualStateKnown = true;
        visualMovement = movement;
        visualAutorun = autorun;
        visualBattery = battery;
        visualStickX = stickX;
        visualStickY = stickY;
    }

    private void drawBattery(Canvas canvas) {
        // Battery bounds are fractions of the design space, turned into design units here.
        float left = batteryBounds[0] * 1672f, top = batteryBounds[1] * 941f;
        float width = batteryBounds[2] * 1672f, height = batteryBounds[3] * 941f;
        // Icon size is limited by the box height and width; with height 20 and width 100 it is
        // min(13.6, 26.3) = 13.6.
        float size = Math.min(height * .68f, width / 3.8f);
        float y = top + height / 2f;
        float x = left + 2f;
        // 15% or less draws in the low colour regardless of charging.
        int color = batteryPercent <= 15 ? 0xffff6f64
                : (batteryCharging ? 0xff7bdf8a : 0xffedd7a8);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size / 12f));
        canvas.drawRoundRect(x, y - size * .33f, x + size, y + size * .33f, 2f, 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + size, y - size * .12f, x + size * 1.12f, y + size * .12f, paint);
        // The fill spans 80% of the icon width scaled by percent; 50% fills 0.4 × size.
        canvas.drawRect(x + size * .1f, y - size * .23f, x + size * (.1f + .8f * batteryPercent / 100f), y + size * .23f, paint);
        paint.setTypeface(batteryTypeface); paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        // Adding ascent and descent, then halving, centres the text's glyph box on y.
        canvas.drawText(batteryText, x + size * 1.35f, y - (paint.ascent() + paint.descent()) / 2f, paint);
        // Typeface is reset because the paint is shared with the other drawings.
        paint.setTypeface(null);
    }

    private void drawAutorun(Canvas canvas) {
        canvas.save(); scaleControl(canvas, 31.16805f, 830.01935f);
        boolean active = router.isAutoRunning();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active ? 0xec332b16 : 0xd9101212);
        canvas.drawCircle(31.16805f, 830.01935f, 26f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(active ? 0xfff0cf74 : 0xd9a28d58);
        canvas.drawCircle(31.16805f, 830.01935f, 26f, paint);
        movementGlyphs.draw(canvas, 31.16805f, 830.01935f, true);
        paint.setStyle(Paint.Style.FILL);
        // A small dot under the button marks autorun as active.
        if (active) canvas.drawCircle(31.16805f, 849.01935f, 2f, paint);
        canvas.restore();
    }

    /**
     * Moves a control from its default design centre to where the geometry places it, then scales
     * it equally on both axes. Dividing by each axis scale cancels the canvas's uneven scaling: a
     * 2000×941 viewport has scaleX 1.196 and scaleY 1.0, so x is multiplied by 1/1.196 and both
     * axes end up at 1.0.
     */
    private void scaleControl(Canvas canvas, float designCenterX, float designCenterY) {
        float scaleX = viewport.width() / 1672f;
        float scaleY = viewport.height() / 941f;
        float uniformScale = Math.min(scaleX, scaleY);
        WrathRTControlGeometry geometry = router.geometry();
        canvas.translate(
                geometry.centerX(designCenterX, designCenterY) - designCenterX,
                geometry.centerY(designCenterX, designCenterY) - designCenterY);
        float designScale = geometry.controlScale(designCenterX, designCenterY) * touchUiScale;
        canvas.scale(
                uniformScale / scaleX * designScale,
                uniformScale / scaleY * designScale,
                designCenterX, designCenterY);
    }

    /**
     * The stick's ring and knob positions are drawn in default design coordinates and moved and
     * scaled by the geometry, while the knob follows the router's stick position.
     */
    private void drawStick(Canvas canvas) {
        canvas.save();
        float normalCenterX = 243.00409f;
        float normalCenterY = 704.3653f;
        float centerX = router.geometry().stickCenterX();
        float centerY = router.geometry().stickCenterY();
        canvas.translate(
                centerX - normalCenterX,
                centerY - normalCenterY);
        canvas.scale(
                router.geometry().stickScaleX(), router.geometry().stickScaleY(),
                normalCenterX, normalCenterY);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x55201d19);
        canvas.drawCircle(normalCenterX, normalCenterY, 102f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        paint.setColor(0xb8958255);
        canvas.drawCircle(normalCenterX, normalCenterY, 100f, paint);
        paint.setColor(0x554d4536);
        canvas.drawCircle(normalCenterX, normalCenterY, 73.44f, paint);
        paint.setStyle(Paint.Style.FILL);
        float currentX = router.getStickX();
        float currentY = router.getStickY();
        // Four-way movement snaps the drawn knob onto its dominant axis; an offset of (20, 5.6)
        // from the centre is drawn at (20, 0).
        if (fourWayMovement) {
            if (Math.abs(currentX - normalCenterX) > Math.abs(currentY - normalCenterY)) {
                currentY = normalCenterY;
            } else currentX = normalCenterX;
        }
        canvas.translate(currentX, currentY);
        paint.setShader(stickShader); canvas.drawCircle(0, 0, 43f, paint);
        paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xd6bcad8c); canvas.drawCircle(0, 0, 43f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    private void drawWalk(Canvas canvas) {
        canvas.save(); scaleControl(canvas, 415.98358f, 900.54443f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xd9101212);
        canvas.drawCircle(415.98358f, 900.54443f, 30f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xd9a28d58);
        canvas.drawCircle(415.98358f, 900.54443f, 30f, paint);
        movementGlyphs.draw(canvas, 415.98358f, 900.54443f, false);
        canvas.restore();
    }

    /**
     * Reports this view as a text editor so the IME can open on it and query
     * onCreateInputConnection.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }
}
