/*
 * Pure helpers that turn GPU renderer strings, vendor names and vendor ids into driver decisions.
 * adrenoModel pulls out the Adreno model token. turnipEnvironment uses that token to choose
 * environment variables, but only for the bundled Turnip libraries, and
 * ImitoDriverEnvironment.open applies the result. The other two methods return flags, one for Mali
 * or Immortalis renderers and one for a single vendor id.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImitoHardwareCompatibility {
    /**
     * Matches "Adreno (TM) 740" as 740, and "adreno730" as 730 because the space is optional. The
     * trailing \b rejects longer digit runs.
     */
    private static final Pattern ADRENO = Pattern.compile("\\badreno\\s*(?:\\(tm\\)\\s*)?(\\d{3}|a12)\\b",
            Pattern.CASE_INSENSITIVE);

    public static String adrenoModel(String renderer) {
        Matcher match = ADRENO.matcher(renderer == null ? "" : renderer);
        return match.find() ? match.group(1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Only the file name is compared; the directory does not matter.
     */
    public static boolean bundledTurnip(String path) {
        if (path == null) return false;
        String name = new File(path).getName();
        return name.equals("libimito_turnip_6xx7xx.so") || name.equals("libimito_turnip_gen8.so");
    }

    public static Map<String, String> turnipEnvironment(String renderer, String vendor, boolean bundled,
                                                       String tuDebug, String deviceFeatures) {
        Map<String, String> variables = new LinkedHashMap<>();
        // Non-bundled drivers get an empty map, so open changes nothing.
        if (!bundled) return variables;
        String model = adrenoModel(renderer);
        if (model.equals("710") || model.equals("720") || model.equals("732")) {
            LinkedHashSet<String> flags = new LinkedHashSet<>();
            // Keeps any existing flags except sysmem, then makes sure gmem is present. "sysmem,
            // noconform" becomes "noconform,gmem", and null becomes "gmem". The set drops
            // duplicates and keeps order.
            for (String flag : (tuDebug == null ? "" : tuDebug).split(",")) {
                if (!(flag = flag.trim()).isEmpty() && !flag.equals("sysmem")) flags.add(flag);
            }
            flags.add("gmem");
            variables.put("TU_DEBUG", String.join(",", flags));
        }
        // Set only when FD_DEV_FEATURES is not already defined, so an existing value is left
        // alone.
        if (model.equals("740") && "samsung".equalsIgnoreCase(vendor) && deviceFeatures == null) {
            variables.put("FD_DEV_FEATURES", "enable_tp_ubwc_flag_hint=1");
        }
        return variables;
    }

    /**
     * The renderer is lower-cased, then matched for mali or immortalis followed by "-g" or " g"
     * and a digit. "Mali-G78 MC14" gives true and "Mali-T880" gives false. The virpipe driver
     * always gives false.
     */
    public static boolean disableBox64LowMappings(String renderer, String driver) {
        if ("virpipe".equals(driver)) return false;
        return Pattern.compile("\\b(?:mali|immortalis)[- ]g\\d")
                .matcher(renderer == null ? "" : renderer.toLowerCase(Locale.ROOT)).find();
    }

    public static boolean disableWrapperBcnCompute(int vendor) {
        // 0x5143 is Qualcomm's GPU vendor id.
        return vendor == 20_803;
    }
}
