/*
 * Where the app's releases are announced. The feed is the app's own server; its address is the
 * Java system property wowimito.update.feed (default https://updates.example/releases/latest, a
 * placeholder host), and an empty value turns update checks off.
 *
 * The feed is one release object in the style of a GitHub release (AppUpdateController asks for
 * application/vnd.github+json):
 *   {"tag_name":"v1.5.23",                     version name; a leading "v" is dropped
 *    "html_url":"https://...",                 patch notes page
 *    "draft":false, "prerelease":false,        either true: nothing is offered
 *    "assets":[
 *      {"name":"<name>.apk", "browser_download_url":"https://...", "size":n,
 *       "digest":"sha256:<hex>"},              the APK (the first asset named *.apk)
 *      {"name":"delta-index.json", "browser_download_url":"https://...", "size":n,
 *       "digest":"sha256:<hex>"}]}             optional patch index
 * A release without an APK asset offers nothing; an APK without size or SHA-256 digest is an
 * error. The patch index (fetched only when a download starts, AppUpdateRelease.withDeltaIndex)
 * names the same APK, adds its version code and lists the patches:
 *   {"package":"pub.wowimito","version":"1.5.23","versionCode":203,"bytes":n,"sha256":"<hex>",
 *    "deltas":[{"url","bytes","sha256","baseCode","baseBytes","baseSha256","signerSha256"}, ...]}
 */
package com.caltania.wowmobile;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateSource {
    private AppUpdateSource() {}

    static URL feed() throws IOException {
        String address = System.getProperty("wowimito.update.feed",
                "https://updates.example/releases/latest");
        return address.isEmpty() ? null : AppUpdateRelease.https(address);
    }

    static AppUpdateRelease parse(JSONObject feed) throws Exception {
        if (feed.optBoolean("draft") || feed.optBoolean("prerelease")) return null;
        String version = feed.getString("tag_name");
        if (version.startsWith("v") || version.startsWith("V")) version = version.substring(1);
        JSONObject apk = null, index = null;
        JSONArray assets = feed.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String name = asset.optString("name");
            if (apk == null && name.endsWith(".apk")) apk = asset;
            else if ("delta-index.json".equals(name)) index = asset;
        }
        if (apk == null) return null;
        JSONObject release = new JSONObject().put("package", "pub.wowimito").put("version", version)
                .put("url", apk.getString("browser_download_url")).put("bytes", apk.getLong("size"))
                .put("sha256", digest(apk)).put("notes", feed.optString("html_url", ""));
        if (index != null)
            release.put("deltaIndex", new JSONObject().put("url", index.getString("browser_download_url"))
                    .put("bytes", index.getLong("size")).put("sha256", digest(index)));
        return AppUpdateRelease.manifest(release, "pub.wowimito");
    }

    private static String digest(JSONObject asset) throws IOException {
        String digest = asset.optString("digest");
        if (!digest.startsWith("sha256:")) throw new IOException("Release asset has no SHA-256 digest.");
        return ClientUpdateManifest.validHash(digest.substring(7));
    }
}
