/*
 * Reads and edits the game's text config, made of lines of the form SET name "value", and builds
 * the graphics presets written into it. settings builds the base preset for a resolution, and
 * lowSpecSettings layers extra reductions on top of it. rewrite merges a chosen map into existing
 * config text. resetExpectation keeps only the well-formed numeric entries of a selection, and
 * resetExpectationLua renders them as a Lua table literal.
 */
package com.caltania.wowmobile;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WrathRTGraphicsDefaults {
    /**
     * Matches any SET line case-insensitively and captures the setting name. Unlike value, it
     * accepts any value form, so rewrite also replaces unquoted assignments.
     */
    private static final Pattern SET = Pattern.compile(
            "^\\s*SET\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s+.*$", Pattern.CASE_INSENSITIVE);

    public static String value(String text, String name) {
        // The name is checked, and also quoted, before it goes into the regex. Only a
        // double-quoted value on one line matches, so an absent or unquoted setting gives null.
        // For example, SET farclip "177" followed later by SET farclip "300" returns "300".
        if (name == null || !name.matches("[a-zA-Z][a-zA-Z0-9_]*"))
            throw new IllegalArgumentException("Invalid setting");
        Pattern assignment = Pattern.compile(
                "(?im)^\\s*SET\\s+" + Pattern.quote(name)
                        + "\\s+\"([^\"\\r\\n]*)\"\\s*$");
        Matcher matcher = assignment.matcher(text);
        // The last assignment wins.
        String value = null;
        while (matcher.find())
            value = matcher.group(1);
        return value;
    }

    public static Map<String, String> resetExpectation(Map<String, String> selected) {
        Map<String, String> expected = new LinkedHashMap<>();
        // Output follows this fixed key order through the LinkedHashMap, not the order of the
        // selection. Keys that are missing from selected are skipped.
        for (String key : new String[] { "gxResolution", "farclip",
                "groundEffectDensity", "groundEffectDist", "extShadowQuality",
                "shadowLevel", "textureFilteringMode", "particleDensity", "baseMip",
                "worldBaseMip", "terrainMipLevel", "environmentDetail", "weatherDensity",
                "componentTextureLevel", "specular", "ffxGlow", "ffxDeath",
                "projectedTextures" }) {
            String value = selected.get(key);
            // Only plain numbers, decimals or WxH sizes pass. For example "0.5" and "1280x720" are
            // kept, while "-1", "abc" and "1.5e3" are dropped.
            if (value != null && value.matches("[0-9]{1,5}(?:" +
                    "\\.[0-9]{1,9}|x[0-9]{3,5})?"))
                expected.put(key, value);
        }
        return expected;
    }

    public static String resetExpectationLua(Map<String, String> selected) {
        // Values have already passed the numeric filter, so there is no quote to escape. A result
        // looks like {farclip="177",specular="0",}, with a trailing comma that Lua table syntax
        // allows.
        StringBuilder lua = new StringBuilder("{");
        for (Map.Entry<String, String> entry : resetExpectation(selected).entrySet())
            lua.append(entry.getKey()).append("=\"").append(entry.getValue())
                    .append("\",");
        return lua.append('}').toString();
    }

    public static Map<String, String> lowSpecSettings() {
        // Starts from the full preset at 640x360. put on an existing key keeps its place in the
        // map, so groundEffectDist stays where it was while the two new keys go at the end.
        Map<String, String> settings = settings("640x360");
        settings.put("groundEffectDist", "0");
        settings.put("SkyCloudLOD", "0");
        settings.put("maxFPSBk", "15");
        return settings;
    }

    public static String lowSpecLuaOverrides() {
        // This is fixed text, not derived from lowSpecSettings, and it includes keys that map
        // lacks.
        return "{ groundEffectDist = \"0\", SkyCloudLOD = \"0\", "
                + "ViolenceLevel = \"0\", nameplateAllowOverlap = \"1\", "
                + "CombatDamage = \"0\", CombatHealing = \"0\", "
                + "enableCombatText = \"0\" }";
    }

    public static Map<String, String> settings(String resolution) {
        // Each side needs three or four digits, so "1280x720" passes while "80x60" or "1280 x 720"
        // throw.
        if (resolution == null || !resolution.matches("[0-9]{3,4}x[0-9]{3,4}"))
            throw new IllegalArgumentException("Invalid resolution");
        Map<String, String> values = new LinkedHashMap<>();
        String[][] options = {
                { "hwDetect", "0" }, { "gxApi", "d3d9" },
                { "gxWindow", "1" }, { "gxMaximize", "0" },
                { "gxResolution", resolution }, { "gxRefresh", "60" },
                { "gxMultisampleQuality", "0" }, { "gxMultisample", "1" },
                { "gxVSync", "0" }, { "gxTripleBuffer", "0" },
                { "gxFixLag", "0" }, { "videoOptionsVersion", "3" },
                { "farclip", "177" }, { "groundEffectDensity", "16" },
                { "groundEffectDist", "70" }, { "extShadowQuality", "0" },
                { "shadowLevel", "0" }, { "textureFilteringMode", "0" },
                { "particleDensity", "0.1" }, { "baseMip", "1" },
                { "worldBaseMip", "1" }, { "terrainMipLevel", "1" },
                { "environmentDetail", "0.5" }, { "weatherDensity", "0" },
                { "componentTextureLevel", "8" }, { "specular", "0" },
                { "ffxGlow", "0" }, { "ffxDeath", "0" },
                { "projectedTextures", "0" }
        };
        for (String[] option : options)
            values.put(option[0], option[1]);
        return values;
    }

    public static String rewrite(String text, Map<String, String> desired) {
        // outputs is keyed by the lowercased name so matching against the file ignores case, while
        // the written line keeps the caller's casing. written records which names have already
        // been emitted.
        Map<String, String> outputs = new LinkedHashMap<>();
        Map<String, Boolean> written = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : desired.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // A quote or line break in a value would break the quoted one-line format, so it
            // throws, and so does a null value.
            if (!name.matches("[a-zA-Z][a-zA-Z0-9_]*") || value == null ||
                    value.contains("\n") || value.contains("\r") ||
                    value.contains("\""))
                throw new IllegalArgumentException("Invalid setting");
            outputs.put(name.toLowerCase(Locale.ROOT),
                    "SET " + name + " \"" + value + "\"");
        }
        StringBuilder builder = new StringBuilder();
        // The -1 limit keeps trailing empty strings. Every line is rejoined with '\n', so CRLF
        // input comes out with LF endings.
        for (String line : text.split("\\r?\\n", -1)) {
            Matcher matcher = SET.matcher(line);
            String name = matcher.matches()
                    ? matcher.group(1).toLowerCase(Locale.ROOT)
                    : null;
            if (name != null && outputs.containsKey(name)) {
                // Replace the first occurrence and drop any duplicates.
                if (written.put(name, Boolean.TRUE) == null) {
                    builder.append(outputs.get(name)).append('\n');
                }
                continue;
            }
            builder.append(line).append('\n');
        }
        // Settings not found in the text are appended in the desired map's order. For text "x\n"
        // and desired {gxApi=d3d9} the result is "x\n\nSET gxApi \"d3d9\"\n": the empty last
        // element leaves a blank line before the appended setting.
        for (Map.Entry<String, String> output : outputs.entrySet()) {
            if (!written.containsKey(output.getKey()))
                builder.append(output.getValue()).append('\n');
        }
        // Collapse trailing blank lines into a single final newline.
        while (builder.length() > 1 &&
                builder.charAt(builder.length() - 2) == '\n') {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }
}
