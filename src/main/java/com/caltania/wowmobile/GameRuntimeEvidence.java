/*
 * Turns game and runtime log lines and runtime callbacks into a bounded, allow-listed record of
 * launch failures, and renders that record as JSON and as short report text. Log lines pass
 * through accept or acceptChanged, acceptBox64 and acceptClassicWineLoader, which reduce matching
 * lines to fixed tokens. Viewport, vortek and launcher callbacks store numeric samples only after
 * range checks. All state is static and guarded by the class lock; reset clears it and starts a
 * new generation, and callers that pass a stale generation are ignored. snapshot builds JSON from
 * the state, and filter rebuilds any snapshot from known keys and ranges before forReport,
 * startupSummary or appendGameCpuComment read it.
 */
package com.caltania.wowmobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and static methods. Every public or package mutator and reader of that
 * state is synchronized on the class, so log threads and callback threads see one consistent
 * record. Each collection has a fixed cap.
 */
public final class GameRuntimeEvidence {
    /**
     * Increments on every reset. Callers read it through generation() before starting work and
     * pass it back, so samples produced for an earlier run are dropped.
     */
    private static long generation;
    /**
     * Runtime failure tokens from TOKENS, DXVK queue errors and missing shared libraries,
     * deduplicated and kept in first-seen order.
     */
    private static final LinkedHashSet<String> failures = new LinkedHashSet<>();
    private static final LinkedHashSet<String> libraries = new LinkedHashSet<>();
    /**
     * Holds "name|status" tokens for Windows module load errors, capped at four by accept.
     */
    private static final LinkedHashSet<String> moduleFailures = new LinkedHashSet<>();
    /**
     * Holds tokens for desktop, X11 display and window driver failures, capped at four by accept.
     */
    private static final LinkedHashSet<String> startupFailures = new LinkedHashSet<>();
    /**
     * Holds values such as "write-null" or "privileged-instruction", capped at four.
     */
    private static final LinkedHashSet<String> wineExceptions = new LinkedHashSet<>();
    /**
     * Indexed by slot 5 of a startupProgress array. filter caps that slot at length minus one,
     * which is 2.
     */
    private static final String[] STARTUP_NOTICE_CHOICES = new String[]{"none", "wait", "cancel"};
    /**
     * The leading (?:^|:) lets a channel prefix such as a
     * thread id and colon come before "err:". Group 1 is the DLL name, and the line must end after
     * "not found".
     */
    private static final Pattern PE_MISSING = Pattern.compile("(?:^|:)err:module:import_dll Library ([A-Za-z0-9_.+\\-]{1,64}\\.dll) \\(which is needed by L?\"[^\"\\r\\n]{1,400}\"\\) not found\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Same shape as PE_MISSING, but the line reports a failed load. Group 2 captures the
     * eight-hex-digit error code.
     */
    private static final Pattern PE_IMPORT = Pattern.compile("(?:^|:)err:module:import_dll Loading library ([A-Za-z0-9_.+\\-]{1,64}\\.dll) \\(which is needed by L?\"[^\"\\r\\n]{1,400}\"\\) failed \\(error ([0-9a-f]{8})\\)\\.\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the quoted executable or DLL path and group 2 the eight-hex-digit status. The
     * fixed phrases are matched literally, including the double space in "TLS init  failed".
     */
    private static final Pattern PE_FATAL = Pattern.compile("(?:^|:)err:module:loader_init (?:Importing dlls for|Initializing dlls for|Initializing system dll for|TLS init  failed when loading) L?\"([^\"\\r\\n]{1,400})\"(?: failed)?, status ([0-9a-f]{8})\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * This pattern is anchored at the start, so it matches only lines that begin with the wine
     * prefix. Group 1 is always kernel32.dll.
     */
    private static final Pattern PE_KERNEL = Pattern.compile("^wine: could not load (kernel32\\.dll), status ([0-9a-f]{8})\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Unlike the module patterns, this one is case-sensitive. The error number may have up to ten
     * digits, which can exceed int, so startupFailure parses it as a long.
     */
    private static final Pattern DESKTOP_FAILURE = Pattern.compile("(?:^|:)err:explorer:manage_desktop failed to create desktop [^\\r\\n]{1,400} error ([0-9]{1,10})\\s*$");
    /**
     * Requires the whole line to match. The status must be eight hex digits whose first digit is 8
     * through f, and "open .+" accepts any path, which acceptClassicWineLoader later drops.
     */
    private static final Pattern CLASSIC_WINE_LOADER_STATUS = Pattern.compile("^wine: failed to (load start\\.exe|map the shared user data|open .+): ([89a-f][0-9a-f]{7})$");
    /**
     * runtimePipe is an index into this table. filter keeps only values 0 through 5, so
     * startupSummary can index it without a bounds check.
     */
    private static final String[] RUNTIME_PIPE_STATUS = new String[]{"open-empty", "open-with-output", "eof-empty", "eof-with-output", "read-error-empty", "read-error-with-output"};
    /**
     * It is used with matches(), so a value must equal one of these tokens exactly. The list
     * covers every token acceptBox64 can record.
     */
    private static final Pattern BOX64_STARTUP_FAILURE = Pattern.compile("executable_missing|executable_invalid|file_open|elf_header|elf_layout|elf_load|elf_dependencies|elf_relocation|stack_allocate|elf_mapping");
    /**
     * Strips a "[BOX64] " or "[BOX32] " tag, either plain or wrapped in ANSI red colour escapes,
     * so the message checks below see the bare text.
     */
    private static final Pattern BOX64_LOG_PREFIX = Pattern.compile("^\\[(?:BOX(?:64|32)|\\x1b\\[31mBOX(?:64|32)\\x1b\\[0m)\\] ");
    /**
     * A value of -1 means no pipe status was reported, and snapshot omits the key while it is
     * negative.
     */
    private static int runtimePipe = -1;
    /**
     * An empty string means no Box64 loader error has been recorded in this run.
     */
    private static String box64StartupFailure = "";
    /**
     * Holds tokens from acceptClassicWineLoader, capped at four. snapshot merges them after
     * startupFailures.
     */
    private static final LinkedHashSet<String> classicWineLoaderFailures = new LinkedHashSet<>();
    /**
     * Matches the "step|status" tokens built by acceptClassicWineLoader. validStartupToken uses
     * it, and startupSummary uses it to choose "status=0x" formatting.
     */
    private static final Pattern CLASSIC_WINE_LOADER_TOKEN_WITH_STATUS = Pattern.compile("(?:start_exe_load|shared_user_data_map|image_open)\\|[89a-f][0-9a-f]{7}");
    /**
     * Accepts the dynamic linker form "error while loading shared libraries: NAME:" and the form
     * library "NAME" not found. Group 1 is a .so name with up to three numeric version suffixes.
     */
    private static final Pattern MISSING = Pattern.compile("(?:error while loading shared libraries: |library \\\")([A-Za-z0-9_.+\\-]{1,100}\\.so(?:\\.[0-9]{1,3}){0,3})(?::|\\\" not found)");
    /**
     * Group 1 is -1, -2 or -4 and must end the line. accept maps -4 to vulkan_device_lost, -2 to
     * vulkan_device_memory and -1 to vulkan_host_memory.
     */
    private static final Pattern QUEUE_ERROR = Pattern.compile("DxvkSubmissionQueue: (?:Command submission failed|Failed to sync fence): (-[124])\\s*$");
    /**
     * Group 1 is the access kind and stays null for a privileged instruction. Group 2 is the
     * faulting address of up to 16 hex digits, and the whole line must match.
     */
    private static final Pattern WINE_EXCEPTION = Pattern.compile("^wine: Unhandled (?:privileged instruction|page fault on (read|write|execute) access to (?:0x)?([0-9a-fA-F]{1,16})) at address (?:0x)?[0-9a-fA-F]{1,16} \\(thread [0-9a-fA-F]{4,8}\\), starting debugger\\.\\.\\.\\s*$");
    /**
     * Holds up to eight distinct 27-slot viewport samples, with the most recently reported one
     * last.
     */
    private static final ArrayList<long[]> viewportStates = new ArrayList<>();
    /**
     * Holds ten slots: four width/height pairs, the caller's sampleAtMs, and slot 9, which stays
     * zero until snapshot fills in the age.
     */
    private static long[] worldViewport;
    /**
     * Records the System.nanoTime value at which worldViewport was stored, so snapshot can report
     * how old the sample is.
     */
    private static long worldViewportNanos;
    /**
     * Holds a copy of the last vortek sample whose status was negative. It stays set until reset.
     */
    private static long[] vortekFailure;
    /**
     * Holds the last accepted vortek sample of any stage, including the counters current at that
     * time.
     */
    private static long[] vortekStartup;
    /**
     * reset sets this, and launcherStartup measures elapsed milliseconds from it.
     */
    private static long startupClockNanos;
    /**
     * Maps each launcher phase to the elapsed milliseconds at which it was first reported, kept in
     * first-report order.
     */
    private static final LinkedHashMap<String, Long> launcherPhaseFirstMs = new LinkedHashMap<>();
    /**
     * Holds the last launcher record, already passed through filterLauncherStartup. It is null
     * when none has been stored or when the last record was rejected.
     */
    private static JSONObject launcherStartup;
    /**
     * Counts stage-1 vortek samples, saturating at 0xffff like the two counters below.
     */
    private static int swapchainRequests;
    private static int swapchainsReady;
    private static int swapchainsPresented;
    /**
     * Set once a present wait fails after a present, and stays true until reset.
     */
    private static boolean lostPresentWait;
    /**
     * Set only by recordClassicReadyWithoutPresentExit, and reported by snapshot.
     */
    private static boolean classicReadyWithoutPresentExit;
    /**
     * Once set, classicWindowAwaitingFirstPresent returns 0 for the rest of the generation.
     */
    private static boolean classicCompatibilitySurfaceRetired;
    /**
     * Holds the window id from the most recent stage-8 sample, or 0 when there has been none.
     */
    private static long lastReadyWindow;
    /**
     * Counts stage-8 samples in a row for lastReadyWindow. A different window restarts the count
     * at 1.
     */
    private static int sameWindowReady;
    /**
     * Each needle is searched as a substring of the lowercased line. Several needles map to the
     * same token, and one line can add several different tokens.
     */
    private static final String[][] TOKENS = {
        {"vk_error_device_lost", "vulkan_device_lost"},
        {"vk_error_out_of_device_memory", "vulkan_device_memory"},
        {"vk_error_out_of_host_memory", "vulkan_host_memory"},
        {"vk_error_incompatible_driver", "vulkan_incompatible_driver"},
        {"vk_error_feature_not_present", "vulkan_feature_missing"},
        {"vk_error_extension_not_present", "vulkan_extension_missing"},
        {"error while loading shared libraries", "native_library_missing"},
        {"failed to load ntdll.so", "ntdll_load_failed"},
        {"failed to load l_intl.nls", "nls_load_failed"},
        {"unhandled page fault", "guest_page_fault"},
        {"unhandled exception: page fault", "guest_page_fault"},
        {"unhandled exception: illegal instruction", "guest_illegal_instruction"},
        {"permission denied", "runtime_permission"},
        {"operation not permitted", "runtime_permission"},
        {"egl_bad_alloc", "egl_allocation_failed"},
        {"egl_context_lost", "egl_context_lost"}
    };

    /**
     * Starts a new collection run. It empties every collection, clears the vortek and swapchain
     * tracking, and restarts the launcher clock. Because generation changes, any callback still
     * holding the old value is ignored afterwards.
     */
    public static synchronized void reset() {
        failures.clear();
        libraries.clear();
        moduleFailures.clear();
        startupFailures.clear();
        wineExceptions.clear();
        ++generation;
        clearRuntimePipe();
        viewportStates.clear();
        worldViewport = null;
        vortekFailure = null;
        vortekStartup = null;
        swapchainsPresented = 0;
        swapchainsReady = 0;
        swapchainRequests = 0;
        lostPresentWait = false;
        classicReadyWithoutPresentExit = false;
        classicCompatibilitySurfaceRetired = false;
        lastReadyWindow = 0;
        sameWindowReady = 0;
        launcherStartup = null;
        // Restarts the launcher clock, so phase timings count from this reset and not from an
        // earlier run.
        startupClockNanos = System.nanoTime();
        launcherPhaseFirstMs.clear();
    }

    /**
     * Callers read this before starting asynchronous work and pass it back to the sampling
     * methods, which drop the sample if a reset happened in between.
     */
    public static synchronized long generation() { return generation; }

    /**
     * Clears only the runtime pipe status and the Box64 and classic loader tokens, so these can be
     * cleared on their own without losing the other evidence. reset calls it too.
     */
    static synchronized void clearRuntimePipe() {
        runtimePipe = -1;
        box64StartupFailure = "";
        classicWineLoaderFailures.clear();
    }

    /**
     * The status is stored as given. snapshot emits it whenever it is zero or more, and filter
     * later drops values outside the RUNTIME_PIPE_STATUS range.
     */
    static synchronized void runtimePipe(int status) {
        runtimePipe = status;
    }

    /**
     * Returns true when the line is a recognised Box64 loader message, telling the caller the line
     * was consumed, and false for any other line. Only the first failure token is kept, except
     * that file_open can be replaced.
     */
    static synchronized boolean acceptBox64(String line) {
        // The cheap prefix test skips the regex for lines that carry no bracketed tag.
        if (line.startsWith("[")) {
            Matcher matcher = BOX64_LOG_PREFIX.matcher(line);
            if (matcher.find()) line = line.substring(matcher.end());
        }
        String token;
        // Each branch tests its own fixed prefix or exact text. Any line that matches none of them
        // returns false with no state change.
        if (line.startsWith("Error: File is not found. (")) token = "executable_missing";
        else if (line.startsWith("Error: ") && line.endsWith(" is not an executable file.")) token = "executable_invalid";
        else if (line.startsWith("Error: Cannot open ")) token = "file_open";
        else if (line.startsWith("Error: Reading elf header of ")) {
            // An ELF header message with one of these suffixes is a redirect rather than a
            // failure, so it counts as consumed without recording a token.
            if (line.endsWith(", Try to launch natively instead") || line.endsWith(", Try to launch using box86 instead") || line.endsWith(", Try to launch using bash instead")) return true;
            token = "elf_header";
        }
        else if (line.equals("Error: v/p Addr for Elf Load not set")) token = "elf_layout";
        else if (line.startsWith("Error: Loading elf ")) token = "elf_load";
        else if (line.startsWith("Error: Loading needed libs in elf ")) token = "elf_dependencies";
        else if (line.startsWith("Error: Relocating symbols in elf ")) token = "elf_relocation";
        else if (line.equals("Error: Allocating stack")) token = "stack_allocate";
        else if (line.startsWith("Error: cannot create memory map (@") || line.startsWith("Cannot create memory map (@")) token = "elf_mapping";
        else return false;
        // file_open is the only token a later one may replace. For example, file_open followed by
        // elf_header leaves elf_header, while elf_header followed by file_open keeps elf_header.
        if (box64StartupFailure.isEmpty() || box64StartupFailure.equals("file_open")) box64StartupFailure = token;
        return true;
    }

    /**
     * Returns true for recognised wine loader startup lines and records up to four distinct
     * tokens. Lines without the "wine: " prefix are rejected at once.
     */
    static synchronized boolean acceptClassicWineLoader(String line) {
        if (!line.startsWith("wine: ")) return false;
        String token;
        // Any detail after the ntdll.so message is dropped, so every variant collapses to one
        // token.
        if (line.startsWith("wine: could not load ntdll.so: ")) token = "ntdll_load";
        else if (line.equals("wine: __wine_main function not found in ntdll.so")) token = "ntdll_entry";
        else {
            // Because matches() is used, the whole line must fit the pattern, including a status
            // whose first hex digit is 8 through f.
            Matcher matcher = CLASSIC_WINE_LOADER_STATUS.matcher(line);
            if (!matcher.matches()) return false;
            String step = matcher.group(1);
            // The step text becomes a fixed name. Any "open <path>" step becomes image_open and
            // the path is dropped, so "wine: failed to load start.exe: " plus a status gives
            // "start_exe_load|" plus that status.
            switch (step) {
                case "load start.exe": step = "start_exe_load"; break;
                case "map the shared user data": step = "shared_user_data_map"; break;
                default: step = "image_open"; break;
            }
            token = step + "|" + matcher.group(2);
        }
        // The set ignores duplicates, and once four tokens are held, new ones are dropped although
        // the line still counts as recognised.
        if (classicWineLoaderFailures.size() < 4) classicWineLoaderFailures.add(token);
        return true;
    }

    /**
     * Computes the milliseconds since the last reset and delegates to launcherStartupAt.
     */
    public static synchronized void launcherStartup(String phase, boolean processAlive,
            boolean launcherInstalled, String loggingState, String launchState) {
        launcherStartupAt(phase, processAlive, launcherInstalled, loggingState, launchState,
                (System.nanoTime() - startupClockNanos) / 1_000_000L);
    }

    /**
     * Takes the elapsed time as a parameter, so the caller decides the clock. It builds a raw
     * record and stores only what filterLauncherStartup keeps, and a JSONException leaves the
     * previous record in place.
     */
    static synchronized void launcherStartupAt(String phase, boolean processAlive,
            boolean launcherInstalled, String loggingState, String launchState, long elapsedMs) {
        try {
            JSONObject phases = new JSONObject()
                    .put("phase", phase)
                    .put("alive", processAlive)
                    .put("installed", launcherInstalled)
                    .put("launchState", launchState);
            // Only the first report of a phase is timed. If "loading" arrives at 1200 ms and again
            // at 5000 ms, 1200 stays, and times outside zero to one day are ignored.
            if (phase != null && phase.matches("setup|loading|login|signed_in")
                    && elapsedMs >= 0 && elapsedMs <= 86_400_000L) {
                if (!launcherPhaseFirstMs.containsKey(phase)) launcherPhaseFirstMs.put(phase, elapsedMs);
            }
            // Copies the whole map on every call, so each stored record carries every phase seen
            // so far in this generation.
            phases.put("phaseFirstMs", new JSONObject(launcherPhaseFirstMs));
            // Expects "launcher-logs=<0-99 or none>" with an optional ",events=a;b;…". For
            // example, "launcher-logs=3,events=signed-in;page-loading" gives logs 3 and both
            // events, and "none" gives logs 0.
            Matcher matcher = Pattern.compile("^launcher-logs=([0-9]{1,2}|none)(?:,events=(.*))?$")
                    .matcher(loggingState == null ? "" : loggingState);
            if (matcher.matches()) {
                phases.put("logs", matcher.group(1).equals("none") ? 0
                        : Integer.parseInt(matcher.group(1)));
                JSONArray events = new JSONArray();
                // Splits on ';' and keeps up to four events that pass validLauncherEvent. Invalid
                // entries are skipped without counting toward the four.
                if (matcher.group(2) != null) for (String event : matcher.group(2).split(";")) {
                    if (events.length() < 4 && validLauncherEvent(event)) events.put(event);
                }
                phases.put("events", events);
            }
            // An unknown phase makes filterLauncherStartup return null, so a bad report replaces
            // any earlier record with null.
            launcherStartup = filterLauncherStartup(phases);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Requires the whole event to match the allow-list. The parameterised forms accept values such
     * as "page-loaded=200,state=Login", "browser-error=-105" or one of the listed ERR_ network
     * codes.
     */
    private static boolean validLauncherEvent(String event) {
        return event.matches("signed-in|web-login-complete|page-loading|google-page-loading|login-url-missing|login-recovery-offered|renderer-failure|network-service-failure|gpu-process-failure|tls-handshake-failure|browser-state=Error|geoip-failed|agent-connect-failed|initialization-timeout=(?:wineboot|wineserver-stop|wineserver-wait)|page-loaded=[0-9]{3},state=(?:LoginCredential|Login|Challenge|Done|None)|browser-error=-?[0-9]{1,6}|network=ERR_(?:CONNECTION_REFUSED|CONNECTION_RESET|NAME_NOT_RESOLVED|TIMED_OUT|CONNECTION_TIMED_OUT|CERT_AUTHORITY_INVALID|CERT_DATE_INVALID|SSL_PROTOCOL_ERROR)");
    }

    /**
     * Builds a new object containing only allow-listed fields. It runs both when storing and in
     * snapshot and filter, so a launcher record from any source meets the same rules. It returns
     * null when the phase is unknown or alive or installed is not a Boolean.
     */
    private static JSONObject filterLauncherStartup(JSONObject value) throws JSONException {
        if (value == null || !value.optString("phase").matches("setup|loading|login|signed_in")
                || !(value.opt("alive") instanceof Boolean) || !(value.opt("installed") instanceof Boolean)) return null;
        JSONObject filtered = new JSONObject()
                .put("phase", value.getString("phase"))
                .put("alive", value.getBoolean("alive"))
                .put("installed", value.getBoolean("installed"));
        // optString gives an empty string for a missing key, and that fails the allow-list, so
        // launchState is simply left out.
        String launchState = value.optString("launchState");
        if (launchState.matches("waiting|reloading|login-retry-available|waiting-for-main-window|playable|play-dispatched|play-unanswered|play-dispatch-failed")) {
            filtered.put("launchState", launchState);
        }
        Object logs = value.opt("logs");
        // logs must be an Integer from 0 to 64. A parsed two-digit count from 65 to 99 is
        // therefore dropped, and the summary then shows -1.
        if (logs instanceof Integer && ((Integer) logs) >= 0 && ((Integer) logs) <= 64) filtered.put("logs", logs);
        JSONObject phaseFirstMs = value.optJSONObject("phaseFirstMs");
        JSONObject phaseTiming = new JSONObject();
        // Phases are read in a fixed order, and each time must be an Integer or Long between zero
        // and one day.
        if (phaseFirstMs != null) for (String phase : new String[]{"setup", "loading", "login", "signed_in"}) {
            Object elapsed = phaseFirstMs.opt(phase);
            if ((elapsed instanceof Integer || elapsed instanceof Long)
                    && ((Number) elapsed).longValue() >= 0
                    && ((Number) elapsed).longValue() <= 86_400_000L) phaseTiming.put(phase, elapsed);
        }
        if (phaseTiming.length() > 0) filtered.put("phaseFirstMs", phaseTiming);
        JSONArray events = value.optJSONArray("events");
        JSONArray safeEvents = new JSONArray();
        // Scans at most the first 16 entries and keeps the first four valid ones.
        if (events != null) for (int index = 0; index < Math.min(events.length(), 16)
                && safeEvents.length() < 4; ++index) {
            Object event = events.opt(index);
            if (event instanceof String && validLauncherEvent((String) event)) safeEvents.put(event);
        }
        // events is always written, even when empty, because startupSummary reads it with
        // getJSONArray.
        filtered.put("events", safeEvents);
        return filtered;
    }

    /**
     * Keeps a most-recently-reported list of distinct states. For example, [A,B,C] plus B becomes
     * [A,C,B], and repeating C on [A,B,C] changes nothing; a stale generation or invalid state is
     * ignored.
     */
    public static synchronized void viewport(long expectedGeneration, long[] state) {
        if (expectedGeneration != generation || !validViewport(state)) return;
        for (int index = 0; index < viewportStates.size(); ++index) {
            if (!Arrays.equals(viewportStates.get(index), state)) continue;
            // A state equal to the newest one is left in place, which avoids reordering when the
            // same state is reported repeatedly.
            if (index == viewportStates.size() - 1) return;
            viewportStates.remove(index);
            break;
        }
        // At the cap of eight entries, the oldest state is removed before the new one is added.
        if (viewportStates.size() == 8) viewportStates.remove(0);
        // A clone is stored, so later writes to the caller's array do not alter the stored
        // evidence.
        viewportStates.add(state.clone());
    }

    /**
     * Accepts only event 1 (slot 1) with a texture kind (slot 11) other than zero, and a
     * sampleAtMs within one day. It keeps four size pairs from the full 27-slot state.
     */
    public static synchronized void worldViewport(long expectedGeneration, long[] state, long sampleAtMs) {
        if (expectedGeneration != generation || !validViewport(state) || state[1] != 1
                || state[11] == 0 || sampleAtMs < 0 || sampleAtMs > 86_400_000L) return;
        // The size pairs come from slots 5/6, 9/10, 18/19 and 25/26. startupSummary prints them as
        // window, textureOwner, shown and desktop, then slot 8 as sceneAgeMs.
        long[] clean = {state[5], state[6], state[9], state[10], state[18], state[19],
                state[25], state[26], sampleAtMs, 0};
        // Only the eight size slots must be positive; the last slot is filled in at snapshot time.
        for (int index = 0; index < 8; ++index) if (clean[index] <= 0) return;
        // The new sample replaces any earlier one. Its nanoTime stamp lets snapshot fill slot 9
        // with the age.
        worldViewport = clean;
        worldViewportNanos = System.nanoTime();
    }

    /**
     * Accepts only 27-slot arrays with version 1 in slot 0 and an event from 1 to 3 in slot 1.
     * Slot 2 must fit an unsigned 32-bit window id, slot 11 must be 0 to 2, and slot 20 must be 0
     * or 1.
     */
    private static boolean validViewport(long[] state) {
        if (state == null || state.length != 27 || state[0] != 1
                || state[1] < 1 || state[1] > 3 || state[2] < 0 || state[2] > 0xffff_ffffL
                || state[11] < 0 || state[11] > 2 || state[20] < 0 || state[20] > 1) return false;
        // The loop skips slots 11 and 20 because their own ranges were checked above.
        for (int index = 3; index < state.length; ++index) {
            if (index == 11 || index == 20) continue;
            // These are the x/y origins of the windowRect, full, shown and transform rectangles
            // that startupSummary prints. They may be negative down to -65535, while every other
            // slot must be 0 to 32768.
            boolean signed = index == 3 || index == 4 || index == 12 || index == 13
                    || index == 16 || index == 17 || index == 21 || index == 22;
            if (state[index] < (signed ? -65535 : 0) || state[index] > (signed ? 65535 : 32768)) {
                return false;
            }
        }
        // The window size (5/6), full size (14/15) and shown size (18/19) must be positive. For
        // example, a zero-height window makes the whole state invalid.
        return state[5] > 0 && state[6] > 0 && state[14] > 0 && state[15] > 0 && state[18] > 0 && state[19] > 0;
    }

    /**
     * Records one stage sample laid out as [1, stage, status, format, width, height, windowId,
     * requests, ready, presented]. Counters change only after the sample passes validVortek.
     */
    public static synchronized void vortekStartup(long expectedGeneration, int stage, int status,
            int format, int width, int height, long windowId) {
        if (expectedGeneration != generation) return;
        // Slots 7 to 9 start at zero so validation sees in-range values, and the updated counters
        // are written into them afterwards.
        long[] sample = {1, stage, status, format, width, height, windowId, 0, 0, 0};
        if (!validVortek(sample)) return;
        // Stage 1 ("request" in vortekSummary) counts swapchain creation requests, saturating at
        // 0xffff.
        if (stage == 1) swapchainRequests = Math.min(0xffff, swapchainRequests + 1);
        if (stage == 8) {
            swapchainsReady = Math.min(0xffff, swapchainsReady + 1);
            // For ready windows 5, 5 and then 7, sameWindowReady goes 1, 2 and then 1.
            sameWindowReady = lastReadyWindow == windowId ? Math.min(0xffff, sameWindowReady + 1) : 1;
            lastReadyWindow = windowId;
        }
        if (stage == 9) swapchainsPresented = Math.min(0xffff, swapchainsPresented + 1);
        // The counters are copied after this sample's own increment, so a stage-8 sample already
        // includes itself in the ready count.
        sample[7] = swapchainRequests;
        sample[8] = swapchainsReady;
        sample[9] = swapchainsPresented;
        vortekStartup = sample;
        // Any negative status also keeps a copy as the failure sample, which later non-failing
        // samples do not overwrite.
        if (status < 0) vortekFailure = sample.clone();
        // A present wait (stage 14) reporting status -4 for format 37 after at least one present
        // sets the sticky flag. These values are compared exactly as reported.
        if (stage == 14 && status == -4 && format == 37 && swapchainsPresented > 0) {
            lostPresentWait = true;
        }
    }

    /**
     * Stays true from the first matching present wait until the next reset.
     */
    public static synchronized boolean lostRgbaPresentWait() {
        return lostPresentWait;
    }

    /**
     * Returns the last ready window id while nothing has been presented and that surface has not
     * been retired. It returns 0 for a stale generation or when no window has become ready.
     */
    public static synchronized long classicWindowAwaitingFirstPresent(long expectedGeneration) {
        return expectedGeneration == generation && !classicCompatibilitySurfaceRetired
                && swapchainsPresented == 0 ? lastReadyWindow : 0;
    }

    /**
     * Only the current ready window can be retired. A zero id or any other window is ignored.
     */
    public static synchronized void classicCompatibilitySurfaceRetired(long expectedGeneration,
            long windowId) {
        if (expectedGeneration == generation && windowId != 0 && windowId == lastReadyWindow) {
            classicCompatibilitySurfaceRetired = true;
        }
    }

    /**
     * Every condition must hold at once. For example, request, ready(window 5), request,
     * ready(window 5), all with status 0 and format 37, gives 2 requests, 2 ready, 2 same-window
     * readies and no present, so it returns true if no failure evidence exists; one more
     * unanswered request makes it false.
     */
    public static synchronized boolean classicReadyWithoutPresent(long expectedGeneration, long windowId) {
        return expectedGeneration == generation
            && vortekStartup != null && vortekFailure == null
            && vortekStartup[1] == 8 && vortekStartup[2] == 0 && vortekStartup[3] == 37
            && windowId != 0 && lastReadyWindow == windowId && sameWindowReady >= 2
            && swapchainsReady == swapchainRequests && swapchainsPresented == 0
            && failures.isEmpty() && moduleFailures.isEmpty() && startupFailures.isEmpty()
            && wineExceptions.isEmpty() && box64StartupFailure.isEmpty();
    }

    /**
     * Checks against the current generation. When the ready-without-present condition holds, it
     * sets the flag that snapshot reports as classicReadyWithoutPresentExit.
     */
    static synchronized boolean recordClassicReadyWithoutPresentExit(long windowId) {
        if (!classicReadyWithoutPresent(generation, windowId)) return false;
        classicReadyWithoutPresentExit = true;
        return true;
    }

    static synchronized boolean classicReadyWithoutPresentExit() {
        return classicReadyWithoutPresentExit;
    }

    /**
     * The tracked sets only grow between resets, so a changed total size means this line added new
     * evidence. Box64 and classic loader tokens are not counted in this total.
     */
    public static synchronized boolean acceptChanged(String line) {
        if (line == null) return false;
        int before = failures.size() + libraries.size() + moduleFailures.size()
                + startupFailures.size() + wineExceptions.size();
        accept(line);
        return before != failures.size() + libraries.size() + moduleFailures.size()
                + startupFailures.size() + wineExceptions.size();
    }

    /**
     * A single line can feed several categories at once: exceptions, startup failures, module
     * failures, runtime tokens and missing libraries.
     */
    public static synchronized void accept(String line) {
        if (line == null) return;
        // The cheap prefix test runs before the regex, and the check is skipped once four
        // exception tokens are held.
        if (wineExceptions.size() < 4 && line.startsWith("wine: Unhandled ")) {
            Matcher exception = WINE_EXCEPTION.matcher(line);
            if (exception.matches()) {
                String access = exception.group(1);
                if (access == null) wineExceptions.add("privileged-instruction");
                else {
                    // The address is parsed as unsigned, so 16-digit values with the top bit set
                    // work. For example, a write to 0x00000010 gives "write-low-address" and a
                    // read at 0 gives "read-null".
                    long address = Long.parseUnsignedLong(exception.group(2), 16);
                    wineExceptions.add(access + "-" + (address == 0 ? "null"
                            : Long.compareUnsigned(address, 0x10000L) < 0
                            ? "low-address" : "other-address"));
                }
            }
        }
        // Classification is skipped once the cap is reached, avoiding the regex work per line.
        if (startupFailures.size() < 4) {
            String startupFailure = startupFailure(line);
            if (!startupFailure.isEmpty()) startupFailures.add(startupFailure);
        }
        if (moduleFailures.size() < 4) {
            String moduleFailure = moduleFailure(line, false);
            if (!moduleFailure.isEmpty()) moduleFailures.add(moduleFailure);
        }

        // Lowercasing with Locale.ROOT keeps the TOKENS substring tests independent of the device
        // language, for example Turkish dotted and dotless i.
        String lower = line.toLowerCase(Locale.ROOT);
        for (String[] token : TOKENS) {
            // The cap is checked for each token, and a token already present adds nothing.
            if (lower.contains(token[0]) && failures.size() < 16) failures.add(token[1]);
        }
        Matcher queue = QUEUE_ERROR.matcher(line);
        // The pattern ends with $, so the queue error must be the end of the line.
        if (queue.find()) {
            String code = queue.group(1);
            failures.add(code.equals("-4") ? "vulkan_device_lost"
                    : code.equals("-2") ? "vulkan_device_memory" : "vulkan_host_memory");
        }
        Matcher missing = MISSING.matcher(line);
        // One line may name several libraries, and each match is recorded until eight names are
        // held. Names containing ".." are skipped.
        while (missing.find() && libraries.size() < 8) {
            String name = missing.group(1);
            if (!name.contains("..")) {
                libraries.add(name);
                failures.add("native_library_missing");
            }
        }
    }

    /**
     * runtimeFailures, missingLibraries and wineModuleFailures are always present, and every other
     * key appears only when set. A JSONException in the first block leaves whatever was already
     * added. The launcher record has its own try, so its failure cannot discard the rest.
     */
    public static synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject();
        try {
            result.put("runtimeFailures", new JSONArray(failures));
            result.put("missingLibraries", new JSONArray(libraries));
            if (runtimePipe >= 0) result.put("runtimePipe", runtimePipe);
            if (classicReadyWithoutPresentExit) result.put("classicReadyWithoutPresentExit", true);
            if (!box64StartupFailure.isEmpty()) result.put("box64StartupFailure", box64StartupFailure);
            result.put("wineModuleFailures", new JSONArray(moduleFailures));
            // Startup failures come first, then loader tokens until four entries total. For
            // example, three startup failures and two loader tokens give four entries, and the
            // second loader token is dropped.
            if (!startupFailures.isEmpty() || !classicWineLoaderFailures.isEmpty()) {
                JSONArray merged = new JSONArray(startupFailures);
                for (String failure : classicWineLoaderFailures) {
                    if (merged.length() >= 4) break;
                    merged.put(failure);
                }
                result.put("wineStartupFailures", merged);
            }
            if (!wineExceptions.isEmpty()) result.put("wineExceptions", new JSONArray(wineExceptions));
            if (!viewportStates.isEmpty()) {
                JSONArray states = new JSONArray();
                for (long[] state : viewportStates) states.put(new JSONArray(state));
                result.put("viewportStates", states);
            }
            if (worldViewport != null) {
                long[] world = worldViewport.clone();
                // Slot 9 of the clone becomes milliseconds since the sample was stored. For
                // example, a sample stored 2.5 s earlier reports 2500, while the stored copy keeps
                // 0.
                world[9] = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - worldViewportNanos);
                result.put("worldViewport", new JSONArray(world));
            }
            if (vortekStartup != null) result.put("vortekStartup", new JSONArray(vortekStartup));
            if (vortekFailure != null) result.put("vortekFailure", new JSONArray(vortekFailure));
        } catch (JSONException ignored) {
        }
        try {
            // The stored record is filtered again, so the snapshot obeys the same rules filter
            // applies.
            if (launcherStartup != null) result.put("launcherStartup", filterLauncherStartup(launcherStartup));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Returns the first matching startup token, or an empty string when the line matches none.
     */
    private static String startupFailure(String line) {
        Matcher desktop = DESKTOP_FAILURE.matcher(line);
        if (desktop.find()) {
            // The error number is parsed as a long because ten digits can exceed int. "error 5"
            // gives "desktop_create|5", and a value above 0xffffffff fails validation and yields
            // an empty string.
            String token = "desktop_create|" + Long.parseLong(desktop.group(1));
            return validStartupToken(token) ? token : "";
        }
        // Prefixing a colon lets each contains() test match whether the channel text starts the
        // line or follows a thread id and colon.
        String prefixed = ":" + line;
        if (prefixed.contains(":err:winediag:x11drv_init_thread_data x11drv: Can't open display:")) {
            return "x11_display_open";
        }
        // trim allows surrounding whitespace, but the message itself must match exactly.
        if (line.trim().equals("x11drv: Can't allocate handle for display fd")) return "x11_display_handle_alloc";
        if (line.trim().equals("x11drv: Can't store handle for display fd")) return "x11_display_handle_store";
        if (prefixed.contains(":err:x11drv:x11drv_init_thread_data could not create data")) {
            return "x11_thread_memory";
        }
        if (prefixed.contains(":err:winediag:nodrv_CreateWindow Application tried to create a window, but no driver could be loaded.")) {
            return "window_driver_missing";
        }
        return "";
    }

    /**
     * This allow-list covers every token startupFailure and acceptClassicWineLoader can build, and
     * filter uses it to accept wineStartupFailures. Desktop error numbers must have no leading
     * zeros and fit in 32 unsigned bits.
     */
    private static boolean validStartupToken(String token) {
        if (token.matches("x11_display_open|x11_display_handle_alloc|"
                + "x11_display_handle_store|x11_thread_memory|window_driver_missing")) {
            return true;
        }
        return token.equals("ntdll_load") || token.equals("ntdll_entry")
                || CLASSIC_WINE_LOADER_TOKEN_WITH_STATUS.matcher(token).matches()
                || (token.matches("desktop_create\\|(?:0|[1-9][0-9]{0,9})")
                && Long.parseLong(token.substring(token.indexOf('|') + 1)) <= 0xffff_ffffL);
    }

    /**
     * Counts only loader_init and kernel32 failures as fatal. Missing imports and failed imports
     * of single DLLs are not fatal.
     */
    public static boolean fatalModuleLoad(String line) {
        return !moduleFailure(line, true).isEmpty();
    }

    /**
     * Returns the lowercased executable name from a fatal loader_init line, or an empty string.
     * For example, a line for L"C:\Game\game.exe" with a status starting 8 through f gives
     * "game.exe"; a status starting 0 through 7 fails validModuleToken, and so does a DLL target.
     */
    static String fatalExecutableLoad(String line) {
        if (line == null) return "";
        Matcher fatal = PE_FATAL.matcher(line);
        if (!fatal.find()) return "";
        String token = moduleToken(fatal.group(1), fatal.group(2));
        int separator = token.indexOf('|');
        // separator is -1 when moduleToken rejected the value, so the test also handles an empty
        // token.
        return separator > 0 && token.substring(0, separator).endsWith(".exe")
                ? token.substring(0, separator) : "";
    }

    /**
     * Patterns are tried in order: loader_init fatal, kernel32 fatal, missing import, then failed
     * import. With fatalOnly set, only the first two count.
     */
    private static String moduleFailure(String line, boolean fatalOnly) {
        if (line == null) return "";
        Matcher fatal = PE_FATAL.matcher(line);
        if (!fatal.find()) {
            fatal = PE_KERNEL.matcher(line);
            if (!fatal.find()) fatal = null;
        }
        // For PE_KERNEL, group 1 is always kernel32.dll, so that name becomes the token.
        if (fatal != null) return moduleToken(fatal.group(1), fatal.group(2));
        if (fatalOnly) return "";
        Matcher missing = PE_MISSING.matcher(line);
        // A missing import is reported with STATUS_DLL_NOT_FOUND.
        if (missing.find()) return moduleToken(missing.group(1), "c0000135");
        Matcher importFailure = PE_IMPORT.matcher(line);
        if (importFailure.find()) return moduleToken(importFailure.group(1), importFailure.group(2));
        return "";
    }

    /**
     * Keeps the text after the last '/' or '\' and lowercases both parts. For example, path
     * "C:\Games\Foo.EXE" gives "foo.exe|" followed by the lowercased status, or an empty string if
     * the result fails validation.
     */
    private static String moduleToken(String path, String status) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String value = path.substring(slash + 1).toLowerCase(Locale.ROOT) + "|" + status.toLowerCase(Locale.ROOT);
        return validModuleToken(value) ? value : "";
    }

    /**
     * The name must be 1 to 64 allowed characters ending in .dll or .exe, followed by a status of
     * eight hex digits whose first digit is 8 through f. Names containing ".." are rejected.
     */
    private static boolean validModuleToken(String value) {
        return value.matches("[a-z0-9_.+\\-]{1,64}\\.(?:dll|exe)\\|[89abcdef][0-9a-f]{7}")
                && !value.contains("..");
    }

    /**
     * Runs filter first and then copies only this fixed set of keys, so module, startup, viewport
     * and memory details never appear in the result.
     */
    public static JSONObject forReport(JSONObject snapshot) throws JSONException {
        JSONObject source = filter(snapshot);
        JSONObject result = new JSONObject();
        for (String key : new String[]{"sampleAtMs", "bridgeFlags", "viewportWidth",
                "viewportHeight", "bridgeValid", "controlsReady", "movementReady",
                "tutorialActive", "layoutEditing", "windowFocused", "cursorVisible",
                "runtimeFailures", "missingLibraries"}) {
            if (source.has(key)) result.put(key, source.get(key));
        }
        return result;
    }

    /**
     * Builds report text section by section, each ending with a blank line. Because filter runs
     * first, every index and getter below reads values whose presence and range were already
     * checked.
     */
    public static String startupSummary(JSONObject snapshot) throws JSONException {
        JSONObject source = filter(snapshot);
        StringBuilder summary = new StringBuilder();
        JSONArray startup = source.optJSONArray("startupProgress");
        // Slots are version, stage, elapsed ms, stage age ms, notice shown, and for version 2 a
        // choice. For example, [2,3,9000,1200,1,1] gives "Startup: stage=3/4, elapsedMs=9000,
        // stageAgeMs=1200, noticeShown=1, noticeChoice=wait."
        if (startup != null) summary.append("Startup: stage=").append(startup.getLong(1))
                .append("/4, elapsedMs=").append(startup.getLong(2))
                .append(", stageAgeMs=").append(startup.getLong(3))
                .append(", noticeShown=").append(startup.getLong(4))
                .append(startup.length() == 6 && startup.getInt(4) == 1
                        ? ", noticeChoice=" + STARTUP_NOTICE_CHOICES[startup.getInt(5)] : "")
                .append(".\n\n");
        // filter keeps runtimePipe only from 0 to 5, so the table lookup stays in bounds.
        if (source.has("runtimePipe")) summary.append("Runtime output: ")
                .append(RUNTIME_PIPE_STATUS[source.getInt("runtimePipe")]).append(".\n\n");
        if (source.has("classicReadyWithoutPresentExit")) summary.append("Classic DXVK game exited before the first present after repeated swapchains became ready.\n\n");
        if (source.has("classicExitBeforeWorld")) summary.append("Classic game process ended after displaying a frame, before a world session was observed.\n\n");
        if (source.has("box64StartupFailure")) summary.append("Box64 startup: ")
                .append(source.getString("box64StartupFailure")).append(".\n\n");
        JSONArray gameMemory = source.optJSONArray("gameProcessMemory");
        // Slots are [1, RSS in MiB, age in ms].
        if (gameMemory != null) summary.append("Last game process RSS: ").append(gameMemory.getLong(1))
                .append(" MiB, ageMs=").append(gameMemory.getLong(2)).append(".\n\n");
        JSONObject signalMemory = source.optJSONObject("gameSignalContext");
        if (signalMemory != null) {
            summary.append("When game SIGKILL was observed:");
            if (signalMemory.has("activityResumed")) {
                summary.append(" activity=").append(signalMemory.getBoolean("activityResumed")
                        ? "resumed" : "paused");
            }
            // filter adds sampleAgeMs only together with availableRamMiB and memoryPressure, so
            // checking one key is enough for all three.
            if (signalMemory.has("sampleAgeMs")) {
                summary.append(" availableRAM=").append(signalMemory.getLong("availableRamMiB"))
                        .append(" MiB, memoryPressure=").append(signalMemory.getBoolean("memoryPressure"))
                        .append(", sampleAgeMs=").append(signalMemory.getLong("sampleAgeMs"));
            }
            summary.append(".\n\n");
        }
        JSONObject launcher = source.optJSONObject("launcherStartup");
        if (launcher != null) {
            summary.append("Battle.net: stage=").append(launcher.getString("phase"))
                    .append(", processAlive=").append(launcher.getBoolean("alive"))
                    .append(", launcherInstalled=").append(launcher.getBoolean("installed"))
                    .append(", logs=").append(launcher.optInt("logs", -1));
            if (launcher.has("launchState")) {
                summary.append(", launch=").append(launcher.getString("launchState"));
            }
            JSONObject phases = launcher.optJSONObject("phaseFirstMs");
            if (phases != null) for (String phase : new String[]{"setup", "loading", "login", "signed_in"}) {
                if (phases.has(phase)) summary.append(", first-").append(phase).append("-ms=")
                        .append(phases.getLong(phase));
            }
            // filterLauncherStartup always writes events, so getJSONArray cannot fail here.
            JSONArray launcherEvents = launcher.getJSONArray("events");
            for (int index = 0; index < launcherEvents.length(); ++index) {
                summary.append("; ").append(launcherEvents.getString(index));
            }
            summary.append(".\n\n");
        }
        JSONArray startupSample = source.optJSONArray("vortekStartup");
        JSONArray failureSample = source.optJSONArray("vortekFailure");
        if (startupSample != null) summary.append(vortekSummary("Vortek startup", startupSample));
        // The failure sample is printed separately only when its text differs from the startup
        // sample. When the latest sample is itself the failure, it appears once.
        if (failureSample != null && (startupSample == null || !failureSample.toString().equals(startupSample.toString()))) {
            summary.append(vortekSummary("Vortek failure", failureSample));
        }
        JSONArray modules = source.optJSONArray("wineModuleFailures");
        if (modules != null && modules.length() > 0) {
            summary.append("Wine module errors: ");
            for (int index = 0; index < modules.length(); ++index) {
                if (index != 0) summary.append("; ");
                // Each "name|status" token becomes, for example, "d3d9.dll status=0xc0000135".
                summary.append(modules.getString(index).replace("|", " status=0x"));
            }
            summary.append(".\n\n");
        }
        JSONArray startupErrors = source.optJSONArray("wineStartupFailures");
        if (startupErrors != null && startupErrors.length() > 0) {
            StringBuilder block = new StringBuilder("Wine startup errors: ");
            for (int index = 0; index < startupErrors.length(); ++index) {
                if (index != 0) block.append("; ");
                String value = startupErrors.getString(index);
                // Loader tokens get a hex status label, and desktop tokens get "error=", so
                // "desktop_create|5" becomes "desktop_create error=5". Tokens without '|' are
                // unchanged.
                block.append(CLASSIC_WINE_LOADER_TOKEN_WITH_STATUS.matcher(value).matches()
                        ? value.replace("|", " status=0x")
                        : value.replace("|", " error="));
            }
            block.append(".\n\n");
            // The block is dropped entirely if it would push the text so far past 700 characters.
            if (summary.length() + block.length() <= 700) summary.append(block);
        }
        JSONArray exceptions = source.optJSONArray("wineExceptions");
        if (exceptions != null) {
            StringBuilder block = new StringBuilder("Wine unhandled exceptions: ");
            for (int index = 0; index < exceptions.length(); ++index) {
                if (index > 0) block.append("; ");
                block.append(exceptions.getString(index));
            }
            block.append(".\n\n");
            if (summary.length() + block.length() <= 700) summary.append(block);
        }
        // Present diagnostics lead the summary; the length limits above only count the earlier blocks.
        StringBuilder presentSummary = new StringBuilder();
        // Slots are version, foreground ms, active flag, then queued, started, COPY and SKIP
        // counts, their three ages and two maxima. Version 2 adds three selection counters in
        // slots 12 to 14.
        JSONArray present = source.optJSONArray("nativePresent");
        if (present != null) {
            presentSummary.append("Game Present: foregroundMs=").append(present.getLong(1))
                    .append(", active=").append(present.getInt(2))
                    .append(", queued=").append(present.getLong(3))
                    .append(", started=").append(present.getLong(4))
                    .append(", COPY=").append(present.getLong(5))
                    .append(", SKIP=").append(present.getLong(6))
                    .append(", queueAgeMs=").append(presentAge(present.getLong(3), present.getLong(7)))
                    .append(", startAgeMs=").append(presentAge(present.getLong(4), present.getLong(8)))
                    .append(", finishAgeMs=").append(presentAge(present.getLong(5) + present.getLong(6),
                            present.getLong(9)))
                    .append(", maxQueueMs=").append(present.getLong(10))
                    .append(", maxHandleMs=").append(present.getLong(11));
            if (present.getLong(0) == 2) {
                presentSummary.append(", selectionChanges=").append(present.getLong(12))
                        .append(", selectedQueuedTotal=").append(present.getLong(13))
                        .append(", otherQueuedTotal=").append(present.getLong(14));
            }
            presentSummary.append(".\n\n");
        } else if (source.optBoolean("nativePresentWindowUnobserved")) {
            presentSummary.append("Game Present: no foreground game window observed.\n\n");
        }
        JSONArray signals = source.optJSONArray("nativePresentSignals");
        if (signals != null) presentSummary.append("Present sync: queuedWithoutSelection=")
                .append(signals.getLong(1)).append(", idleUnsubscribed=")
                .append(signals.getLong(2)).append(", completeUnsubscribed=")
                .append(signals.getLong(3)).append(".\n\n");
        // The present blocks are placed in front and are never dropped. The later bridge and
        // viewport blocks are measured against this combined text.
        String prefix = presentSummary.append(summary).toString();
        JSONArray metrics = source.optJSONArray("bridgeMetrics");
        if (metrics != null) {
            // Only selected bridgeMetrics slots are shown. When slot 21 is zero, the UI delay is
            // printed as unmeasured instead of its two values.
            String block = "Render/bridge: frames=" + metrics.getLong(1)
                    + ", frameAgeMs=" + metrics.getLong(2)
                    + ", decoded=" + metrics.getLong(11)
                    + ", invalid=" + metrics.getLong(12)
                    + ", readErrors=" + metrics.getLong(17)
                    + ", timeouts=" + metrics.getLong(7)
                    + ", lastFailure=" + metrics.getLong(13)
                    + ", failureAgeMs=" + metrics.getLong(14)
                    + ", decodeReason=" + metrics.getLong(26)
                    + ", maxFrameGapMs=" + metrics.getLong(3)
                    + (metrics.getLong(21) == 0 ? ", uiDelay=unmeasured"
                    : ", maxUiDelayMs=" + metrics.getLong(22)
                    + ", uiDelayMs=" + metrics.getLong(23)) + ".\n\n";
            if (prefix.length() + block.length() <= 700) prefix += block;
        }
        JSONArray world = source.optJSONArray("worldViewport");
        JSONArray states = source.optJSONArray("viewportStates");
        // The world viewport takes precedence, and at most one viewport block is ever added. If
        // the world block does not fit, the text returns without trying viewportStates.
        if (world != null) {
            String block = "World X viewport: window=" + size(world, 0)
                    + ", textureOwner=" + size(world, 2)
                    + ", shown=" + size(world, 4)
                    + ", desktop=" + size(world, 6)
                    + ", sceneAgeMs=" + world.getLong(8)
                    + ", sampleAgeAtCaptureMs=" + world.getLong(9) + ".\n\n";
            return prefix.length() + block.length() <= 700 ? prefix + block : prefix;
        }
        if (states != null && states.length() > 0) {
            // The last entry is the most recently reported state, because viewport keeps the list
            // in report order.
            JSONArray latest = states.getJSONArray(states.length() - 1);
            String block = "Viewport v1: event=" + latest.getLong(1)
                    + ", window=" + latest.getLong(2)
                    + ", windowRect=" + rect(latest, 3)
                    + ", drawable=" + size(latest, 7)
                    + ", textureOwner=" + size(latest, 9)
                    + ", textureKind=" + latest.getLong(11)
                    + ", full=" + rect(latest, 12)
                    + ", shown=" + rect(latest, 16)
                    + ", crop=" + latest.getLong(20)
                    + ", transform=" + rect(latest, 21)
                    + ", desktop=" + size(latest, 25) + ".\n\n";
            if (prefix.length() + block.length() <= 700) return prefix + block;
        }
        return prefix;
    }

    /**
     * A zero count means the event never happened, so the age slot is reported as "unobserved"
     * instead of a number.
     */
    private static String presentAge(long timestamp, long age) {
        return timestamp == 0 ? "unobserved" : Long.toString(age);
    }

    private static String size(JSONArray value, int start) throws JSONException {
        return value.getLong(start) + "x" + value.getLong(start + 1);
    }

    /**
     * Formats a rectangle as "x,y,WxH", for example "0,0,1920x1080".
     */
    private static String rect(JSONArray value, int start) throws JSONException {
        return value.getLong(start) + "," + value.getLong(start + 1) + "," + size(value, start + 2);
    }

    /**
     * A sample must have ten slots with version 1, a stage from 1 to 20, and a status from
     * Integer.MIN_VALUE to 0. Width and height may not exceed 16384, the window must fit 32 bits,
     * and counters must be at most 65535. Stage 18 must also carry a negative status with zero
     * format, size and window.
     */
    private static boolean validVortek(long[] value) {
        return value.length == 10 && value[0] == 1
            && value[1] >= 1 && value[1] <= 20
            && value[2] >= Integer.MIN_VALUE && value[2] <= 0
            && value[3] >= 0 && value[3] <= Integer.MAX_VALUE
            && value[4] >= 0 && value[4] <= 16384
            && value[5] >= 0 && value[5] <= 16384
            && value[6] >= 0 && value[6] <= 0xffff_ffffL
            && value[7] >= 0 && value[7] <= 65535
            && value[8] >= 0 && value[8] <= 65535
            && value[9] >= 0 && value[9] <= 65535
            && (value[1] != 18 || value[2] < 0 && value[3] == 0
                && value[4] == 0 && value[5] == 0 && value[6] == 0);
    }

    /**
     * Appends the game process CPU line from the filtered diagnostics when the result stays
     * within 1000 characters.
     */
    public static String appendGameCpuComment(String comment, JSONObject snapshot) throws JSONException {
        // Slots 1 and 2 are mean and peak in tenths of a percent, then covered ms, sample age and
        // interval count. A mean of 1234 prints as "123.4%".
        JSONObject filtered = filter(snapshot);
        JSONArray cpu = filtered.optJSONArray("gameProcessCpu");
        String block = cpu == null ? "Game process CPU: unavailable (no valid world interval)."
                : String.format(Locale.ROOT,
                "Game process CPU: mean %.1f%%, peak %.1f%%, covered %d ms, sample age %d ms, %d world intervals (100%% = one core).",
                cpu.getLong(1) / 10.0, cpu.getLong(2) / 10.0, cpu.getLong(3),
                cpu.getLong(4), cpu.getLong(5));
        // The separator is added only after existing text, and the whole block is skipped if the
        // result would exceed 1000 characters.
        block = (comment.isEmpty() ? "" : "\n\n") + block;
        return comment.length() + block.length() <= 1000 ? comment + block : comment;
    }

    /**
     * Stage names are indexed by slot 1. Index 0 stays empty because validVortek requires a stage
     * of at least 1, and a status of Integer.MIN_VALUE prints as unavailable.
     */
    private static String vortekSummary(String label, JSONArray value) throws JSONException {
        final String[] stages = {"", "request", "ahb", "image", "ahb_properties", "memory_type", "memory_allocate", "memory_bind", "ready", "first_present_callback", "extent", "java_ahb", "acquire_submit", "present_submit", "present_wait", "present_index", "present_fence", "present_timeout", "device_create", "present_copy", "present_gles"};
        long status = value.getLong(2);
        return label + ": stage=" + stages[value.getInt(1)]
            + ", vkResult=" + (status == Integer.MIN_VALUE ? "unavailable" : status)
            + ", format=" + value.getLong(3)
            + ", extent=" + value.getLong(4) + "x" + value.getLong(5)
            + ", window=" + value.getLong(6)
            + ", create/ready/present=" + value.getLong(7) + "/" + value.getLong(8)
            + "/" + value.getLong(9) + ".\n\n";
    }

    /**
     * Rebuilds a new object from known keys only, checking each value's type, length and range,
     * and dropping unknown keys and failed values. Numeric slots must be Integer or Long, so
     * doubles or numeric strings are rejected; runtimeFailures and missingLibraries are always
     * present.
     */
    public static JSONObject filter(JSONObject snapshot) throws JSONException {
        JSONObject result = new JSONObject();
        if (snapshot == null) return result;
        // Boolean.TRUE.equals treats a missing key, false or a non-Boolean value alike, and the
        // key is then left out.
        if (Boolean.TRUE.equals(snapshot.opt("classicReadyWithoutPresentExit"))) {
            result.put("classicReadyWithoutPresentExit", true);
        }
        if (Boolean.TRUE.equals(snapshot.opt("classicExitBeforeWorld"))) {
            result.put("classicExitBeforeWorld", true);
        }
        Object runtimePipeValue = snapshot.opt("runtimePipe");
        if (runtimePipeValue instanceof Integer
                && ((Integer) runtimePipeValue) >= 0
                && ((Integer) runtimePipeValue) < RUNTIME_PIPE_STATUS.length) result.put("runtimePipe", runtimePipeValue);
        Object box64Startup = snapshot.opt("box64StartupFailure");
        if (box64Startup instanceof String && BOX64_STARTUP_FAILURE.matcher((String) box64Startup).matches()) {
            result.put("box64StartupFailure", box64Startup);
        }
        JSONObject safeLauncher = filterLauncherStartup(snapshot.optJSONObject("launcherStartup"));
        if (safeLauncher != null) result.put("launcherStartup", safeLauncher);
        JSONArray input = snapshot.optJSONArray("viewportStates");
        JSONArray viewports = new JSONArray();
        // Only the last eight states are examined, matching the cap viewport keeps.
        if (input != null) for (int index = Math.max(0, input.length() - 8); index < input.length(); ++index) {
            JSONArray source = input.optJSONArray(index);
            if (source == null || source.length() != 27) continue;
            long[] state = new long[27];
            boolean numeric = true;
            for (int slot = 0; slot < state.length; ++slot) {
                Object value = source.opt(slot);
                if (!(value instanceof Integer) && !(value instanceof Long)) {
                    numeric = false;
                    break;
                }
                state[slot] = ((Number) value).longValue();
            }
            // Each state is re-checked with the same rules viewport applies when storing.
            if (numeric && validViewport(state)) viewports.put(new JSONArray(state));
        }
        if (viewports.length() > 0) result.put("viewportStates", viewports);
        JSONArray world = snapshot.optJSONArray("worldViewport");
        if (world != null && world.length() == 10) {
            boolean validViewport = true;
            for (int index = 0; index < world.length(); ++index) {
                Object value = world.opt(index);
                long item = value instanceof Long || value instanceof Integer
                        ? ((Number) value).longValue() : -1;
                // Slots 0 to 7 are sizes from 1 to 32768, and slots 8 and 9 are times from zero to
                // one day. Any non-integer value counts as -1 and fails.
                if (item < (index >= 8 ? 0 : 1) || item > (index >= 8 ? 86_400_000L : 32768)) {
                    validViewport = false;
                    break;
                }
            }
            // The original array is kept, since every element was just checked to be an in-range
            // integer.
            if (validViewport) result.put("worldViewport", world);
        }
        JSONArray memory = snapshot.optJSONArray("gameProcessMemory");
        // The array must be exactly [1, rss, age] with integer values. RSS is limited to 1,048,576
        // MiB and age to one day.
        if (memory != null && memory.length() == 3 && memory.optLong(0) == 1
                && (memory.opt(0) instanceof Integer || memory.opt(0) instanceof Long)
                && (memory.opt(1) instanceof Integer || memory.opt(1) instanceof Long)
                && (memory.opt(2) instanceof Integer || memory.opt(2) instanceof Long)) {
            long rss = memory.optLong(1, -1); long age = memory.optLong(2, -1);
            if (rss >= 0 && rss <= 1_048_576 && age >= 0 && age <= 86_400_000L) {
                result.put("gameProcessMemory", new JSONArray(new long[]{1, rss, age}));
            }
        }
        JSONObject signalMemory = snapshot.optJSONObject("gameSignalContext");
        if (signalMemory != null) {
            JSONObject safeSignal = new JSONObject();
            if (signalMemory.opt("activityResumed") instanceof Boolean) {
                safeSignal.put("activityResumed", signalMemory.getBoolean("activityResumed"));
            }
            Object ram = signalMemory.opt("availableRamMiB");
            Object age = signalMemory.opt("sampleAgeMs");
            Object pressure = signalMemory.opt("memoryPressure");
            // RAM, age and pressure are accepted only together. activityResumed is kept on its
            // own, even when those three are rejected.
            boolean numeric = (ram instanceof Integer || ram instanceof Long)
                    && signalMemory.optLong("availableRamMiB") >= 0
                    && signalMemory.optLong("availableRamMiB") <= 1_048_576
                    && (age instanceof Integer || age instanceof Long)
                    && signalMemory.optLong("sampleAgeMs") >= 0
                    && signalMemory.optLong("sampleAgeMs") <= 86_400_000L
                    && pressure instanceof Boolean;
            if (numeric) {
                safeSignal.put("availableRamMiB", ram).put("sampleAgeMs", age)
                        .put("memoryPressure", signalMemory.getBoolean("memoryPressure"));
            }
            if (safeSignal.length() > 0) result.put("gameSignalContext", safeSignal);
        }
        JSONArray cpuBudget = snapshot.optJSONArray("gameProcessCpu");
        if (cpuBudget != null && cpuBudget.length() == 7) {
            // These are per-slot maxima. Slots 0, 3, 5 and 6 must be at least 1, and the others at
            // least 0.
            long[] maximums = {1, 64000, 64000, 240000, 86_400_000L, 24, 64};
            boolean numericCpu = true;
            for (int index = 0; index < cpuBudget.length(); ++index) {
                Object value = cpuBudget.opt(index);
                long minimum = index == 0 || index == 3 || index == 5 || index == 6 ? 1 : 0;
                if (!(value instanceof Integer || value instanceof Long)
                        || ((Number) value).longValue() < minimum
                        || ((Number) value).longValue() > maximums[index]) {
                    numericCpu = false;
                    break;
                }
            }
            // Cross-checks require mean ≤ peak and peak ≤ slot 6 × 1000 tenths of a percent.
            // Covered ms must be between one and 10000 per interval, so 3 intervals allow 3 to
            // 30000 ms.
            if (numericCpu && cpuBudget.getLong(1) <= cpuBudget.getLong(2)
                    && cpuBudget.getLong(2) <= cpuBudget.getLong(6) * 1000 && cpuBudget.getLong(3)
                    >= cpuBudget.getLong(5) && cpuBudget.getLong(3)
                    <= cpuBudget.getLong(5) * 10000) result.put("gameProcessCpu", cpuBudget);
        }
        for (String key : new String[]{"vortekStartup", "vortekFailure"}) {
            JSONArray value = snapshot.optJSONArray(key);
            if (value == null || value.length() != 10) continue;
            long[] sample = new long[10];
            boolean numericSample = true;
            for (int index = 0; index < sample.length; ++index) {
                Object item = value.opt(index);
                if (!(item instanceof Integer) && !(item instanceof Long)) {
                    numericSample = false;
                    break;
                }
                sample[index] = ((Number) item).longValue();
            }
            // A vortekFailure entry must also carry a negative status. A zero-status failure
            // sample is dropped.
            if (numericSample && validVortek(sample) && (!key.equals("vortekFailure") || sample[2] < 0)) {
                result.put(key, new JSONArray(sample));
            }
        }
        JSONArray startup = snapshot.optJSONArray("startupProgress");
        // Version 1 has five slots and version 2 has six. Slot 0's maximum is its own value, so
        // together with the minimum of 1 it only requires a positive version.
        if (startup != null && (startup.length() == 5 && startup.optInt(0) == 1
                || startup.length() == 6 && startup.optInt(0) == 2)) {
            // For version 1, the loop stops at five slots, so the choice maximum is never read.
            long[] maximums = {startup.optInt(0), 4, 86_400_000L, 86_400_000L, 1,
                    STARTUP_NOTICE_CHOICES.length - 1};
            boolean numericStartup = true;
            for (int index = 0; index < startup.length(); ++index) {
                Object value = startup.opt(index);
                if (!(value instanceof Integer) && !(value instanceof Long)
                        || ((Number) value).longValue() < (index < 2 ? 1 : 0)
                        || ((Number) value).longValue() > maximums[index]) {
                    numericStartup = false;
                    break;
                }
            }
            // Stage age may not exceed total elapsed time, and a nonzero notice choice needs
            // noticeShown set to 1.
            if (numericStartup && startup.optLong(3) <= startup.optLong(2)
                    && (startup.optLong(5, 0) == 0 || startup.optLong(4) == 1)) {
                result.put("startupProgress", startup);
            }
        }
        JSONArray render = snapshot.optJSONArray("bridgeMetrics");
        // Needs version 1 and 27 integer slots, each from zero to 10^12.
        if (render != null && render.length() == 27 && render.optInt(0) == 1) {
            boolean numeric = true;
            for (int index = 0; index < render.length(); ++index) {
                Object value = render.opt(index);
                if (!(value instanceof Integer) && !(value instanceof Long) || ((Number) value).longValue() < 0
                        || ((Number) value).longValue() > 1_000_000_000_000L) {
                    numeric = false;
                    break;
                }
            }
            if (numeric) result.put("bridgeMetrics", render);
        }
        JSONArray present = snapshot.optJSONArray("nativePresent");
        // Version 1 has 12 slots and version 2 has 15. The active flag in slot 2 must be 0 or 1.
        if (present != null && (present.length() == 12 && present.optLong(0) == 1
                || present.length() == 15 && present.optLong(0) == 2)) {
            boolean numeric = present.optLong(2) <= 1;
            for (int index = 0; index < present.length(); ++index) {
                Object value = present.opt(index);
                if (!(value instanceof Integer) && !(value instanceof Long)
                        || ((Number) value).longValue() < 0
                        || ((Number) value).longValue() > 1_000_000_000_000L) {
                    numeric = false;
                    break;
                }
            }
            // Counts must not grow along the pipeline: queued ≥ started ≥ COPY + SKIP. For version
            // 2, the selected queued total must be at least the queued count.
            if (numeric && present.getLong(3) >= present.getLong(4)
                    && present.getLong(4) >= present.getLong(5) + present.getLong(6)
                    && (present.length() == 12 || present.getLong(13) >= present.getLong(3))) {
                result.put("nativePresent", present);
            }
        }
        if (Boolean.TRUE.equals(snapshot.opt("nativePresentWindowUnobserved"))) {
            result.put("nativePresentWindowUnobserved", true);
        }
        JSONArray presentSignals = snapshot.optJSONArray("nativePresentSignals");
        if (presentSignals != null && presentSignals.length() == 4 && presentSignals.optLong(0) == 1) {
            boolean numeric = true;
            for (int index = 0; index < presentSignals.length(); ++index) {
                Object value = presentSignals.opt(index);
                if (!(value instanceof Integer) && !(value instanceof Long)
                        || ((Number) value).longValue() < 0
                        || ((Number) value).longValue() > 1_000_000_000_000L) {
                    numeric = false;
                    break;
                }
            }
            if (numeric) result.put("nativePresentSignals", presentSignals);
        }
        // Scalar numbers are kept only as integers from zero to 10^12.
        for (String key : new String[]{"sampleAtMs", "bridgeFlags", "viewportWidth", "viewportHeight"}) {
            Object value = snapshot.opt(key);
            if ((value instanceof Integer || value instanceof Long)
                    && ((Number) value).longValue() >= 0 && ((Number) value).longValue() <= 1_000_000_000_000L) {
                result.put(key, value);
            }
        }
        // These flags are kept only when they are real Booleans.
        for (String key : new String[]{"bridgeValid", "controlsReady", "movementReady",
                "tutorialActive", "layoutEditing", "windowFocused", "cursorVisible"}) {
            if (snapshot.opt(key) instanceof Boolean) result.put(key, snapshot.get(key));
        }
        JSONArray modules = snapshot.optJSONArray("wineModuleFailures");
        JSONArray safeModules = new JSONArray();
        LinkedHashSet<String> seenModules = new LinkedHashSet<>();
        // Scans at most the first 16 entries and keeps up to four distinct tokens that pass
        // validModuleToken.
        if (modules != null) for (int index = 0; index < Math.min(modules.length(), 16)
                && safeModules.length() < 4; ++index) {
            Object value = modules.opt(index);
            if (value instanceof String && validModuleToken((String) value)
                    && seenModules.add((String) value)) safeModules.put(value);
        }
        if (safeModules.length() > 0) result.put("wineModuleFailures", safeModules);
        JSONArray startupErrors = snapshot.optJSONArray("wineStartupFailures");
        JSONArray safeStartup = new JSONArray();
        LinkedHashSet<String> seenStartup = new LinkedHashSet<>();
        // Applies the same scan and cap as the module list, using validStartupToken.
        if (startupErrors != null) for (int index = 0;
                index < Math.min(startupErrors.length(), 16)
                        && safeStartup.length() < 4; ++index) {
            Object value = startupErrors.opt(index);
            if (value instanceof String && validStartupToken((String) value)
                    && seenStartup.add((String) value)) safeStartup.put(value);
        }
        if (safeStartup.length() > 0) result.put("wineStartupFailures", safeStartup);
        JSONArray exceptionInput = snapshot.optJSONArray("wineExceptions");
        if (exceptionInput != null) {
            LinkedHashSet<String> safeExceptions = new LinkedHashSet<>();
            // Scans at most 16 entries and keeps up to four distinct values from the fixed
            // exception vocabulary.
            for (int index = 0; index < Math.min(exceptionInput.length(), 16) && safeExceptions.size() < 4; ++index) {
                Object value = exceptionInput.opt(index);
                if (value instanceof String && ((String) value).matches("privileged-instruction|"
                        + "(?:read|write|execute)-(?:null|low-address|other-address)")) {
                    safeExceptions.add((String) value);
                }
            }
            if (!safeExceptions.isEmpty()) result.put("wineExceptions", new JSONArray(safeExceptions));
        }
        // runtimeFailures keeps up to 16 allow-listed tokens and missingLibraries up to 8 .so
        // names, from the first 64 entries. Each key is written even when empty or missing.
        for (String key : new String[]{"runtimeFailures", "missingLibraries"}) {
            JSONArray value = snapshot.optJSONArray(key);
            JSONArray clean = new JSONArray();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            if (value == null) {
                result.put(key, clean);
                continue;
            }
            for (int index = 0; index < Math.min(value.length(), 64) && clean.length() < (key.equals("runtimeFailures") ? 16 : 8); ++index) {
                Object item = value.opt(index);
                if (!(item instanceof String)) continue;
                String text = (String) item;
                boolean valid = key.equals("runtimeFailures")
                    ? text.matches("vulkan_device_lost|vulkan_device_memory|vulkan_host_memory|vulkan_incompatible_driver|vulkan_feature_missing|vulkan_extension_missing|native_library_missing|ntdll_load_failed|nls_load_failed|guest_page_fault|guest_illegal_instruction|runtime_permission|egl_allocation_failed|egl_context_lost")
                    : text.matches("[A-Za-z0-9_.+\\-]{1,100}\\.so(?:\\.[0-9]{1,3}){0,3}") && !text.contains("..");
                if (valid && seen.add(text)) clean.put(text);
            }
            result.put(key, clean);
        }
        return result;
    }
}
