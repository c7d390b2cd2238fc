/*
 * Stand-in for the in-app X11 display server: its keyboard. It keeps the keycodes held, the
 * modifier mask they make, and the keysyms bound to the spare keycodes that XKeycode.getCustomKeys
 * lists. onKeyEvent turns an Android key event into a press or release of the evdev keycode of a
 * pc105/us keyboard; characters Android sends as their own key (@, #, *, +), and key events whose
 * meta state holds Shift with no Shift key held, are typed with Shift.
 */
package com.caltania.xserver;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Keyboard {
    /** X keycode per Android keycode; a negative entry is the keycode typed with Shift. */
    private static final int[] KEYCODES = new int[KeyEvent.getMaxKeyCode() + 1];

    static {
        for (char c = 'A'; c <= 'Z'; c++)
            KEYCODES[KeyEvent.KEYCODE_A + c - 'A'] = XKeycode.valueOf("KEY_" + c).id & 0xFF;
        for (char c = '0'; c <= '9'; c++)
            KEYCODES[KeyEvent.KEYCODE_0 + c - '0'] = XKeycode.valueOf("KEY_" + c).id & 0xFF;
        for (int i = 0; i < 12; i++)
            KEYCODES[KeyEvent.KEYCODE_F1 + i] = XKeycode.valueOf("KEY_F" + (i + 1)).id & 0xFF;
        int[] pairs = {
                KeyEvent.KEYCODE_ESCAPE, 9, KeyEvent.KEYCODE_MINUS, 20, KeyEvent.KEYCODE_EQUALS, 21,
                KeyEvent.KEYCODE_DEL, 22, KeyEvent.KEYCODE_TAB, 23, KeyEvent.KEYCODE_LEFT_BRACKET, 34,
                KeyEvent.KEYCODE_RIGHT_BRACKET, 35, KeyEvent.KEYCODE_ENTER, 36,
                KeyEvent.KEYCODE_CTRL_LEFT, 37, KeyEvent.KEYCODE_SEMICOLON, 47,
                KeyEvent.KEYCODE_APOSTROPHE, 48, KeyEvent.KEYCODE_GRAVE, 49,
                KeyEvent.KEYCODE_SHIFT_LEFT, 50, KeyEvent.KEYCODE_BACKSLASH, 51,
                KeyEvent.KEYCODE_COMMA, 59, KeyEvent.KEYCODE_PERIOD, 60, KeyEvent.KEYCODE_SLASH, 61,
                KeyEvent.KEYCODE_SHIFT_RIGHT, 62, KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 63,
                KeyEvent.KEYCODE_ALT_LEFT, 64, KeyEvent.KEYCODE_SPACE, 65, KeyEvent.KEYCODE_CAPS_LOCK, 66,
                KeyEvent.KEYCODE_NUMPAD_7, 79, KeyEvent.KEYCODE_NUMPAD_8, 80, KeyEvent.KEYCODE_NUMPAD_9, 81,
                KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 82, KeyEvent.KEYCODE_NUMPAD_4, 83,
                KeyEvent.KEYCODE_NUMPAD_5, 84, KeyEvent.KEYCODE_NUMPAD_6, 85, KeyEvent.KEYCODE_NUMPAD_ADD, 86,
                KeyEvent.KEYCODE_NUMPAD_1, 87, KeyEvent.KEYCODE_NUMPAD_2, 88, KeyEvent.KEYCODE_NUMPAD_3, 89,
                KeyEvent.KEYCODE_NUMPAD_0, 90, KeyEvent.KEYCODE_NUMPAD_DOT, 91,
                KeyEvent.KEYCODE_NUMPAD_ENTER, 104, KeyEvent.KEYCODE_CTRL_RIGHT, 105,
                KeyEvent.KEYCODE_NUMPAD_DIVIDE, 106, KeyEvent.KEYCODE_ALT_RIGHT, 108,
                KeyEvent.KEYCODE_MOVE_HOME, 110, KeyEvent.KEYCODE_DPAD_UP, 111, KeyEvent.KEYCODE_PAGE_UP, 112,
                KeyEvent.KEYCODE_DPAD_LEFT, 113, KeyEvent.KEYCODE_DPAD_RIGHT, 114,
                KeyEvent.KEYCODE_MOVE_END, 115, KeyEvent.KEYCODE_DPAD_DOWN, 116,
                KeyEvent.KEYCODE_PAGE_DOWN, 117, KeyEvent.KEYCODE_INSERT, 118,
                KeyEvent.KEYCODE_FORWARD_DEL, 119,
                KeyEvent.KEYCODE_AT, -11, KeyEvent.KEYCODE_POUND, -12, KeyEvent.KEYCODE_STAR, -17,
                KeyEvent.KEYCODE_PLUS, -21};
        for (int i = 0; i < pairs.length; i += 2) KEYCODES[pairs[i]] = pairs[i + 1];
    }

    private final XServer xServer;
    private final ModifierMask modifiersMask = new ModifierMask();
    private final Set<Integer> pressedKeys = new HashSet<>();
    private final Map<Integer, Integer> customKeysyms = new HashMap<>();
    /** Keycodes whose press also pressed Shift_L, so their release lets it go. */
    private final Set<Integer> shiftedKeys = new HashSet<>();
    private boolean capsLock;

    Keyboard(XServer xServer) {
        this.xServer = xServer;
    }

    public ModifierMask getModifiersMask() {
        return modifiersMask;
    }

    /** Whether keycode currently produces keysym; answers for the rebindable custom keycodes. */
    public synchronized boolean hasKeysym(byte keycode, int keysym) {
        Integer bound = customKeysyms.get(keycode & 0xFF);
        return bound != null && bound == keysym;
    }

    public synchronized boolean isKeyPressed(byte keycode) {
        return pressedKeys.contains(keycode & 0xFF);
    }

    /** Returns false for key events that have no X keycode, leaving them to the caller. */
    public boolean onKeyEvent(KeyEvent event) {
        int androidKey = event.getKeyCode();
        int keycode = androidKey >= 0 && androidKey < KEYCODES.length ? KEYCODES[androidKey] : 0;
        if (keycode == 0) return false;
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        // A character event that carries Shift in its meta state, with no Shift key event of its
        // own, is typed with Shift as well.
        if (keycode > 0 && event.isShiftPressed() && !KeyEvent.isModifierKey(androidKey)) keycode = -keycode;
        xServer.keyEvent(keycode, action == KeyEvent.ACTION_DOWN);
        return true;
    }

    synchronized void bindKeysym(byte keycode, int keysym) {
        for (XKeycode custom : XKeycode.getCustomKeys()) {
            if (custom.id == keycode) {
                customKeysyms.put(keycode & 0xFF, keysym);
                return;
            }
        }
    }

    /** Returns false when the key was already held (an autorepeat press). */
    synchronized boolean press(int keycode) {
        boolean added = pressedKeys.add(keycode);
        updateModifiers(keycode, true);
        return added;
    }

    /** Returns false when the key was not held. */
    synchronized boolean release(int keycode) {
        if (!pressedKeys.remove(keycode)) return false;
        updateModifiers(keycode, false);
        return true;
    }

    synchronized boolean isShiftHeld() {
        return pressedKeys.contains(XKeycode.KEY_SHIFT_L.id & 0xFF) || pressedKeys.contains(XKeycode.KEY_SHIFT_R.id & 0xFF);
    }

    /** Remembers or forgets that keycode's press also pressed Shift_L. */
    synchronized boolean shifted(int keycode, boolean shifted) {
        return shifted ? shiftedKeys.add(keycode) : shiftedKeys.remove(keycode);
    }

    private void updateModifiers(int keycode, boolean down) {
        if (keycode == 66 && down) capsLock = !capsLock;
        int bits = capsLock ? 2 : 0;
        for (int key : pressedKeys) {
            if (key == (XKeycode.KEY_SHIFT_L.id & 0xFF) || key == (XKeycode.KEY_SHIFT_R.id & 0xFF)) bits |= 1;
            else if (key == (XKeycode.KEY_CTRL_L.id & 0xFF) || key == (XKeycode.KEY_CTRL_R.id & 0xFF)) bits |= 4;
            else if (key == (XKeycode.KEY_ALT_L.id & 0xFF) || key == (XKeycode.KEY_ALT_R.id & 0xFF)) bits |= 8;
        }
        modifiersMask.set(bits);
    }
}
