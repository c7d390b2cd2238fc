/*
 * Report queue, payload building and delivery to the report service.
 *
 * Statics: recentLaunch turns the recorded launch file into report metadata (with sessionStarted)
 * when it belongs to this target and build and is at most a day old; confirmedCrash decides
 * whether that launch ended in a crash; launchId and manualId name queue entries (the first is
 * fixed per launch, so an automatic report is queued once); payload builds the report body, which
 * is also the exported file, at most 128 KiB as indented JSON; field cleans a Build string and
 * retryAfter reads a Retry-After header.
 *
 * Store keeps the queue in one JSON file ({"records":[...]}), shared by the UI, preparation and
 * delivery threads under one lock. Each record has localId, state, attempts, automatic, createdAt,
 * updatedAt, nextAt, payload (until it is sent, expired or cancelled) and issueUrl once sent.
 * States: pending (saved, not yet accepted by the service), queued (the service holds it and has
 * not yet published it; its status is checked), sent, service-update (the service refused this
 * protocol version; tried again after hours), failed (refused as invalid; kept for Retry or
 * export), expired (not delivered or confirmed within 7 days) and cancelled (automatic entry while
 * automatic reports are off). Finished records stay 30 days so the status dialog can show them.
 *
 * HttpTransport talks to the report service, JSON over HTTPS. Its base URL is the Java system
 * property wowimito.report.url (default https://reports.example/api/reports). Protocol 1:
 *   GET  {base}/capabilities  -> 200 {"protocol":1,"extended":bool,"runtimeContext":bool,"maxBytes":n}
 *   POST {base}               body {"protocol":1,"localId":id,"automatic":bool,"report":payload}
 *                             -> 202 {"id":localId,"state":"queued"}   stored, published later
 *                             -> 200 {"id":localId,"state":"sent","issue":n,"issueUrl":url}
 *                                    (the same localId was already published)
 *                             -> 426 {"state":"service-update"}         other protocol version
 *                             -> 400/413/422 {"state":"failed"}         invalid or too large
 *   GET  {base}/{localId}     -> 200 {"id","state":"queued"|"sent","issue","issueUrl"}
 *                             -> 404 unknown id (sent again), 410 {"state":"expired"}
 * Any answer may carry Retry-After; 429, 5xx and network errors leave the entry for a later try.
 */
package com.caltania.wowmobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameReportDelivery {
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /** Export and delivery limit of one payload, as written by GameCrashReport (indented). */
    private static final int MAX_PAYLOAD = 131_072;
    private static final int MAX_CRASH_TEXT = 16_384;
    private static final String[] ISSUE_TYPES = {"crash", "freeze", "performance", "addon", "other"};

    private GameReportDelivery() {}

    static JSONObject recentLaunch(JSONObject launch, String scope, String version, int code, long now)
            throws Exception {
        JSONObject metadata = launch.optJSONObject("metadata");
        long started = launch.optLong("started");
        if (metadata == null || !scope.equals(launch.optString("scope"))
                || !version.equals(metadata.optString("version"))
                || metadata.optInt("versionCode", -1) != code
                || started <= 0 || started > now || now - started > DAY_MS) return null;
        return new JSONObject(metadata.toString()).put("sessionStarted", started);
    }

    static boolean confirmedCrash(GameCrashText.Snapshot snapshot, JSONObject nativeReport,
                                  long runStarted, String baseline) {
        if (runStarted <= 0) return false;
        if (snapshot.hasCrash && !snapshot.id.equals(baseline) && snapshot.modifiedAt >= runStarted) {
            return true;
        }
        if (nativeReport == null) return false;
        JSONObject nativeCrash = nativeReport.optJSONObject("nativeCrash");
        JSONObject javaCrash = nativeReport.optJSONObject("javaCrash");
        return nativeCrash != null && nativeCrash.optBoolean("sameSession")
                || javaCrash != null && javaCrash.optBoolean("sameSession");
    }

    static String launchId(String scope, long started) {
        return "auto-" + sha256(scope + "|" + started).substring(0, 32);
    }

    static String manualId(String scope, JSONObject meta, JSONObject payload, long now) {
        return "manual-" + sha256(scope + "|" + meta.optString("issueType") + "|" + now + "|"
                + payload).substring(0, 32);
    }

    static String field(String value) {
        if (value == null) return "unknown";
        String clean = value.replaceAll("[^A-Za-z0-9 ._,:;()/+-]", "_").trim();
        if (clean.length() > 64) clean = clean.substring(0, 64).trim();
        return clean.isEmpty() ? "unknown" : clean;
    }

    /** Delay in ms from a Retry-After value in seconds or as an HTTP date; 0 when absent or invalid. */
    static long retryAfter(String header, long now) {
        if (header == null) return 0;
        String value = header.trim();
        if (value.matches("[0-9]{1,9}")) return Long.parseLong(value) * 1000L;
        try {
            return Math.max(0, ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli() - now);
        } catch (RuntimeException invalid) {
            return 0;
        }
    }

    /**
     * Report body. Only allow-listed diagnostics, crash summaries and session facts go in; native
     * trace text only when extended sections are supported, and the runtime context (with its
     * startup summary) only when runtimeContextSupported is set. A body over the limit loses, in
     * turn, the native trace text, the tail of the crash text and the session.
     */
    static JSONObject payload(GameCrashText.Snapshot snapshot, JSONObject meta) throws Exception {
        String issueType = meta.optString("issueType", "crash");
        if (!Arrays.asList(ISSUE_TYPES).contains(issueType)) issueType = "other";
        boolean extended = meta.optBoolean("extendedCrashDiagnostics") && meta.optBoolean("extendedSupported", true);
        boolean runtimeContext = meta.optBoolean("runtimeContextSupported");
        JSONObject session = meta.optJSONObject("session");
        JSONObject context = session == null ? null : session.optJSONObject("context");
        String comment = text(meta.optString("comment"), 1000);
        if ("performance".equals(issueType) && context != null) {
            comment = GameRuntimeEvidence.appendGameCpuComment(comment, context);
        }
        JSONObject raw = meta.optJSONObject("diagnostics");
        JSONObject diagnostics = GameReportDiagnosticsFilter.filter(raw);
        if (raw != null && raw.optString("classicDriverSource").matches("imported|bundled|system")) {
            diagnostics.put("classicDriverSource", raw.getString("classicDriverSource"));
        }
        if (raw != null && raw.optInt("classicStartupRetry") >= 1 && raw.optInt("classicStartupRetry") <= 8) {
            diagnostics.put("classicStartupRetry", raw.getInt("classicStartupRetry"));
        }
        JSONObject payload = new JSONObject()
                .put("protocol", 1)
                .put("issueType", issueType)
                .put("generalReport", meta.optBoolean("generalReport"))
                .put("confirmedCrash", meta.optBoolean("confirmedCrash"))
                .put("comment", comment)
                .put("app", new JSONObject().put("version", field(meta.optString("version")))
                        .put("versionCode", meta.optInt("versionCode"))
                        .put("androidApi", meta.optInt("androidApi")))
                .put("device", new JSONObject().put("manufacturer", field(meta.optString("manufacturer", null)))
                        .put("model", field(meta.optString("model", null)))
                        .put("gpu", field(meta.optString("gpu", null))))
                .put("driver", text(meta.optString("driver"), 160))
                .put("wrapper", text(meta.optString("wrapper"), 160))
                .put("clientKind", text(meta.optString("clientKind"), 80))
                .put("diagnostics", diagnostics)
                .put("crash", new JSONObject()
                        .put("component", snapshot.component.name().toLowerCase(Locale.ROOT))
                        .put("hasCrash", snapshot.hasCrash)
                        .put("modifiedAt", snapshot.modifiedAt)
                        .put("text", text(snapshot.text, MAX_CRASH_TEXT)))
                .put("extendedCrashDiagnostics", meta.optBoolean("extendedCrashDiagnostics"))
                .put("extendedSupported", extended)
                .put("runtimeContextSupported", runtimeContext);
        JSONObject nativeReport = meta.optJSONObject("nativeDiagnostics");
        if (nativeReport != null) {
            JSONObject safe = GameReportNativeFilter.forLocalCapture(nativeReport);
            String details = nativeReport.optString("nativeDetails");
            if (extended && !details.isEmpty()) safe.put("nativeDetails", text(details, 32_768));
            payload.put("native", safe);
        }
        if (session != null && session.length() > 0) {
            JSONObject facts = new JSONObject();
            if (session.has("ageMs")) facts.put("ageMs", session.optLong("ageMs"));
            for (String key : new String[] {"samples", "androidExits"}) {
                JSONArray values = session.optJSONArray(key);
                if (values != null) facts.put(key, numbers(values));
            }
            if (runtimeContext && context != null) {
                facts.put("runtimeContext", GameRuntimeEvidence.forReport(context));
                facts.put("startupSummary", GameRuntimeEvidence.startupSummary(context));
            }
            payload.put("session", facts);
        }
        if (size(payload) > MAX_PAYLOAD && payload.optJSONObject("native") != null) {
            payload.getJSONObject("native").remove("nativeDetails");
        }
        if (size(payload) > MAX_PAYLOAD) {
            JSONObject crash = payload.getJSONObject("crash");
            crash.put("text", text(crash.getString("text"), 2048));
        }
        if (size(payload) > MAX_PAYLOAD) payload.remove("session");
        if (size(payload) > MAX_PAYLOAD) throw new IOException("Report too large");
        return payload;
    }

    /** Keeps only objects of numbers and booleans (memory samples, exit records), at most 24. */
    private static JSONArray numbers(JSONArray values) throws JSONException {
        JSONArray result = new JSONArray();
        for (int index = 0; index < values.length() && result.length() < 24; index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            JSONObject safe = new JSONObject();
            for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = value.opt(key);
                if (key.matches("[A-Za-z]{1,32}") && (item instanceof Integer || item instanceof Long
                        || item instanceof Boolean)) safe.put(key, item);
            }
            result.put(safe);
        }
        return result;
    }

    private static String text(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    private static int size(JSONObject payload) throws JSONException {
        return payload.toString(2).getBytes(StandardCharsets.UTF_8).length;
    }

    private static String sha256(String value) {
        try {
            return ClientUpdateManifest.hex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Persistent report queue; see the file comment for records and states. */
    static final class Store {
        /** One lock for every store, since each activity instance opens its own store on the same file. */
        private static final Object LOCK = new Object();
        private static final long KEEP_OPEN_MS = 7L * DAY_MS;
        private static final long KEEP_DONE_MS = 30L * DAY_MS;
        private static final long SERVICE_UPDATE_MS = 6L * 60L * 60L * 1000L;
        private static final int MAX_RECORDS = 32;
        private final File file;

        Store(File file) {
            this.file = file;
        }

        boolean exists() {
            return file.isFile();
        }

        JSONObject enqueue(String localId, JSONObject payload, boolean automatic, long now) throws Exception {
            synchronized (LOCK) {
                JSONArray records = load();
                JSONObject existing = find(records, localId);
                if (existing != null) return copy(existing);
                JSONObject record = new JSONObject().put("localId", localId).put("state", "pending")
                        .put("attempts", 0).put("automatic", automatic).put("createdAt", now)
                        .put("updatedAt", now).put("nextAt", now).put("payload", payload);
                records.put(record);
                save(records);
                return copy(record);
            }
        }

        /** Expires and prunes old records, then returns the record to deliver now, or null. */
        JSONObject due(long now) throws Exception {
            synchronized (LOCK) {
                JSONArray records = load();
                JSONArray kept = new JSONArray();
                boolean dirty = false;
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index);
                    if (open(record) && now - record.optLong("createdAt") > KEEP_OPEN_MS) {
                        finish(record, "expired", now);
                        dirty = true;
                    }
                    if (!open(record) && now - record.optLong("updatedAt") > KEEP_DONE_MS) continue;
                    kept.put(record);
                }
                // Over the limit, the oldest finished records go first.
                while (kept.length() > MAX_RECORDS) {
                    int oldest = 0;
                    for (int index = kept.length() - 1; index >= 0; index--) {
                        if (!open(kept.getJSONObject(index))) oldest = index;
                    }
                    kept.remove(oldest);
                }
                if (dirty || kept.length() != records.length()) save(kept);
                JSONObject best = null;
                for (int index = 0; index < kept.length(); index++) {
                    JSONObject record = kept.getJSONObject(index);
                    if (!deliverable(record) || record.optLong("nextAt") > now) continue;
                    // Manual reports go before automatic ones, then the earliest due.
                    boolean automatic = record.optBoolean("automatic");
                    if (best == null || best.optBoolean("automatic") && !automatic
                            || best.optBoolean("automatic") == automatic
                            && record.optLong("nextAt") < best.optLong("nextAt")) best = record;
                }
                return best == null ? null : copy(best);
            }
        }

        long nextDelay(long now) throws Exception {
            synchronized (LOCK) {
                long delay = Long.MAX_VALUE;
                JSONArray records = load();
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index);
                    if (deliverable(record)) delay = Math.min(delay, Math.max(0, record.optLong("nextAt") - now));
                }
                return delay;
            }
        }

        void cancelAutomatic() throws Exception {
            synchronized (LOCK) {
                JSONArray records = load();
                boolean any = false;
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index);
                    if (record.optBoolean("automatic") && unsent(record)) {
                        finish(record, "cancelled", System.currentTimeMillis());
                        any = true;
                    }
                }
                if (any) save(records);
            }
        }

        JSONObject latestManual() throws Exception {
            synchronized (LOCK) {
                JSONArray records = load();
                JSONObject latest = null;
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index);
                    if (!record.optBoolean("automatic") && (latest == null
                            || record.optLong("createdAt") >= latest.optLong("createdAt"))) latest = record;
                }
                return latest == null ? null : copy(latest);
            }
        }

        /** Makes a record with a payload due now: a status check when queued, otherwise a new send. */
        JSONObject retry(String localId, long now) throws Exception {
            synchronized (LOCK) {
                JSONArray records = load();
                JSONObject record = find(records, localId);
                if (record == null) return null;
                if (!record.has("payload")) return copy(record);
                if ("failed".equals(record.optString("state"))
                        || "service-update".equals(record.optString("state"))) record.put("state", "pending");
                record.put("nextAt", now).put("updatedAt", now);
                save(records);
                return copy(record);
            }
        }

        /**
         * Sends a pending record or checks a queued one. The network exchange runs outside the
         * lock; the result is merged into the file as it is then. An automatic record is cancelled
         * instead when automatic() is false before or after the exchange and the service has not
         * taken it yet.
         */
        JSONObject deliver(JSONObject due, HttpTransport transport, long now, BooleanSupplier automatic)
                throws Exception {
            String localId = due.optString("localId");
            JSONObject current;
            synchronized (LOCK) {
                JSONArray records = load();
                JSONObject record = find(records, localId);
                if (record == null || !deliverable(record)) return record == null ? null : copy(record);
                if (record.optBoolean("automatic") && !automatic.getAsBoolean() && unsent(record)) {
                    finish(record, "cancelled", now);
                    save(records);
                    return copy(record);
                }
                current = copy(record);
            }
            boolean checking = "queued".equals(current.optString("state"));
            JSONObject reply;
            try {
                reply = checking ? transport.status(localId)
                        : transport.submit(localId, current.optBoolean("automatic"), current.getJSONObject("payload"));
            } catch (IOException offline) {
                reply = null;
            }
            long answeredAt = System.currentTimeMillis();
            synchronized (LOCK) {
                JSONArray records = load();
                JSONObject record = find(records, localId);
                if (record == null) return null;
                if (!deliverable(record)) return copy(record);
                record.put("attempts", record.optInt("attempts") + 1).put("updatedAt", answeredAt);
                int http = reply == null ? 0 : reply.optInt("http");
                String state = reply == null ? "" : reply.optString("state");
                long wait = reply == null ? 0 : reply.optLong("retryAfter");
                String url = reply == null ? "" : reply.optString("issueUrl");
                if ("sent".equals(state) && http / 100 == 2 && !url.isEmpty() && url.length() <= 200) {
                    finish(record, "sent", answeredAt);
                    record.put("issueUrl", url);
                } else if ("queued".equals(state) && http / 100 == 2) {
                    record.put("state", "queued").put("nextAt", answeredAt + Math.max(wait, 1_000L));
                } else if (http == 426) {
                    record.put("state", "service-update").put("nextAt", answeredAt + Math.max(wait, SERVICE_UPDATE_MS));
                } else if (http == 410) {
                    finish(record, "expired", answeredAt);
                } else if (http == 404 && checking) {
                    record.put("state", "pending").put("nextAt", answeredAt);
                } else if (http == 400 || http == 413 || http == 422) {
                    record.put("state", "failed");
                } else {
                    // Offline, cancelled, rate limited or a server error: back off 1, 2, 4 ... 60 min.
                    int attempts = Math.min(record.optInt("attempts"), 7);
                    record.put("nextAt", answeredAt + Math.max(wait, Math.min(3_600_000L, 60_000L << (attempts - 1))));
                }
                if (record.optBoolean("automatic") && !automatic.getAsBoolean() && unsent(record)) {
                    finish(record, "cancelled", answeredAt);
                }
                save(records);
                return copy(record);
            }
        }

        private static void finish(JSONObject record, String state, long now) throws JSONException {
            record.put("state", state).put("updatedAt", now);
            record.remove("payload");
            record.remove("nextAt");
        }

        private static boolean open(JSONObject record) {
            String state = record.optString("state");
            return "pending".equals(state) || "queued".equals(state) || "service-update".equals(state)
                    || "failed".equals(state);
        }

        private static boolean deliverable(JSONObject record) {
            return open(record) && !"failed".equals(record.optString("state")) && record.has("payload");
        }

        /** Not yet taken by the service, so still cancellable. */
        private static boolean unsent(JSONObject record) {
            String state = record.optString("state");
            return "pending".equals(state) || "service-update".equals(state) || "failed".equals(state);
        }

        private static JSONObject find(JSONArray records, String localId) throws JSONException {
            for (int index = 0; index < records.length(); index++) {
                if (records.getJSONObject(index).optString("localId").equals(localId)) {
                    return records.getJSONObject(index);
                }
            }
            return null;
        }

        private static JSONObject copy(JSONObject record) throws JSONException {
            return new JSONObject(record.toString());
        }

        private JSONArray load() throws Exception {
            JSONArray records = GameReportRecords.read(file).optJSONArray("records");
            return records == null ? new JSONArray() : records;
        }

        private void save(JSONArray records) throws Exception {
            GameReportRecords.write(file, new JSONObject().put("version", 1).put("records", records));
        }
    }

    /** Client of the report service; see the file comment for the protocol. */
    static final class HttpTransport {
        private static final int MAX_REPLY = 65_536;
        private final String base;
        /** The exchange in progress, so cancel can abort it from another thread. */
        private volatile HttpURLConnection active;
        /** Service capabilities once read; null until a read succeeds. */
        private JSONObject capabilities;

        HttpTransport() {
            base = System.getProperty("wowimito.report.url", "https://reports.example/api/reports");
        }

        /**
         * Aborts the exchange in progress, if any; later exchanges are not affected. Closing the
         * connection may write to the network, so it happens off the calling (UI) thread.
         */
        void cancel() {
            HttpURLConnection connection = active;
            if (connection != null) new Thread(connection::disconnect, "imito-report-cancel").start();
        }

        boolean supportsExtended() {
            return capabilities().optBoolean("extended");
        }

        boolean supportsRuntimeContext() {
            return capabilities().optBoolean("runtimeContext");
        }

        private synchronized JSONObject capabilities() {
            if (capabilities == null) {
                try {
                    JSONObject reply = exchange("GET", base + "/capabilities", null);
                    if (reply.optInt("http") == 200 && reply.optInt("protocol") == 1) capabilities = reply;
                } catch (IOException unavailable) {
                    // Unknown for now: reports built meanwhile leave the optional sections out.
                }
            }
            return capabilities == null ? new JSONObject() : capabilities;
        }

        JSONObject submit(String localId, boolean automatic, JSONObject payload) throws IOException {
            try {
                byte[] body = new JSONObject().put("protocol", 1).put("localId", localId)
                        .put("automatic", automatic).put("report", payload).toString()
                        .getBytes(StandardCharsets.UTF_8);
                return exchange("POST", base, body);
            } catch (JSONException invalid) {
                throw new IOException(invalid);
            }
        }

        JSONObject status(String localId) throws IOException {
            if (!localId.matches("(?:auto|manual)-[0-9a-f]{32}")) throw new IOException("Bad report id");
            return exchange("GET", base + "/" + localId, null);
        }

        /** Returns the reply object with "http" (status code) and "retryAfter" (ms) added. */
        private JSONObject exchange(String method, String address, byte[] body) throws IOException {
            URL url = new URL(address);
            if (!"https".equals(url.getProtocol())) throw new IOException("Report service needs HTTPS");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            active = connection;
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "WoW-Imito/1.5.22");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                int code = connection.getResponseCode();
                String text;
                try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    text = input == null ? "" : AppUpdateController.readBounded(input, MAX_REPLY).trim();
                }
                JSONObject reply;
                try {
                    reply = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                    reply.put("http", code).put("retryAfter",
                            retryAfter(connection.getHeaderField("Retry-After"), System.currentTimeMillis()));
                } catch (JSONException invalid) {
                    throw new IOException("Invalid reply", invalid);
                }
                return reply;
            } finally {
                active = null;
                connection.disconnect();
            }
        }
    }
}
