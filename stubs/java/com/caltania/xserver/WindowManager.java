/*
 * Stand-in for the in-app X11 display server: its window tree, input focus and window listeners.
 * The requests a guest client would send (create, map, unmap, change property, draw) are methods
 * here; each runs under the server's WINDOW_MANAGER lock and
 * tells the listeners, on the calling thread, as the server's own thread would. Focus reverts as
 * X11 says when the focused window stops being viewable.
 */
package com.caltania.xserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class WindowManager {
    public enum FocusRevertTo { NONE, POINTER_ROOT, PARENT }

    public interface OnWindowModificationListener {
        default void onUpdateWindowContent(Window window) {}

        default void onModifyWindowProperty(Window window, Property property) {}

        default void onReparentWindow(Window window, boolean isManaged) {}

        default void onUpdateWindowGeometry(Window window, boolean sizeChanged) {}

        default void onMapWindow(Window window) {}

        default void onUnmapWindow(Window window) {}
    }

    public final Window rootWindow;
    private final ReentrantLock lock;
    private final Map<Integer, Window> windows = new HashMap<>();
    private final List<OnWindowModificationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Window focusedWindow;
    private FocusRevertTo focusRevertTo = FocusRevertTo.NONE;

    WindowManager(ScreenInfo screenInfo, ReentrantLock lock) {
        this.lock = lock;
        rootWindow = new Window(1, null, 0, 0, screenInfo.width, screenInfo.height);
        rootWindow.attributes.setMapped(true);
        windows.put(rootWindow.id, rootWindow);
    }

    public void addOnWindowModificationListener(OnWindowModificationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnWindowModificationListener(OnWindowModificationListener listener) {
        listeners.remove(listener);
    }

    public Window getWindow(int id) {
        lock.lock();
        try {
            return windows.get(id);
        } finally {
            lock.unlock();
        }
    }

    /** The focus window, or null for None. */
    public Window getFocusedWindow() {
        return focusedWindow;
    }

    public void setFocus(Window window, FocusRevertTo revertTo) {
        lock.lock();
        try {
            focusedWindow = window;
            focusRevertTo = revertTo != null ? revertTo : FocusRevertTo.NONE;
        } finally {
            lock.unlock();
        }
    }

    public Window createWindow(int id, Window parent, int x, int y, int width, int height) {
        lock.lock();
        try {
            if (id == 0 || windows.containsKey(id)) throw new IllegalArgumentException("Window id in use: " + id);
            if (parent == null || windows.get(parent.id) != parent) throw new IllegalArgumentException("Unknown parent window");
            Window window = new Window(id, parent, x, y, width, height);
            synchronized (parent) {
                parent.children.add(window);
            }
            windows.put(id, window);
            return window;
        } finally {
            lock.unlock();
        }
    }

    public void mapWindow(Window window) {
        change(window, () -> !window.attributes.isMapped(), () -> window.attributes.setMapped(true),
                listener -> listener.onMapWindow(window));
    }

    public void unmapWindow(Window window) {
        change(window, () -> window != rootWindow && window.attributes.isMapped(), () -> {
            window.attributes.setMapped(false);
            revertFocus();
        }, listener -> listener.onUnmapWindow(window));
    }

    public void changeProperty(Window window, Property property) {
        change(window, () -> property != null, () -> window.propertyChanged(property),
                listener -> listener.onModifyWindowProperty(window, property));
    }

    /** A client drew into the window or presented a buffer on it. */
    public void updateWindowContent(Window window) {
        change(window, () -> true, () -> {}, listener -> listener.onUpdateWindowContent(window));
    }

    /**
     * When the focus window stopped being viewable, PARENT moves focus to its nearest viewable
     * ancestor (and the revert-to becomes NONE), POINTER_ROOT to the root, NONE to no focus.
     */
    private void revertFocus() {
        Window focus = focusedWindow;
        if (focus == null || focus.getMapState() == Window.MapState.VIEWABLE) return;
        if (focusRevertTo == FocusRevertTo.PARENT) {
            Window ancestor = focus.getParent();
            while (ancestor != null && ancestor.getMapState() != Window.MapState.VIEWABLE)
                ancestor = ancestor.getParent();
            focusedWindow = ancestor != null ? ancestor : rootWindow;
            focusRevertTo = FocusRevertTo.NONE;
        } else {
            focusedWindow = focusRevertTo == FocusRevertTo.POINTER_ROOT ? rootWindow : null;
        }
    }

    private void change(Window window, BooleanSupplier applies, Runnable apply, Consumer<OnWindowModificationListener> notify) {
        lock.lock();
        try {
            if (window == null || windows.get(window.id) != window) throw new IllegalArgumentException("Unknown window");
            if (!applies.getAsBoolean()) return;
            apply.run();
            for (OnWindowModificationListener listener : listeners) notify.accept(listener);
        } finally {
            lock.unlock();
        }
    }
}
