/*
 * Turns a game controller's buttons, sticks and touch pad into keyboard keys, mouse buttons,
 * camera drags, scroll steps and cursor visibility, and sends each one to a Sink. There are two
 * schemes. In the console-port scheme most buttons hold function keys, and two buttons chosen by
 * the layout hold Shift and Ctrl. In the default scheme, face buttons pulse F-keys and the
 * triggers give Space, Shift or a bar bank. Button edges arrive through button() and stick
 * positions through axes(). Timed motion (cursor glide, camera, scrolling, menu stepping) runs in
 * frame(), which the caller ticks while needsFrames() is true. The keys set, the mouse and camera
 * flags and sentBank mirror what the sink last received, so output is sent only on change, and
 * releaseHeld() undoes it.
 */
package com.caltania.wowmobile.touch;

import com.caltania.xserver.XKeycode;

import java.util.EnumSet;

public final class WowGamepadRouter {
    public enum Button {
        A, B, X, Y, LB, RB, LT, RT, UP, RIGHT, DOWN, LEFT, START, SELECT, L3, R3
    }

    /**
     * Receives all output. Keys and mouse buttons arrive as matched down and up transitions,
     * except pulse(), which sends both at once.
     */
    public interface Sink {
        void key(XKeycode key, boolean down);
        void camera(boolean on);
        void cameraMove(float dx, float dy);
        void mouse(boolean right, boolean down);
        void bank(boolean second);
        void pointer(float x, float y);
        void cursor(boolean visible);
        void scroll(int detents);
        void escape();
        void keyboard();
        void inventory();
    }

    private final Sink sink;
    /**
     * Keys currently reported down to the sink. key() checks this set so repeated requests emit
     * nothing, and releaseHeld() walks it to lift everything.
     */
    private final EnumSet<XKeycode> keys = EnumSet.noneOf(XKeycode.class);
    private final int modifierLayout;
    /**
     * Bitmask indexed by Button ordinal; for example RB, ordinal 5, is bit 32. It is updated even
     * while inactive, so activate() can resync from it.
     */
    private int buttons;
    private boolean active, world, ui = true, consolePort;
    private boolean padCamera, padRightMouse, padLeftMouse;
    private long padGeneration;
    private float lx, ly, rx, ry, cursorX = 836f, cursorY = 470.5f;
    /**
     * While neutralRequired is set, axes() discards stick input until a sample with all four axes
     * at zero arrives.
     */
    private boolean manualCursor, neutralRequired, camera, rightMouse, leftMouse;
    private boolean faceRightMouse, faceLeftMouse;
    private boolean autorun, chatPending, targetPending, cursorVisible, utilityRing, legacyController, bindingCapture;
    /**
     * uiGuardUntil is set 500 ms ahead after menu-opening actions; until then world F-key pulses,
     * Tab and camera drags are suppressed.
     */
    private long previousFrame, nextNavigation, uiGuardUntil;
    private float scrollRemainder;
    /**
     * 0 means no bank sent (inactive, console port or outside the world); 1 or 2 is the bank last
     * reported.
     */
    private int sentBank;

    public WowGamepadRouter(Sink sink, int modifierLayout) {
        this.sink = sink;
        // Unknown layouts fall back to layout 0.
        this.modifierLayout = modifierLayout < 0 || modifierLayout > 2 ? 0 : modifierLayout;
    }
    /**
     * Modifier pairs per layout: 0 uses LT and RT, 1 uses LB and LT, 2 uses LB and RB.
     */
    private Button firstModifier() { return modifierLayout == 0 ? Button.LT : Button.LB; }
    private Button secondModifier() { return modifierLayout == 1 ? Button.LT : (modifierLayout == 2 ? Button.RB : Button.RT); }
    /**
     * Only console-port world mode uses the layout pair; everywhere else only the triggers count
     * as modifiers.
     */
    public boolean isModifier(Button button) {
        return consolePort && world
            ? (button == firstModifier() || button == secondModifier())
            : (button == Button.LT || button == Button.RT);
    }
    /**
     * The cursor is shown outside the world, in the world when the ui flag is set and no utility
     * ring is open, or whenever it was toggled on by hand.
     */
    public boolean cursorMode() { return !world || (!utilityRing && ui) || manualCursor; }
    public boolean wantsCursor() { return active && cursorMode(); }
    /**
     * The right stick always needs ticks (for the camera or the cursor). Left-stick vertical needs
     * them only in cursor mode, for scrolling; left-stick horizontal needs them only in
     * console-port cursor mode, for menu stepping.
     */
    public boolean needsFrames() {
        return active && !neutralRequired && (rx != 0f || ry != 0f
            || (cursorMode() && (ly != 0f || (consolePort && lx != 0f))));
    }
    public boolean canTakeMotion() { return !neutralRequired; }
    public long padGeneration() { return padGeneration; }
    /**
     * Resyncs modifiers, cursor and bank from state that may have changed while inactive.
     */
    public void activate() { active = true; if (consolePort) modifiers(); updateCursor(); updateBank(); }

    /**
     * bindingCapture is refreshed on every call. The remaining branches act only when something
     * actually changed.
     */
    public void consolePort(boolean on, boolean utility, boolean legacy, boolean bindingScreen) {
        bindingCapture = on && legacy && bindingScreen;
        // A change of scheme or legacy flag drops all held input; a change of the utility ring
        // alone only stops movement and the camera, then returns before the scheme fields are
        // rewritten.
        if (consolePort != on || legacyController != (on && legacy)) {
            releaseHeld(); lx = ly = rx = ry = 0f; neutralRequired = true;
        } else if (utilityRing != (on && utility)) {
            stopMovement();
            setCamera(false); padCamera = false;
            rx = ry = lx = ly = 0f; neutralRequired = true;
            utilityRing = on && utility; updateCursor();
            return;
        } else return;
        consolePort = on; utilityRing = on && utility; legacyController = on && legacy;
        // updateCursor() sits outside the if, so it runs on every scheme change.
        if (active && consolePort) modifiers(); updateCursor();
    }

    /**
     * In console port, a change of ui alone with world unchanged keeps function keys and modifiers
     * held and stops only movement, the camera and pad dragging; any other change releases
     * everything.
     */
    public void context(boolean world, boolean ui) {
        if (this.world == world && this.ui == ui) return;
        if (consolePort && this.world == world) {
            stopMovement();
            setCamera(false);
            padEnd();
        } else releaseHeld();
        // Sticks must return to neutral before new input is accepted.
        if (lx != 0f || ly != 0f || rx != 0f || ry != 0f) neutralRequired = true;
        // previousFrame is cleared so the first frame in the new context uses the default 1/60 s
        // step.
        rx = ry = lx = ly = 0f; previousFrame = 0; this.world = world; this.ui = ui; updateCursor(); updateBank();
        if (active && consolePort) modifiers();
    }

    public void axes(float nextLx, float nextLy, float nextRx, float nextRy) {
        // The all-zero sample that clears the flag is not stored; the stored axes are already zero
        // from the reset that set the flag.
        if (neutralRequired) { if (nextLx == 0f && nextLy == 0f && nextRx == 0f && nextRy == 0f) neutralRequired = false; return; }
        lx = nextLx; ly = nextLy; rx = nextRx; ry = nextRy;
        if (!active) return;
        // In the default scheme a right-stick move while LB is held turns LB into scrolling, so
        // its release must not open chat.
        if (!consolePort && !cursorMode() && held(Button.LB) && (rx != 0f || ry != 0f)) chatPending = false;
        if (lx != 0f || ly != 0f) autorun = false;
        movement();
        if (rx == 0f && ry == 0f) {
            if (!padCamera) setCamera(false);
            // Once the sticks idle, previousFrame is cleared so the next motion starts with a 1/60
            // s step instead of a measured gap.
            if (!cursorMode() || ly == 0f) previousFrame = 0;
        }
    }

    public void button(Button button, boolean down, long now) {
        int bit = 1 << button.ordinal();
        // Repeated reports of the same state are ignored, so each handler sees only real edges.
        if (((buttons & bit) != 0) == down) return;
        buttons = down ? (buttons | bit) : (buttons & ~bit);
        if (consolePort && world) { consoleButton(button, down, now); return; }
        // In cursor mode LT holds Shift (only when active and in the world) instead of Space.
        if (button == Button.LT && cursorMode()) { key(XKeycode.KEY_SHIFT_L, down && active && world); return; }
        if (button == Button.RT) { updateBank(); return; }
        // Releases are handled even when inactive, so keys pressed earlier still get their key-up.
        if (!down) {
            if (button == Button.LT) key(XKeycode.KEY_SPACE, false);
            if (button == Button.RB) {
                // A tap of RB sends Tab on release, unless L3 or R3 cleared targetPending while it
                // was held.
                if (targetPending && active && world && !cursorMode() && now >= uiGuardUntil) pulse(XKeycode.KEY_TAB);
                targetPending = false;
            }
            // A tap of LB, with no scrolling in between, drops held input, pulses F12 and starts
            // the 500 ms guard.
            if (button == Button.LB) { if (chatPending && active && world) { releaseHeld(); pulse(XKeycode.KEY_F12); uiGuardUntil = now + 500; } chatPending = false; }
            if (button == Button.A) mouse(false, false);
            if (button == Button.X) { mouse(true, false); return; }
            return;
        }
        if (!active) return;
        // START always, and B in cursor mode: from cursor mode the sink's escape() is used, from
        // the world F11 is pulsed. Both paths release held input first.
        if (button == Button.START || (button == Button.B && cursorMode())) {
            boolean returningToWorld = cursorMode();
            releaseHeld(); uiGuardUntil = now + 500;
            if (returningToWorld) sink.escape(); else pulse(XKeycode.KEY_F11); return;
        }
        // Toggling manualCursor zeroes the sticks and waits for neutral, so a stick that is still
        // deflected cannot steer the new mode; the pointer is re-sent at the remembered position.
        if (button == Button.SELECT) { releaseHeld(); manualCursor = !manualCursor; neutralRequired = true; rx = ry = lx = ly = 0f; updateCursor(); updateBank(); if (cursorMode()) sink.pointer(cursorX, cursorY); return; }
        if (world && button == Button.LEFT) { releaseHeld(); sink.inventory(); uiGuardUntil = now + 500; return; }
        if (world && cursorMode() && button == Button.LB) { chatPending = true; return; }
        if (cursorMode()) {
            if (button == Button.A) { sink.pointer(cursorX, cursorY); mouse(false, true); return; }
            if (button == Button.X) { sink.pointer(cursorX, cursorY); mouse(true, true); return; }
            if (button == Button.Y) { sink.keyboard(); return; }
            if (button == Button.UP) { sink.scroll(1); return; }
            if (button == Button.DOWN) { sink.scroll(-1); return; }
        } else if (now >= uiGuardUntil) switch (button) {
            case A: pulse(XKeycode.KEY_F1); break;
            case B: pulse(XKeycode.KEY_F2); break;
            case X: pulse(XKeycode.KEY_F3); break;
            case Y: pulse(XKeycode.KEY_F4); break;
            case R3: chatPending = false; targetPending = false; pulse(XKeycode.KEY_F5); break;
            // RB plus L3 toggles autorun, and movement() runs at once so W goes down or up without
            // waiting for stick input.
            case L3: if (held(Button.RB)) { chatPending = false; targetPending = false; autorun = !autorun; movement(); } else pulse(XKeycode.KEY_F6); break;
            case UP: pulse(XKeycode.KEY_F7); break;
            case RIGHT: pulse(XKeycode.KEY_F8); break;
            case DOWN: pulse(XKeycode.KEY_F9); break;
            // An LB press counts as a chat tap only if the right stick is idle at that moment.
            case LB: chatPending = rx == 0f && ry == 0f; setCamera(false); break;
            case RB: targetPending = true; break;
            case LT: key(XKeycode.KEY_SPACE, true); break;
            default: break;
        }
    }

    /**
     * Sets Shift and Ctrl to match whichever layout modifier buttons are held.
     */
    private void modifiers() {
        key(XKeycode.KEY_SHIFT_L, held(firstModifier()));
        key(XKeycode.KEY_CTRL_L, held(secondModifier()));
    }

    /**
     * The two shoulder or trigger buttons that are not modifiers in the layout map to F7 and F8;
     * for example layout 1 gives RB F7 and RT F8. Sticks and any unlisted button give null.
     */
    private XKeycode consoleKey(Button button) {
        Button f7Button = modifierLayout == 1 ? Button.RB : (modifierLayout == 2 ? Button.LT : Button.LB);
        if (button == f7Button) return XKeycode.KEY_F7;
        if (button == (modifierLayout == 0 ? Button.RB : Button.RT)) return XKeycode.KEY_F8;
        switch (button) {
            case A: return XKeycode.KEY_F11;
            case B: return XKeycode.KEY_F10;
            case X: return XKeycode.KEY_F12;
            case Y: return XKeycode.KEY_F9;
            case UP: return XKeycode.KEY_F1;
            case RIGHT: return XKeycode.KEY_F2;
            case DOWN: return XKeycode.KEY_F3;
            case LEFT: return XKeycode.KEY_F4;
            case SELECT: return XKeycode.KEY_F5;
            case START: return XKeycode.KEY_F6;
            default: return null;
        }
    }

    private void consoleButton(Button button, boolean down, long now) {
        if (!active) return;
        // Modifiers are resynced on both edges, so Shift or Ctrl follows the button exactly.
        if (isModifier(button)) { modifiers(); return; }
        if (button == Button.R3) {
            if (down) {
                releaseHeld();
                manualCursor = !manualCursor;
                neutralRequired = true;
                rx = ry = lx = ly = 0f;
                modifiers();
                updateCursor();
                if (cursorMode()) sink.pointer(cursorX, cursorY);
            }
            return;
        }
        if (button == Button.L3) {
            if (cursorMode()) { sink.pointer(cursorX, cursorY); mouse(false, down); }
            return;
        }
        // For legacy face buttons, a press during binding capture sends the F-key itself. A
        // release sends key-up only if that key is held, so a press captured earlier is always
        // closed.
        if (legacyController && (button == Button.A || button == Button.B || button == Button.X || button == Button.Y)) {
            XKeycode binding = consoleKey(button);
            if ((down && ui && bindingCapture) || (!down && keys.contains(binding))) { key(binding, down); return; }
        }
        // With a manual or legacy cursor, face buttons act as left or right click, escape and
        // keyboard instead of F-keys.
        if (manualCursor || (legacyController && cursorMode())) {
            if (button == Button.A || button == Button.X) {
                sink.pointer(cursorX, cursorY);
                mouse(button == Button.X, down); return;
            }
            if (button == Button.B) { if (down) sink.escape(); return; }
            if (button == Button.Y) { if (down) sink.keyboard(); return; }
        }
        XKeycode key = consoleKey(button);
        if (key != null) key(key, down);
    }

    public void frame(long now) {
        if (!needsFrames()) { previousFrame = 0; return; }
        // dt is the elapsed time clamped to 0..0.04 s; a 100 ms gap gives 0.04, so at rx = 1 the
        // cursor moves 30 px rather than 75.
        float dt = previousFrame == 0 ? 1f / 60f : Math.min(.04f, Math.max(0, (now - previousFrame) / 1000f));
        previousFrame = now;
        if (cursorMode()) {
            setCamera(false);
            if (rx != 0f || ry != 0f) { cursorX = clamp(cursorX + rx * dt * 750f, 0, 1671); cursorY = clamp(cursorY + ry * dt * 750f, 0, 940); sink.pointer(cursorX, cursorY); }
            // Console-port menu stepping pulses the arrow F-key of the dominant left-stick axis,
            // repeating every 160 ms; lx = 0.3 with ly = -0.8 gives F1.
            if (consolePort && !legacyController && !manualCursor && (lx != 0f || ly != 0f)) {
                if (now >= nextNavigation) {
                    pulse(Math.abs(lx) > Math.abs(ly) ? (lx > 0 ? XKeycode.KEY_F2 : XKeycode.KEY_F4)
                        : (ly > 0 ? XKeycode.KEY_F3 : XKeycode.KEY_F1));
                    nextNavigation = now + 160;
                }
                return;
            }
            // Scroll accumulates fractions and the int cast truncates toward zero. At ly = 1 and
            // dt = 1/60, each tick subtracts 0.15; the seventh reaches -1.05, emits -1 and keeps
            // -0.05.
            scrollRemainder -= ly * dt * 9f; int detents = (int) scrollRemainder;
            if (detents != 0) { sink.scroll(detents); scrollRemainder -= detents; }
        } else if (consolePort && utilityRing) {
            setCamera(false);
        } else if (!consolePort && now >= uiGuardUntil && held(Button.LB)) {
            // In the default scheme, LB plus the right stick scrolls at up to 8 detents per second
            // and cancels the pending chat tap.
            setCamera(false); chatPending = false; scrollRemainder -= ry * dt * 8f; int detents = (int) scrollRemainder;
            if (detents != 0) { sink.scroll(detents); scrollRemainder -= detents; }
        } else if (now >= uiGuardUntil) { setCamera(true); sink.cameraMove(rx * dt * 650f, ry * dt * 500f); }
    }

    public void release() {
        releaseHeld();
        buttons = 0; lx = ly = rx = ry = 0f;
        // The bank is reset only if bank 2 was the last one sent; the field is then zeroed, so the
        // next activation re-sends the bank.
        if (!consolePort && sentBank == 2 && world) sink.bank(false);
        sentBank = 0; active = false; manualCursor = false; neutralRequired = true; previousFrame = 0; uiGuardUntil = 0; updateCursor();
    }

    /**
     * Keeps held console-port modifier buttons (and their Shift/Ctrl) when a touch takes over. It
     * returns the kept button mask, for example 64 for LT in layout 0, or 0 after a full release.
     */
    public int releaseForTouch(boolean keepModifiers) {
        int modifierMask = buttons & ((1 << firstModifier().ordinal()) | (1 << secondModifier().ordinal()));
        if (!keepModifiers || !active || !consolePort || !world || !ui || utilityRing || modifierMask == 0) {
            release();
            return 0;
        }
        releaseHeld(true);
        buttons = modifierMask; lx = ly = rx = ry = 0f;
        manualCursor = false; neutralRequired = true; previousFrame = 0; uiGuardUntil = 0; updateCursor();
        return modifierMask;
    }

    private void releaseHeld() { releaseHeld(false); }

    private void releaseHeld(boolean keepModifiers) {
        // padGeneration changes on every release, so a caller can compare values to notice that
        // held input was cleared.
        padGeneration++;
        padRightMouse = padLeftMouse = padCamera = false;
        // Iterates over a copy because key() removes entries from keys as it lifts them.
        for (XKeycode key : EnumSet.copyOf(keys)) {
            if (key == XKeycode.KEY_SHIFT_L || key == XKeycode.KEY_CTRL_L) continue;
            key(key, false);
        }
        // Pad flags are already cleared above, so these mouse calls send a release unless no face
        // button is holding them either.
        setCamera(false); mouse(false, false); mouse(true, false);
        if (!keepModifiers) { key(XKeycode.KEY_SHIFT_L, false); key(XKeycode.KEY_CTRL_L, false); }
        autorun = false; chatPending = false; targetPending = false; scrollRemainder = 0f; nextNavigation = 0;
    }

    /**
     * Up on the stick reads as negative ly, hence the negated values for the forward keys; autorun
     * pins W at full deflection.
     */
    private void movement() {
        if (!world || cursorMode() || neutralRequired) return;
        if (consolePort) { axis(XKeycode.KEY_UP, -ly); axis(XKeycode.KEY_DOWN, ly); axis(XKeycode.KEY_LEFT, -lx); axis(XKeycode.KEY_RIGHT, lx); return; }
        axis(XKeycode.KEY_W, autorun ? 1f : -ly); axis(XKeycode.KEY_S, ly); axis(XKeycode.KEY_Q, -lx); axis(XKeycode.KEY_E, lx);
    }

    private void stopMovement() {
        for (XKeycode key : new XKeycode[] { XKeycode.KEY_UP, XKeycode.KEY_DOWN, XKeycode.KEY_LEFT, XKeycode.KEY_RIGHT,
                XKeycode.KEY_W, XKeycode.KEY_S, XKeycode.KEY_Q, XKeycode.KEY_E }) key(key, false);
    }

    // Hysteresis: a held key needs less deflection to stay down than to go down.
    private void axis(XKeycode key, float value) { key(key, value >= (keys.contains(key) ? .12f : .2f)); }
    /**
     * The sink hears about a key only when the set actually changes, which keeps every down paired
     * with one up.
     */
    private void key(XKeycode key, boolean down) { if (down ? keys.add(key) : keys.remove(key)) sink.key(key, down); }
    private void pulse(XKeycode key) { sink.key(key, true); sink.key(key, false); }
    private void setCamera(boolean on) { if (camera != on) sink.camera(camera = on); }
    /**
     * Face buttons and the touch pad hold each mouse button independently; it stays down while
     * either source holds it.
     */
    private void mouse(boolean right, boolean down) {
        if (right) faceRightMouse = down; else faceLeftMouse = down;
        boolean effectiveDown = right
            ? faceRightMouse || padRightMouse
            : faceLeftMouse || padLeftMouse;
        emitMouse(right, effectiveDown);
    }
    private void emitMouse(boolean right, boolean down) {
        if ((right ? rightMouse : leftMouse) == down) return;
        if (right) rightMouse = down; else leftMouse = down; sink.mouse(right, down);
    }
    public void padMove(float offsetX, float offsetY, long messageTime) {
        // Offsets that are not finite, or larger than 418 horizontally or 235.25 vertically, are
        // dropped whole; smaller ones are clamped to ±128, so 200 becomes 128.
        if (!active || !Float.isFinite(offsetX) || !Float.isFinite(offsetY)
            || Math.abs(offsetX) > 418f || Math.abs(offsetY) > 235.25f) return;
        offsetX = clamp(offsetX, -128f, 128f);
        offsetY = clamp(offsetY, -128f, 128f);
        if (offsetX == 0f && offsetY == 0f) return;
        if (cursorMode()) {
            cursorX = clamp(cursorX + offsetX, 0f, 1671f);
            cursorY = clamp(cursorY + offsetY, 0f, 940f);
            sink.pointer(cursorX, cursorY);
        } else if (!utilityRing && messageTime >= uiGuardUntil) {
            // padCamera keeps the camera on after the sticks idle, until padEnd() or a release
            // clears it.
            padCamera = true;
            if (held(Button.LB)) chatPending = false;
            setCamera(true);
            sink.cameraMove(offsetX, offsetY);
        }
    }

    public void padEnd() {
        padCamera = false;
        // Keep the camera while the right stick is still steering it.
        if (!cursorMode() && (rx != 0f || ry != 0f) && (consolePort || !held(Button.LB))) return;
        setCamera(false);
    }

    public void padButton(boolean right, boolean down) {
        boolean nextDown = down && active && cursorMode();
        // The pointer is placed before the first down, so the click lands at the cursor.
        if (nextDown && (right ? !rightMouse : !leftMouse)) sink.pointer(cursorX, cursorY);
        if (right) padRightMouse = nextDown;
        else padLeftMouse = nextDown;
        emitMouse(right, right ? faceRightMouse || padRightMouse : faceLeftMouse || padLeftMouse);
    }

    public void padTap() {
        // The tap is skipped while the left button is already held, which would otherwise release
        // that button early.
        if (!active || !cursorMode() || leftMouse) return;
        sink.pointer(cursorX, cursorY);
        padButton(false, true);
        padButton(false, false);
    }
    private boolean held(Button button) { return (buttons & (1 << button.ordinal())) != 0; }
    private void updateBank() {
        if (consolePort || !active || !world) { sentBank = 0; return; }
        // In the default world scheme, RT held outside cursor mode selects bank 2; everything else
        // is bank 1.
        int bank = !cursorMode() && held(Button.RT) ? 2 : 1;
        if (bank != sentBank) sink.bank((sentBank = bank) == 2);
    }
    private void updateCursor() {
        if (!consolePort) {
            // In the default scheme, Shift from LT exists only in cursor mode, so leaving the
            // cursor lifts it even while LT is still held.
            key(XKeycode.KEY_SHIFT_L, active && world && cursorMode() && held(Button.LT));
        }
        boolean visible = wantsCursor();
        if (cursorVisible != visible) sink.cursor(cursorVisible = visible);
    }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
