/*
 * Stand-in for the in-app X11 display server: one window of its tree. It keeps what clients set
 * through the WindowManager (parent and geometry at creation, properties, map state, the event
 * mask they selected) and the events delivered to it. The class name comes from WM_CLASS, the transient-for
 * window from WM_TRANSIENT_FOR and the type from _NET_WM_WINDOW_TYPE, falling back to DIALOG for a
 * transient window as EWMH says.
 */
package com.caltania.xserver;

import com.caltania.xserver.events.Event;

import java.util.ArrayList;
import java.util.List;

public class Window {
    public enum Type { NORMAL, DIALOG }

    public enum MapState { UNMAPPED, UNVIEWABLE, VIEWABLE }

    public final int id;
    public final WindowAttributes attributes = new WindowAttributes();
    final List<Window> children = new ArrayList<>();
    private final List<Event> deliveredEvents = new ArrayList<>();
    private final Window parent;
    private final short x;
    private final short y;
    private final short width;
    private final short height;
    private int eventMask;
    private String className = "";
    private int transientFor;
    private Type declaredType;

    Window(int id, Window parent, int x, int y, int width, int height) {
        if (width < 1 || height < 1 || width > Short.MAX_VALUE || height > Short.MAX_VALUE)
            throw new IllegalArgumentException("Invalid window size " + width + "x" + height);
        this.id = id;
        this.parent = parent;
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    public Window getParent() {
        return parent;
    }

    public synchronized List<Window> getChildren() {
        return new ArrayList<>(children);
    }

    public short getX() {
        return x;
    }

    public short getY() {
        return y;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    /** The class part of WM_CLASS (its instance part when only one is given); "" when unset. */
    public String getClassName() {
        return className;
    }

    /** The WM_TRANSIENT_FOR window id, 0 for none. */
    public int getTransientFor() {
        return transientFor;
    }

    public Type getType() {
        if (declaredType != null) return declaredType;
        return transientFor != 0 ? Type.DIALOG : Type.NORMAL;
    }

    void propertyChanged(Property property) {
        if (property.name == Atom.WM_CLASS) {
            String[] parts = property.strings();
            className = parts.length > 1 ? parts[1] : parts.length == 1 ? parts[0] : "";
        } else if (property.name == Atom.WM_TRANSIENT_FOR) {
            transientFor = property.intAt(0);
        } else if (property.name == Atom.intern("_NET_WM_WINDOW_TYPE")) {
            int type = property.intAt(0);
            declaredType = type == Atom.intern("_NET_WM_WINDOW_TYPE_DIALOG") ? Type.DIALOG
                    : type == 0 ? null : Type.NORMAL;
        }
    }

    /** VIEWABLE when this window and all its ancestors are mapped; the root is always mapped. */
    public MapState getMapState() {
        if (!attributes.isMapped()) return MapState.UNMAPPED;
        for (Window ancestor = parent; ancestor != null; ancestor = ancestor.parent)
            if (!ancestor.attributes.isMapped()) return MapState.UNVIEWABLE;
        return MapState.VIEWABLE;
    }

    /** Drawn on screen: viewable, and not hidden through its viewable attribute. */
    public boolean isRenderable() {
        return getMapState() == MapState.VIEWABLE && attributes.isViewable();
    }

    /** Wine's desktop: a direct child of the root from explorer.exe that covers the screen. */
    public boolean isDesktopWindow() {
        return parent != null && parent.parent == null && x == 0 && y == 0
                && width == parent.width && height == parent.height
                && className.equalsIgnoreCase("explorer.exe");
    }

    public boolean isAncestorOf(Window window) {
        for (Window ancestor = window != null ? window.parent : null; ancestor != null; ancestor = ancestor.parent)
            if (ancestor == this) return true;
        return false;
    }

    public synchronized void disableAllDescendants() {
        for (Window child : children) {
            child.attributes.setEnabled(false);
            child.disableAllDescendants();
        }
    }

    /** What the window's clients selected with ChangeWindowAttributes (event-mask). */
    public void setEventMask(int eventMask) {
        this.eventMask = eventMask;
    }

    /** This window or its nearest ancestor that selected any of the mask's events. */
    public Window getAncestorWithEventId(int mask) {
        for (Window window = this; window != null; window = window.parent)
            if ((window.eventMask & mask) != 0) return window;
        return null;
    }

    /**
     * Delivers event to the clients that selected mask on this window; a mask of 0 goes to the
     * window's creator, as SendEvent does.
     */
    public void sendEvent(int mask, Event event) {
        if (mask != 0 && (eventMask & mask) == 0) return;
        synchronized (deliveredEvents) {
            deliveredEvents.add(event);
        }
    }

    /** Every event delivered to this window, oldest first. */
    public List<Event> getDeliveredEvents() {
        synchronized (deliveredEvents) {
            return new ArrayList<>(deliveredEvents);
        }
    }

    public static class WindowAttributes {
        private volatile boolean mapped;
        private volatile boolean viewable = true;
        private volatile boolean enabled = true;

        public boolean isMapped() {
            return mapped;
        }

        void setMapped(boolean mapped) {
            this.mapped = mapped;
        }

        public boolean isViewable() {
            return viewable;
        }

        public void setViewable(boolean viewable) {
            this.viewable = viewable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
