/*
 * Computes a widened game canvas that puts a HUD strip beside the main view, and edits the game's
 * settings text to record and later undo that change. plan derives a HUD width from the panel's
 * aspect ratio, and planForHud clamps it to GL and desktop limits to produce a Plan. arm checks
 * that the settings still hold the planned main resolution and returns a journal Record without
 * touching the text. restore uses a Record to put the original resolution back. read finds the
 * settings lines with per-key regexes and replace rewrites them.
 */
package com.caltania.wowmobile.dualdisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DualHudCanvasSettings {

    /**
     * Each client names the settings key that holds its resolution and the smallest main height
     * that validMain accepts.
     */
    public enum Client {
        VANILLA("gxResolution", 480), TBC("gxResolution", 360),
        WRATH("gxResolution", 360), FOREVER("gxWindowedResolution", 360);
        public final String key; final int minimumHeight;
        Client(String key, int minimumHeight) { this.key = key; this.minimumHeight = minimumHeight; }
    }

    /**
     * Sizes checked by planForHud. The physical size must cover the main size and leave 64 px
     * below the smallest of the texture, renderbuffer and viewport limits.
     */
    public static final class Limits {
        public final int physicalWidth, physicalHeight, texture, renderbuffer, viewportWidth, viewportHeight;
        public Limits(int physicalWidth, int physicalHeight, int texture,
                      int renderbuffer, int viewportWidth, int viewportHeight) {
            this.physicalWidth = physicalWidth; this.physicalHeight = physicalHeight;
            this.texture = texture; this.renderbuffer = renderbuffer;
            this.viewportWidth = viewportWidth; this.viewportHeight = viewportHeight;
        }
    }

    public static final class Plan {
        public final Client client;
        /**
         * The canvas places main and HUD side by side at the main height.
         */
        public final int mainWidth, mainHeight, hudWidth, canvasWidth, canvasHeight;
        public final int desktopWidth, desktopHeight;

        private Plan(Client client, int mainWidth, int mainHeight, int hudWidth,
                     int desktopWidth, int desktopHeight) {
            this.client = client;
            this.mainWidth = mainWidth; this.mainHeight = mainHeight;
            this.hudWidth = hudWidth; this.canvasWidth = mainWidth + hudWidth;
            this.canvasHeight = mainHeight;
            this.desktopWidth = desktopWidth; this.desktopHeight = desktopHeight;
        }

        public String desktopResolution() { return desktopWidth + "x" + desktopHeight; }
    }

    /** Requests a HUD width matching the panel's aspect ratio at the main height. */
    public static Plan plan(Client client, int mainWidth, int mainHeight,
                            Limits limits, boolean offscreenSupported,
                            boolean displayReady, int physicalWidth,
                            int physicalHeight) {
        if (physicalWidth <= 0 || physicalHeight <= 0 || mainHeight <= 0
                || mainHeight > 4096) return null;
        // Main height less a rounded-up 2% reservation, scaled with rounding.
        long mainDrawable = (long) mainHeight
                - ((long) mainHeight + 49L) / 50L;
        // For a main height of 1080 the reservation is 1129/50 = 22, leaving 1058. On a 1240x1080
        // panel the target is (1058*1240 + 540)/1080 = 1215. Long arithmetic keeps the product
        // from overflowing int.
        long target = (mainDrawable * physicalWidth
                + physicalHeight / 2L) / physicalHeight;
        return planForHud(client, mainWidth, mainHeight, limits,
                offscreenSupported, displayReady, target);
    }

    private static Plan planForHud(Client client, int mainWidth, int mainHeight,
                                   Limits limits, boolean offscreenSupported,
                                   boolean displayReady, long requestedHud) {
        // Every unsupported case returns null instead of throwing, so callers read null as no dual
        // canvas.
        if (!offscreenSupported || !displayReady || client == null || limits == null
                || !validMain(client, mainWidth, mainHeight)) return null;

        if (limits.physicalWidth < mainWidth || limits.physicalHeight < mainHeight
                || limits.physicalWidth > 4096 || limits.physicalHeight > 4096) return null;

        int maxWidth = Math.min(4096, min(limits.texture, limits.renderbuffer,
                limits.viewportWidth));
        int maxHeight = Math.min(4096, min(limits.texture, limits.renderbuffer,
                limits.viewportHeight));
        // Both the physical size and the canvas need 64 px spare under the GL maximum.
        if (maxWidth <= 64 || maxHeight <= 64
                || limits.physicalWidth > maxWidth - 64
                || limits.physicalHeight > maxHeight - 64) return null;

        // The HUD is the smallest of three values: the request, 1.8 times the main width, and what
        // fits under maxWidth with 64 px spare. With main 1920x1080, all limits at 4096 and a
        // request of 1215, the caps are 3456 and 2112, so the HUD is 1215.
        int hudWidth = (int) Math.min(requestedHud, Math.min(
                mainWidth * 9L / 5L, (long) maxWidth - 64L - mainWidth));
        // Rejects a HUD under 300 px or one narrower than about 15% of the canvas; for a main
        // width of 1920 the ratio check needs a HUD of at least 339.
        if (hudWidth < 300 || (float) mainWidth / (mainWidth + hudWidth) > .85f)
            return null;

        // The desktop covers both the canvas and the physical size with 64 px spare; the example
        // above gives 3199x1144.
        int desktopWidth = Math.max(mainWidth + hudWidth, limits.physicalWidth) + 64;
        int desktopHeight = Math.max(mainHeight, limits.physicalHeight) + 64;
        return new Plan(client, mainWidth, mainHeight, hudWidth,
                desktopWidth, desktopHeight);
    }

    public static final class Change {
        public final String text;
        public final Record journal;
        public final Order order;
        public final boolean configChanged;

        /**
         * configChanged compares the old and new text; arm never alters the text, so only restore
         * can set it.
         */
        private Change(String before, String text, Record journal, Order order) {
            this.text = text; this.journal = journal;
            this.order = order; this.configChanged = !before.equals(text);
        }
    }

    /** Order in which a change's config text and journal record are to be persisted. */
    public enum Order { NONE, JOURNAL_ONLY, CONFIG_THEN_REMOVE_JOURNAL }

    /** Persistable recovery record for a planned resolution change. */
    public static final class Record {
        public final int version; public final Client client;
        public final int mainWidth, mainHeight, hudWidth;
        public final String before, applied;

        /**
         * applied is built by int addition before string concatenation, so 1920 and 1215 at 1080
         * give 3135x1080.
         */
        private Record(Client client, int mainWidth, int mainHeight,
                       int hudWidth, String before) {
            this.version = 1; this.client = client;
            this.mainWidth = mainWidth; this.mainHeight = mainHeight;
            this.hudWidth = hudWidth; this.before = before;
            this.applied = mainWidth + hudWidth + "x" + mainHeight;
        }

        public static Record fromStored(int version, Client client, int mainWidth,
                                        int mainHeight, int hudWidth,
                                        String before, String applied) {
            // Repeats the planning bounds, so a stored record cannot name a resolution the planner
            // would not have produced. before may be null when the key was absent; otherwise it
            // must equal the main resolution.
            if (version != 1 || client == null
                    || !validMain(client, mainWidth, mainHeight)
                    || hudWidth < 300 || hudWidth > mainWidth * 9 / 5
                    || mainWidth + hudWidth > 4096
                    || (float) mainWidth / (mainWidth + hudWidth) > .85f
                    || (before != null && !sameResolution(before, mainWidth, mainHeight)))
                throw new IllegalArgumentException("Invalid dual-display recovery record");
            Record record = new Record(client, mainWidth, mainHeight, hudWidth, before);
            if (!record.applied.equals(applied))
                throw new IllegalArgumentException("Invalid dual-display injected resolution");
            return record;
        }
    }

    public static Change arm(String settings, Plan plan, boolean desktopWasAbsent) {
        checkText(settings);
        // With no plan, or with a desktop setting that was already present, nothing is journalled.
        if (plan == null || !desktopWasAbsent) return new Change(settings, settings,
                null, Order.NONE);
        Setting observed = read(settings, plan.client.key);
        // The key must be absent or hold exactly the planned main resolution, and any malformed
        // occurrence aborts. An absent key records before as null, which restore later turns into
        // removing the key.
        if (observed.malformed || observed.value != null
                && !sameResolution(observed.value, plan.mainWidth, plan.mainHeight))
            throw new IllegalArgumentException("Main resolution changed after dual-display planning");
        Record record = new Record(plan.client, plan.mainWidth, plan.mainHeight,
                plan.hudWidth, observed.value);
        // The text comes back unchanged; only the journal is to be persisted at this stage.
        return new Change(settings, settings, record, Order.JOURNAL_ONLY);
    }

    public static Change restore(String settings, Record record) {
        checkText(settings);
        if (record == null) return new Change(settings, settings, null, Order.NONE);
        Setting observed = read(settings, record.client.key);
        // The original is written back only while the file still holds the applied canvas
        // resolution. Otherwise the text is kept, but the journal is still to be removed after the
        // config is saved.
        String result = !observed.malformed && sameResolution(observed.value,
                record.mainWidth + record.hudWidth, record.mainHeight)
                ? replace(settings, record.client.key, record.before) : settings;
        return new Change(settings, result, null, Order.CONFIG_THEN_REMOVE_JOURNAL);
    }

    private static boolean validMain(Client client, int width, int height) {
        return width >= 640 && width <= 4096 && height >= client.minimumHeight
                && height <= 4096;
    }

    private static int min(int first, int second, int third) {
        return Math.min(first, Math.min(second, third));
    }

    private static boolean sameResolution(String value, int width, int height) {
        // Nine characters is the longest value the pattern can match, as in 4096x4096, so longer
        // input is rejected before matching.
        if (value == null || value.length() > 9) return false;
        Matcher match = RESOLUTION.matcher(value);
        return match.matches() && Integer.parseInt(match.group(1)) == width
                && Integer.parseInt(match.group(2)) == height;
    }

    private static void checkText(String value) {
        // Caps the text at 1 << 20 = 1048576 characters before any regex runs over it.
        if (value == null || value.length() > 1 << 20)
            throw new IllegalArgumentException("Invalid game settings length");
    }

    private static Pattern keyLines(String key) {
        // Matches every SET line for the key, ignoring case and leading blanks, together with its
        // line break. The lookahead stops a longer key with the same prefix from matching.
        return Pattern.compile("(?im)^[ \\t]*SET[ \\t]+" + Pattern.quote(key)
                + "(?=[ \\t]|$)[^\\r\\n]*(?:\\r?\\n|$)");
    }

    private static Pattern valueLine(String key) {
        // The only accepted shape is the quoted value, optional trailing blanks and at most one
        // line break.
        return Pattern.compile("(?i)^[ \\t]*SET[ \\t]+" + Pattern.quote(key)
                + "[ \\t]+\"([^\"\\r\\n]*)\"[ \\t]*(?:\\r?\\n)?$");
    }

    /**
     * A leading byte order mark is skipped. The last well-formed occurrence wins, and any other
     * shape marks the setting malformed.
     */
    private static Setting read(String settings, String key) {
        String body = settings.startsWith("\ufeff") ? settings.substring(1) : settings;
        Matcher occurrence = keyLines(key).matcher(body);
        Pattern valid = valueLine(key);
        Setting setting = new Setting();
        while (occurrence.find()) {
            Matcher exact = valid.matcher(occurrence.group());
            if (exact.matches()) setting.value = exact.group(1);
            else setting.malformed = true;
        }
        return setting;
    }

    /**
     * Deletes every occurrence of the key, well-formed or not, then appends one canonical line in
     * the file's line-break style, keeping the byte order mark in front. A null value leaves the
     * key removed.
     */
    private static String replace(String settings, String key, String value) {
        String bom = settings.startsWith("\ufeff") ? "\ufeff" : "";
        String newline = settings.contains("\r\n") ? "\r\n" : "\n";
        String body = keyLines(key).matcher(settings.substring(bom.length()))
                .replaceAll("");
        if (value == null) return bom + body;
        // A separator is added only when the remaining body lacks a trailing newline, so two SET
        // lines are never joined.
        return bom + body + (body.isEmpty() || body.endsWith("\n") ? "" : newline)
                + "SET " + key + " \"" + value + "\"" + newline;
    }

    private static final Pattern RESOLUTION =
            Pattern.compile("([0-9]{3,4})[xX]([0-9]{3,4})");
    private static final class Setting { String value; boolean malformed; }
}
