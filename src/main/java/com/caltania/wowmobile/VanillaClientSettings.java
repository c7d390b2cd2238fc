/*
 * Config.wtf baseline and reconciliation for 1.12 clients. defaults returns a mutable, ordered map
 * for a resolution; compact devices get no ground clutter (frillDensity 0). reconcile keeps the
 * client windowed at a resolution the display policy accepts.
 */
package com.caltania.wowmobile;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mobile baseline settings for 1.12 clients. */
public final class VanillaClientSettings {
    private VanillaClientSettings() {}

    public static Map<String, String> defaults(String resolution, boolean compact) {
        if (resolution == null || !resolution.matches("[0-9]{3,4}x[0-9]{3,4}"))
            throw new IllegalArgumentException("Invalid resolution");
        Map<String, String> settings = new LinkedHashMap<>();
        String[][] values = {{"gxApi", "d3d"}, {"gxWindow", "1"}, {"gxMaximize", "0"},
                {"gxResolution", resolution}, {"gxColorBits", "24"}, {"gxDepthBits", "24"},
                {"gxVSync", "0"}, {"gxTripleBuffer", "0"}, {"gxFixLag", "0"},
                {"gxMultisample", "1"}, {"maxFPS", "0"}, {"maxFPSBk", "15"},
                {"farclip", "177"}, {"shadowLOD", "1"}, {"frillDensity", compact ? "0" : "24"},
                {"detailDoodadAlpha", "0"}, {"SmallCull", "0.07"}, {"DistCull", "500"},
                {"specular", "0"}, {"pixelShaders", "0"}, {"weatherDensity", "0"},
                {"movie", "0"}, {"uiScale", "1"}, {"useUiScale", "1"}};
        for (String[] pair : values) settings.put(pair[0], pair[1]);
        return settings;
    }

    public static String reconcile(String config, WrathRTDisplayPolicy policy) {
        return WrathRTGraphicsDefaults.rewrite(config, PublicClientSettings.display(config, policy));
    }
}
