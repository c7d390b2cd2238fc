/*
 * Turns single log lines into short key=value event tags and sums up the newest launcher logs
 * after a launch as one status string. category handles launcher and embedded-browser lines, and
 * nativeCategory handles native trace lines. Both run their checks in a fixed order and return the
 * first match, so that order decides the tag when several checks would fit. snapshot feeds the
 * tails of recent logs through category and keeps a deduplicated, newest-first list of at most 16
 * events. withLoginRecovery puts one more event at the front of such a string.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForeverLauncherDiagnostics {
    /**
     * Captures a three-digit status and one of the listed states. A state outside the list makes
     * the whole line fail to match.
     */
    private static final Pattern LOADED = Pattern.compile(
            "UAuth: finished loading\\. statusCode=([0-9]{3}) state=(LoginCredential|Login|Challenge|Done|None)\\b");
    /**
     * The accounts host, with or without port 443, must be followed by a path, query, fragment or
     * the end of the line, so a longer host name that only starts the same way does not match.
     */
    private static final Pattern GOOGLE_PAGE = Pattern.compile("\\bUAuth: begin loading:\\s+https://accounts[.]google[.]com(?::443)?(?=[/?#]|$)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ERROR = Pattern.compile("UAuth: browser error:.*?errorCode=(-?[0-9]{1,6})\\b");
    private static final Pattern CEF_SOURCE = Pattern.compile(
            "(?:ERROR|FATAL):([a-z_]{1,64}\\.cc)\\(([0-9]{1,5})\\)");
    private static final Pattern NET_ERROR = Pattern.compile(
            "\\b(ERR_(?:CONNECTION_REFUSED|CONNECTION_RESET|NAME_NOT_RESOLVED|TIMED_OUT|CONNECTION_TIMED_OUT|CERT_AUTHORITY_INVALID|CERT_DATE_INVALID|SSL_PROTOCOL_ERROR))\\b");
    private static final Pattern DOWNLOAD_NUMBER = Pattern.compile(
            "(?:\\\"|\\b)(download_progress|progress|total_to_download|download_remaining|download_rate|download_speed|bytes_downloaded|downloaded_bytes|total_bytes|bytes_remaining)(?:\\\"\\s*:\\s*|=)([0-9]{1,15}(?:\\.[0-9]{1,9})?)(?=[,}\\s]|$)");
    private static final Pattern WINE_ERROR = Pattern.compile(
            "\\b(err|warn):([a-z0-9_]{1,32}):([A-Za-z0-9_]{1,64}) ");
    /**
     * The groups are the section address, the waiting thread, the owning thread and the retry
     * seconds. The lazy middle part is capped at 512 characters to limit backtracking.
     */
    private static final Pattern LOCK_WAIT = Pattern.compile(
            "\\berr:sync:RtlpWaitForCriticalSection section (?:0x)?([0-9a-fA-F]{1,16}) .{0,512}? wait timed out in thread ([0-9a-fA-F]{1,8}), blocked by ([0-9a-fA-F]{1,8}), retrying \\(([0-9]{1,4}) sec\\)");
    private static final Pattern CURSOR_BUTTON = Pattern.compile(
            "\\btrace:cursor:X11DRV_(ButtonPress|ButtonRelease) hwnd ((?:0x)?[0-9a-fA-F]{1,16}|\\(nil\\))/([0-9a-fA-F]{1,16}) button ([0-9]) pos (-?[0-9]{1,6}),(-?[0-9]{1,6})");
    private static final Pattern CURSOR_MAP = Pattern.compile(
            "\\btrace:cursor:map_event_coords hwnd ((?:0x)?[0-9a-fA-F]{1,16}|\\(nil\\)), window ([0-9a-fA-F]{1,16}), event_root ([0-9a-fA-F]{1,16}), x_root (-?[0-9]{1,6}), y_root (-?[0-9]{1,6}),");
    private static final Pattern EXIT = Pattern.compile(
            "\\btrace:process:(?:NtTerminateProcess|RtlExitUserProcess) .*?(?:status|code|exit_code)[ =]+(?:0x)?([0-9a-fA-F]{1,8})\\b");
    private static final Pattern EXCEPTION = Pattern.compile("\\bcode=([0-9a-fA-F]{1,8})\\b");
    private static final Pattern ADDRESS = Pattern.compile("\\baddr=(?:0x)?([0-9a-fA-F]{1,16})\\b");
    private static final Pattern MODULE_BASE = Pattern.compile(
            "\\btrace:loaddll:build_module .*?\\b(libcef|ntdll|wow64|libwow64fex)\\.dll.*? at (?:0x)?([0-9a-fA-F]{4,16})\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start of the line: an optional "=>" marker, a frame index of one or two
     * digits, a hex pc, up to 160 characters of optional text, then the module name and its +0x
     * offset.
     */
    private static final Pattern FRAME = Pattern.compile(
            "^\\s*(?:=>)?\\s*([0-9]{1,2})\\s+0x([0-9a-fA-F]{1,16})\\s+(?:[^\\r\\n]{0,160}?\\s+)?in ([A-Za-z0-9_.-]{1,80}) \\(\\+0x([0-9a-fA-F]{1,16})\\)");

    /**
     * Returns null for null, for lines over 4096 characters and for lines that match nothing. For
     * example, "trace:cursor:X11DRV_ButtonPress hwnd 0x1a/2b button 1 pos 10,20" gives
     * "wine-pointer=ButtonPress,hwnd=0x1a,window=2b,button=1,x=10,y=20".
     */
    public static String nativeCategory(String line) {
        // The length cap bounds the regex work on every line, because each check below may scan
        // the whole string.
        if (line == null || line.length() > 4096) {
            return null;
        }
        // This runs first because lock-wait lines also start with "err:", and the generic err/warn
        // check further down would otherwise claim them.
        Matcher lock = LOCK_WAIT.matcher(line);
        if (lock.find()) {
            return "wine-lock=" + lock.group(1) + ",waiter=" + lock.group(2)
                    + ",owner=" + lock.group(3) + ",retry-seconds=" + lock.group(4);
        }
        Matcher pointer = CURSOR_BUTTON.matcher(line);
        if (pointer.find()) {
            return "wine-pointer=" + pointer.group(1) + ",hwnd=" + pointer.group(2)
                    + ",window=" + pointer.group(3) + ",button=" + pointer.group(4)
                    + ",x=" + pointer.group(5) + ",y=" + pointer.group(6);
        }
        Matcher map = CURSOR_MAP.matcher(line);
        if (map.find()) {
            return "wine-pointer-map=" + map.group(1) + ",window=" + map.group(2)
                    + ",root=" + map.group(3) + ",x=" + map.group(4)
                    + ",y=" + map.group(5);
        }
        // Exception dispatch lines are tagged here, before the generic err/warn check, so their
        // code is reported.
        if (line.contains(":seh:dispatch_exception")) {
            Matcher code = EXCEPTION.matcher(line);
            if (code.find()) {
                Matcher address = ADDRESS.matcher(line);
                // For the two codes compared here the address is always left out. For any other
                // code it is added only when an addr= field is present.
                boolean cxx = "e06d7363".equalsIgnoreCase(code.group(1))
                        || "6ba".equalsIgnoreCase(code.group(1));
                return "exception-code=" + code.group(1) + (!cxx && address.find()
                        ? ",address=" + address.group(1) : "");
            }
        }
        Matcher moduleBase = MODULE_BASE.matcher(line);
        if (moduleBase.find()) {
            return "module-base=" + moduleBase.group(1) + ",address=" + moduleBase.group(2);
        }
        Matcher frame = FRAME.matcher(line);
        if (frame.find()) {
            return "crash-frame=" + frame.group(1) + ",module=" + frame.group(3)
                    + ",offset=" + frame.group(4);
        }
        if (line.contains("virtual_setup_exception") && line.contains("stack overflow")) {
            return "native-failure=stack-overflow";
        }
        if (line.contains("__esync_wait_objects") && line.contains("invalid")) {
            return "esync-failure=invalid-object";
        }
        Matcher exit = EXIT.matcher(line);
        if (exit.find()) {
            return "wine-exit-status=" + exit.group(1);
        }
        Matcher wine = WINE_ERROR.matcher(line);
        if (wine.find()) {
            return "wine-" + wine.group(1) + "=" + wine.group(2) + ":" + wine.group(3);
        }
        // Plain substring checks in this order, so a line containing both "SIGSEGV" and "FATAL" is
        // tagged native-failure=SIGSEGV.
        String[] signatures = {"SIGSEGV", "SIGILL", "SIGBUS", "Assertion failed",
                "Unhandled exception", "FATAL"};
        for (String signature : signatures) {
            if (line.contains(signature)) {
                return "native-failure=" + signature;
            }
        }
        return null;
    }

    /**
     * Same guards as nativeCategory. Login success and page-load markers are tested before the
     * error patterns, so "UAuth: finished loading. statusCode=200 state=Login" gives
     * "page-loaded=200,state=Login".
     */
    public static String category(String line) {
        if (line == null || line.length() > 4096) {
            return null;
        }
        if (line.contains("Logged into Battle.net successfully.")) {
            return "signed-in";
        }
        if (line.contains("UAuth: web login complete")) {
            return "web-login-complete";
        }
        Matcher loaded = LOADED.matcher(line);
        if (loaded.find()) {
            return "page-loaded=" + loaded.group(1) + ",state=" + loaded.group(2);
        }
        Matcher error = ERROR.matcher(line);
        if (error.find()) {
            return "browser-error=" + error.group(1);
        }
        // snapshot later turns this tag into google-page-loading when GOOGLE_PAGE also matches the
        // line.
        if (line.contains("UAuth: begin loading:")) {
            return "page-loading";
        }
        if (line.contains("UAuth: tassadar Login URL is empty!")) {
            return "login-url-missing";
        }
        Matcher network = NET_ERROR.matcher(line);
        if (network.find()) {
            return "network=" + network.group(1);
        }
        // Lowercasing with Locale.ROOT makes these keyword checks independent of the device
        // language. The patterns above still run on the original, case-sensitive line.
        String normalized = line.toLowerCase(Locale.ROOT);
        if ((normalized.contains("renderer") || normalized.contains("mojo"))
                && (normalized.contains("timed out") || normalized.contains("crashed"))) {
            return "renderer-failure";
        }
        if (normalized.contains("network service crashed")) {
            return "network-service-failure";
        }
        if (normalized.contains("gpu process")
                && (normalized.contains("crashed") || normalized.contains("exited unexpectedly"))) {
            return "gpu-process-failure";
        }
        if (normalized.contains("ssl_client_socket_impl")
                && normalized.contains("handshake failed")) {
            return "tls-handshake-failure";
        }
        Matcher cefSource = CEF_SOURCE.matcher(line);
        if (cefSource.find()) {
            return "cef=" + cefSource.group(1) + ":" + cefSource.group(2);
        }
        if (line.contains("[UnifiedAuth]") && line.contains("browser state changed: Error")) {
            return "browser-state=Error";
        }
        if (line.contains("Failed GeoIp:")) {
            return "geoip-failed";
        }
        if (line.contains("[Agent]") && line.contains("failed to connect")) {
            return "agent-connect-failed";
        }
        return null;
    }

    /**
     * Scans at most 16 user directories and takes up to 4 of the newest matching logs per user,
     * counting only logs modified at or after launchStarted. Returns "launcher-logs=none" only
     * when the users directory can't be listed. When no logs match, it returns
     * "launcher-logs=0,events=".
     */
    public static String snapshot(File prefix, long launchStarted) throws IOException {
        File[] users = new File(prefix, "drive_c/users").listFiles(File::isDirectory);
        if (users == null) return "launcher-logs=none";
        LinkedList<String> events = new LinkedList<>();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < Math.min(users.length, 16); i++) {
            File[] logs = new File(users[i],
                    "AppData/Local/Battle.net/Logs").listFiles(log -> log.isFile()
                    && log.lastModified() >= launchStarted
                    && (log.getName().startsWith("battle.net-")
                    || log.getName().startsWith("libcef-"))
                    && log.getName().endsWith(".log"));
            if (logs == null) continue;
            // Sorting newest first means the 4-file cap keeps the most recent logs.
            Arrays.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int index = 0; index < Math.min(logs.length, 4); index++) files.add(logs[index]);
        }
        // Files are read oldest first, so events from newer files are pushed to the front last.
        files.sort(Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                long length = reader.length();
                // Only the last 64 KiB of each file is scanned. For example, a 100,000-byte file
                // starts at offset 34,464.
                long offset = Math.max(0L, length - 65536L);
                reader.seek(offset);
                // When reading starts mid-file, the first line is usually partial, so it is thrown
                // away.
                if (offset != 0L) reader.readLine();
                String line;
                // The loop stops at the length measured before reading, so lines appended while
                // the file is scanned are not read. RandomAccessFile.readLine maps each byte to
                // one char.
                while (reader.getFilePointer() < length && (line = reader.readLine()) != null) {
                    String event = category(line);
                    if ("page-loading".equals(event) && GOOGLE_PAGE.matcher(line).find()) {
                        event = "google-page-loading";
                    }
                    if (event == null) continue;
                    // Removing the tag and adding it again at the front keeps each tag only once,
                    // newest first. For example, the sequence A, B, A gives "A;B". Past 16
                    // entries, the oldest tag is dropped.
                    events.remove(event);
                    events.addFirst(event);
                    if (events.size() > 16) events.removeLast();
                }
            }
        }
        return "launcher-logs=" + files.size() + ",events=" + String.join(";", events);
    }

    /**
     * "launcher-logs=2,events=x" becomes "launcher-logs=2,events=login-recovery-offered;x", and
     * "launcher-logs=0,events=" becomes "launcher-logs=0,events=login-recovery-offered;". A string
     * without the marker, such as "launcher-logs=none", gets the event appended.
     */
    static String withLoginRecovery(String snapshot) {
        int marker = snapshot.indexOf(",events=");
        if (marker < 0) return snapshot + ",events=login-recovery-offered";
        int start = marker + ",events=".length();
        return snapshot.substring(0, start) + "login-recovery-offered;"
                + snapshot.substring(start);
    }
}
