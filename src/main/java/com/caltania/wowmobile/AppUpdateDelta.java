/*
 * One binary patch (AppUpdatePatch, "IMITOD1\n") that turns one base APK into a release's APK.
 * The record, as the patch index lists it and the "delta" preference stores it:
 *   {"url","bytes","sha256","baseCode","baseBytes","baseSha256","signerSha256"}
 * url is the patch file (HTTPS), bytes and sha256 describe it; the base is the installed APK's
 * version code, size and SHA-256, and signerSha256 the SHA-256 of its signing certificate.
 */
package com.caltania.wowmobile;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class AppUpdateDelta {
    final URL url;
    final long bytes;
    final String sha256;
    final long baseCode;
    final long baseBytes;
    final String baseSha256;
    final String signerSha256;

    /**
     * The base must be older than the release when the release names its version code.
     */
    AppUpdateDelta(JSONObject json, AppUpdateRelease release) throws Exception {
        url = AppUpdateRelease.https(json.getString("url"));
        bytes = json.getLong("bytes");
        sha256 = ClientUpdateManifest.validHash(json.getString("sha256"));
        baseCode = json.getLong("baseCode");
        baseBytes = json.getLong("baseBytes");
        baseSha256 = ClientUpdateManifest.validHash(json.getString("baseSha256"));
        signerSha256 = ClientUpdateManifest.validHash(json.getString("signerSha256"));
        if (bytes <= 0 || baseBytes <= 0 || baseCode <= 0
                || release.versionCode > 0 && baseCode >= release.versionCode)
            throw new IOException("Invalid update patch.");
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("url", url.toString()).put("bytes", bytes).put("sha256", sha256)
                .put("baseCode", baseCode).put("baseBytes", baseBytes).put("baseSha256", baseSha256)
                .put("signerSha256", signerSha256);
    }

    /**
     * The patch whose base is exactly the installed APK (code, size, hash) and whose signer is one
     * of the installed signers; the smallest such patch, or null when none fits.
     */
    static AppUpdateDelta select(List<AppUpdateDelta> deltas, long installedCode, long installedBytes,
                                 String installedSha256, Set<String> signers) {
        AppUpdateDelta best = null;
        for (AppUpdateDelta delta : deltas)
            if (delta.baseCode == installedCode && delta.baseBytes == installedBytes
                    && delta.baseSha256.equals(installedSha256) && signers.contains(delta.signerSha256)
                    && (best == null || delta.bytes < best.bytes)) best = delta;
        return best;
    }
}
