/*
 * Runs sign-in, registration, email verification, code resend, password reset and play preparation
 * against a JSON account service over HTTPS. Each public call checks its input and builds a field
 * map, which post serializes, sends through a Transport and parses into a JSONObject; HTTP status,
 * transport and parse failures become AuthException codes. login checks the reply fields and
 * returns a Session holding the token and an expiry, which is compared against the injected Clock.
 * preparePlay needs that Session: it sends the token, checks that the server is ready and names
 * the same game account, then writes a four-line identity file under the WTF folder, which
 * hasIdentity later reads back and checks.
 */
package com.caltania.wowmobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WrathRTAuthClient {
    private static final String BASE_URL =
        "https://auth.example/api/wow/";
    /**
     * Both limits are 45000 ms, that is 45 seconds, applied separately to opening the connection
     * and to each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 45000;
    private static final int READ_TIMEOUT_MS = 45000;
    /**
     * Applies to trimmed typed emails and to emails taken from replies or the identity file.
     */
    private static final int MAX_EMAIL_CHARACTERS = 254;
    private static final int MAX_PASSWORD_CHARACTERS = 4096;
    private static final int MAX_CODE_CHARACTERS = 128;
    private static final int MAX_TOKEN_CHARACTERS = 8192;
    /**
     * Chunk size for each read in readBounded, not a cap on total size.
     */
    private static final int READ_CHUNK_BYTES = 2048;
    /**
     * 16 KiB, that is 16384 bytes, checked against Content-Length, while reading, and again in
     * post.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    /**
     * The longest identity that can pass hasIdentity is 8 marker bytes + 1 + 254 email + 1 + 15
     * account + 1 = 280 bytes, well under this cap.
     */
    private static final int IDENTITY_BYTES = 512;
    /**
     * Used with matches(), so the whole value must be E plus exactly 14 uppercase hex digits, 15
     * characters in all, such as E0123456789ABCD.
     */
    private static final Pattern GAME_ACCOUNT =
        Pattern.compile("E[0-9A-F]{14}");
    /**
     * Accepts plain decimals such as 1700000000, -1.5, .5 or 2e9 and blocks forms
     * Double.parseDouble would also take, such as NaN, Infinity, hex floats or a trailing d or f.
     */
    private static final Pattern DECIMAL_NUMBER = Pattern.compile(
        "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?"
    );
    /**
     * Lowercase only: a reply email in mixed case fails. Local part 1 to 64 characters; the domain
     * must end with a dot and 2 to 63 letters. Only reply and identity emails are held to it, not
     * typed ones.
     */
    private static final Pattern EMAIL = Pattern.compile(
        "[a-z0-9.!#$%&'*+/=?^_`{|}~-]{1,64}@"
            + "[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}"
    );
    /**
     * First line of the identity file, written by writeIdentity and required by hasIdentity.
     */
    private static final String IDENTITY_MARKER = "ENORIAL1";

    /**
     * Failure categories shown to the user; message() maps each one to fixed text.
     */
    public enum Error {
        INVALID_INPUT,
        VERIFICATION_REQUIRED,
        SESSION_EXPIRED,
        AUTH_FAILED,
        REQUEST_REJECTED,
        RATE_LIMITED,
        SERVER_UNAVAILABLE,
        NETWORK,
        INVALID_RESPONSE,
        NOT_READY,
        ACCOUNT_MISMATCH,
        IDENTITY_WRITE_FAILED
    }

    /**
     * Operation that failed; LOCAL covers input checks and identity file I/O, which use the short
     * constructors.
     */
    public enum DiagnosticStage {
        LOCAL,
        LOGIN,
        PLAY,
        REGISTER,
        VERIFY,
        RESEND,
        FORGOT,
        RESET
    }

    /**
     * Reason detail; HTTP_STATUS and TRANSPORT come from post, the field reasons from login and
     * preparePlay.
     */
    public enum DiagnosticCode {
        NONE,
        HTTP_STATUS,
        TRANSPORT,
        BODY_INVALID,
        JSON_INVALID,
        VERIFIED_INVALID,
        VERIFICATION_REQUIRED,
        EMAIL_INVALID,
        ACCOUNT_INVALID,
        TOKEN_INVALID,
        EXPIRATION_INVALID,
        SESSION_EXPIRED,
        READY_INVALID,
        NOT_READY,
        ACCOUNT_MISMATCH
    }

    /**
     * JSON type of the reply field that failed a check, or NOT_APPLICABLE when no field is
     * involved.
     */
    public enum FieldType {
        NOT_APPLICABLE,
        MISSING,
        NULL,
        BOOLEAN,
        NUMBER,
        STRING,
        OBJECT,
        ARRAY,
        OTHER
    }

    /**
     * Subclasses IOException, so post must catch it before its IOException clause or it would be
     * re-wrapped as NETWORK.
     */
    public static final class AuthException extends IOException {
        public final Error code;
        public final int httpStatus;
        public final DiagnosticStage stage;
        public final DiagnosticCode diagnosticCode;
        public final FieldType fieldType;
        /**
         * Built only from enum names, for example "stage=LOGIN reason=TOKEN_INVALID type=NUMBER";
         * it holds no server data and no user input.
         */
        public final String safeDiagnostic;

        /**
         * An httpStatus of 0 means no HTTP status applies.
         */
        private AuthException(Error code) {
            this(code, 0);
        }

        private AuthException(Error code, int httpStatus) {
            this(code, httpStatus, DiagnosticStage.LOCAL,
                DiagnosticCode.NONE, FieldType.NOT_APPLICABLE);
        }

        private AuthException(Error code, int httpStatus,
            DiagnosticStage stage, DiagnosticCode diagnosticCode,
            FieldType fieldType) {
            super(message(code));
            this.code = code;
            this.httpStatus = httpStatus;
            this.stage = stage;
            this.diagnosticCode = diagnosticCode;
            this.fieldType = fieldType;
            this.safeDiagnostic = "stage=" + stage.name()
                + " reason=" + diagnosticCode.name()
                + " type=" + fieldType.name();
        }

        /**
         * INVALID_RESPONSE and any constant not listed share the default text.
         */
        private static String message(Error code) {
            switch (code) {
                case INVALID_INPUT:
                    return "Check the email address and required fields.";
                case VERIFICATION_REQUIRED:
                    return "Verify your email before signing in.";
                case SESSION_EXPIRED:
                    return "Your session has expired. Sign in again.";
                case AUTH_FAILED:
                    return "Sign-in failed. Check your details or verify your email.";
                case REQUEST_REJECTED:
                    return "The server could not complete this request. Check the entered details.";
                case RATE_LIMITED:
                    return "Too many requests. Wait before trying again.";
                case SERVER_UNAVAILABLE:
                    return "The Game account service is temporarily unavailable.";
                case NETWORK:
                    return "Could not securely connect to the Game account service.";
                case NOT_READY:
                    return "The server is not ready yet. Try again later.";
                case ACCOUNT_MISMATCH:
                    return "The server returned a different game account. Sign in again.";
                case IDENTITY_WRITE_FAILED:
                    return "Could not save the game identity.";
                case INVALID_RESPONSE:
                default:
                    return "The Game account service returned an invalid response.";
            }
        }
    }

    /**
     * Holds the email and game account from the login reply, an expiry in epoch seconds, and the
     * token as a char array. Its synchronized methods share a monitor with the synchronized block
     * in preparePlay, so close cannot run between that block's last validity check and the
     * identity write.
     */
    public static final class Session implements AutoCloseable {
        public final String email;
        public final String gameAccount;
        /**
         * A double because compatibleNumber yields one; compared with whole seconds, so with
         * expiry 100.5 it is valid at now 100 and invalid at now 101.
         */
        public final double expiresAtSeconds;
        private final char[] token;
        private final Clock clock;
        /**
         * Set only by close and never cleared, so after close isValid is false whatever the time.
         */
        private boolean closed;

        private Session(String email, String gameAccount,
            double expiresAtSeconds, String token, Clock clock) {
            this.email = email;
            this.gameAccount = gameAccount;
            this.expiresAtSeconds = expiresAtSeconds;
            this.token = token.toCharArray();
            this.clock = clock;
        }

        /**
         * Valid only while the clock is strictly before the expiry.
         */
        public synchronized boolean isValid() {
            return !closed && clock.nowSeconds() < expiresAtSeconds;
        }

        /**
         * Returns a new String built from the char array; after close or expiry it throws
         * SESSION_EXPIRED instead.
         */
        private synchronized String requestToken() throws AuthException {
            if (!isValid()) {
                throw new AuthException(Error.SESSION_EXPIRED);
            }
            return new String(token);
        }

        /**
         * Zeroes the token characters; a second call only writes zeros again.
         */
        @Override
        public synchronized void close() {
            Arrays.fill(token, '\0');
            closed = true;
        }

        /**
         * Prints fixed text and none of the fields.
         */
        @Override
        public String toString() {
            return "Account session [redacted]";
        }
    }

    private final Transport transport;
    private final Clock clock;

    public WrathRTAuthClient() {
        // Integer division truncates to whole seconds, so 1500 ms gives 1.
        this(new HttpsTransport(), () -> System.currentTimeMillis() / 1000L);
    }

    /**
     * Package-private so same-package code can supply its own Transport and Clock.
     */
    WrathRTAuthClient(Transport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }

    /**
     * The verified flag is checked first, so an unverified account reports VERIFICATION_REQUIRED
     * before any other field is examined. The email kept in the Session comes from the reply, not
     * the argument.
     */
    public Session login(String email, char[] password) throws AuthException {
        JSONObject json = post("login", credentials(email, password));
        // Besides real booleans, accepts "true" or "false" strings and finite numbers; anything
        // else, including a missing key, gives null.
        Boolean verified = compatibleBoolean(json.opt("verified"));
        if (verified == null) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.LOGIN, DiagnosticCode.VERIFIED_INVALID,
                json, "verified");
        }
        if (!verified) {
            throw fieldFailure(Error.VERIFICATION_REQUIRED,
                DiagnosticStage.LOGIN, DiagnosticCode.VERIFICATION_REQUIRED,
                json, "verified");
        }
        String responseEmail = string(json, "email");
        String gameAccount = string(json, "gameAccount");
        String token = string(json, "token");
        if (!validCanonicalEmail(responseEmail)) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.LOGIN, DiagnosticCode.EMAIL_INVALID,
                json, "email");
        }
        if (!validAccount(gameAccount)) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.LOGIN, DiagnosticCode.ACCOUNT_INVALID,
                json, "gameAccount");
        }
        if (!validToken(token)) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.LOGIN, DiagnosticCode.TOKEN_INVALID,
                json, "token");
        }
        // May be a number or a numeric string; zero or a negative value is rejected.
        Double expiresAt = compatibleNumber(json.opt("expiresAt"));
        if (expiresAt == null || expiresAt <= 0) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.LOGIN, DiagnosticCode.EXPIRATION_INVALID,
                json, "expiresAt");
        }
        // An expiry at or before now throws instead of returning a dead Session; with now 1000 and
        // expiresAt 1000 this throws.
        if (clock.nowSeconds() >= expiresAt) {
            throw fieldFailure(Error.SESSION_EXPIRED,
                DiagnosticStage.LOGIN, DiagnosticCode.SESSION_EXPIRED,
                json, "expiresAt");
        }
        return new Session(responseEmail, gameAccount, expiresAt, token, clock);
    }

    public File preparePlay(Session session, File selectedWowDirectory)
        throws AuthException {
        if (session == null) {
            throw new AuthException(Error.SESSION_EXPIRED);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        // Throws SESSION_EXPIRED before any network call if the session is closed or expired.
        fields.put("token", session.requestToken());
        JSONObject json = post("play", fields);
        Boolean ready = compatibleBoolean(json.opt("ready"));
        if (ready == null) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.PLAY, DiagnosticCode.READY_INVALID,
                json, "ready");
        }
        if (!ready) {
            throw fieldFailure(Error.NOT_READY,
                DiagnosticStage.PLAY, DiagnosticCode.NOT_READY,
                json, "ready");
        }
        String gameAccount = string(json, "gameAccount");
        if (!validAccount(gameAccount)) {
            throw fieldFailure(Error.INVALID_RESPONSE,
                DiagnosticStage.PLAY, DiagnosticCode.ACCOUNT_INVALID,
                json, "gameAccount");
        }
        // The reply must name the same account the login returned.
        if (!session.gameAccount.equals(gameAccount)) {
            throw fieldFailure(Error.ACCOUNT_MISMATCH,
                DiagnosticStage.PLAY, DiagnosticCode.ACCOUNT_MISMATCH,
                json, "gameAccount");
        }
        // Checks validity again under the session lock, since the play request takes time; if
        // close ran or the expiry passed meanwhile, nothing is written. Holding the lock keeps
        // close waiting until the write ends.
        synchronized (session) {
            if (!session.isValid()) {
                throw new AuthException(Error.SESSION_EXPIRED);
            }
            return writeIdentity(selectedWowDirectory, session.email,
                gameAccount);
        }
    }

    /**
     * Returns nothing, but post still requires a 2xx status with a JSON object body; the body's
     * content is not used.
     */
    public void register(String email, char[] password) throws AuthException {
        post("register", credentials(email, password));
    }

    public void verify(String email, String code) throws AuthException {
        post("verify", withCode(email, code));
    }

    public void resend(String email) throws AuthException {
        post("resend", emailOnly(email));
    }

    public void forgot(String email) throws AuthException {
        post("forgot", emailOnly(email));
    }

    public void reset(String email, String code, char[] password)
        throws AuthException {
        // Email and password are checked before the code; every failure here is INVALID_INPUT
        // either way.
        Map<String, Object> fields = credentials(email, password);
        fields.put("code", validatedCode(code));
        post("reset", fields);
    }

    /**
     * Returns false on any problem instead of throwing, including a missing WTF folder, since
     * create is false.
     */
    public static boolean hasIdentity(File selectedWowDirectory) {
        try {
            Path identityPath = identityPath(selectedWowDirectory, false);
            // NOFOLLOW_LINKS makes a link or a missing file fail; the size check comes before any
            // read.
            if (!Files.isRegularFile(identityPath, LinkOption.NOFOLLOW_LINKS)
                || Files.size(identityPath) > IDENTITY_BYTES) {
                return false;
            }
            byte[] bytes;
            try (InputStream stream = Files.newInputStream(identityPath)) {
                // readBounded caps the read again in case the file grows after the size check.
                bytes = readBounded(stream, IDENTITY_BYTES);
            }
            // A negative byte has its high bit set and is not ASCII, so the file is rejected
            // before decoding.
            for (byte value : bytes) {
                if (value < 0) {
                    return false;
                }
            }
            // The -1 limit keeps trailing empty strings, so "marker\nemail\naccount\n" gives
            // exactly 4 parts with an empty last one; a missing final newline gives 3 and an extra
            // line gives 5. CRLF endings leave \r on each line, which fails the email and account
            // checks.
            String[] lines = new String(bytes, StandardCharsets.US_ASCII)
                .split("\n", -1);
            return lines.length == 4
                && IDENTITY_MARKER.equals(lines[0])
                && validCanonicalEmail(lines[1])
                && validAccount(lines[2])
                && lines[3].isEmpty();
        } catch (IOException | SecurityException failure) {
            return false;
        }
    }

    private static File writeIdentity(File selectedWowDirectory,
        String email, String gameAccount) throws AuthException {
        Path temporary = null;
        try {
            // A bare IOException sends bad values to the catch, which reports
            // IDENTITY_WRITE_FAILED.
            if (!validCanonicalEmail(email) || !validAccount(gameAccount)) {
                throw new IOException();
            }
            Path identityPath = identityPath(selectedWowDirectory, true);
            // A random 32-hex-digit name in the same folder as the target, so the final move never
            // leaves that folder.
            temporary = identityPath.getParent().resolve(
                ".wrathrt-identity-" + UUID.randomUUID()
                    .toString().replace("-", "") + ".new");
            byte[] identity = (IDENTITY_MARKER + "\n"
                + email + "\n" + gameAccount + "\n")
                .getBytes(StandardCharsets.US_ASCII);
            // createFile fails if the name already exists, so an existing file is never written
            // to.
            Files.createFile(temporary);
            try (FileOutputStream stream =
                new FileOutputStream(temporary.toFile())) {
                stream.write(identity);
                // Syncs the bytes to storage before the rename makes the file visible under its
                // final name.
                stream.getFD().sync();
            }
            // Readers see either the old file or the new one; if the file system cannot move
            // atomically, the resulting IOException becomes IDENTITY_WRITE_FAILED.
            Files.move(temporary, identityPath,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            return identityPath.toFile();
        } catch (IOException | SecurityException failure) {
            throw new AuthException(Error.IDENTITY_WRITE_FAILED);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover. Delete errors are ignored so they do not replace
            // the first failure.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException | SecurityException ignored) {
                }
            }
        }
    }

    private static Path identityPath(File selectedWowDirectory, boolean create)
        throws IOException {
        if (selectedWowDirectory == null) {
            throw new IOException();
        }
        // toRealPath resolves links in the chosen directory and throws if it does not exist.
        Path wowDirectory = selectedWowDirectory.toPath().toRealPath();
        if (!Files.isDirectory(wowDirectory)) {
            throw new IOException();
        }
        Path wtfDirectory = wowDirectory.resolve("WTF");
        // Only create mode makes WTF; createDirectory throws if the folder appears in the
        // meantime.
        if (create && !Files.exists(wtfDirectory, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(wtfDirectory);
        }
        // WTF must be a real directory, not a link.
        if (!Files.isDirectory(wtfDirectory, LinkOption.NOFOLLOW_LINKS)
            || Files.isSymbolicLink(wtfDirectory)) {
            throw new IOException();
        }
        Path identityPath = wtfDirectory.resolve("EnorialLogin.dat");
        // The identity file may be absent, but if present it must be a regular file and not a
        // link.
        if (Files.isSymbolicLink(identityPath)
            || (Files.exists(identityPath, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(identityPath,
                    LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException();
        }
        return identityPath;
    }

    private JSONObject post(String action, Map<String, Object> fields)
        throws AuthException {
        DiagnosticStage stage = operationStage(action);
        Response response = null;
        // The field map becomes a UTF-8 JSON object, which is the whole request body.
        byte[] requestBody = new JSONObject(fields).toString()
            .getBytes(StandardCharsets.UTF_8);
        try {
            response = transport.post(action, requestBody);
            // For example, 429 gives RATE_LIMITED, 503 gives SERVER_UNAVAILABLE, 400 on login
            // gives AUTH_FAILED, while 400 on register, 404 or any 1xx or 3xx status gives
            // REQUEST_REJECTED.
            if (response.status < 200 || response.status >= 300) {
                Error error;
                if (response.status == 429) {
                    error = Error.RATE_LIMITED;
                } else if (response.status >= 500) {
                    error = Error.SERVER_UNAVAILABLE;
                } else if (response.status == 401
                    || response.status == 403
                    || ("login".equals(action) && response.status == 400)) {
                    error = Error.AUTH_FAILED;
                } else {
                    error = Error.REQUEST_REJECTED;
                }
                throw new AuthException(error, response.status, stage,
                    DiagnosticCode.HTTP_STATUS,
                    FieldType.NOT_APPLICABLE);
            }
            // Even on 2xx a null, empty or over-16 KiB body is rejected, so every action needs a
            // JSON object reply.
            if (response.body == null || response.body.length == 0
                || response.body.length > MAX_RESPONSE_BYTES) {
                throw new AuthException(Error.INVALID_RESPONSE, 0,
                    stage, DiagnosticCode.BODY_INVALID,
                    FieldType.NOT_APPLICABLE);
            }
            // Catching Exception covers text that is not a JSON object, such as an array or plain
            // text.
            try {
                return new JSONObject(new String(response.body,
                    StandardCharsets.UTF_8));
            } catch (Exception parseFailure) {
                throw new AuthException(Error.INVALID_RESPONSE, 0,
                    stage, DiagnosticCode.JSON_INVALID,
                    FieldType.NOT_APPLICABLE);
            }
        } catch (AuthException failure) {
            throw failure;
        } catch (IOException failure) {
            throw new AuthException(Error.NETWORK, 0, stage,
                DiagnosticCode.TRANSPORT, FieldType.NOT_APPLICABLE);
        } finally {
            // Runs on every path: it zeroes the serialized body and the reply bytes and clears the
            // caller's map, which may hold the password, so callers must not reuse that map.
            Arrays.fill(requestBody, (byte) 0);
            fields.clear();
            if (response != null && response.body != null) {
                Arrays.fill(response.body, (byte) 0);
            }
        }
    }

    /**
     * Trims, then checks only emptiness, length and control characters, not the EMAIL pattern; "
     * " becomes empty and throws INVALID_INPUT.
     */
    private static Map<String, Object> emailOnly(String email)
        throws AuthException {
        if (email == null) {
            throw new AuthException(Error.INVALID_INPUT);
        }
        String normalized = email.trim();
        if (normalized.isEmpty()
            || normalized.length() > MAX_EMAIL_CHARACTERS
            || hasControl(normalized)) {
            throw new AuthException(Error.INVALID_INPUT);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("email", normalized);
        return fields;
    }

    /**
     * The password is not trimmed and must be 1 to 4096 chars; it is checked before the email.
     */
    private static Map<String, Object> credentials(String email,
        char[] password) throws AuthException {
        if (password == null || password.length == 0
            || password.length > MAX_PASSWORD_CHARACTERS) {
            throw new AuthException(Error.INVALID_INPUT);
        }
        Map<String, Object> fields = emailOnly(email);
        fields.put("password", new String(password));
        return fields;
    }

    private static Map<String, Object> withCode(String email, String code)
        throws AuthException {
        Map<String, Object> fields = emailOnly(email);
        fields.put("code", validatedCode(code));
        return fields;
    }

    /**
     * Trims the code, so " 123456 " becomes "123456"; the length and control checks apply to the
     * trimmed text.
     */
    private static String validatedCode(String code) throws AuthException {
        if (code == null || code.trim().isEmpty()
            || code.trim().length() > MAX_CODE_CHARACTERS
            || hasControl(code.trim())) {
            throw new AuthException(Error.INVALID_INPUT);
        }
        return code.trim();
    }

    /**
     * Flags characters below space and DEL (0x7F); all others pass, including non-ASCII.
     */
    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character == 0x7F) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ".." check blocks consecutive dots that the pattern itself would allow.
     */
    private static boolean validCanonicalEmail(String email) {
        return email != null
            && email.length() <= MAX_EMAIL_CHARACTERS
            && !email.contains("..")
            && EMAIL.matcher(email).matches();
    }

    private static boolean validAccount(String account) {
        return account != null
            && GAME_ACCOUNT.matcher(account).matches();
    }

    /**
     * Accepts 1 to 8192 printable ASCII characters from 0x21 to 0x7E, so spaces and non-ASCII
     * fail.
     */
    private static boolean validToken(String token) {
        if (token == null || token.isEmpty()
            || token.length() > MAX_TOKEN_CHARACTERS) {
            return false;
        }
        for (int index = 0; index < token.length(); index++) {
            char character = token.charAt(index);
            if (character <= 0x20 || character > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-string values, including JSON null and numbers, become null, which every validator then
     * rejects.
     */
    private static String string(JSONObject json, String key) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * For example, " TRUE " gives true, 1 gives true, 0 gives false, and "yes" or NaN give null.
     */
    private static Boolean compatibleBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (value instanceof Number) {
            double numeric = ((Number) value).doubleValue();
            return Double.isFinite(numeric) ? numeric != 0 : null;
        }
        return null;
    }

    /**
     * For example, "1.7e9" gives 1.7E9, while "1e400" parses to Infinity and is turned into null
     * by the finite check at the end.
     */
    private static Double compatibleNumber(Object value) {
        double numeric;
        if (value instanceof Number) {
            numeric = ((Number) value).doubleValue();
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            if (!DECIMAL_NUMBER.matcher(text).matches()) {
                return null;
            }
            try {
                numeric = Double.parseDouble(text);
            } catch (NumberFormatException invalid) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(numeric) ? numeric : null;
    }

    /**
     * httpStatus is 0 because these checks run only after a 2xx reply.
     */
    private static AuthException fieldFailure(Error error,
        DiagnosticStage stage, DiagnosticCode code, JSONObject json,
        String field) {
        return new AuthException(error, 0, stage, code,
            fieldType(json, field));
    }

    /**
     * has() tells an absent key from an explicit JSON null, which opt returns as JSONObject.NULL.
     */
    private static FieldType fieldType(JSONObject json, String field) {
        if (!json.has(field)) {
            return FieldType.MISSING;
        }
        Object value = json.opt(field);
        if (value == null || value == JSONObject.NULL) {
            return FieldType.NULL;
        }
        if (value instanceof Boolean) return FieldType.BOOLEAN;
        if (value instanceof Number) return FieldType.NUMBER;
        if (value instanceof String) return FieldType.STRING;
        if (value instanceof JSONObject) return FieldType.OBJECT;
        if (value instanceof JSONArray) return FieldType.ARRAY;
        return FieldType.OTHER;
    }

    /**
     * Unknown actions fall back to LOCAL.
     */
    private static DiagnosticStage operationStage(String action) {
        switch (action) {
            case "login": return DiagnosticStage.LOGIN;
            case "play": return DiagnosticStage.PLAY;
            case "register": return DiagnosticStage.REGISTER;
            case "verify": return DiagnosticStage.VERIFY;
            case "resend": return DiagnosticStage.RESEND;
            case "forgot": return DiagnosticStage.FORGOT;
            case "reset": return DiagnosticStage.RESET;
            default: return DiagnosticStage.LOCAL;
        }
    }

    /**
     * Returns the status and raw body; an IOException it throws becomes NETWORK in post.
     */
    interface Transport {
        Response post(String action, byte[] body) throws IOException;
    }

    /**
     * The default implementation gives whole seconds since the Unix epoch.
     */
    interface Clock {
        long nowSeconds();
    }

    /**
     * Plain holder for one reply; post zeroes the body after use.
     */
    static final class Response {
        final int status;
        final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Posts to the fixed base address with the action name added as the last path segment.
     */
    private static final class HttpsTransport implements Transport {
        @Override
        public Response post(String action, byte[] body) throws IOException {
            HttpsURLConnection connection = (HttpsURLConnection)
                new URL(BASE_URL + action).openConnection();
            try {
                // Redirects are not followed, so a 3xx status reaches post and becomes
                // REQUEST_REJECTED.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent",
                    "WoW-Imito/1.5.22");
                // Sends a fixed Content-Length equal to the body size instead of a chunked body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
                int status = connection.getResponseCode();
                // For non-2xx replies the body is not read; post looks only at the status.
                if (status < 200 || status >= 300) {
                    return new Response(status, new byte[0]);
                }
                // An unknown length reads as -1 and passes here; readBounded still enforces the
                // cap.
                if (connection.getContentLengthLong() > MAX_RESPONSE_BYTES) {
                    throw new IOException("Response too large");
                }
                try (InputStream stream = connection.getInputStream()) {
                    return new Response(status,
                        readBounded(stream, MAX_RESPONSE_BYTES));
                }
            } finally {
                // Runs on every path, including a failed write or read.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 2048-byte chunks and throws as soon as a chunk would push the total past
     * maximumBytes. With a maximum of 512, a first read of 600 bytes throws, while one of exactly
     * 512 is kept. An empty stream gives an empty array.
     */
    private static byte[] readBounded(InputStream stream, int maximumBytes)
        throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[READ_CHUNK_BYTES];
        int read;
        while ((read = stream.read(chunk)) >= 0) {
            if (read > maximumBytes - output.size()) {
                throw new IOException("Response too large");
            }
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }
}
