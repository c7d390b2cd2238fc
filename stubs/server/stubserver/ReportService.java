/*
 * Stand-in for the app's problem-report service (host reports.example), which cannot be reached
 * from here. It does the service's work on this machine: it keeps every report it receives as a
 * file in a folder, publishes each one as a numbered issue and answers status questions about the
 * reports it holds. The app's client is GameReportDelivery.HttpTransport; its base URL is the
 * system property wowimito.report.url (default https://reports.example/api/reports).
 *
 * Protocol 1, JSON over HTTPS, below the base path /api/reports:
 *   GET  /api/reports/capabilities
 *        -> 200 {"protocol":1,"extended":true,"runtimeContext":true,"maxBytes":131072}
 *   POST /api/reports   body {"protocol":1,"localId":"auto-|manual-<32 hex>","automatic":bool,
 *                             "report":{...payload...}}
 *        -> 202 {"id":localId,"state":"queued"} + Retry-After: 1   stored; published shortly after
 *        -> 200 {"id":localId,"state":"sent","issue":n,"issueUrl":url} same localId already published
 *        -> 426 {"state":"service-update"}   protocol other than 1
 *        -> 400/413/422 {"state":"failed"}    not JSON, body too large, bad id or no report object
 *   GET  /api/reports/<localId>
 *        -> 200 {"id","state":"queued"|"sent","issue","issueUrl"}
 *        -> 404 {"state":"unknown"}   no such report
 *        -> 410 {"state":"expired"}   held longer than 30 days
 * Issue links have the form https://github.com/sample-owner/sample-repo/issues/<n>, n counting
 * from 1 over all reports in the folder. Each report is kept as <folder>/<localId>.json:
 * {localId, automatic, receivedAt, state, issue, issueUrl, report}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportService implements HttpHandler {
    private static final String BASE = "/api/reports";
    private static final int MAX_BODY = 262_144;
    private static final long KEEP_MS = 30L * 24L * 60L * 60L * 1000L;
    private final File folder;
    /** Publishes stored reports one at a time, after the submit answer has gone out. */
    private final ExecutorService publisher = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "report-publisher");
        thread.setDaemon(true);
        return thread;
    });

    public ReportService(File folder) {
        this.folder = folder;
        folder.mkdirs();
        // Reports left queued by an earlier run are published now.
        File[] stored = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (stored != null) for (File file : stored) {
            String id = file.getName().substring(0, file.getName().length() - 5);
            publisher.execute(() -> publish(id));
        }
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && (BASE + "/capabilities").equals(path)) {
                reply(exchange, 200, new JSONObject().put("protocol", 1).put("extended", true)
                        .put("runtimeContext", true).put("maxBytes", 131_072));
            } else if ("POST".equals(method) && (BASE.equals(path) || (BASE + "/").equals(path))) {
                submit(exchange);
            } else if ("GET".equals(method) && path.startsWith(BASE + "/")) {
                status(exchange, path.substring(BASE.length() + 1));
            } else {
                reply(exchange, 404, new JSONObject().put("state", "unknown"));
            }
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        } finally {
            exchange.close();
        }
    }

    private void submit(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = readBody(exchange.getRequestBody());
        if (body == null) {
            reply(exchange, 413, new JSONObject().put("state", "failed"));
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException notJson) {
            reply(exchange, 400, new JSONObject().put("state", "failed"));
            return;
        }
        if (request.optInt("protocol") != 1) {
            reply(exchange, 426, new JSONObject().put("state", "service-update"));
            return;
        }
        String id = request.optString("localId");
        JSONObject report = request.optJSONObject("report");
        if (!validId(id) || report == null) {
            reply(exchange, 422, new JSONObject().put("state", "failed"));
            return;
        }
        JSONObject record;
        synchronized (this) {
            record = read(id);
            if (record == null) {
                record = new JSONObject().put("localId", id)
                        .put("automatic", request.optBoolean("automatic"))
                        .put("receivedAt", System.currentTimeMillis())
                        .put("state", "queued").put("report", report);
                write(id, record);
                publisher.execute(() -> publish(id));
            }
        }
        answer(exchange, id, record);
    }

    private void status(HttpExchange exchange, String id) throws IOException, JSONException {
        JSONObject record;
        synchronized (this) {
            record = validId(id) ? read(id) : null;
        }
        if (record == null) {
            reply(exchange, 404, new JSONObject().put("state", "unknown"));
        } else if (System.currentTimeMillis() - record.optLong("receivedAt") > KEEP_MS) {
            reply(exchange, 410, new JSONObject().put("state", "expired"));
        } else {
            answer(exchange, id, record);
        }
    }

    private void answer(HttpExchange exchange, String id, JSONObject record)
            throws IOException, JSONException {
        JSONObject result = new JSONObject().put("id", id).put("state", record.getString("state"));
        if ("sent".equals(record.getString("state"))) {
            result.put("issue", record.getInt("issue")).put("issueUrl", record.getString("issueUrl"));
            reply(exchange, 200, result);
        } else {
            exchange.getResponseHeaders().set("Retry-After", "1");
            reply(exchange, 202, result);
        }
    }

    /** Gives a queued report the next issue number and its link. */
    private synchronized void publish(String id) {
        try {
            JSONObject record = read(id);
            if (record == null || !"queued".equals(record.optString("state"))) return;
            int issue = 0;
            File[] stored = folder.listFiles((dir, name) -> name.endsWith(".json"));
            if (stored != null) for (File file : stored) {
                JSONObject other = read(file.getName().substring(0, file.getName().length() - 5));
                if (other != null) issue = Math.max(issue, other.optInt("issue"));
            }
            issue++;
            record.put("state", "sent").put("issue", issue)
                    .put("issueUrl", "https://github.com/sample-owner/sample-repo/issues/" + issue);
            write(id, record);
        } catch (IOException | JSONException unreadable) {
            // The report stays queued; status answers keep saying so.
        }
    }

    private static boolean validId(String id) {
        return id.matches("(?:auto|manual)-[0-9a-f]{32}");
    }

    private JSONObject read(String id) throws IOException {
        File file = new File(folder, id + ".json");
        if (!file.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException damaged) {
            return null;
        }
    }

    private void write(String id, JSONObject record) throws IOException {
        File next = new File(folder, id + ".tmp");
        Files.write(next.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), new File(folder, id + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The body, or null when it is larger than MAX_BODY. */
    private static byte[] readBody(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (bytes.size() + count > MAX_BODY) return null;
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }
}
