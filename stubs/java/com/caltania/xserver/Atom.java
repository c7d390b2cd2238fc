/*
 * Stand-in for the in-app X11 display server: its atom table. Ids 1 to 68 are the X11 predefined
 * atoms; every other name gets the next id the first time it is interned.
 */
package com.caltania.xserver;

import java.util.ArrayList;
import java.util.Arrays;

public final class Atom {
    public static final int WM_CLASS = 67;
    public static final int WM_TRANSIENT_FOR = 68;

    private static final ArrayList<String> names = new ArrayList<>(Arrays.asList(null,
            "PRIMARY", "SECONDARY", "ARC", "ATOM", "BITMAP", "CARDINAL", "COLORMAP", "CURSOR",
            "CUT_BUFFER0", "CUT_BUFFER1", "CUT_BUFFER2", "CUT_BUFFER3", "CUT_BUFFER4",
            "CUT_BUFFER5", "CUT_BUFFER6", "CUT_BUFFER7", "DRAWABLE", "FONT", "INTEGER", "PIXMAP",
            "POINT", "RECTANGLE", "RESOURCE_MANAGER", "RGB_COLOR_MAP", "RGB_BEST_MAP",
            "RGB_BLUE_MAP", "RGB_DEFAULT_MAP", "RGB_GRAY_MAP", "RGB_GREEN_MAP", "RGB_RED_MAP",
            "STRING", "VISUALID", "WINDOW", "WM_COMMAND", "WM_HINTS", "WM_CLIENT_MACHINE",
            "WM_ICON_NAME", "WM_ICON_SIZE", "WM_NAME", "WM_NORMAL_HINTS", "WM_SIZE_HINTS",
            "WM_ZOOM_HINTS", "MIN_SPACE", "NORM_SPACE", "MAX_SPACE", "END_SPACE", "SUPERSCRIPT_X",
            "SUPERSCRIPT_Y", "SUBSCRIPT_X", "SUBSCRIPT_Y", "UNDERLINE_POSITION",
            "UNDERLINE_THICKNESS", "STRIKEOUT_ASCENT", "STRIKEOUT_DESCENT", "ITALIC_ANGLE",
            "X_HEIGHT", "QUAD_WIDTH", "WEIGHT", "POINT_SIZE", "RESOLUTION", "COPYRIGHT", "NOTICE",
            "FONT_NAME", "FAMILY_NAME", "FULL_NAME", "CAP_HEIGHT", "WM_CLASS", "WM_TRANSIENT_FOR"));

    private Atom() {
    }

    /** Returns the id of name, interning it when it is new (InternAtom with only-if-exists off). */
    public static synchronized int intern(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Atom name is required");
        int id = names.indexOf(name);
        if (id > 0) return id;
        names.add(name);
        return names.size() - 1;
    }
}
