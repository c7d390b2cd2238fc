/*
 * Turns the launcher's log into a picture of install and login progress, and only recognised
 * operations, stages and progress values are kept. Reader.poll finds the current log with
 * findMainLog and reads new bytes from a saved offset, at most 1 MiB per call. It splits the bytes
 * into lines and passes each complete line of up to 4096 characters to feed, which updates one
 * shared ForeverProgress. That object is replaced whenever a different log is picked or the file
 * shrinks. Callers read the public fields, ready(), loginPageStalled and operationLabel() from the
 * object poll returns. The selected account is stored only as a SHA-256 hex digest and a short
 * label.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validated subset of the launcher's InstallState and login progress, parsed from the
 * Battle.net log. The selected account is kept only as a hash of its region and entity.
 */
public final class ForeverProgress {
    /**
     * Only the first 16 KiB of each candidate log are tested against this, and only mode=server
     * marks a log as the main one.
     */
    private static final Pattern MODE = Pattern.compile("IPC shared memory\\..*?mode=(server|client)\\b");
    private static final Pattern INSTALL = Pattern.compile("InstallState \\(wowf\\):([^\\r\\n]*)");
    /**
     * A key must start the text or follow whitespace, and its value is any run of non-whitespace
     * characters; feed checks each value before storing it.
     */
    private static final Pattern FIELD = Pattern.compile("(?:^|\\s)(currentOperation|currentStage|playable|progress)=([^\\s]+)");
    private static final Pattern AGENT_ERROR = Pattern.compile("An agent error occurred: wowf, code=([0-9]{1,8})\\b");
    /**
     * The entity may hold only hex digits and colons, 3 to 96 characters long, and must be
     * followed by whitespace or ')', so a cut-off entity does not match.
     */
    private static final Pattern SELECTION = Pattern.compile(
        "New selection for product group WoW: account=GameAccount\\(WoW:wowf "
        + "region=(EU|US|KR|TW|CN) entity=([0-9a-fA-F:]{3,96})(?=\\s|\\))");
    private static final Pattern ACCOUNT_LABEL = Pattern.compile(
        "\\sname=(WoW[1-9][0-9]{0,4})(?=\\s|\\))");
    /**
     * Operation and stage values outside these sets are stored as empty strings instead of being
     * rejected.
     */
    private static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList(
        "Install", "Update", "Repair", "UpToDate", "None", "Uninstall"
    ));
    private static final Set<String> STAGES = new HashSet<>(Arrays.asList(
        "Initializing", "Preparing", "Downloading", "Installing", "Complete",
        "Waiting", "Paused", "Scanning", "Verifying"
    ));

    public String operation = "";
    public String stage = "";
    public boolean playable;
    /**
     * -1 means no progress has been seen for the current operation; otherwise the value is between
     * 0 and 1.
     */
    public double progress = -1;
    public boolean signedIn;
    public boolean loginForm;
    public boolean loadingPage;
    public boolean failed;
    public boolean mainWindowReady;
    public String errorCode = "";
    /**
     * Holds the observation time passed to feed when a login-url-missing line first arrives
     * without a sign-in or login form; -1 when nothing is pending.
     */
    private long loginUrlMissingAt = -1;
    private String selectedAccountHash = "";
    private String selectedAccountLabel = "";

    public String selectedAccountHash() { return selectedAccountHash; }
    public String selectedAccountLabel() { return selectedAccountLabel; }

    /**
     * Each check below stands alone, so one line can change several fields, and later checks see
     * the signedIn value set earlier on the same line.
     */
    private void feed(String line, long loginUrlMissingAt) {
        // Matches the Reader's 4096-character cap, which also keeps the regex work bounded when
        // feed is called directly.
        if (line == null || line.length() > 4096) return;
        if (line.contains("[GameController]")
            && line.contains("New selection for product group WoW:")) {
            // The previous account is cleared before matching, so a selection line that fails to
            // parse leaves no stale account behind.
            selectedAccountHash = "";
            selectedAccountLabel = "";
            Matcher selection = SELECTION.matcher(line);
            if (selection.find()) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // For region EU and entity AB:12 the digest input is "wowf:EU:ab:12".
                    // Lowercasing the entity makes case variants of it produce the same hash.
                    byte[] bytes = digest.digest(("wowf:" + selection.group(1)
                        + ":" + selection.group(2).toLowerCase(Locale.ROOT))
                        .getBytes(StandardCharsets.US_ASCII));
                    StringBuilder encoded = new StringBuilder(bytes.length * 2);
                    for (byte value : bytes) {
                        // Each byte becomes two lowercase hex digits, so the stored hash is always
                        // 64 characters long.
                        encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    selectedAccountHash = encoded.toString();
                    // The label is searched for only after the selection match, so a name=
                    // appearing earlier on the line is ignored. A match gives labels such as "WoW1
                    // (EU)".
                    Matcher label = ACCOUNT_LABEL.matcher(line.substring(selection.end()));
                    if (label.find()) {
                        selectedAccountLabel = label.group(1) + " (" + selection.group(1) + ")";
                    }
                } catch (NoSuchAlgorithmException ignored) {
                    // Without SHA-256 the account stays unidentified; progress parsing continues.
                }
            }
        }
        if (line.contains("[Frontend]") && line.contains("Attempting to show main window.")) {
            mainWindowReady = true;
        }
        // Because of the else-if, a success message wins over logout text on the same line. A
        // logout or failed login also clears the account and mainWindowReady.
        if (line.contains("Logged into Battle.net successfully.")) {
            signedIn = true;
            loginForm = false;
            loadingPage = false;
        } else if (line.contains("[BNLogin]")
            && (line.contains("Logout") || line.contains("Login failed."))) {
            signedIn = false;
            mainWindowReady = false;
            selectedAccountHash = "";
            selectedAccountLabel = "";
        }
        String category = ForeverLauncherDiagnostics.category(line);
        // Only the first missing-URL event is timed, because the check requires the stored value
        // to be below zero. The stored value is the time passed by the caller, not a time read
        // from the log line.
        if ("login-url-missing".equals(category) && !signedIn && !loginForm
            && this.loginUrlMissingAt < 0) {
            this.loginUrlMissingAt = loginUrlMissingAt;
        } else if ("page-loading".equals(category) || "web-login-complete".equals(category)
            || signedIn
            || category != null && category.startsWith("page-loaded=200,state=")) {
            this.loginUrlMissingAt = -1;
        }
        if ("page-loading".equals(category)) {
            loadingPage = true;
            loginForm = false;
        }
        if (category != null && category.startsWith("page-loaded=200,state=")) {
            loadingPage = false;
            // Only the Login, LoginCredential and Challenge states count as a visible login form;
            // any other 200 state clears loginForm.
            loginForm = category.endsWith("state=Login")
                || category.endsWith("state=LoginCredential")
                || category.endsWith("state=Challenge");
        }
        Matcher install = INSTALL.matcher(line);
        if (install.find()) {
            Matcher field = FIELD.matcher(install.group(1));
            // Fields are handled in line order. When currentOperation changes it clears the stage,
            // so a currentStage placed before it on the same line is lost.
            while (field.find()) {
                String key = field.group(1), value = field.group(2);
                if (key.equals("currentOperation")) {
                    if (!OPERATIONS.contains(value)) value = "";
                    // A new operation, including one reset to empty, drops the old progress and
                    // stage so they never carry over into the next operation.
                    if (!operation.equals(value)) { progress = -1; stage = ""; }
                    if (value.isEmpty()) playable = false;
                    operation = value;
                } else if (key.equals("currentStage")) {
                    if (!STAGES.contains(value)) value = "";
                    stage = value;
                } else if (key.equals("playable")) {
                    playable = value.equals("1");
                } else if (value.matches("(?:0(?:\\.[0-9]{1,12})?|1(?:\\.0{1,12})?)")) {
                    progress = Double.parseDouble(value);
                }
            }
        }
        // A new start of the wowf operation clears a previous failure. An agent error line sets
        // failed and the code even without the InstallManager tag.
        if (line.contains("[InstallManager]")
            && line.contains("operation for \"wowf\"")
            && line.contains("Starting [")) {
            failed = false; errorCode = "";
        }
        if (line.contains("[InstallManager]")
            && (line.contains("Install failed: wowf ")
            || line.contains("Update failed: wowf ")
            || line.contains("Repair failed: wowf "))) {
            failed = true;
        }
        Matcher agent = AGENT_ERROR.matcher(line);
        if (agent.find()) { failed = true; errorCode = agent.group(1); }
    }

    /**
     * Stalled means no sign-in, no form, and a timestamp recorded at or after notBefore that is at
     * least 15 s old. For example, recorded at 10000 with now 25000 gives 15000, which counts as
     * stalled. A stored -1 never passes when notBefore is zero or more.
     */
    boolean loginPageStalled(long now, long notBefore) {
        return !signedIn && !loginForm
            && loginUrlMissingAt >= notBefore && now - loginUrlMissingAt >= 15000;
    }

    public boolean ready() {
        // All four conditions must hold; a failed flag blocks readiness even when the game is up
        // to date and playable.
        return signedIn && !failed && operation.equals("UpToDate") && playable;
    }

    public String operationLabel() {
        // During Repair, the Downloading and Installing stages read as repairing; every other
        // stage, including an empty one, reads as scanning.
        if (operation.equals("Repair")) {
            return stage.equals("Downloading") || stage.equals("Installing")
                ? "Repairing game files" : "Scanning game files";
        }
        return stage.isEmpty() ? "Preparing download" : stage;
    }

    public String summary() {
        // The account hash and label are left out of this text.
        return "signed-in=" + signedIn + ",login-form=" + loginForm + ",loading=" + loadingPage
            + ",operation=" + operation + ",stage=" + stage
            + ",playable=" + playable + ",progress=" + progress + ",failed=" + failed
            + ",agent-code=" + errorCode;
    }

    /**
     * Searches at most 16 user profiles, in whatever order listFiles returns them, for launcher
     * logs modified at or after since. Names are sorted in descending order and at most 16 are
     * opened. The first whose opening bytes report server mode is returned. Returns null when
     * there are no profiles or no match, and I/O errors while opening propagate.
     */
    static File findMainLog(File wine, long since) throws IOException {
        File[] profiles = new File(wine, "drive_c/users").listFiles(File::isDirectory);
        if (profiles == null) return null;
        List<File> logs = new ArrayList<>();
        for (int i = 0; i < Math.min(profiles.length, 16); i++) {
            File[] found = new File(profiles[i], "AppData/Local/Battle.net/Logs")
                .listFiles(file -> file.isFile()
                    && file.getName().startsWith("battle.net-")
                    && file.getName().endsWith(".log")
                    && file.lastModified() >= since);
            if (found != null) Collections.addAll(logs, found);
        }
        logs.sort((a, b) -> b.getName().compareTo(a.getName()));
        for (int i = 0; i < Math.min(logs.size(), 16); i++) {
            File log = logs.get(i);
            try (InputStream input = new FileInputStream(log)) {
                byte[] buffer = new byte[16 * 1024];
                // This is a single read, so it may return fewer than 16 KiB; the mode line must
                // fall within whatever it returns.
                int read = input.read(buffer);
                if (read < 1) continue;
                Matcher mode = MODE.matcher(new String(buffer, 0, read, StandardCharsets.UTF_8));
                if (mode.find() && mode.group(1).equals("server")) return log;
            }
        }
        return null;
    }

    /**
     * Adds up the sizes of files named "data." followed by 3 to 6 digits, using at most 4096 files
     * in listFiles order. Returns 0 when the directory can't be listed.
     */
    public static long dataBytes(File wine) {
        File[] files = new File(wine, "drive_c/Program Files (x86)/World of Warcraft/Data/data")
            .listFiles(file -> file.isFile() && file.getName().matches("data\\.[0-9]{3,6}"));
        if (files == null) return 0;
        long total = 0;
        for (int i = 0; i < Math.min(files.length, 4096); i++) total += files[i].length();
        return total;
    }

    /** Bounded live reader; each line is length-limited before regex matching. */
    public static final class Reader {
        private final File prefix;
        private final long since;
        private File current;
        /**
         * Byte position in current where the next poll continues reading.
         */
        private long offset;
        /**
         * Set once the line being built passes 4096 characters; that whole line is then dropped
         * when its newline arrives.
         */
        private boolean oversized;
        private long recoveryLauncherStarted = -1;
        /**
         * The log that was current when the last recovery launcher start was seen. Missing-URL
         * events read from it are given the time -1 and so are not timed as stalls.
         */
        private File previousLauncherLog;
        private final StringBuilder partial = new StringBuilder();
        private ForeverProgress state = new ForeverProgress();
        public Reader(File prefix, long since) { this.prefix = prefix; this.since = since; }
        /**
         * Calls are synchronized and run in a fixed order: note a recovery restart, find the log,
         * reset on a file switch or shrink, then feed new complete lines. The live state object is
         * returned, and later polls keep changing it until it is replaced.
         */
        public synchronized ForeverProgress poll(
                long loginUrlObservedAt, long recoveryLauncherStartedAt) throws IOException {
            // recoveryLauncherStarted starts at -1, so the first call with any other value marks
            // the current log (possibly null) as the previous one.
            if (recoveryLauncherStarted != recoveryLauncherStartedAt) {
                previousLauncherLog = current;
                // Clears the stall timer so a missing URL seen before the recovery launcher
                // started cannot count against the new one.
                state.loginUrlMissingAt = -1;
                recoveryLauncherStarted = recoveryLauncherStartedAt;
            }
            File next = findMainLog(prefix, since);
            if (next == null) return state;
            // A file shorter than the saved offset is treated as rewritten: it is read again from
            // byte 0 into fresh state.
            if (!next.equals(current) || next.length() < offset) {
                current = next; offset = 0; partial.setLength(0);
                oversized = false; state = new ForeverProgress();
            }
            if (next.equals(previousLauncherLog)) loginUrlObservedAt = -1;
            try (RandomAccessFile file = new RandomAccessFile(current, "r")) {
                file.seek(offset);
                byte[] buffer = new byte[8192];
                // Reads at most 1 MiB per poll, and the rest waits for later polls; for example, 3
                // MiB of new log takes three polls.
                long remaining = Math.min(1024 * 1024, file.length() - offset);
                while (remaining > 0) {
                    int read = file.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) break;
                    offset += read; remaining -= read;
                    for (int i = 0; i < read; i++) {
                        // Each byte becomes one char, so multibyte UTF-8 turns into several chars,
                        // while the ASCII patterns still match.
                        int b = buffer[i] & 255;
                        if (b == '\n') {
                            // A trailing line without a newline stays in partial and is fed only
                            // once its newline arrives in a later read.
                            if (!oversized) state.feed(partial.toString(), loginUrlObservedAt);
                            partial.setLength(0);
                            oversized = false;
                        } else if (b != '\r') {
                            if (partial.length() < 4096) partial.append((char) b);
                            else oversized = true;
                        }
                    }
                }
            }
            return state;
        }
    }
}
