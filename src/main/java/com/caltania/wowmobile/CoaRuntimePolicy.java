/*
 * Recognizes the community CoA/Descension WotLK client and sets a single Box64 environment option
 * for it. `recognizes` needs `Ascension.exe` at the client root and a small `CLIENT-RELEASE.json`
 * next to it with the Descension marker fields. Every error leads to `false`, never to an
 * exception. `apply` acts only when the caller passes both a dynarec mode and a verified result.
 */
package com.caltania.wowmobile;

import com.caltania.core.EnvVars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoaRuntimePolicy {
    public static boolean recognizes(File root, File exe, WowClientVersion.Family family) {
        if (root == null || exe == null || family != WowClientVersion.Family.WOTLK || !exe.isFile()
                || !exe.getName().equalsIgnoreCase("Ascension.exe")) return false;
        try {
            // The executable must be the same file as the root child of that name (as given by
            // `PublicClientValidator.child`), so an `Ascension.exe` anywhere else is refused.
            if (!exe.getCanonicalFile().equals(PublicClientValidator.child(root, exe.getName()).getCanonicalFile())) return false;
            File release = PublicClientValidator.child(root, "CLIENT-RELEASE.json");
            // The release file must hold between 1 and 65,536 bytes.
            if (!release.isFile() || release.length() == 0 || release.length() > 65536) return false;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (FileInputStream input = new FileInputStream(release)) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // The cap is checked again while reading, in case the file grew after
                    // `length()` was read. Writing it as `65536 - count` avoids an overflowing
                    // addition.
                    if (output.size() > 65536 - count) return false;
                    output.write(buffer, 0, count);
                }
            }
            JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // This is the same marker test that `ClientUpdateSources.detect` uses to choose the
            // CoA community source.
            return json.optString("releaseId").startsWith("descension-") && json.optInt("clientRevision", 0) > 0;
        } catch (IOException | JSONException | SecurityException e) { return false; }
    }
    public static void apply(EnvVars env, boolean dynarecMode, boolean verified) {
        // If either flag is false, `env` is left untouched.
        if (dynarecMode && verified) env.put("BOX64_DYNAREC_NATIVEFLAGS", "0");
    }
}
