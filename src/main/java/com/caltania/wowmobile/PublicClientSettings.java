/*
 * Reconciles a client's WTF/Config.wtf text with the device on every launch: the locale given by
 * the caller, windowed mode at a resolution the display policy accepts (an absent or too large
 * gxResolution becomes the policy's default), and the Direct3D 9 API that the runtime's wrapper
 * serves. Rebuffed clients keep their own gxApi choice, since they ship their own renderer.
 */
package com.caltania.wowmobile;

import java.util.LinkedHashMap;
import java.util.Map;

/** Config.wtf reconciliation shared by the public 2.4.3 and 3.3.5 clients. */
public final class PublicClientSettings {
    private PublicClientSettings() {}

    public static String reconcile(String config, String locale, WrathRTDisplayPolicy policy) {
        return reconcile(config, locale, policy, false);
    }

    /** A null locale leaves the configured locale alone. */
    public static String reconcile(String config, String locale, WrathRTDisplayPolicy policy,
                                   boolean rebuffed) {
        Map<String, String> values = display(config, policy);
        if (locale != null) values.put("locale", locale);
        if (!rebuffed) values.put("gxApi", "d3d9");
        return WrathRTGraphicsDefaults.rewrite(config, values);
    }

    /** The configured gxResolution when it is a WxH size, otherwise null. */
    public static String selectedResolution(String config) {
        String value = WrathRTGraphicsDefaults.value(config, "gxResolution");
        return value != null && value.matches("[0-9]{3,4}x[0-9]{3,4}") ? value : null;
    }

    /** Windowed, unmaximised, at the configured resolution if the display accepts it. */
    static Map<String, String> display(String config, WrathRTDisplayPolicy policy) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("gxWindow", "1");
        values.put("gxMaximize", "0");
        String resolution = selectedResolution(config);
        values.put("gxResolution", policy.accepts(resolution)
                ? resolution : policy.defaultsResolution());
        return values;
    }
}
