/*
 * Maps touches on several client login, token, character-name and addon-memory screens to numbered
 * text fields, and gives each field's editor box as fractions of the view. Each Screen holds Field
 * boxes in 1280x720 units. fieldAt scales a 1672x941 touch into those units and returns the first
 * hit, while editorBounds borrows a box from a default screen when the current one lacks it.
 * fromFlags builds one profile per client variant, and confirmedScreen turns detection flags into
 * one Screen for that profile.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTLoginProfile {
    public enum Screen {
        UNKNOWN(0),
        LOGIN(1, field(1, 555f, 365f, 730f, 390f, 550f, 365f, 735f, 405f), field(2, 555f, 430f, 730f, 456f, 550f, 430f, 735f, 470f)),
        CREATE_CHARACTER(2, field(3, 566f, 631f, 714f, 669f, 550f, 630f, 735f, 670f)),
        COA_LOGIN(3, field(1, 555f, 365f, 730f, 390f, 550f, 365f, 735f, 405f), field(2, 555f, 445f, 730f, 472f, 550f, 444f, 735f, 478f)),
        COA_CREATE_CHARACTER(4, field(3, 458f, 664f, 630f, 693f, 453f, 660f, 635f, 698f), field(4, 655f, 664f, 828f, 693f, 650f, 660f, 833f, 698f)),
        REBUFFED_LOGIN(5, field(1, 550f, 344f, 735f, 375f, 550f, 341f, 735f, 381f), field(2, 550f, 390f, 735f, 423f, 550f, 389f, 735f, 429f)),
        REBUFFED_ACCOUNT_LOGIN(6, field(1, 550f, 344f, 735f, 375f, 550f, 341f, 735f, 381f), field(2, 550f, 409f, 735f, 442f, 550f, 408f, 735f, 448f)),
        REBUFFED_CREATE_CHARACTER(7, field(3, 550f, 660f, 735f, 699f, 550f, 658f, 735f, 702f)),
        TOKEN(8, field(5, 574f, 365f, 711f, 390f, 574f, 363f, 711f, 392f)),
        TBC_LOGIN(9, field(1, 555f, 365f, 730f, 392f, 550f, 365f, 735f, 405f), field(2, 555f, 433f, 730f, 465f, 550f, 433f, 735f, 468f)),
        TBC_CREATE_CHARACTER(10, field(3, 573f, 636f, 722f, 675f, 566f, 634f, 730f, 679f)),
        GRIMFALL_CREATE_CHARACTER(11, field(3, 566f, 652f, 714f, 690f, 550f, 650f, 735f, 694f)),
        ADDON_MEMORY(12, new Field(6, new float[]{847f,131f,898f,171f}, new float[]{847f,131f,898f,171f}, true));
        public final int id;
        private final Field[] fields;
        Screen(int id, Field... fields) { this.id = id; this.fields = fields; }
        /**
         * Any undeclared id, 0 included, yields UNKNOWN rather than null.
         */
        public static Screen fromId(int id) { for (Screen screen : values()) if (screen.id == id) return screen; return UNKNOWN; }
        public int fieldAt(float x, float y, float scale) {
            // A touch at (836, 470.5) becomes (640, 360); fields are tested in declaration order,
            // the first match wins, and 0 means no hit.
            x = x * 1280f / 1672f; y = y * 720f / 941f;
            for (Field field : fields) if (field.contains(x, y, scale)) return field.id;
            return 0;
        }
        public float[] editorBounds(int field, float scale) {
            for (Field item : fields) if (item.id == field) return item.bounds(scale);
            // When this screen lacks the field, a fixed default screen supplies it: 5 comes from
            // TOKEN, 6 from ADDON_MEMORY, 3 and 4 from CREATE_CHARACTER as field 3, and the rest
            // from LOGIN. The result is null when that default is this screen, which ends
            // recursion after at most one step, e.g. field 7 on LOGIN.
            Screen owner = field == 5 ? TOKEN : field == 6 ? ADDON_MEMORY : field == 3 || field == 4 ? CREATE_CHARACTER : LOGIN;
            return owner == this ? null : owner.editorBounds(field == 4 ? 3 : field, scale);
        }
    }
    /**
     * The first four values are the hit box and the last four the editor box, each as left, top,
     * right, bottom.
     */
    private static Field field(int id, float left, float top, float right, float bottom, float editorLeft, float editorTop, float editorRight, float editorBottom) {
        return new Field(id, new float[]{left,top,right,bottom}, new float[]{editorLeft,editorTop,editorRight,editorBottom});
    }
    private static final class Field {
        final int id; final float[] hit; final float[] editor; final boolean centered;
        Field(int id, float[] hit, float[] editor) { this(id, hit, editor, false); }
        Field(int id, float[] hit, float[] editor, boolean centered) { this.id = id; this.hit = hit; this.editor = editor; this.centered = centered; }
        /**
         * A centered x is remapped as 640 + (x/1280 - 0.5) * 720 * scale, so x=1280 at scale 1
         * becomes 1000; all edges are inclusive.
         */
        boolean contains(float x, float y, float scale) { if (centered) x = 640f + ((x / 1280f - .5f) * 720f * scale); return x >= hit[0] && y >= hit[1] && x <= hit[2] && y <= hit[3]; }
        float[] bounds(float scale) { return new float[]{centered ? memoryX(editor[0], scale) : editor[0]/1280f, editor[1]/720f, centered ? memoryX(editor[2], scale) : editor[2]/1280f, editor[3]/720f}; }
    }

    /**
     * Inverts the centered mapping back to a width fraction: 847 at scale 1 gives 207/720 + 0.5,
     * about 0.7875.
     */
    public static float memoryX(float x, float scale) { return (x - 640f) / (720f * scale) + .5f; }
    public static final float[] LOGIN_EDGES={366f,388.67f,431.33f,454f}, TBC_LOGIN_EDGES={366f,388.67f,436.31f,458.98f}, COA_LOGIN_EDGES={366f,388.67f,446f,468.67f};
    public static final float[] REBUFFED_LOGIN_EDGES={348f,371f,395f,417f}, REBUFFED_ACCOUNT_EDGES={348f,371f,413.75f,435.75f}, NAME_EDGES={635.06f,660.55f};
    public static final float[] TBC_NAME_EDGES={639.75f,665.24f}, COA_NAME_EDGES={665.33f,691.33f}, GRIMFALL_NAME_EDGES={656.62f,682.11f};
    public static final float[] TOKEN_EDGES={291f,366f,389f,467f}, MEMORY_EDGES={137.25f,160.31f};
    /**
     * Static fields initialize in textual order, so the edge arrays must stay above these
     * profiles.
     */
    public static final WrathRTLoginProfile WRATH=fromFlags(false,false,false,false), COA=fromFlags(true,false,false,false), REBUFFED=fromFlags(false,true,false,false), TBC=fromFlags(false,false,true,false), GRIMFALL=fromFlags(false,false,false,true);
    final Borders login, name, secondName, accountList; final Screen loginScreen, nameScreen; final boolean memoryDialog;
    private WrathRTLoginProfile(Borders login, Borders name, Borders secondName, Borders accountList, Screen loginScreen, Screen nameScreen, boolean memoryDialog) { this.login=login; this.name=name; this.secondName=secondName; this.accountList=accountList; this.loginScreen=loginScreen; this.nameScreen=nameScreen; this.memoryDialog=memoryDialog; }
    public static WrathRTLoginProfile fromFlags(boolean coa, boolean rebuffed, boolean tbc, boolean grimfall) {
        // Flags follow a fixed precedence: tbc, then rebuffed, then coa for the login edges;
        // grimfall, then tbc, then coa or rebuffed for the name edges.
        float[] loginEdges = tbc ? TBC_LOGIN_EDGES : rebuffed ? REBUFFED_LOGIN_EDGES : coa ? COA_LOGIN_EDGES : LOGIN_EDGES, nameEdges = grimfall ? GRIMFALL_NAME_EDGES : tbc ? TBC_NAME_EDGES : coa || rebuffed ? COA_NAME_EDGES : NAME_EDGES;
        Screen loginScreen=tbc?Screen.TBC_LOGIN:rebuffed?Screen.REBUFFED_LOGIN:coa?Screen.COA_LOGIN:Screen.LOGIN, nameScreen=grimfall?Screen.GRIMFALL_CREATE_CHARACTER:tbc?Screen.TBC_CREATE_CHARACTER:rebuffed?Screen.REBUFFED_CREATE_CHARACTER:coa?Screen.COA_CREATE_CHARACTER:Screen.CREATE_CHARACTER;
        boolean passwordSides = tbc || !rebuffed;
        // passwordSides is false only for rebuffed without tbc. The name span is 480-610 for coa
        // and 580-700 otherwise; secondName exists only for coa and accountList only for rebuffed.
        return new WrathRTLoginProfile(new Borders(loginEdges,passwordSides), new Borders(nameEdges,coa?480f:580f,coa?610f:700f,false,false), coa?new Borders(COA_NAME_EDGES,680f,800f,false,false):null, rebuffed?new Borders(REBUFFED_ACCOUNT_EDGES,false):null, loginScreen, nameScreen, tbc);
    }
    Screen confirmedScreen(boolean addonMemory, boolean token, boolean login, boolean rebuffedAccount, boolean name) {
        // Flags are ranked addonMemory, token, login, name, else UNKNOWN; rebuffedAccount only
        // matters when loginScreen is REBUFFED_LOGIN.
        return addonMemory ? Screen.ADDON_MEMORY :
                token ? Screen.TOKEN :
                        login ? loginScreen == Screen.REBUFFED_LOGIN && rebuffedAccount ? Screen.REBUFFED_ACCOUNT_LOGIN : loginScreen :
                                name ? nameScreen : Screen.UNKNOWN;
    }
    static final Borders TOKEN_BORDERS=new Borders(TOKEN_EDGES,false), MEMORY_BORDERS=new Borders(MEMORY_EDGES,858f,886f,false,true);
    static final class Borders {
        final float[] edges; final float left,right; final boolean passwordSides, centered;
        /**
         * The two-argument form defaults to a 580-700 span and is not centered.
         */
        Borders(float[] edges,boolean passwordSides){this(edges,580f,700f,passwordSides,false);} Borders(float[] edges,float left,float right,boolean passwordSides,boolean centered){this.edges=edges;this.left=left;this.right=right;this.passwordSides=passwordSides;this.centered=centered;}
    }
}
