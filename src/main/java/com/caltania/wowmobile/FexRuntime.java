/*
 * Facts about the classic FEX runtime bundle that ships in the assets. manifest reads the bundle
 * manifest (wrathrt/fex/manifest.json, at most 1 MiB), whose id, fex and proton the report
 * diagnostics give; dxvkVersion returns its "dxvk" value, or "unknown" when the manifest is
 * missing, unreadable or names no plain version.
 */
package com.caltania.wowmobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class FexRuntime {
    private FexRuntime() {}

    /**
     * The bundle manifest. IOException when it is missing, unreadable or over 1 MiB;
     * JSONException when it is not a JSON object.
     */
    static JSONObject manifest(Context context) throws IOException, JSONException {
        try (InputStream input = context.getAssets().open("wrathrt/fex/manifest.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            for (int count; (count = input.read(data)) != -1; ) {
                // The size is checked before writing, so the buffer never grows past 1 MiB.
                if (buffer.size() + count > 1_048_576) throw new IOException("Manifest size");
                buffer.write(data, 0, count);
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public static String dxvkVersion(Context context) {
        try {
            String version = manifest(context).optString("dxvk");
            return version.matches("[0-9A-Za-z._+-]{1,40}") ? version : "unknown";
        } catch (Exception unavailable) {
            return "unknown";
        }
    }
}
