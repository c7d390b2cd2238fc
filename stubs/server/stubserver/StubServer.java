/*
 * Stand-in for the remote servers the app reaches over HTTPS: the client update servers, the
 * official client download hosts, ZIP link hosts, and (through registered handlers) the report
 * service, the sign-in service and the app's release feed. It listens on one address, port 443,
 * and tells hosts apart by the Host header. A host with a registered HttpHandler is served by it;
 * any other host is served from the folder <root>/<host>/, as a file server would: GET and HEAD,
 * single byte ranges (Range, Content-Range, 206, 416, If-Range), a strong ETag with If-Match (412)
 * and If-None-Match (304), and Content-Length. Two query parameters imitate other servers:
 * ranges=off answers every request with the whole file, and rate=<bytes per second> slows the
 * body down. The JVM under test reaches it through the jdk.net.hosts.file and trust store that
 * build/stub-server.sh writes under target/stub-server/.
 *
 * Standalone (also answers reports.example with ReportService and auth.example with AuthService,
 * storing under <root>/<host>): java -cp <test classes> stubserver.StubServer <root folder>
 *   (-Dstub.address=127.0.0.1 -Dstub.port=443 -Dstub.keystore=target/stub-server/keystore.p12)
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");

    private final File root;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    public StubServer(File root, InetSocketAddress address, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        this.root = root.getCanonicalFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    /**
     * Starts on the address, port and key store named by the system properties stub.address
     * (127.0.0.1), stub.port (443), stub.keystore (target/stub-server/keystore.p12) and
     * stub.password (stubserver).
     */
    public static StubServer start(File root) throws IOException, GeneralSecurityException {
        InetAddress address = InetAddress.getByAddress(parse(System.getProperty("stub.address", "127.0.0.1")));
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        File keyStore = new File(System.getProperty("stub.keystore", "target/stub-server/keystore.p12"));
        char[] password = System.getProperty("stub.password", "stubserver").toCharArray();
        return new StubServer(root, new InetSocketAddress(address, port), keyStore, password);
    }

    /**
     * Serves every request for host (lower case, without port) with handler instead of files.
     */
    public void handle(String host, HttpHandler handler) {
        handlers.put(host.toLowerCase(Locale.ROOT), handler);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/stub-server/files");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create " + root);
        StubServer server = start(root);
        server.handle("reports.example", new ReportService(new File(root, "reports.example")));
        server.handle("auth.example", new AuthService(new File(root, "auth.example")));
        System.out.println("Stand-in server on " + System.getProperty("stub.address", "127.0.0.1") + ":"
                + System.getProperty("stub.port", "443") + ", files from " + root.getCanonicalPath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }

    private static byte[] parse(String address) throws IOException {
        String[] parts = address.split("\\.");
        if (parts.length != 4) throw new IOException("stub.address must be an IPv4 address: " + address);
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(parts[i]);
        return bytes;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
            HttpHandler handler = handlers.get(host);
            if (handler != null) handler.handle(exchange);
            else serve(exchange, host);
        } catch (RuntimeException | IOException failure) {
            // The client may have gone away (a pause); nothing more can be sent.
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String host) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            empty(exchange, 405);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        File base = new File(root, host);
        File file = path == null || host.isEmpty() ? null : new File(base, path);
        if (file == null || !file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)
                || !file.isFile()) {
            empty(exchange, 404);
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Headers request = exchange.getRequestHeaders();
        Headers response = exchange.getResponseHeaders();
        long size = file.length();
        String etag = "\"" + Long.toHexString(size) + "-" + Long.toHexString(file.lastModified()) + "\"";
        response.set("ETag", etag);
        response.set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        String match = request.getFirst("If-Match");
        if (match != null && !match.equals("*") && !match.equals(etag)) {
            empty(exchange, 412);
            return;
        }
        if (etag.equals(request.getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        boolean ranges = !"off".equals(query.get("ranges"));
        if (ranges) response.set("Accept-Ranges", "bytes");
        long start = 0, end = size - 1;
        int code = 200;
        String range = request.getFirst("Range");
        String ifRange = request.getFirst("If-Range");
        if (ranges && range != null && (ifRange == null || ifRange.equals(etag))) {
            Matcher matcher = RANGE.matcher(range.trim());
            // Anything but one well-formed range is ignored, as servers may do.
            if (matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                if (matcher.group(1).isEmpty()) {
                    long suffix = Long.parseLong(matcher.group(2));
                    start = Math.max(0, size - suffix);
                } else {
                    start = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                if (start > end) {
                    response.set("Content-Range", "bytes */" + size);
                    empty(exchange, 416);
                    return;
                }
                code = 206;
                response.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        long length = end - start + 1;
        if (head) {
            response.set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        long rate = query.containsKey("rate") ? Long.parseLong(query.get("rate")) : 0;
        try (InputStream input = new FileInputStream(file); OutputStream output = exchange.getResponseBody()) {
            input.skipNBytes(start);
            byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, Math.min(64 << 10, rate / 10)) : 64 << 10];
            long began = System.nanoTime(), sent = 0;
            while (sent < length) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                if (read < 0) break;
                output.write(buffer, 0, read);
                sent += read;
                if (rate > 0) {
                    long due = began + sent * 1_000_000_000L / rate;
                    long wait = due - System.nanoTime();
                    if (wait > 0) try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException stopped) {
                        throw new InterruptedIOException();
                    }
                }
            }
        }
    }

    private static void empty(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new ConcurrentHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return values;
    }
}
