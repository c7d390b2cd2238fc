/*
 * Edits configuration text made of SET name "value" lines, keeping its byte-order mark and
 * line-ending style. configure forces the gxApi line. Its three-argument form also sets windowed
 * mode, a resolution the policy accepts and a default RenderScale. lowestDefaults zeroes fixed
 * quality options through set, which moves each option to the end of the text.
 */
package com.caltania.wowmobile.official;

import com.caltania.wowmobile.WrathRTDisplayPolicy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForeverGameSettings {
    private static final Pattern API = Pattern.compile("(?i)^[ \\t]*SET[ \\t]+gxApi[ \\t]+.*$");

    public static String configure(String source, WrathRTDisplayPolicy policy,
                                   boolean viewportResponsePatched) {
        String content = configure(source);
        String current = setting(content, "gxWindowedResolution");
        // Keeps the current resolution when the policy accepts it; otherwise it is chosen by
        // viewportResponsePatched.
        String resolution = !policy.accepts(current)
                ? viewportResponsePatched
                ? policy.fittedResolution(600)
                : policy.defaultsResolution()
                : current;
        // Added only when absent, so an existing scale survives; the three window options are
        // always rewritten.
        if (setting(content, "RenderScale") == null) {
            content = set(content, "RenderScale", "0.85");
        }
        return set(set(set(content, "gxWindow", "1"), "gxMaximize", "0"),
                "gxWindowedResolution", resolution);
    }

    /**
     * Returns the quoted value of the last matching line, or null. Unquoted values never match,
     * and a leading BOM is skipped so the first line can match.
     */
    static String setting(String content, String name) {
        Matcher matcher = Pattern.compile("(?im)^[ \\t]*SET[ \\t]+" + name +
                "[ \\t]+\"([^\"\\r\\n]*)\"[ \\t]*$")
                .matcher(content.startsWith("\uFEFF") ? content.substring(1) : content);
        String value = null;
        while (matcher.find()) value = matcher.group(1);
        return value;
    }

    /**
     * Removes every line for name, including its line break, then appends one line. Example: SET a
     * "1"\nSET b "2" with b set to 3 becomes SET a "1"\nSET b "3"\n. A null value only removes.
     */
    static String set(String source, String name, String value) {
        String lineEnding = source.contains("\r\n") ? "\r\n" : "\n";
        String bom = source.startsWith("\uFEFF") ? "\uFEFF" : "";
        String content = source.substring(bom.length());
        content = content.replaceAll("(?im)^[ \\t]*SET[ \\t]+" + name +
                "[ \\t]+[^\\r\\n]*(?:\\r?\\n|$)", "");
        if (value == null) return bom + content;
        if (!content.isEmpty() && !content.endsWith("\n")) content += lineEnding;
        return bom + content + "SET " + name + " \"" + value + "\"" + lineEnding;
    }

    public static String configure(String source) {
        String lineEnding = source.contains("\r\n") ? "\r\n" : "\n";
        String bom = source.startsWith("\uFEFF") ? "\uFEFF" : "";
        String body = source.substring(bom.length());
        StringBuilder result = new StringBuilder(bom);
        // Every line ending becomes the detected style. The last piece gets none, so a trailing
        // newline in the source is kept as it was.
        String[] lines = body.split("\\r?\\n", -1);
        boolean replaced = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (API.matcher(line).matches()) {
                // Only the first gxApi line becomes the D3D11 setting; later ones are dropped.
                if (!replaced) {
                    result.append("SET gxApi \"D3D11\"");
                    result.append(lineEnding);
                    replaced = true;
                }
            } else if (i < lines.length - 1) {
                result.append(line).append(lineEnding);
            } else {
                result.append(line);
            }
        }
        if (!replaced) {
            // Comparing with the BOM length avoids adding a blank first line to empty input.
            if (result.length() > bom.length() && result.charAt(result.length() - 1) != '\n') {
                result.append(lineEnding);
            }
            result.append("SET gxApi \"D3D11\"").append(lineEnding);
        }
        return result.toString();
    }

    public static String lowestDefaults(String source, boolean enabled) {
        if (!enabled) return source;
        String result = source;
        // Each prefix joins each name, giving graphicsQuality, raidGraphicsQuality and so on.
        for (String section : new String[]{"graphics", "raidGraphics"}) {
            for (String name : new String[]{"Quality", "ShadowQuality", "LiquidDetail",
                    "PBRLiquidDetail", "ParticleDensity", "SSAO", "DepthEffects",
                    "ComputeEffects", "OutlineMode", "TextureResolution", "SpellDensity",
                    "ProjectedTextures", "LightMode", "ViewDistance", "EnvironmentDetail",
                    "GroundClutter"}) {
                result = set(result, section + name, "0");
            }
        }
        for (String name : new String[]{"textureFilteringMode", "ffxAntiAliasingMode",
                "MSAAQuality", "shadowrt", "ResampleQuality", "vsync", "useHighResTextures",
                "vrsValar", "bloomUserMult", "physicsLevel", "shadowMode"}) {
            result = set(result, name, "0");
        }
        return set(result, "gxMaxFrameLatency", "2");
    }
}
