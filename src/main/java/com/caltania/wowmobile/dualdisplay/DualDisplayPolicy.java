/*
 * Pure helper rules for dual-display control: recognizing the panel activity's task, choosing a
 * display to move to, and deciding whether input is accepted.
 */
package com.caltania.wowmobile.dualdisplay;

public final class DualDisplayPolicy {
    /**
     * True only for a task of this app whose class is one of the two panel activity names; a null
     * task package is false.
     */
    public static boolean isControlsTask(String taskPackage, String appPackage, String panelClass) {
        return taskPackage != null && taskPackage.equals(appPackage)
                && ("com.caltania.wowmobile.dualdisplay.DualDisplayActivity".equals(panelClass)
                || "com.caltania.wowmobile.dualdisplay.ForeverDualDisplayActivity".equals(panelClass));
    }

    /**
     * Returns preferredId only when enabled, both ids are non-negative and differ, and some screen
     * with that id is valid and allows presentation or activities; otherwise -1. Example: current
     * 0, preferred 2 and a valid presentation screen 2 give 2, while a preferred of 0 gives -1.
     */
    public static int select(boolean enabled, int currentId, int preferredId, Screen[] screens) {
        if (!enabled || currentId < 0 || preferredId < 0
                || currentId == preferredId || screens == null) return -1;
        for (Screen screen : screens) {
            if (screen != null && screen.id == preferredId && screen.valid
                    && (screen.presentation || screen.activityAllowed)) return preferredId;
        }
        return -1;
    }

    public static boolean acceptsInput(boolean resumed, boolean hostFocused,
                                       boolean panelFocused, boolean hasContent) {
        // && binds tighter than ||, so input needs resumed plus either hostFocused or
        // hasContent while panelFocused.
        return resumed && (hostFocused || hasContent && panelFocused);
    }

    public static final class Screen {
        public final int id;
        public final boolean valid;
        public final boolean presentation;
        public final boolean activityAllowed;

        public Screen(int id, boolean valid, boolean presentation, boolean activityAllowed) {
            this.id = id;
            this.valid = valid;
            this.presentation = presentation;
            this.activityAllowed = activityAllowed;
        }
    }
}
