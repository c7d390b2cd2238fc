/*
 * Small JSON records under files/support/ that describe a launch or a session. read returns an
 * empty object for a missing file, refuses files above 1 MiB and throws on malformed JSON. write
 * creates the folder, writes a temporary file beside the target and moves it over the target, so
 * a reader never sees half a record. matches applies the trust rules of the startup record: the
 * start time must be positive, equal the record's own, not lie in the future and be at most a day
 * old, and the record must carry the same version code and, when one is asked for, the same scope.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public final class GameReportRecords {
    private static final long MAX_BYTES = 1_048_576L;
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    private GameReportRecords() {}

    public static JSONObject read(File file) throws Exception {
        if (!file.exists()) return new JSONObject();
        if (!file.isFile() || file.length() > MAX_BYTES) throw new IOException("Unreadable record");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static void write(File file, JSONObject record) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No record folder");
        byte[] data = record.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("Record too large");
        File next = new File(parent, file.getName() + ".tmp");
        Files.write(next.toPath(), data);
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    public static boolean matches(JSONObject record, int versionCode, String scope, long started,
                                  long now) {
        return record != null && started > 0 && record.optLong("started") == started
                && started <= now && now - started <= MAX_AGE_MS
                && record.optInt("versionCode", -1) == versionCode
                && (scope == null || scope.equals(record.optString("scope")));
    }
}
