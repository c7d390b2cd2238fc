/*
 * Facts about the classic FEX runtime bundle that ships in the assets. dxvkVersion reads the
 * bundle manifest (wrathrt/fex/manifest.json, at most 1 MiB, the same file the report diagnostics
 * read for id, fex and proton) and returns its "dxvk" value, or "unknown" when the manifest is
 * missing, unreadable or names no plain version.
 */
package com.caltania.wowmobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class FexRuntime {
    private FexRuntime() {}

    public static String dxvkVersion(Context context) {
        try (InputStream input = context.getAssets().open("wrathrt/fex/manifest.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            for (int count; (count = input.read(data)) != -1; ) {
                if (buffer.size() + count > 1_048_576) throw new IOException("Manifest size");
                buffer.write(data, 0, count);
            }
            String version = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8))
                    .optString("dxvk");
            return version.matches("[0-9A-Za-z._+-]{1,40}") ? version : "unknown";
        } catch (Exception unavailable) {
            return "unknown";
        }
    }
}
