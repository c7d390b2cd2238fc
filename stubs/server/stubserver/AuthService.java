/*
 * Stand-in for the Game account (sign-in) service of the private-login realm (host auth.example),
 * which cannot be reached from here. It does the service's work on this machine: it keeps
 * accounts in a folder, "mails" each verification or reset code by writing it to
 * <folder>/mail/<email>.txt (where a person or a test reads it), and hands out session tokens.
 * The app's client is WrathRTAuthClient; it posts JSON to https://auth.example/api/wow/<action>.
 *
 *   POST login    {email,password} -> 200 {verified:false} for an unverified account, else
 *                 {verified:true, email, gameAccount "E"+14 hex, token, expiresAt (epoch s)};
 *                 401 wrong e-mail or password
 *   POST play     {token}          -> 200 {ready:true, gameAccount}; 401 unknown or expired token
 *   POST register {email,password} -> 200 {} and a verification code; 409 account exists
 *   POST verify   {email,code}     -> 200 {} marks the account verified; 400 wrong code
 *   POST resend   {email}          -> 200 {} and a new verification code (unknown e-mail: 200 too)
 *   POST forgot   {email}          -> 200 {} and a reset code (unknown e-mail: 200 too)
 *   POST reset    {email,password,code} -> 200 {} sets the password; 400 wrong code
 * Anything else: 404; another method: 405; a body that is not a JSON object or lacks a field:
 * 400. Five failed logins or codes for one e-mail within a minute give 429 for that minute.
 * E-mails are compared in lower case. Passwords are kept as salted SHA-256, in
 * <folder>/accounts.json; tokens last one hour and live only in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthService implements HttpHandler {
    private static final long TOKEN_SECONDS = 3600;
    private static final int MAX_FAILURES = 5;

    private final File folder;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, long[]> failures = new HashMap<>();

    public AuthService(File folder) {
        this.folder = folder;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path == null || !path.startsWith("/api/wow/")) {
            ReportService.reply(exchange, 404, new JSONObject());
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            ReportService.reply(exchange, 405, new JSONObject());
            return;
        }
        try {
            JSONObject request;
            try {
                request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
            } catch (JSONException notJson) {
                ReportService.reply(exchange, 400, new JSONObject());
                return;
            }
            String action = path.substring("/api/wow/".length());
            switch (action) {
                case "login": login(exchange, request); break;
                case "play": play(exchange, request); break;
                case "register": register(exchange, request); break;
                case "verify": code(exchange, request, false); break;
                case "resend": mail(exchange, request, "verify"); break;
                case "forgot": mail(exchange, request, "reset"); break;
                case "reset": code(exchange, request, true); break;
                default: ReportService.reply(exchange, 404, new JSONObject());
            }
        } catch (JSONException missingField) {
            ReportService.reply(exchange, 400, new JSONObject());
        }
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String email = email(request);
        if (limited(email)) {
            ReportService.reply(exchange, 429, new JSONObject());
            return;
        }
        JSONObject account = accounts().optJSONObject(email);
        if (account == null || !account.getString("hash").equals(
                hash(account.getString("salt"), request.getString("password")))) {
            failed(email);
            ReportService.reply(exchange, 401, new JSONObject());
            return;
        }
        if (!account.getBoolean("verified")) {
            ReportService.reply(exchange, 200, new JSONObject().put("verified", false));
            return;
        }
        String token = hex(24);
        long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        tokens.put(token, email);
        tokenExpiry.put(token, expires);
        ReportService.reply(exchange, 200, new JSONObject().put("verified", true).put("email", email)
                .put("gameAccount", account.getString("gameAccount")).put("token", token)
                .put("expiresAt", expires));
    }

    private void play(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String token = request.getString("token");
        String email = tokens.get(token);
        JSONObject account = email == null ? null : accounts().optJSONObject(email);
        if (account == null || tokenExpiry.get(token) <= System.currentTimeMillis() / 1000) {
            ReportService.reply(exchange, 401, new JSONObject());
            return;
        }
        ReportService.reply(exchange, 200, new JSONObject().put("ready", true)
                .put("gameAccount", account.getString("gameAccount")));
    }

    private void register(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String email = email(request);
        JSONObject accounts = accounts();
        if (accounts.has(email)) {
            ReportService.reply(exchange, 409, new JSONObject());
            return;
        }
        String salt = hex(16);
        JSONObject account = new JSONObject().put("salt", salt)
                .put("hash", hash(salt, request.getString("password"))).put("verified", false)
                .put("gameAccount", "E" + hex(7).toUpperCase(Locale.ROOT));
        accounts.put(email, account);
        send(accounts, email, "verify");
        ReportService.reply(exchange, 200, new JSONObject());
    }

    /** verify {email,code} or reset {email,password,code}: the code mailed last must match. */
    private void code(HttpExchange exchange, JSONObject request, boolean reset)
            throws IOException, JSONException {
        String email = email(request);
        if (limited(email)) {
            ReportService.reply(exchange, 429, new JSONObject());
            return;
        }
        JSONObject accounts = accounts();
        JSONObject account = accounts.optJSONObject(email);
        String purpose = reset ? "reset" : "verify";
        if (account == null || !purpose.equals(account.optString("purpose"))
                || !account.optString("code").equals(request.getString("code").trim())) {
            failed(email);
            ReportService.reply(exchange, 400, new JSONObject());
            return;
        }
        if (reset) {
            String salt = hex(16);
            account.put("salt", salt).put("hash", hash(salt, request.getString("password")));
        }
        // A reset code proves the address as well as a verification code does.
        account.put("verified", true).remove("code");
        account.remove("purpose");
        save(accounts);
        ReportService.reply(exchange, 200, new JSONObject());
    }

    private void mail(HttpExchange exchange, JSONObject request, String purpose)
            throws IOException, JSONException {
        String email = email(request);
        JSONObject accounts = accounts();
        // An unknown address gets the same answer, so the reply does not tell who has an account.
        if (accounts.has(email)) send(accounts, email, purpose);
        ReportService.reply(exchange, 200, new JSONObject());
    }

    private void send(JSONObject accounts, String email, String purpose)
            throws IOException, JSONException {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        accounts.getJSONObject(email).put("code", code).put("purpose", purpose);
        save(accounts);
        File mail = new File(folder, "mail/" + email + ".txt");
        mail.getParentFile().mkdirs();
        Files.write(mail.toPath(), (purpose + " " + code + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private boolean limited(String email) {
        long[] record = failures.get(email);
        return record != null && record[0] >= MAX_FAILURES
                && System.currentTimeMillis() - record[1] < 60_000;
    }

    private void failed(String email) {
        long now = System.currentTimeMillis();
        long[] record = failures.get(email);
        if (record == null || now - record[1] >= 60_000) record = new long[] {0, now};
        record[0]++;
        failures.put(email, record);
    }

    private static String email(JSONObject request) throws JSONException {
        String email = request.getString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[a-z0-9.!#$%&'*+=?^_`{|}~-]{1,64}@[a-z0-9.-]+\\.[a-z]{2,63}")) {
            throw new JSONException("email");
        }
        return email;
    }

    private JSONObject accounts() throws IOException, JSONException {
        File file = new File(folder, "accounts.json");
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)) : new JSONObject();
    }

    private void save(JSONObject accounts) throws IOException, JSONException {
        folder.mkdirs();
        File temporary = new File(folder, "accounts.json.tmp");
        Files.write(temporary.toPath(), accounts.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), new File(folder, "accounts.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() > 64 * 1024) throw new IOException("Request too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
