/*
 * Turns raw multi-touch contacts into game mouse, key, scroll and mode events that are delivered
 * to a Sink. Each finger is recorded on down and given an Owner by hit-testing the control
 * geometry and the game state in a fixed priority order. moveContact then drives the finger while
 * it moves, and finish resolves it when it is lifted or cancelled. Shared state (key reference
 * counts, held buttons, the single mouse owner, pinch ids, tap memory and the pendingUiUntil
 * deadline) lets several fingers compete for one mouse and share keys without sending duplicate or
 * stuck events. Game-state and geometry updates recompute the Mode and release fingers whose
 * controls changed, and tick keeps expiry and deferred gestures moving.
 */
package com.caltania.wowmobile.touch;

import com.caltania.xserver.XKeycode;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WrathRTInputRouter {
    /**
     * In PLAY mode, touches drive the stick, action slots and camera. In INTERFACE mode, most
     * touches become plain mouse clicks and drags.
     */
    public enum Mode { INTERFACE, PLAY }
    public enum MouseButton { LEFT, RIGHT }

    /**
     * Receives every event the router emits. pointer takes absolute coordinates in the touch
     * space, and relativePointer takes camera deltas that are already scaled by sensitivity.
     */
    public interface Sink {
        void pointer(float x, float y);
        void relativePointer(float deltaX, float deltaY);
        void button(MouseButton button, boolean down);
        /**
         * A camera drag holds the right button by default. The two-argument form also gets the
         * cameraThroughUi flag, which the default implementation drops.
         */
        default void cameraDrag(boolean down) { button(MouseButton.RIGHT, down); }
        default void cameraDrag(boolean down, boolean throughUi) { cameraDrag(down); }
        void key(XKeycode key, boolean down);
        void scroll(int clicks);
        void modeChanged(Mode mode);
        void menuRequested();
        void keyboardRequested();
        default void tutorialAction(int kind) {}
        /**
         * Compared with a finger's stored serial to detect that the game moved the pointer.
         * Because the default always returns 0, no warp is ever detected unless a Sink overrides
         * it.
         */
        default long pointerWarpSerial() { return 0L; }
    }

    /**
     * The role a finger takes at touch-down, which decides what moveContact and finish do with it.
     * WAIT_STICK and WAIT_CAMERA mark touches that are held back until pendingUiUntil passes, and
     * IGNORE fingers emit nothing.
     */
    private enum Owner {
        IGNORE, STICK, CAMERA, INTERFACE, TRACKER, POPUP, ACTION, JUMP, TARGET,
        KEYBOARD, SYSTEM_MENU, MENU, CHAT, BANK, DISMISS, MAP_TOUCH, MAP_BUTTON, PINCH, AUTORUN,
        WALK, SHEATH, WAIT_STICK, WAIT_CAMERA
    }

    /**
     * Per-contact record keyed by pointer id. The start fields are the origin for slop distance
     * and tap timing, and keys lists exactly what this finger pressed so that finish can release
     * only those keys.
     */
    private static final class Finger {
        final int id;
        final float startX;
        final float startY;
        final long startTime;
        float x;
        float y;
        Owner owner = Owner.IGNORE;
        /**
         * Action slot index captured at down, or -1. finish fires the slot only if the finger is
         * lifted over this same slot.
         */
        int action = -1;
        /**
         * Set once the finger passes slop or is promoted to a camera drag. A dragging finger never
         * produces a tap click in finish.
         */
        boolean dragging;
        /**
         * Set by prepareTap for a second tap of the same owner. finish then clicks RIGHT instead
         * of LEFT, and beginInterface skips its immediate LEFT press.
         */
        boolean doubleTap;
        /**
         * The Sink's warp serial, captured just after beginInterface moves the pointer. A later
         * different value means the game moved the pointer while the click was held.
         */
        long warpSerial;
        /**
         * Vertical travel below one scroll step, carried between moves so that slow drags still
         * scroll once every 28 pixels.
         */
        float scrollRemainder;
        final EnumSet<XKeycode> keys = EnumSet.noneOf(XKeycode.class);

        Finger(int id, float x, float y, long time) {
            this.id = id;
            startX = x;
            this.x = x;
            startY = y;
            this.y = y;
            startTime = time;
        }
    }

    /**
     * Keys pulsed by finish, indexed by action slot. Only slots below 6 reach this table; higher
     * slots are clicked with the mouse.
     */
    private static final XKeycode[] ACTION_KEYS = new XKeycode[]{
        XKeycode.KEY_F1, XKeycode.KEY_F2, XKeycode.KEY_F3,
        XKeycode.KEY_F4, XKeycode.KEY_F5, XKeycode.KEY_F6,
        XKeycode.KEY_F7, XKeycode.KEY_F8, XKeycode.KEY_F9
    };

    private final Sink sink;
    /**
     * Live fingers by pointer id. releaseAll, releaseOwner and releaseExcept remove entries, so
     * later moves for those ids are ignored until the next down.
     */
    private final Map<Integer, Finger> fingers = new HashMap<>();
    /**
     * Number of fingers holding each key. The Sink sees a press only when a count goes from 0 to
     * 1, and a release only when it drops from 1 to 0. For example, if the stick and another
     * finger both hold W, two presses become one.
     */
    private final EnumMap<XKeycode, Integer> keyOwners = new EnumMap<>(XKeycode.class);
    /**
     * Buttons the Sink currently has down. setButton sends only changes, so repeated presses or
     * releases are filtered out.
     */
    private final EnumSet<MouseButton> heldButtons = EnumSet.noneOf(MouseButton.class);
    private Mode mode = Mode.INTERFACE;
    private WrathRTGameState state = WrathRTGameState.UNKNOWN;
    private boolean playModeAvailable;
    private boolean keyboardAvailable = true;
    /**
     * Pixels a finger may move and still count as a tap. setTouchSlop ignores values that are not
     * positive and finite.
     */
    private float slop = 12f;
    private float sensitivity = 1f;
    /**
     * Geometry used until setControlGeometry replaces it. It is built for the same 1672 by 941
     * reference space that the hit tests divide by.
     */
    private WrathRTControlGeometry controls =
        new WrathRTControlGeometry(1672f, 941f);
    /**
     * Id of the one finger allowed to move the pointer and hold mouse buttons, or -1 when the
     * mouse is free. Each branch that claims the mouse checks for -1 first.
     */
    private int mouseOwner = -1;
    /**
     * True while RIGHT is held as a camera drag, so that its release goes through cameraDrag
     * instead of button.
     */
    private boolean cameraHeld;
    private boolean cameraThroughUi;
    /**
     * Recorded into cameraThroughUi when a camera drag starts. Interface, tracker, popup, action
     * and button clicks set it, and a plain camera tap clears it.
     */
    private boolean cursorOnNativeAction;
    /**
     * Drawn knob position in reference coordinates. It starts at, and resets to, the stick centre.
     */
    private float stickX = 243.00409f;
    private float stickY = 704.3653f;
    /**
     * Pointer ids of the two pinching fingers, or -1 when no pinch is active. pinchDistance and
     * pinchRemainder carry the scroll state between moves.
     */
    private int pinchFirst = -1;
    private int pinchSecond = -1;
    private float pinchDistance;
    private float pinchRemainder;
    /**
     * A pseudo-finger with id -2 that is never placed in fingers. releaseAll empties its key set.
     */
    private final Finger autorun = new Finger(-2, 0f, 0f, 0L);
    private boolean autoRunning;
    /**
     * Memory of the last lone quick tap, used for double-tap detection. A null owner, or the
     * -10000 sentinel time set by clearTap, disables it.
     */
    private long lastTapAt = -10_000L;
    private float lastTapX;
    private float lastTapY;
    private Owner lastTapOwner;
    /**
     * While now is before pendingUiUntil, play touches on the stick and camera wait, and jump and
     * target are refused. pendingUiFlags holds the state's 0xe bits at the time of the request, so
     * that any change in them ends the wait early.
     */
    private int pendingUiFlags;
    private long pendingUiUntil;
    /**
     * Geometry and heartbeat time of the last state that showed a usable stick. They are used to
     * swallow stray touches for 2.4 seconds after the stick disappears.
     */
    private WrathRTControlGeometry lastWorldStick;
    private long lastWorldStickAt;
    public WrathRTInputRouter(Sink sink) {
        // Fails fast, because every route ends in sink calls.
        if (sink == null) throw new IllegalArgumentException("Input sink is required.");
        this.sink = sink;
    }

    public Mode getMode() { return mode; }
    public WrathRTGameState getGameState() { return state; }
    public float getStickX() { return stickX; }
    public float getStickY() { return stickY; }
    public boolean isAutoRunning() { return autoRunning; }
    /**
     * Returns the live geometry object, not a copy.
     */
    public WrathRTControlGeometry geometry() { return controls; }

    public void setTouchSlop(float pixels) {
        if (Float.isFinite(pixels) && pixels > 0f) slop = pixels;
    }

    public void setControlGeometry(WrathRTControlGeometry geometry) {
        setControlGeometry(geometry, false, false);
    }

    // Kept jump/target fingers and unchanged movement buttons survive a geometry change.
    private void setControlGeometry(WrathRTControlGeometry next, boolean jump, boolean target) {
        // When the stick's scale or centre, or the geometry origin, changes outside layout
        // editing, any held finger may now sit over the wrong control. Only kept jump or target
        // fingers and unchanged walk or autorun buttons survive. Without any of those, everything
        // is released, and autorun is kept only while the world is shown.
        if (!state.layoutEditing
            && (controls.x != next.x || controls.y != next.y
            || controls.stickScaleX() != next.stickScaleX()
            || controls.stickScaleY() != next.stickScaleY()
            || controls.stickCenterX() != next.stickCenterX()
            || controls.stickCenterY() != next.stickCenterY())) {
            boolean movement =
                hasOwner(Owner.WALK) && sameMovementButton(Owner.WALK, next)
                || hasOwner(Owner.AUTORUN) && sameMovementButton(Owner.AUTORUN, next);
            if (jump || target || movement) releaseExcept(false, jump, target, next, false);
            else releaseForInterface();
        } else if (!state.layoutEditing && controls.positions != next.positions) {
            releaseExcept(true, jump, target, next, mode == Mode.PLAY);
        }
        // Assigned only after releasing, so that sameMovementButton can still compare the old
        // positions with the new ones.
        controls = next;
    }

    public void setCameraSensitivity(float pixelsPerPixel) {
        if (Float.isFinite(pixelsPerPixel)) {
            // Clamped to the range 0.1 to 4, so a request of 6 gives 4. NaN and infinite values
            // are ignored.
            sensitivity = Math.max(0.1f, Math.min(4f, pixelsPerPixel));
        }
    }

    public void setKeyboardAvailable(boolean available) {
        keyboardAvailable = available;
    }

    public void clearUnavailableStickGuard() { lastWorldStick = null; }

    public void setPlayModeAvailable(boolean available) {
        // Released before the flag changes, so that keys held for play do not stay down in
        // interface mode.
        if (playModeAvailable && !available) releaseForInterface();
        playModeAvailable = available;
        updateMode();
    }

    public void setMode(Mode requested) {
        // Only INTERFACE can be forced. A PLAY request is recomputed from the state by updateMode
        // and may still end up as INTERFACE.
        if (requested == Mode.INTERFACE) changeMode(Mode.INTERFACE);
        else updateMode();
    }

    public void applyGameState(WrathRTGameState next) {
        // This path keeps no jump or target finger alive across the update.
        applyGameState(next, false, false);
    }

    public void applyGameState(
        WrathRTGameState next, WrathRTControlGeometry nextGeometry, long time
    ) {
        // A null geometry means the current controls stay in place. Jump and target survival is
        // decided before setControlGeometry runs, because that call would otherwise release those
        // fingers.
        WrathRTControlGeometry effectiveGeometry = nextGeometry == null ? controls : nextGeometry;
        boolean jump = keepsConfirmedJump(next, effectiveGeometry, time);
        boolean target = keepsConfirmedTarget(next, effectiveGeometry, time);
        // If the previous state lacked controlsReady, a jump or target finger that is not
        // confirmed is dropped right away.
        if (!state.controlsReady && !jump) releaseJump();
        if (!state.controlsReady && !target) releaseTarget();
        if (nextGeometry != null) setControlGeometry(nextGeometry, jump, target);
        applyGameState(next, jump, target);
    }

    private boolean keepsConfirmedJump(
        WrathRTGameState next, WrathRTControlGeometry nextGeometry, long time
    ) {
        // A jump finger survives only if both states are fresh and show jump controls with the
        // same flags, movement style and tutorial rectangle. Entry 10 of the positions must be the
        // same object, and the origin and uiScale must not change. Any other difference releases
        // it.
        return next != null && playModeAvailable && !state.controlsReady
            && time >= pendingUiUntil && hasOwner(Owner.JUMP)
            && state.fresh(time) && next.fresh(time)
            && state.jumpControls() && next.jumpControls()
            && state.flags == next.flags
            && state.fourWayMovement == next.fourWayMovement
            && state.tutorialActive == next.tutorialActive
            && Arrays.equals(state.tutorialRect, next.tutorialRect)
            && state.controlPositions != null && next.controlPositions != null
            && state.controlPositions.length > 10 && next.controlPositions.length > 10
            && controls.positions == state.controlPositions
            && nextGeometry.positions == next.controlPositions
            && state.controlPositions[10] != null
            && state.controlPositions[10] == next.controlPositions[10]
            && controls.x == nextGeometry.x
            && controls.y == nextGeometry.y
            && controls.uiScale == nextGeometry.uiScale;
    }

    private boolean keepsConfirmedTarget(
        WrathRTGameState next, WrathRTControlGeometry nextGeometry, long time
    ) {
        // Same test as keepsConfirmedJump, applied to target controls and to position entry 9.
        return next != null && playModeAvailable && !state.controlsReady
            && time >= pendingUiUntil && hasOwner(Owner.TARGET)
            && state.fresh(time) && next.fresh(time)
            && state.targetControls() && next.targetControls()
            && state.flags == next.flags
            && state.fourWayMovement == next.fourWayMovement
            && state.tutorialActive == next.tutorialActive
            && Arrays.equals(state.tutorialRect, next.tutorialRect)
            && state.controlPositions != null && next.controlPositions != null
            && state.controlPositions.length > 9 && next.controlPositions.length > 9
            && controls.positions == state.controlPositions
            && nextGeometry.positions == next.controlPositions
            && state.controlPositions[9] != null
            && state.controlPositions[9] == next.controlPositions[9]
            && controls.x == nextGeometry.x
            && controls.y == nextGeometry.y
            && controls.uiScale == nextGeometry.uiScale;
    }

    private void applyGameState(
        WrathRTGameState next, boolean jump, boolean target
    ) {
        // A null state is treated as UNKNOWN.
        WrathRTGameState incoming = next == null ? WrathRTGameState.UNKNOWN : next;
        // Old values are saved before state is replaced, so the checks below can compare the old
        // state with the new one.
        int oldFlags = state.flags, oldBank = state.actionBank;
        boolean fourWayMovementChanged =
            state.fourWayMovement != incoming.fourWayMovement;
        // Switching the movement style changes which keys the stick presses (Q and E, or A and D),
        // so every held finger is released.
        if (fourWayMovementChanged) releaseForInterface();
        boolean oldWorld = state.world();
        boolean oldValid = state.valid;
        boolean oldInterface = state.interfaceOpen();
        boolean oldInventory = state.inventoryControls();
        if (state.hasControlPosition(17) && !incoming.hasControlPosition(17))
            releaseOwner(Owner.STICK);
        if (!incoming.movementControls()) {
            releaseOwner(Owner.WALK);
            releaseOwner(Owner.AUTORUN);
        }
        boolean oldJump = state.jumpControls();
        boolean oldTarget = state.targetControls();
        // From here on, every helper sees the new state.
        state = incoming;
        if (incoming.valid) {
            // Remember the last usable stick so touches on it are swallowed briefly after it hides.
            if (incoming.movementControls()
                && incoming.hasControlPosition(17)
                && !incoming.interfaceOpen()) {
                lastWorldStick = controls;
                lastWorldStickAt = incoming.heartbeatAt;
            } else if (!incoming.world() || incoming.interfaceOpen() || incoming.layoutEditing
                || incoming.has(772)) {
                lastWorldStick = null;
            }
        }
        if (oldJump && !incoming.jumpControls()) releaseJump();
        if (oldTarget && !incoming.targetControls()) releaseTarget();
        // An invalid state cancels any pending wait for a window.
        if (!incoming.valid) pendingUiUntil = 0L;
        boolean closedInventory = oldInventory && !incoming.inventoryControls();
        // A full release happens when the inventory closes without movement controls, when bit
        // 0x100 flips, when the world is left (or the state turns invalid outside it), or when an
        // interface opens inside the world. Lighter releases keep the stick when the inventory
        // closes with movement controls, when the world is entered, or when bit 0x80 or 0x04
        // flips.
        if (closedInventory && !incoming.movementControls()
            || ((oldFlags ^ incoming.flags) & 0x100) != 0
            || !incoming.world() && (oldWorld || oldValid && !incoming.valid)
            || incoming.world() && incoming.interfaceOpen()
                && (!oldWorld || !oldInterface)) {
            releaseForInterface();
        } else if (closedInventory && incoming.movementControls()) {
            releaseExceptStick();
        } else if (incoming.world() && (!oldWorld
                || ((oldFlags ^ incoming.flags) & 0x84) != 0)) {
            releaseExceptStick();
        }
        // The wait for a requested window ends once the 0xe bits differ from those recorded at
        // request time, bit 0x80 flips, or the action bank changes.
        if ((incoming.flags & 0xe) != pendingUiFlags
            || ((incoming.flags ^ oldFlags) & 0x80) != 0
            || incoming.actionBank != oldBank) {
            pendingUiUntil = 0L;
        }
        updateMode(jump, target);
    }

    private void updateMode() { updateMode(false, false); }

    private void updateMode(boolean jump, boolean target) {
        // PLAY needs play mode to be available, the world shown, controls ready, no layout
        // editing, no open interface and bit 512 clear. Any missing condition gives INTERFACE.
        Mode next = playModeAvailable && state.world() && state.controlsReady
            && !state.layoutEditing && !state.interfaceOpen()
            && !state.has(512)
            ? Mode.PLAY : Mode.INTERFACE;
        changeMode(next, jump, target);
    }

    private void changeMode(Mode next) { changeMode(next, false, false); }

    private void changeMode(Mode next, boolean jump, boolean target) {
        // Returns early when the mode is unchanged, so repeated state updates do not release
        // fingers.
        if (mode == next) return;
        // Entering PLAY with movement controls keeps stick fingers and any jump or target fingers
        // the caller kept. Every other transition releases all fingers, keeping autorun while the
        // world is shown.
        if (next == Mode.PLAY && state.movementControls()) {
            releaseExcept(true, jump, target, controls, false);
        } else releaseForInterface();
        mode = next;
        // The Sink is told only after the release events have been sent.
        sink.modeChanged(mode);
    }

    public void expireState(long now) {
        // A state counts as stale 1.2 seconds after its heartbeat. For example, a heartbeat at
        // 5000 expires at any now of 6201 or later.
        if (state.valid && now - state.heartbeatAt > 1_200L) {
            applyGameState(WrathRTGameState.UNKNOWN);
        }
    }

    public void tick(long now) {
        expireState(now);
        // Deferred fingers resume only in PLAY once the wait has passed, so tick moves them even
        // when no move event arrives.
        if (mode != Mode.PLAY || now < pendingUiUntil) return;
        for (Finger finger : fingers.values()) resumeDeferred(finger, now);
    }

    public void down(int id, float x, float y, long now) {
        // Negative ids and non-finite coordinates are dropped before any state changes.
        if (id < 0 || !Float.isFinite(x) || !Float.isFinite(y)) return;
        expireState(now);
        // A repeated down for a live id finishes the old finger as not terminated, so it never
        // fires a click or a button.
        Finger previous = fingers.remove(id);
        if (previous != null) finish(previous, false, now);
        Finger finger = new Finger(id, x, y, now);
        fingers.put(id, finger);
        // Tap memory survives only for a lone finger that lands near the last tap. A second finger
        // or a distant touch forgets it.
        if (fingers.size() > 1 || !nearLastTap(x, y, now)) clearTap();

        // A touch outside the layout stays in fingers with owner IGNORE.
        if (WrathRTTouchLayout.inside(x, y)) {
            if (state.world() && state.tutorialActive) {
                float[] rect = state.tutorialRect;
                // Converts to fractions of the reference size and compares them with the tutorial
                // rectangle, padded by 0.004. A null rectangle sends every in-layout touch to the
                // interface.
                float u = x / 1672f;
                float v = y / 941f;
                if (rect == null || u >= rect[0] - 0.004f
                    && u <= rect[0] + rect[2] + 0.004f
                    && v >= rect[1] - 0.004f
                    && v <= rect[1] + rect[3] + 0.004f) {
                    clearTap();
                    beginInterface(finger);
                    return;
                }
            }
            // Native crafting and loot windows take their touches before any control.
            if (insideRect(state.craftingRect, x, y)) {
                clearTap();
                beginInterface(finger);
                return;
            }
            if (state.world() && state.lootWindow
                && (state.lootRect == null || insideRect(state.lootRect, x, y))) {
                clearTap();
                beginInterface(finger);
                return;
            }
            // While bit 4 is set and bit 512 is clear, every touch gets an owner here and returns,
            // so no play control is reached.
            if (state.world() && state.has(4)
                && !state.has(512)) {
                // Touches outside the popup dismiss it instead of reaching the camera.
                if (state.menuRectSupported && insideRect(state.menuRect, x, y)) {
                    // Only one finger may own the mouse. A second finger inside the popup stays
                    // IGNORE.
                    if (mouseOwner == -1) {
                        finger.owner = Owner.POPUP;
                        mouseOwner = id;
                    }
                } else if (
                    circle(x, y, 36f, 570.37634f, 36f)
                ) finger.owner = Owner.MENU;
                else if (
                    circle(x, y, 36.000004f, 738.0196f, 36f)
                ) finger.owner = Owner.CHAT;
                else if (!state.menuRectSupported && controls.popup(x, y)) {
                    if (mouseOwner == -1) {
                        finger.owner = Owner.POPUP;
                        mouseOwner = id;
                    }
                } else finger.owner = Owner.DISMISS;
                return;
            }
            // The map button counts only when position entry 33 exists and no interface, layout
            // editing or bit 512 is active.
            if (state.world() && state.mapControl && !state.layoutEditing
                && !state.interfaceOpen() && !state.has(512)
                && state.controlPositions != null
                && state.controlPositions.length >= 34
                && state.controlPositions[33] != null
                && circle(x, y, 36f, 488.7154f, 36f)) {
                clearTap();
                finger.owner = Owner.MAP_BUTTON;
                return;
            }
            if (state.world() && state.sheathControl && !state.layoutEditing
                && !state.interfaceOpen() && !state.has(512)
                && state.controlPositions != null
                && state.controlPositions.length >= 33
                && state.controlPositions[32] != null
                && circle(x, y, 480.75693f, 900.71533f, 30f)) {
                clearTap();
                finger.owner = Owner.SHEATH;
                return;
            }
            // The walk button is hit-tested ahead of both mode branches, so it works in either
            // mode.
            if (state.walkControl && state.hasControlPosition(31)
                && state.movementControls()
                && circle(x, y, 415.98358f, 900.54443f, 30f)) {
                finger.owner = Owner.WALK;
                return;
            }
            // In INTERFACE mode, the order is jump, target, stick, autorun, map touch, the
            // swallowed old stick, and then a plain interface press.
            if (mode == Mode.INTERFACE) {
                // Jump is refused during the window wait and when play mode is unavailable. The
                // space key is pressed at once and held until finish.
                if (playModeAvailable && state.jumpControls() && now >= pendingUiUntil
                    && circle(x, y, 1614f, 620f, 50f)
                ) {
                    finger.owner = Owner.JUMP;
                    setKey(finger, XKeycode.KEY_SPACE, true);
                    return;
                }
                if (targetAllowed(x, y, now)
                    && circle(x, y, 1614f, 510f, 50f)) {
                    finger.owner = Owner.TARGET;
                    return;
                }
                if (state.movementControls()) {
                    if (state.hasControlPosition(17) && circle(
                        x, y, 243.00409f, 704.3653f, 102f
                    )) {
                        stopAutorun();
                        // A second finger on the stick returns with owner IGNORE, so only one
                        // finger drives movement.
                        if (!hasOwner(Owner.STICK)) {
                            finger.owner = Owner.STICK;
                            updateStick(finger);
                        }
                        return;
                    }
                    if (state.hasControlPosition(18) && circle(
                        x, y, 31.16805f, 830.01935f, 34f
                    )) {
                        finger.owner = Owner.AUTORUN;
                        return;
                    }
                }
                // While bit 256 is set, a second finger can start a pinch. Otherwise the first
                // free finger becomes a map drag or tap.
                if (state.has(256)) {
                    if (!tryPinch(finger, Owner.MAP_TOUCH)
                        && mouseOwner == -1) {
                        finger.owner = Owner.MAP_TOUCH;
                        mouseOwner = id;
                        prepareTap(finger);
                    }
                    return;
                }
                // Swallow touches on a stick that was visible moments ago.
                if (playModeAvailable && lastWorldStick != null
                    && (!state.movementControls() || !state.hasControlPosition(17))
                    && now - lastWorldStickAt <= 2_400L
                    && lastWorldStick.stick(x, y)) {
                    return;
                }
                beginInterface(finger);
                return;
            }
            // In PLAY mode, menu and chat are checked first, so they still respond while a window
            // request is pending.
            if (circle(x, y, 36f, 570.37634f, 36f)) {
                finger.owner = Owner.MENU;
                return;
            }
            if (circle(x, y, 36.000004f, 738.0196f, 36f)) {
                finger.owner = Owner.CHAT;
                return;
            }
            // While a requested window may still open, stick and camera touches wait for the next state.
            if (now < pendingUiUntil && !nearLastTap(x, y, now)) {
                if (circle(x, y, 243.00409f, 704.3653f,
                    102f)) {
                    stopAutorun();
                    finger.owner = Owner.WAIT_STICK;
                    return;
                }
                // Only spots where a camera drag would otherwise start are held as WAIT_CAMERA.
                // Action slots, the bank, the jump and target circles, and the tracker (when bit
                // 16 is set) are left to fall through.
                if (WrathRTTouchLayout.camera(x, y)
                    && (!state.has(16) || !WrathRTTouchLayout.tracker(x, y))
                    && controls.actionAt(x, y) < 0 && !controls.bank(x, y)
                    && !circle(x, y, 1614f, 620f,
                        50f)
                    && !circle(x, y, 1614f, 510f,
                        50f)) {
                    finger.owner = Owner.WAIT_CAMERA;
                    return;
                }
            } else {
                // Normal play order: autorun, stick, action slots, jump, target, bank, experience
                // bar, tracker, camera, and then the interface as the fallback.
                if (circle(x, y, 31.16805f, 830.01935f,
                    34f)) {
                    finger.owner = Owner.AUTORUN;
                    return;
                }
                if (circle(x, y, 243.00409f, 704.3653f,
                    102f)) {
                    stopAutorun();
                    if (!hasOwner(Owner.STICK)) {
                        finger.owner = Owner.STICK;
                        updateStick(finger);
                    }
                    return;
                }
                int action = controls.actionAt(x, y);
                if (action >= 0) {
                    finger.owner = Owner.ACTION;
                    finger.action = action;
                    // Slots 6 and up are clicked with the mouse, so the pointer is moved over the
                    // slot at down, but only when no finger owns the mouse.
                    if (action >= 6 && mouseOwner == -1) {
                        pointAtAction(action);
                    }
                    return;
                }
                if (circle(x, y, 1614f, 620f, 50f)) {
                    finger.owner = Owner.JUMP;
                    setKey(finger, XKeycode.KEY_SPACE, true);
                    return;
                }
                if (circle(x, y, 1614f, 510f, 50f)) {
                    finger.owner = Owner.TARGET;
                    return;
                }
                if (controls.bank(x, y)) {
                    finger.owner = Owner.BANK;
                    return;
                }
                if (controls.experience(x, y)) {
                    beginInterface(finger);
                    return;
                }
                if (state.has(16)
                    && WrathRTTouchLayout.tracker(x, y)) {
                    // A tracker touch at x 1648 or beyond goes to the interface instead of
                    // scrolling the tracker.
                    if (x >= 1648f) beginInterface(finger);
                    else if (mouseOwner == -1) {
                        finger.owner = Owner.TRACKER;
                        mouseOwner = id;
                    }
                    return;
                }
                if (WrathRTTouchLayout.camera(x, y)) {
                    if (!tryPinch(finger, Owner.CAMERA)
                        && mouseOwner == -1) {
                        finger.owner = Owner.CAMERA;
                        mouseOwner = id;
                        prepareTap(finger);
                    }
                    return;
                }
                // Any spot in the layout that no control claims becomes an interface press.
                beginInterface(finger);
            }
        }
    }

    private boolean tryPinch(Finger finger, Owner type) {
        // Starts a pinch only when the mouse owner has the same owner type and is a different
        // finger at least 24 pixels away. Both fingers become PINCH, held buttons are released,
        // and the mouse is freed. For example, fingers at (100,100) and (160,180) are 100 pixels
        // apart, and the pointer moves to the midpoint (130,140).
        Finger active = fingers.get(mouseOwner);
        if (pinchFirst != -1 || active == null || active == finger
            || active.owner != type) return false;
        float distance = (float) Math.hypot(active.x - finger.x, active.y - finger.y);
        if (distance < 24f) return false;
        clearTap();
        boolean draggingCamera = cameraHeld;
        setButton(MouseButton.RIGHT, false);
        setButton(MouseButton.LEFT, false);
        active.owner = finger.owner = Owner.PINCH;
        pinchFirst = active.id;
        pinchSecond = finger.id;
        pinchDistance = distance;
        pinchRemainder = 0f;
        mouseOwner = -1;
        // During a camera drag the pointer is left where it was, so the view does not jump to the
        // midpoint.
        if (!draggingCamera) {
            sink.pointer(
                clampX((active.x + finger.x) / 2f),
                clampY((active.y + finger.y) / 2f)
            );
        }
        return true;
    }

    private void movePinch() {
        // Adds up changes in finger distance and sends one scroll click per 42 pixels, capped at 8
        // per call. Spreading from 100 to 190 pixels gives a remainder of 90, so 2 clicks are sent
        // and 6 is carried over.
        Finger first = fingers.get(pinchFirst);
        Finger second = fingers.get(pinchSecond);
        if (first == null || second == null) return;
        float distance = (float) Math.hypot(first.x - second.x, first.y - second.y);
        pinchRemainder += distance - pinchDistance;
        pinchDistance = distance;
        int steps = (int) (pinchRemainder / 42f);
        if (steps != 0) {
            sink.scroll(Math.max(-8, Math.min(8, steps)));
            pinchRemainder -= steps * 42f;
        }
    }

    /**
     * Both fingers become IGNORE, so the one still down does nothing until it is lifted.
     */
    private void endPinch() {
        Finger first = fingers.get(pinchFirst);
        Finger second = fingers.get(pinchSecond);
        if (first != null) first.owner = Owner.IGNORE;
        if (second != null) second.owner = Owner.IGNORE;
        pinchFirst = pinchSecond = -1;
        pinchRemainder = 0f;
    }

    private void beginInterface(Finger finger) {
        // Does nothing when the mouse is owned, leaving the finger IGNORE. Otherwise LEFT is
        // pressed right away, so press-and-drag works in the game's interface.
        if (mouseOwner == -1) {
            finger.owner = Owner.INTERFACE;
            mouseOwner = finger.id;
            prepareTap(finger);
            // Layout editing never treats a press as a double tap, so the press always starts a
            // LEFT drag.
            if (state.layoutEditing) finger.doubleTap = false;
            cursorOnNativeAction = true;
            sink.pointer(clampX(finger.x), clampY(finger.y));
            // Captured after the pointer call, so a serial change caused by the router's own
            // pointer move is not counted as a warp.
            finger.warpSerial = sink.pointerWarpSerial();
            if (!finger.doubleTap) setButton(MouseButton.LEFT, true);
        }
    }

    public void move(int id, float x, float y, long now) {
        // A single-pointer update. The pinch is evaluated right after this finger's position
        // changes.
        moveContact(id, x, y, now);
        finishPointerMoves();
    }

    public void finishPointerMoves() {
        // Batch callers call moveContact for each pointer and then call this once, so the pinch
        // distance uses both fingers' new positions.
        if (pinchFirst != -1) movePinch();
    }

    public void moveContact(int id, float x, float y, long now) {
        expireState(now);
        Finger finger = fingers.get(id);
        if (finger == null || !Float.isFinite(x) || !Float.isFinite(y)) return;
        float oldX = finger.x, oldY = finger.y;
        finger.x = x;
        finger.y = y;
        // Moving past slop cancels tap and double-tap handling for good, even if the finger later
        // returns.
        if (distance(finger) > slop) {
            clearTap();
            finger.doubleTap = false;
        }
        // When a deferred finger turns into a drag here, its delta restarts at the current
        // position so the view does not jump.
        if (resumeDeferred(finger, now)) {
            oldX = x;
            oldY = y;
        }

        // Pinch fingers are handled in finishPointerMoves.
        if (finger.owner == Owner.PINCH) return;
        if (finger.owner == Owner.STICK) {
            updateStick(finger);
            return;
        }
        // A dismiss touch that is dragged becomes a camera drag when the mouse is free and none of
        // the bits in 296 are set, so it no longer dismisses on lift.
        if (finger.owner == Owner.DISMISS && distance(finger) > slop
            && mouseOwner == -1 && !state.has(296)) {
            finger.owner = Owner.CAMERA;
            finger.dragging = true;
            mouseOwner = id;
            startCamera();
            return;
        }

        if (finger.owner == Owner.CAMERA) {
            // When the finger first passes slop, the start point is reset to the current position,
            // so the slop distance itself is not applied as a turn. Deltas are scaled by
            // sensitivity, so a 5-pixel move at 2x sends 10.
            if (!finger.dragging && distance(finger) > slop) {
                startCamera();
                oldX = x;
                oldY = y;
                finger.dragging = true;
            }
            if (finger.dragging) sink.relativePointer(
                (x - oldX) * sensitivity, (y - oldY) * sensitivity
            );
            return;
        }

        if (finger.owner == Owner.INTERFACE || finger.owner == Owner.MAP_TOUCH) {
            // A held click whose pointer the game warped away turns into a camera drag.
            if (finger.owner == Owner.INTERFACE && state.world()
                && !state.layoutEditing && !state.has(32)
                && distance(finger) > slop && heldButtons.contains(MouseButton.LEFT)
                && sink.pointerWarpSerial() != finger.warpSerial) {
                setButton(MouseButton.LEFT, false);
                finger.owner = Owner.CAMERA;
                finger.dragging = true;
                finger.doubleTap = false;
                startCamera();
                return;
            }
            // When a drag starts without LEFT held (a map touch or a double-tap press), the
            // pointer is moved back to the start point and LEFT is pressed there, so the drag
            // begins where the finger landed.
            if (!finger.dragging && distance(finger) > slop) {
                finger.dragging = true;
                if (finger.owner == Owner.MAP_TOUCH
                    || !heldButtons.contains(MouseButton.LEFT)) {
                    sink.pointer(finger.startX, finger.startY);
                    setButton(MouseButton.LEFT, true);
                }
            }
            if (finger.dragging) {
                // Pointer updates are sent only when the position actually changed.
                if (x != oldX || y != oldY) {
                    sink.pointer(clampX(x), clampY(y));
                }
            }
            return;
        }

        if (finger.owner == Owner.TRACKER || finger.owner == Owner.POPUP) {
            // Dragging scrolls one click per 28 pixels of vertical travel, and moving down gives
            // positive clicks. A 70-pixel drag sends 2 clicks and carries 14 over.
            if (!finger.dragging && distance(finger) > slop) {
                finger.dragging = true;
                cursorOnNativeAction = true;
                sink.pointer(finger.startX, finger.startY);
            }
            if (finger.dragging) {
                finger.scrollRemainder += y - oldY;
                int steps = (int) (finger.scrollRemainder / 28f);
                if (steps != 0) {
                    sink.scroll(steps);
                    finger.scrollRemainder -= steps * 28f;
                }
            }
        }
    }

    public void up(int id, float x, float y, long now) {
        Finger waiting = fingers.get(id);
        // A finger that is still waiting is dropped without any click, because its gesture never
        // started.
        if (waiting != null && (waiting.owner == Owner.WAIT_STICK
            || waiting.owner == Owner.WAIT_CAMERA)) {
            cancelPointer(id);
            return;
        }
        // The lift point is applied as a final move first, so finish sees the finger's true end
        // position and distance.
        move(id, x, y, now);
        Finger finger = fingers.remove(id);
        if (finger != null) finish(finger, true, now);
    }

    // Turns a waiting finger into a stick or camera drag once play mode is settled.
    private boolean resumeDeferred(Finger finger, long now) {
        // Nothing resumes outside PLAY, during the window wait, or while bit 4 is set.
        if (mode != Mode.PLAY || now < pendingUiUntil) return false;
        if (state.has(4)) return false;
        // The stick needs no delta reset, so false is returned even though the finger changed
        // owner.
        if (finger.owner == Owner.WAIT_STICK && !hasOwner(Owner.STICK)) {
            finger.owner = Owner.STICK;
            updateStick(finger);
            return false;
        }
        if (finger.owner != Owner.WAIT_CAMERA || pinchFirst != -1) return false;
        // When another finger owns the mouse, the waiting finger can only join it as a pinch.
        if (mouseOwner != -1) return tryPinch(finger, Owner.CAMERA);
        if (distance(finger) > slop) {
            finger.owner = Owner.CAMERA;
            finger.dragging = true;
            mouseOwner = finger.id;
            startCamera();
            return true;
        }
        return false;
    }

    public void cancelPointer(int id) {
        // A cancelled finger is finished as not terminated, so held keys and buttons are released
        // but no tap fires.
        Finger finger = fingers.remove(id);
        if (finger != null) finish(finger, false, 0L);
    }

    public void synchronizePointers(int[] activeIds, int count) {
        // Finishes every finger whose id is not among the first count entries, to recover from up
        // events that were lost. A null array or a count outside 0 to length throws.
        if (activeIds == null || count < 0 || count > activeIds.length) {
            throw new IllegalArgumentException("Invalid pointer snapshot");
        }
        Iterator<Finger> iterator = fingers.values().iterator();
        while (iterator.hasNext()) {
            Finger finger = iterator.next();
            boolean active = false;
            for (int i = 0; i < count; i++) {
                if (activeIds[i] == finger.id) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                finish(finger, false, 0L);
                iterator.remove();
            }
        }
    }

    public void cancelTouches() {
        // Every finger is finished as cancelled. Pinch, mouse ownership and the knob are then
        // reset, and autorun is left running.
        for (Finger finger : fingers.values()) finish(finger, false, 0L);
        fingers.clear();
        endPinch();
        mouseOwner = -1;
        resetStick();
    }

    public void releaseAll() { releaseAll(false); }

    // Autorun is kept while the world is still shown.
    public void releaseForInterface() { releaseAll(state.world()); }

    private void releaseAll(boolean preserveAutorun) {
        // Unlike finish, this sends releases directly for every reference-counted key and held
        // button, so no tap logic runs.
        if (!preserveAutorun) stopAutorun();
        clearTap();
        for (XKeycode key : keyOwners.keySet()) sink.key(key, false);
        keyOwners.clear();
        autorun.keys.clear();
        for (MouseButton button : heldButtons) {
            // A RIGHT press held as a camera drag is released through cameraDrag, matching how it
            // was pressed.
            if (button == MouseButton.RIGHT && cameraHeld) {
                sink.cameraDrag(false, cameraThroughUi);
            } else sink.button(button, false);
        }
        cameraHeld = false;
        heldButtons.clear();
        fingers.clear();
        endPinch();
        mouseOwner = -1;
        resetStick();
    }

    private void releaseExceptStick() { releaseExcept(true, false, false); }

    private void releaseJump() { releaseOwner(Owner.JUMP); }

    private void releaseTarget() { releaseOwner(Owner.TARGET); }

    private void releaseOwner(Owner owner) {
        // Finishes every finger with the given owner as cancelled. The iterator is used so entries
        // can be removed during the loop.
        Iterator<Finger> iterator = fingers.values().iterator();
        while (iterator.hasNext()) {
            Finger finger = iterator.next();
            if (finger.owner == owner) {
                finish(finger, false, 0L);
                iterator.remove();
            }
        }
    }

    private void releaseExcept(boolean stick, boolean jump, boolean target) {
        releaseExcept(stick, jump, target, null, false);
    }

    private boolean sameMovementButton(
        Owner owner, WrathRTControlGeometry next
    ) {
        // Treats a walk or autorun finger as unaffected only when the origin and uiScale are the
        // same and its descriptor is the same object. Descriptors are numbered from 1, so WALK
        // (31) reads entry 30 and AUTORUN (18) reads entry 17.
        if (next == null || next.positions == null || controls.positions == null
            || controls.x != next.x || controls.y != next.y
            || controls.uiScale != next.uiScale) return false;
        int descriptor = owner == Owner.WALK ? 31
            : owner == Owner.AUTORUN ? 18 : 0;
        return descriptor > 0 && descriptor <= controls.positions.length
            && descriptor <= next.positions.length
            && controls.positions[descriptor - 1] != null
            && controls.positions[descriptor - 1]
                == next.positions[descriptor - 1];
    }

    private void releaseExcept(
        boolean stick, boolean jump, boolean target,
        WrathRTControlGeometry nextGeometry, boolean preserveCameraDrag
    ) {
        // Tap memory is always dropped, because a release means the next touch cannot be a double
        // tap.
        clearTap();
        Iterator<Finger> iterator = fingers.values().iterator();
        while (iterator.hasNext()) {
            Finger finger = iterator.next();
            // Each flag keeps one kind of finger. Camera fingers are kept only when
            // preserveCameraDrag is set and they are already dragging.
            if ((stick && finger.owner == Owner.STICK)
                || (preserveCameraDrag && finger.owner == Owner.CAMERA
                    && finger.dragging) || (jump && finger.owner == Owner.JUMP)
                || (target && finger.owner == Owner.TARGET)
                || sameMovementButton(finger.owner, nextGeometry)) continue;
            finish(finger, false, 0L);
            iterator.remove();
        }
    }

    private void finish(Finger finger, boolean terminated, long now) {
        // Ending a pinch resets both fingers and returns, so lifting a pinch never clicks or fires
        // a button.
        if (finger.owner == Owner.PINCH) {
            endPinch();
            return;
        }
        // Iterates over a copy, because setKey removes keys from finger.keys while the loop runs.
        for (XKeycode key : EnumSet.copyOf(finger.keys)) setKey(finger, key, false);
        if (finger.owner == Owner.STICK) resetStick();
        // The mouse owner releases whatever it held. A clean tap that never held a button (camera,
        // tracker or popup) instead clicks at the lift point.
        if (finger.id == mouseOwner) {
            if (finger.owner == Owner.INTERFACE
                && heldButtons.contains(MouseButton.LEFT)) {
                setButton(MouseButton.LEFT, false);
            } else if (finger.owner == Owner.MAP_TOUCH
                && finger.dragging) setButton(MouseButton.LEFT, false);
            else if (finger.owner == Owner.CAMERA && finger.dragging) {
                setButton(MouseButton.RIGHT, false);
            }
            else if (terminated && !finger.dragging
                && distance(finger) <= slop && WrathRTTouchLayout.inside(finger.x, finger.y)) {
                if (finger.owner == Owner.CAMERA) cursorOnNativeAction = false;
                else if (finger.owner == Owner.TRACKER
                    || finger.owner == Owner.POPUP
                    || finger.owner == Owner.INTERFACE) {
                    cursorOnNativeAction = true;
                }
                sink.pointer(clampX(finger.x), clampY(finger.y));
                // A double tap gives a right click, and any other tap a left click.
                MouseButton button = finger.doubleTap ? MouseButton.RIGHT : MouseButton.LEFT;
                setButton(button, true);
                setButton(button, false);
                // A right click may open a native window; hold off play gestures briefly.
                if (mode == Mode.PLAY && button == MouseButton.RIGHT) {
                    awaitNativeWindow(now);
                }
            }
            mouseOwner = -1;
            // A lone, untravelled lift within 300 ms is remembered as a tap. For example, a touch
            // from 1000 to 1200 is stored, and a new down at 1400 near it becomes a double tap.
            // The finger is already removed from fingers in up, so isEmpty means no other finger
            // remains.
            if (terminated && !finger.dragging
                && distance(finger) <= slop
                && WrathRTTouchLayout.inside(finger.x, finger.y)
                && fingers.isEmpty() && (finger.owner == Owner.CAMERA
                || finger.owner == Owner.INTERFACE
                || finger.owner == Owner.MAP_TOUCH)) {
                if (finger.doubleTap || now - finger.startTime > 300L) clearTap();
                else {
                    lastTapAt = now;
                    lastTapX = finger.x;
                    lastTapY = finger.y;
                    lastTapOwner = finger.owner;
                }
            } else clearTap();
        }
        // Interface presses and tracker or popup taps may open a window, so play gestures wait
        // briefly.
        if (terminated && mode == Mode.PLAY
            && (finger.owner == Owner.INTERFACE
            || (finger.owner == Owner.TRACKER
            || finger.owner == Owner.POPUP) && !finger.dragging)) {
            awaitNativeWindow(now);
        }
        // Cancelled fingers and fingers that moved beyond slop fire no button action.
        if (!terminated || distance(finger) > slop) return;
        if (finger.owner == Owner.JUMP && state.tutorialActive) {
            sink.tutorialAction(0);
        }
        // Buttons fire only when the finger is lifted on the same control.
        if (finger.owner == Owner.WALK && circle(
            finger.x, finger.y, 415.98358f,
            900.54443f, 30f)) {
            pulse(XKeycode.KEY_KP_SUBTRACT);
            if (state.tutorialActive) sink.tutorialAction(2);
            return;
        }
        if (finger.owner == Owner.AUTORUN && circle(
            finger.x, finger.y, 31.16805f,
            830.01935f, 34f)) {
            if (autoRunning) {
                stopAutorun();
                if (state.tutorialActive) sink.tutorialAction(3);
            }
            else if (!hasOwner(Owner.STICK)) {
                autoRunning = true;
                pulse(XKeycode.KEY_KP_MULTIPLY);
                if (state.tutorialActive) sink.tutorialAction(1);
            }
            return;
        }
        // The slot must be the same at lift as at down. Mouse-clicked slots fire only if no other
        // finger owns the mouse.
        if (finger.owner == Owner.ACTION && controls.actionAt(finger.x, finger.y) == finger.action) {
            if (finger.action >= 6) {
                if (mouseOwner == -1) {
                    pointAtAction(finger.action);
                    setButton(MouseButton.LEFT, true);
                    setButton(MouseButton.LEFT, false);
                }
            }
            else pulse(ACTION_KEYS[finger.action]);
        } else if (finger.owner == Owner.TARGET && targetAllowed(finger.x, finger.y, now)) {
            pulse(XKeycode.KEY_TAB);
        } else if (finger.owner == Owner.MAP_BUTTON && mouseOwner == -1
            && circle(finger.x, finger.y, 36f,
                488.7154f, 36f)) {
            sink.pointer(clampX(finger.x), clampY(finger.y));
            cursorOnNativeAction = true;
            setButton(MouseButton.LEFT, true);
            setButton(MouseButton.LEFT, false);
            awaitNativeWindow(now);
        } else if (finger.owner == Owner.SHEATH && mouseOwner == -1
            && circle(finger.x, finger.y, 480.75693f,
                900.71533f, 30f)) {
            sink.pointer(clampX(finger.x), clampY(finger.y));
            cursorOnNativeAction = true;
            setButton(MouseButton.LEFT, true);
            setButton(MouseButton.LEFT, false);
        } else if (finger.owner == Owner.BANK && controls.bank(finger.x, finger.y)) {
            pulse(XKeycode.KEY_F10);
        } else if (finger.owner == Owner.MENU || finger.owner == Owner.DISMISS) {
            requestUi(XKeycode.KEY_F11, now);
        } else if (finger.owner == Owner.CHAT) {
            requestUi(XKeycode.KEY_F12, now);
        } else if (finger.owner == Owner.KEYBOARD) {
            // Everything is released before handing off, so no key stays down behind the keyboard
            // or menu.
            releaseAll();
            sink.keyboardRequested();
        } else if (finger.owner == Owner.SYSTEM_MENU) {
            releaseAll();
            sink.menuRequested();
        }
    }

    private boolean targetAllowed(float x, float y, long now) {
        // Target works only with play mode available, a fresh state showing target controls, and
        // no wait pending. During a tutorial it works only outside the padded tutorial rectangle,
        // and a null rectangle refuses every touch.
        if (!playModeAvailable || !state.fresh(now)
            || !state.targetControls() || now < pendingUiUntil) return false;
        if (!state.tutorialActive) return true;
        float[] rect = state.tutorialRect;
        float u = x / 1672f;
        float v = y / 941f;
        return rect != null && (u < rect[0] - 0.004f
            || u > rect[0] + rect[2] + 0.004f
            || v < rect[1] - 0.004f
            || v > rect[1] + rect[3] + 0.004f);
    }

    private static boolean insideRect(float[] rect, float x, float y) {
        // A null rectangle or one with fewer than 4 values never matches. The padding is 1/512 of
        // the reference size on each side.
        if (rect == null || rect.length < 4) return false;
        float u = x / 1672f;
        float v = y / 941f;
        return u >= rect[0] - 0.001953125f
            && u <= rect[0] + rect[2] + 0.001953125f
            && v >= rect[1] - 0.001953125f
            && v <= rect[1] + rect[3] + 0.001953125f;
    }

    private void clearTap() {
        lastTapOwner = null;
        lastTapAt = -10_000L;
    }

    private boolean nearLastTap(float x, float y, long time) {
        // A tap radius of the larger of 24 and twice slop, which gives 24 at the default slop of
        // 12. The time check rejects times earlier than the stored tap.
        return lastTapOwner != null && time >= lastTapAt && time - lastTapAt <= 300L
            && Math.hypot(x - lastTapX, y - lastTapY) <= Math.max(24f, slop * 2f);
    }

    private void prepareTap(Finger finger) {
        // Only a single finger whose owner matches the last tap's owner can double tap. The tap
        // memory is then consumed, so a third tap starts fresh.
        finger.doubleTap = fingers.size() == 1 && lastTapOwner == finger.owner
            && nearLastTap(finger.x, finger.y, finger.startTime);
        clearTap();
    }

    private void requestUi(XKeycode key, long now) {
        // The stick is kept so walking continues while the requested window opens.
        releaseExceptStick();
        pendingUiFlags = state.flags & 0xe;
        pendingUiUntil = now + 1_500L;
        pulse(key);
    }

    private void awaitNativeWindow(long now) {
        pendingUiFlags = state.flags & 0xe;
        // The deadline only grows, so a longer wait from requestUi is never shortened to 450 ms.
        pendingUiUntil = Math.max(pendingUiUntil, now + 450L);
    }

    public boolean dismissPopup() {
        // Returns false when bit 4 is clear or bit 512 is set, leaving input untouched.
        if (!state.has(4)
            || state.has(512)) return false;
        releaseForInterface();
        pulse(XKeycode.KEY_F11);
        return true;
    }

    private void pointAtAction(int index) {
        float x = WrathRTTouchLayout.actionX(index);
        float y = WrathRTTouchLayout.actionY(index);
        // Maps the slot's layout position through the current geometry, so the pointer lands on
        // the slot where it is actually placed.
        sink.pointer(controls.centerX(x, y), controls.centerY(x, y));
        cursorOnNativeAction = true;
    }

    private void pulse(XKeycode key) {
        sink.key(key, true);
        sink.key(key, false);
    }

    private void stopAutorun() {
        // Autorun is toggled by the same key, so stopping pulses it again. The check avoids
        // turning autorun back on.
        if (!autoRunning) return;
        autoRunning = false;
        pulse(XKeycode.KEY_KP_MULTIPLY);
    }

    private void updateStick(Finger finger) {
        // The offset is divided by the scaled 102-pixel radius and clamped to the unit circle. For
        // example, at scale 1 a finger 204 pixels right gives x 2, which is clamped to 1 and
        // places the knob 102 pixels right of centre.
        float x = (finger.x - controls.stickCenterX()) / (controls.stickScaleX() * 102f);
        float y = (finger.y - controls.stickCenterY()) / (controls.stickScaleY() * 102f);
        float norm = (float) Math.sqrt(x * x + y * y);
        if (norm > 1f) {
            x /= norm;
            y /= norm;
        }
        // Four-way movement keeps only the dominant axis. On a tie, x is dropped.
        if (state.fourWayMovement) {
            if (Math.abs(x) > Math.abs(y)) y = 0f;
            else x = 0f;
        }
        // The knob is drawn around the fixed reference centre at radius 102, whatever the
        // geometry's centre and scale.
        stickX = x * 102f + 243.00409f;
        stickY = 102f * y + 704.3653f;
        // Negative y (up) presses W. Each axis presses a key only past the threshold set in
        // axisKey.
        axisKey(finger, XKeycode.KEY_W, -y);
        axisKey(finger, XKeycode.KEY_S, y);
        axisKey(finger, state.fourWayMovement ? XKeycode.KEY_A : XKeycode.KEY_Q, -x);
        axisKey(finger, state.fourWayMovement ? XKeycode.KEY_D : XKeycode.KEY_E, x);
    }

    private void resetStick() {
        stickX = 243.00409f;
        stickY = 704.3653f;
    }

    // Hysteresis: a held key needs less deflection to stay down than to go down.
    private void axisKey(Finger finger, XKeycode key, float value) {
        // For example, a deflection of 0.2 holds a key that is already down, but does not press a
        // new one.
        float threshold = finger.keys.contains(key) ? 0.16f : 0.24f;
        setKey(finger, key, value >= threshold);
    }

    private void setKey(Finger finger, XKeycode key, boolean down) {
        if (down) {
            // Adding a key this finger already holds changes nothing, so a finger never counts
            // twice toward keyOwners.
            if (finger.keys.add(key)) {
                int count = keyOwners.containsKey(key) ? keyOwners.get(key) : 0;
                keyOwners.put(key, count + 1);
                if (count == 0) sink.key(key, true);
            }
        } else if (finger.keys.remove(key)) {
            int count = keyOwners.get(key);
            if (count == 1) {
                keyOwners.remove(key);
                sink.key(key, false);
            } else keyOwners.put(key, count - 1);
        }
    }

    private void setButton(MouseButton button, boolean down) {
        // Only real state changes reach the Sink. Releasing RIGHT during a camera drag goes
        // through cameraDrag and also ends cameraHeld.
        if (down ? heldButtons.add(button) : heldButtons.remove(button)) {
            if (button == MouseButton.RIGHT && cameraHeld) {
                sink.cameraDrag(down, cameraThroughUi);
                if (!down) cameraHeld = false;
            }
            else sink.button(button, down);
        }
    }

    private void startCamera() {
        cameraHeld = true;
        // Computed before the press, so the Sink receives the flag for this drag.
        cameraThroughUi = cursorOnNativeAction || state.interfaceOpen()
            || state.has(4)
            || state.tutorialActive;
        setButton(MouseButton.RIGHT, true);
    }

    private boolean hasOwner(Owner owner) {
        // A linear scan over live fingers. The pseudo-finger for autorun is never included.
        for (Finger finger : fingers.values()) {
            if (finger.owner == owner) return true;
        }
        return false;
    }

    // The stick centre is resolved through its own hit test in the control geometry.
    private boolean circle(float x, float y, float centerX, float centerY, float radius) {
        // Exact float equality with the reference centre selects the stick. Any other centre goes
        // to the geometry's circle test with reference-space values.
        return centerX == 243.00409f && centerY == 704.3653f
            ? controls.stick(x, y) : controls.circle(x, y, centerX, centerY, radius);
    }

    private static float distance(Finger finger) {
        // Straight-line travel from the touch-down point, which all slop checks use.
        return (float) Math.hypot(finger.x - finger.startX, finger.y - finger.startY);
    }

    private static float clampX(float value) {
        // Clamps to the last pixel of the 1672 by 941 reference space.
        return Math.max(0f, Math.min(1671f, value));
    }
    private static float clampY(float value) {
        return Math.max(0f, Math.min(940f, value));
    }
}
