/*
 * Fits the native display size into the screen and size limits, then offers resolutions no larger
 * than that fit as WxH strings, sorted lists, Lua table text and a desktop size. The fitted width
 * and height are set once in the constructor and bound every accepted resolution.
 */
package com.caltania.wowmobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/** Chooses the display size and selectable resolutions within the device's limits. */
public final class WrathRTDisplayPolicy {
    public final int width, height;

    public WrathRTDisplayPolicy(int nativeWidth, int nativeHeight,
                                int screenWidth, int screenHeight, int maxWidth, int maxHeight) {
        int largest = Math.max(nativeWidth, nativeHeight);
        int smallest = Math.min(nativeWidth, nativeHeight);
        // Sides are compared as long and short regardless of orientation, and a native size under
        // 640x360 falls back to 1280x720.
        if (largest < 640 || smallest < 360) { largest = 1280; smallest = 720; }
        int screen = Math.min(positive(screenWidth), positive(screenHeight));
        // Both limits start from the screen's shorter side minus a 64-pixel margin. Example:
        // native 2000x1000 on a 2000x1064 screen with no maximum gives limits of 1000 and 1000 and
        // a ratio of min(1, 0.5, 1.0) = 0.5, so the fit is 1000x500.
        int longLimit = Math.min(3840, Math.min(screen, positive(maxWidth)) - 64);
        int shortLimit = Math.min(2160, Math.min(screen, positive(maxHeight)) - 64);
        double ratio = Math.min(1.0, Math.min(longLimit / (double) largest, shortLimit / (double) smallest));
        width = Math.max(640, (int) Math.floor(largest * ratio));
        height = Math.max(360, (int) Math.floor(smallest * ratio));
    }

    /**
     * Zero or a negative value means unlimited, and every value is capped at 4096.
     */
    private static int positive(int value) { return value > 0 ? Math.min(value, 4096) : 4096; }

    public String resolution() { return width + "x" + height; }

    /** Default: the fitted resolution at a height of 720 pixels. */
    public String defaultsResolution() { return fittedResolution(720); }

    /** Resolution at the requested height (at least 360 and wide enough for 640 pixels)
     *  with the native aspect ratio. */
    public String fittedResolution(int requestedHeight) {
        // The ceiling term keeps the width at 640 or more. Example with a 1000x500 fit: a request
        // for 360 gives 720x360, and a request for 720 is capped to 500, giving 1000x500.
        int selectedHeight = Math.min(height, Math.max(Math.max(360, requestedHeight),
                (int) Math.ceil(height * 640.0 / width)));
        int selectedWidth = Math.min(width,
                (int) Math.round(width * (double) selectedHeight / height));
        return selectedWidth + "x" + selectedHeight;
    }

    public String[] resolutions(int defaultHeight) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        int[] heights = {360, 450, 480, 540, 600, 720, 900, 1080, 1200, 1440, 1800, 2160};
        for (int option : heights)
            if (option >= defaultHeight && option <= height) {
                String resolution = fittedResolution(option);
                if (accepts(resolution)) values.add(resolution);
            }
        if (height >= defaultHeight) values.add(resolution());
        return values.toArray(new String[0]);
    }

    /** Common and fitted resolutions accepted by this policy, sorted by pixel count. */
    public String[] selectableResolutions(int defaultHeight, String current) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String[] common = {"640x360", "640x480", "800x450", "800x480",
                "800x600", "960x540", "1024x768", "1280x720", "1280x800", "1280x960",
                "1280x1024", "1366x768", "1440x900", "1600x900", "1680x1050", "1920x1080",
                "1920x1200", "2560x1440", "2560x1600", "3840x2160"};
        for (String candidate : common)
            if (accepts(candidate)
                    && Integer.parseInt(candidate.substring(candidate.indexOf('x') + 1))
                    >= defaultHeight) values.add(candidate);
        Collections.addAll(values, resolutions(defaultHeight));
        if (accepts(current)
                && Integer.parseInt(current.substring(current.indexOf('x') + 1))
                >= defaultHeight) values.add(current);
        List<String> ordered = new ArrayList<>(values);
        // Ties in pixel count are ordered by the string itself, so the output order is fixed.
        ordered.sort(Comparator.comparingLong(WrathRTDisplayPolicy::pixels)
                .thenComparing(value -> value));
        return ordered.toArray(new String[0]);
    }

    private static long pixels(String value) {
        String[] parts = value.split("x");
        return (long) Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]);
    }

    public String lua(String table, int defaultHeight) {
        return lua(table, resolutions(defaultHeight));
    }

    String lua(String table, String[] values) {
        // With table T and a 1000x500 fit this yields T = { width = 1000, height = 500,
        // resolutions = {"720x360",...} }, and the trailing comma after each entry is valid Lua.
        StringBuilder result = new StringBuilder(table).append(" = { width = ")
                .append(width).append(", height = ").append(height)
                .append(", resolutions = {");
        for (String value : values) result.append('"').append(value).append("\",");
        return result.append("} }\n").toString();
    }

    /**
     * Adds back the 64-pixel margin taken off in the constructor, e.g. 1064x564 for a 1000x500
     * fit.
     */
    public String desktop() { return (width + 64) + "x" + (height + 64); }

    public boolean accepts(String value) {
        if (value == null || !value.matches("[0-9]{3,4}x[0-9]{3,4}")) return false;
        String[] parts = value.split("x");
        int requestedWidth = Integer.parseInt(parts[0]);
        int requestedHeight = Integer.parseInt(parts[1]);
        return requestedWidth >= 640 && requestedWidth <= width
                && requestedHeight >= 360 && requestedHeight <= height;
    }
}
