/*
 * Maps controller details to a style ID and maps each style ID to the function key sent for it.
 * choose trusts an explicit family string first. Otherwise it falls back to checks on the
 * lowercased device name and on vendor and product IDs, run in a fixed order where earlier matches
 * win.
 */
package com.caltania.wowmobile.touch;

import com.caltania.xserver.XKeycode;

import java.util.Locale;

public final class WowControllerStyle {
    private static final int XBOX_ID = 1;
    private static final int PLAYSTATION_ID = 2;
    private static final int GENERIC_ID = 3;
    private static final int ODIN_XBOX_ID = 4;
    private static final int DUALSENSE_ID = 5;
    private static final int SWITCH_ID = 6;

    public static XKeycode statusKey(int styleId) {
        switch (styleId) {
            case XBOX_ID:
                return XKeycode.KEY_F2;
            case PLAYSTATION_ID:
                return XKeycode.KEY_F3;
            case ODIN_XBOX_ID:
                return XKeycode.KEY_F5;
            case DUALSENSE_ID:
                return XKeycode.KEY_F9;
            case SWITCH_ID:
                return XKeycode.KEY_F10;
            case GENERIC_ID:
                return XKeycode.KEY_F11;
            // Any ID not listed here, including zero, gets F1.
            default:
                return XKeycode.KEY_F1;
        }
    }

    public static int choose(String family, int vendorId, int productId, String deviceName,
                             boolean odinController, int odinIndex) {
        if ("xbox".equals(family)) return XBOX_ID;
        if ("playstation".equals(family)) return PLAYSTATION_ID;
        if ("dualsense".equals(family)) return DUALSENSE_ID;
        if ("generic".equals(family) || "odin_native".equals(family)
                || "kishi".equals(family)) return GENERIC_ID;
        if ("odin_xbox".equals(family)) return ODIN_XBOX_ID;
        if ("switch".equals(family)) return SWITCH_ID;

        // A null name becomes empty, so every name check fails. The root locale keeps lowercasing
        // the same on every device.
        String name = deviceName == null ? "" : deviceName.toLowerCase(Locale.ROOT);
        boolean odinUsb = vendorId == 0x2020 && (productId == 0x0111 || productId == 0x0112);
        boolean odinXbox = name.contains("odin") || odinUsb
                || (odinController && vendorId == 0x2020);
        if (odinXbox) {
            // When no index is known, matching USB IDs decide directly. For example, vendor
            // 0x2020, product 0x0112 and index -1 give ODIN_XBOX_ID. Otherwise, index 1 or an
            // "xbox" name selects ODIN_XBOX_ID.
            if (odinIndex < 0 && odinUsb) return productId == 0x0112 ? ODIN_XBOX_ID : GENERIC_ID;
            return odinIndex == 1 || (odinIndex < 0 && name.contains("xbox"))
                    ? ODIN_XBOX_ID : GENERIC_ID;
        }
        // This runs before the wider vendor 0x054c check below, which would otherwise return
        // PLAYSTATION_ID.
        if (name.contains("dualsense") || (vendorId == 0x054c && (productId == 0x0ce6 || productId == 0x0df2))) {
            return DUALSENSE_ID;
        }
        if (vendorId == 0x057e && productId == 0x2009) return SWITCH_ID;
        if (vendorId == 0x054c || name.contains("dualshock") || name.contains("playstation")) {
            return PLAYSTATION_ID;
        }
        // This runs before the "xbox" name check, so a "kishi" name without "xbox" stays
        // GENERIC_ID.
        if (name.contains("kishi") && !name.contains("xbox")) return GENERIC_ID;
        if (vendorId == 0x045e || name.contains("xbox")) return XBOX_ID;
        return GENERIC_ID;
    }
}
