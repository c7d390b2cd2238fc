/*
 * One offered release of the app: package, version name and code (0 = not given), the APK's HTTPS
 * URL, size and lowercase hex SHA-256, the patch-notes page, the optional patch index (URL, size,
 * SHA-256) and the patches known so far. manifest reads the form json writes, which is also what
 * the "pending" preference stores and AppUpdateRelaunch reads back:
 *   {"package","version","versionCode","url","bytes","sha256","notes",
 *    "deltaIndex":{"url","bytes","sha256"} (optional), "deltas":[AppUpdateDelta.json, ...]}
 * Version names are dotted numbers ("1.5.23"), so they can be compared and used in file names.
 */
package com.caltania.wowmobile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdateRelease {
    final String packageName;
    final String version;
    final long versionCode;
    final URL url;
    final long bytes;
    final String sha256;
    final URL deltaIndexUrl;
    final long deltaIndexBytes;
    final String deltaIndexSha256;
    final List<AppUpdateDelta> deltas;
    private final String notes;

    private AppUpdateRelease(String packageName, String version, long versionCode, URL url, long bytes,
                             String sha256, String notes, URL deltaIndexUrl, long deltaIndexBytes,
                             String deltaIndexSha256, JSONArray deltas) throws Exception {
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
        this.url = url;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.notes = notes;
        this.deltaIndexUrl = deltaIndexUrl;
        this.deltaIndexBytes = deltaIndexBytes;
        this.deltaIndexSha256 = deltaIndexSha256;
        List<AppUpdateDelta> list = new ArrayList<>();
        if (deltas != null) for (int i = 0; i < deltas.length(); i++)
            list.add(new AppUpdateDelta(deltas.getJSONObject(i), this));
        this.deltas = Collections.unmodifiableList(list);
    }

    /**
     * Reads a release record and requires it to be for packageName; any missing or malformed
     * field throws, so an empty record is no release.
     */
    static AppUpdateRelease manifest(JSONObject json, String packageName) throws Exception {
        if (!packageName.equals(json.getString("package")))
            throw new IOException("Update is for another app.");
        String version = json.getString("version");
        if (!version.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,4}"))
            throw new IOException("Invalid update version.");
        long versionCode = json.optLong("versionCode", 0);
        long bytes = json.getLong("bytes");
        if (versionCode < 0 || bytes <= 0) throw new IOException("Invalid update size or code.");
        URL deltaIndexUrl = null;
        long deltaIndexBytes = 0;
        String deltaIndexSha256 = null;
        JSONObject index = json.optJSONObject("deltaIndex");
        if (index != null) {
            deltaIndexUrl = https(index.getString("url"));
            deltaIndexBytes = index.getLong("bytes");
            deltaIndexSha256 = ClientUpdateManifest.validHash(index.getString("sha256"));
            if (deltaIndexBytes <= 0) throw new IOException("Invalid patch index size.");
        }
        String notes = json.optString("notes", "");
        return new AppUpdateRelease(packageName, version, versionCode, https(json.getString("url")),
                bytes, ClientUpdateManifest.validHash(json.getString("sha256")),
                notes.isEmpty() ? "" : https(notes).toString(),
                deltaIndexUrl, deltaIndexBytes, deltaIndexSha256, json.optJSONArray("deltas"));
    }

    JSONObject json() throws Exception {
        JSONObject json = new JSONObject().put("package", packageName).put("version", version)
                .put("versionCode", versionCode).put("url", url.toString()).put("bytes", bytes)
                .put("sha256", sha256).put("notes", notes);
        if (deltaIndexUrl != null)
            json.put("deltaIndex", new JSONObject().put("url", deltaIndexUrl.toString())
                    .put("bytes", deltaIndexBytes).put("sha256", deltaIndexSha256));
        JSONArray list = new JSONArray();
        for (AppUpdateDelta delta : deltas) list.put(delta.json());
        return json.put("deltas", list);
    }

    /**
     * With both version codes given, the code decides; otherwise the dotted version names are
     * compared number by number, a missing part counting as 0 ("1.5" equals "1.5.0").
     */
    boolean newerThan(String installedVersion, long installedCode) {
        if (versionCode > 0 && installedCode > 0) return versionCode > installedCode;
        String[] offered = version.split("\\.");
        String[] installed = installedVersion.split("\\.");
        for (int i = 0; i < Math.max(offered.length, installed.length); i++) {
            long a = i < offered.length ? Long.parseLong(offered[i]) : 0;
            long b = i < installed.length ? number(installed[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    String patchNotesUrl() {
        return notes;
    }

    /**
     * Takes the patch index fetched from deltaIndexUrl (already checked against its size and
     * SHA-256). It must describe this same APK; it supplies the version code when the feed gave
     * none, and its patches replace the list.
     */
    AppUpdateRelease withDeltaIndex(JSONObject index) throws Exception {
        long code = index.getLong("versionCode");
        if (!packageName.equals(index.getString("package"))
                || !version.equals(index.getString("version"))
                || bytes != index.getLong("bytes")
                || !sha256.equals(index.getString("sha256"))
                || code <= 0 || versionCode > 0 && code != versionCode)
            throw new IOException("Patch index belongs to another release.");
        return new AppUpdateRelease(packageName, version, code, url, bytes, sha256, notes,
                deltaIndexUrl, deltaIndexBytes, deltaIndexSha256, index.getJSONArray("deltas"));
    }

    /**
     * Only absolute HTTPS URLs with a host are accepted.
     */
    static URL https(String value) throws IOException {
        URL url;
        try {
            url = new URL(value);
        } catch (MalformedURLException error) {
            throw new IOException("Invalid update address.", error);
        }
        if (!"https".equals(url.getProtocol()) || url.getHost() == null || url.getHost().isEmpty())
            throw new IOException("Update addresses must use HTTPS.");
        return url;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException error) {
            return 0;
        }
    }
}
