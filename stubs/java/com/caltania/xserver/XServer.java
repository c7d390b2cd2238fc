/*
 * Stand-in for the in-app X11 display server that Wine's X11 driver connects to. It speaks no X11
 * protocol: it holds the screen, the window tree (WindowManager), the pointer and the keyboard, and
 * turns the app's injected input into core X events delivered to the windows, as the server does:
 * key events to the focus window, pointer events to the viewable window under the pointer, each
 * going up to the first ancestor that selected them. Pointer buttons are counted per owner
 * (OwnedInput), so touch ("touch") and panel owners do not release each other's presses.
 */
package com.caltania.xserver;

import com.caltania.winhandler.WinHandler;
import com.caltania.wowmobile.dualdisplay.OwnedInput;
import com.caltania.xserver.events.InputDeviceEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class XServer {
    public enum Lockable { WINDOW_MANAGER, INPUT_DEVICE }

    public final ScreenInfo screenInfo;
    public final WindowManager windowManager;
    public final Pointer pointer;
    public final Keyboard keyboard;
    /** Set before the XServerView is made when clients present through hardware buffers. */
    public volatile boolean nativeHardwareBuffers;
    private final ReentrantLock[] locks = new ReentrantLock[Lockable.values().length];
    private final OwnedInput buttons;
    private volatile SHMSegmentManager shmSegmentManager;
    private volatile WinHandler winHandler;

    public XServer(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        for (int i = 0; i < locks.length; i++) locks[i] = new ReentrantLock();
        windowManager = new WindowManager(screenInfo, locks[Lockable.WINDOW_MANAGER.ordinal()]);
        pointer = new Pointer(screenInfo);
        keyboard = new Keyboard(this);
        buttons = new OwnedInput(this::pointerButton);
    }

    /** Takes the locks in a fixed order, whatever order they are named in. */
    public XLock lock(Lockable... lockables) {
        List<ReentrantLock> held = new ArrayList<>();
        for (Lockable lockable : Lockable.values()) {
            for (Lockable wanted : lockables) {
                if (wanted == lockable) {
                    locks[lockable.ordinal()].lock();
                    held.add(locks[lockable.ordinal()]);
                    break;
                }
            }
        }
        return unlocker(held);
    }

    private XLock tryLockInput() {
        List<ReentrantLock> held = new ArrayList<>();
        for (ReentrantLock lock : locks) {
            if (!lock.tryLock()) {
                unlocker(held).close();
                return null;
            }
            held.add(lock);
        }
        return unlocker(held);
    }

    private static XLock unlocker(List<ReentrantLock> held) {
        return new XLock() {
            private boolean closed;

            @Override
            public void close() {
                if (closed) return;
                closed = true;
                for (int i = held.size() - 1; i >= 0; i--) held.get(i).unlock();
            }
        };
    }

    public WinHandler getWinHandler() {
        return winHandler;
    }

    public void setWinHandler(WinHandler winHandler) {
        this.winHandler = winHandler;
    }

    public SHMSegmentManager getSHMSegmentManager() {
        return shmSegmentManager;
    }

    public void setSHMSegmentManager(SHMSegmentManager shmSegmentManager) {
        this.shmSegmentManager = shmSegmentManager;
    }

    public void injectKeyPress(XKeycode key) {
        injectKeyPress(key, 0);
    }

    /** A non-zero keysym first binds it to key, which must be one of the custom keycodes. */
    public void injectKeyPress(XKeycode key, int keysym) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            if (keysym != 0) keyboard.bindKeysym(key.id, keysym);
            keyEvent(key.id & 0xFF, true);
        }
    }

    public void injectKeyRelease(XKeycode key) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            keyEvent(key.id & 0xFF, false);
        }
    }

    /** Presses the modifiers not already held in order, types key, then releases those modifiers. */
    public void injectPanelKey(XKeycode key, int keysym, XKeycode... modifiers) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            panelKey(key, keysym, modifiers);
        }
    }

    /** As injectPanelKey, but sends nothing and answers false while another thread holds the server. */
    public boolean tryInjectPanelKey(XKeycode key, int keysym, XKeycode... modifiers) {
        XLock lock = tryLockInput();
        if (lock == null) return false;
        try (XLock ignored = lock) {
            panelKey(key, keysym, modifiers);
            return true;
        }
    }

    private void panelKey(XKeycode key, int keysym, XKeycode[] modifiers) {
        List<XKeycode> pressed = new ArrayList<>();
        for (XKeycode modifier : modifiers) {
            if (modifier == null || keyboard.isKeyPressed(modifier.id)) continue;
            keyEvent(modifier.id & 0xFF, true);
            pressed.add(modifier);
        }
        if (keysym != 0) keyboard.bindKeysym(key.id, keysym);
        keyEvent(key.id & 0xFF, true);
        keyEvent(key.id & 0xFF, false);
        for (int i = pressed.size() - 1; i >= 0; i--) keyEvent(pressed.get(i).id & 0xFF, false);
    }

    public void injectPointerMove(int x, int y) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            if (pointer.moveTo(x, y)) deliverPointerEvent(InputDeviceEvent.MOTION_NOTIFY, 0, 64);
        }
    }

    public void injectPointerMoveDelta(int dx, int dy) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            if (pointer.moveTo(pointer.getX() + dx, pointer.getY() + dy))
                deliverPointerEvent(InputDeviceEvent.MOTION_NOTIFY, 0, 64);
        }
    }

    public void injectPointerButtonPress(Pointer.Button button) {
        injectPanelButton("touch", button, true);
    }

    public void injectPointerButtonRelease(Pointer.Button button) {
        injectPanelButton("touch", button, false);
    }

    /** The button goes down with the first owner that presses it and up with the last to let go. */
    public void injectPanelButton(String owner, Pointer.Button button, boolean down) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            buttons.set(owner, button.code, down);
        }
    }

    /** Lets go of every button owner holds. */
    public void releasePanelButton(String owner) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            buttons.release(owner);
        }
    }

    /** A negative keycode (from Keyboard.onKeyEvent) is typed with Shift_L held. */
    void keyEvent(int keycode, boolean down) {
        try (XLock ignored = lock(Lockable.WINDOW_MANAGER, Lockable.INPUT_DEVICE)) {
            int shiftL = XKeycode.KEY_SHIFT_L.id & 0xFF;
            if (keycode < 0) {
                keycode = -keycode;
                if (down && !keyboard.isShiftHeld() && !keyboard.isKeyPressed((byte) keycode)) {
                    keyboard.shifted(keycode, true);
                    key(shiftL, true);
                }
            }
            key(keycode, down);
            if (!down && keyboard.shifted(keycode, false)) key(shiftL, false);
        }
    }

    private void key(int keycode, boolean down) {
        int state = state();
        if (down) keyboard.press(keycode);
        else if (!keyboard.release(keycode)) return;
        Window focus = windowManager.getFocusedWindow();
        if (focus == null) return;
        int mask = down ? 1 : 2;
        Window target = focus.getAncestorWithEventId(mask);
        if (target != null) target.sendEvent(mask, new InputDeviceEvent(down ? InputDeviceEvent.KEY_PRESS
                : InputDeviceEvent.KEY_RELEASE, keycode, target.id, (short) pointer.getX(), (short) pointer.getY(), state));
    }

    private void pointerButton(int code, boolean down) {
        Pointer.Button button = Pointer.Button.fromCode(code);
        int state = state();
        pointer.setButton(button, down);
        deliverPointerEvent(down ? InputDeviceEvent.BUTTON_PRESS : InputDeviceEvent.BUTTON_RELEASE, code,
                down ? 4 : 8, state);
    }

    private void deliverPointerEvent(int code, int detail, int mask) {
        deliverPointerEvent(code, detail, mask, state());
    }

    private void deliverPointerEvent(int code, int detail, int mask, int state) {
        Window target = windowAt(windowManager.rootWindow, pointer.getX(), pointer.getY()).getAncestorWithEventId(mask);
        if (target != null) target.sendEvent(mask, new InputDeviceEvent(code, detail, target.id,
                (short) pointer.getX(), (short) pointer.getY(), state));
    }

    /** The deepest mapped window containing x, y (relative to window); later children are on top. */
    private static Window windowAt(Window window, int x, int y) {
        List<Window> children = window.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            Window child = children.get(i);
            if (child.attributes.isMapped() && x >= child.getX() && y >= child.getY()
                    && x < child.getX() + child.getWidth() && y < child.getY() + child.getHeight())
                return windowAt(child, x - child.getX(), y - child.getY());
        }
        return window;
    }

    private int state() {
        return keyboard.getModifiersMask().get() | pointer.getButtonMask();
    }
}
