/*
 * Stores string settings as one comma-separated "key=value" text and parses it again on every read
 * instead of keeping a map. The iterator walks the text one segment at a time and backs every
 * typed getter through get. put rewrites an existing segment in place or appends a new one, so
 * toString always returns the current encoded form. A missing key, an empty value and an
 * unparsable number all fall back to the caller's default.
 */
package com.caltania.core;

import java.util.Iterator;

public class KeyValueSet implements Iterable<String[]> {
    private String data = "";

    public KeyValueSet() {}

    public KeyValueSet(String data) {
        this.data = (data == null || data.isEmpty()) ? "" : data;
    }

    /**
     * Returns the [start, end) range of the whole "key=value" segment for key, where end is the
     * next comma or the text length, or null when no segment matches. On empty data end is 0, so
     * the loop never runs. For "a=1,b=2" and key "b" the result is {4, 7}.
     */
    private int[] indexOfKey(String key) {
        int start = 0;
        int end = data.indexOf(",");
        if (end == -1) end = data.length();

        while (start < end) {
            int i = data.indexOf("=", start);
            if (data.substring(start, i).equals(key)) return new int[] {start, end};

            // Steps past the comma to the start of the next segment.
            start = end + 1;

            end = data.indexOf(",", start);
            if (end == -1) end = data.length();
        }

        return null;
    }

    public String get(String key) {
        return get(key, "");
    }

    public String get(String key, String defaultValue) {
        if (!data.isEmpty()) {
            // The first match wins, so if a key appears twice the earlier value is returned.
            for (String[] keyValue : this) {
                if (keyValue[0].equals(key)) return keyValue[1];
            }
        }
        return defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        try {
            String value = get(key);
            if (!value.isEmpty()) return Float.parseFloat(value);
        }
        catch (NumberFormatException e) {}
        return defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = get(key);
            if (!value.isEmpty()) return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {}
        return defaultValue;
    }

    public String getHexString(String key, int defaultValue) {
        try {
            String value = get(key);
            // The value is parsed as a decimal integer and only the output is hex: "255" yields
            // "0x000000ff" and "-1" yields "0xffffffff". A missing or non-numeric value formats
            // defaultValue instead.
            if(!value.isEmpty()) defaultValue = Integer.parseInt(value);
        }
        catch (NumberFormatException ignored) {}
        return "0x"+String.format("%08x", defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Any other non-empty value, such as "0", "f" or "yes", returns false rather than
        // defaultValue.
        if (!value.isEmpty()) {
            return value.equals("1") || value.equals("t") || value.equals("true"); // NOTE: accept both [0,1] and [f,t] convention for boolean literals
        }
        return defaultValue;
    }

    public KeyValueSet put(String key, Object value) {
        int[] index = indexOfKey(key);
        if (index != null) {
            // Only the matched segment's range is replaced, so the key keeps its position among
            // the other pairs; value is written in its toString form.
            data = StringUtils.replace(data, index[0], index[1], key + "=" + value);
        }
        else {
            data += (!data.isEmpty() ? "," : "") + key + "=" + value;
        }
        return this;
    }

    @Override
    public Iterator<String[]> iterator() {
        int[] start = {0};
        int[] end = {data.indexOf(",")};
        if (end[0] == -1) end[0] = data.length();
        // Every next() fills and returns this same two-element array, so a caller that keeps a
        // pair past the next step must copy it.
        String[] keyValue = new String[2];

        return new Iterator<String[]>() {
            @Override
            public boolean hasNext() {
                return start[0] < end[0];
            }

            @Override
            public String[] next() {
                int i = data.indexOf("=", start[0]);
                keyValue[0] = data.substring(start[0], i);
                keyValue[1] = data.substring(i + 1, end[0]);
                // start moves past the comma. After the last segment start becomes length+1, which
                // is past end, so hasNext turns false.
                start[0] = (end[0] + 1);
                end[0] = data.indexOf(",", start[0]);
                if (end[0] == -1) end[0] = data.length();
                return keyValue;
            }
        };
    }

    @Override
    public String toString() {
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
