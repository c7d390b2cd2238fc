/*
 * Reference-counts button presses across named owners: the sink sees a press only when the first
 * owner takes a button and a release only when the last owner lets it go. owners maps each owner
 * to the buttons it holds, in the order they were pressed, and an owner is removed once it holds
 * nothing. There is no locking.
 */
package com.caltania.wowmobile.dualdisplay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Combines button presses from independent owners into single press and release edges. */
public final class OwnedInput {
    public interface Sink {
        /** Sends only the first-owner press and the last-owner release edges. */
        void change(int button, boolean down);
    }

    private final Sink sink;
    private final Map<String, Set<Integer>> owners = new LinkedHashMap<>();

    public OwnedInput(Sink sink) {
        if (sink == null) throw new IllegalArgumentException("sink");
        this.sink = sink;
    }

    /** Owner operations are idempotent; malformed owner names fail immediately. */
    public void set(String owner, int button, boolean down) {
        if (owner == null || owner.isEmpty()) throw new IllegalArgumentException("owner");
        Set<Integer> buttons = owners.get(owner);
        if (down) {
            // Read before adding, so the press edge is sent only when no owner held the button. A
            // repeat press by the same owner is ignored because add returns false.
            boolean wasDown = heldByAny(button);
            if (buttons == null) {
                buttons = new LinkedHashSet<>();
                owners.put(owner, buttons);
            }
            if (buttons.add(button) && !wasDown) sink.change(button, true);
        } else if (buttons != null && buttons.remove(button)) {
            if (buttons.isEmpty()) owners.remove(owner);
            if (!heldByAny(button)) sink.change(button, false);
        }
    }

    /** Releases one owner's buttons in reverse acquisition order. */
    public void release(String owner) {
        Set<Integer> buttons = owners.get(owner);
        if (buttons == null) return;
        // Copied because set removes from this set and may remove the owner entry while the loop
        // runs.
        ArrayList<Integer> snapshot = new ArrayList<>(buttons);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            set(owner, snapshot.get(i), false);
        }
    }

    /**
     * Linear scan over every owner's set.
     */
    private boolean heldByAny(int button) {
        for (Set<Integer> buttons : owners.values()) if (buttons.contains(button)) return true;
        return false;
    }
}
