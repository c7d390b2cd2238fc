/*
 * Classifies why a runtime launch failed by reading the launched processes' output streams and
 * keeping one shared failure category. `consume` starts a daemon reader per stream; it splits
 * bytes into lines and passes each one to `accept`. `accept` sends loader diagnostics and
 * message-box traces to `GameRuntimeEvidence` or to flags, then matches substrings to pick a
 * category. All state is static and guarded by the class lock. A generation counter, bumped by
 * `reset` and `nextProcess`, makes readers from an earlier launch or process go silent. Once the
 * graphics category is set, nothing else replaces it.
 */
package com.caltania.wowmobile;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WrathRTRuntimeFailure {
    /**
     * Volatile so the unsynchronized readers `category()`, `graphics()` and `preparation()` see
     * the latest write; empty means nothing has been classified yet.
     */
    private static volatile String category = "";
    private static volatile String preparation = "";
    /**
     * Each reader captures this value when it starts and drops its lines and pipe reports once the
     * value has moved on.
     */
    private static long generation;
    /**
     * Lower-case executable name, or empty; when empty, no line can set the terminal load failure
     * flag.
     */
    private static String expectedGameExecutable = "";
    private static boolean terminalGameLoadFailure;
    private static boolean classicGraphicsDialog;
    private WrathRTRuntimeFailure() {}

    public synchronized static void reset() {
        generation++;
        category = "";
        preparation = "";
        expectedGameExecutable = "";
        terminalGameLoadFailure = false;
        classicGraphicsDialog = false;
        GameRuntimeEvidence.reset();
    }

    public synchronized static void watchGameExecutable(String executableName) {
        // Accepts only a bare name of 1 to 64 letters, digits, `_ . + -` ending in `.exe`,
        // case-insensitively. For example, `Game.EXE` is stored as `game.exe`, while null or a
        // name containing a slash clears the watch.
        expectedGameExecutable = executableName != null && executableName.matches("(?i)[a-z0-9_.+\\-]{1,64}\\.exe")
                ? executableName.toLowerCase(Locale.ROOT) : "";
        terminalGameLoadFailure = false;
    }

    public synchronized static boolean terminalGameLoadFailure() {
        // A graphics failure takes precedence, so a terminal load failure is reported only while
        // the category is not graphics.
        return terminalGameLoadFailure && !graphics();
    }

    public synchronized static void nextProcess() {
        // Unlike `reset`, this keeps the category, the preparation detail and the watched
        // executable; it only orphans the previous process's readers and clears the classic dialog
        // flag and the pipe evidence.
        ++generation;
        classicGraphicsDialog = false;
        GameRuntimeEvidence.clearRuntimePipe();
    }

    public synchronized static boolean classicGraphicsDialog() {
        return classicGraphicsDialog;
    }

    public static String category() {
        return category;
    }

    public static boolean graphics() {
        return "graphics_initialisation".equals(category);
    }

    public synchronized static void graphicsContextFailed() {
        category = "graphics_initialisation";
    }

    public synchronized static void classicGameExitedBeforePresent(int status, long generation) {
        // Counts as a graphics failure only for status -1, when nothing is classified yet, and
        // when the evidence record accepts this exit for the given generation.
        if (status == -1 && category.isEmpty()
                && GameRuntimeEvidence.recordClassicReadyWithoutPresentExit(generation)) {
            graphicsContextFailed();
        }
    }

    public synchronized static void vulkanRenderFailure(long generation, int operation, int results) {
        // Only result -4 combined with one of the listed operation codes, reported for the
        // evidence's current generation, marks a graphics failure.
        if (generation == GameRuntimeEvidence.generation() && results == -4 && (operation == 12
                || operation == 13 || operation == 14 || operation == 16 || operation == 17
                || operation == 19 || operation == 20)) graphicsContextFailed();
    }

    public static synchronized void nativePreparationFailed() {
        // Never downgrades an existing graphics category.
        if (!graphics()) category = "native_preparation";
    }

    public static synchronized void nativePreparationFailed(String name, Throwable cause) {
        // Returns before encoding, so a graphics failure leaves the stored preparation detail
        // untouched.
        if (graphics()) return;
        nativePreparationFailed();
        preparation = RuntimePreparationFailure.encode(name, cause);
    }

    public static String preparation() {
        // The detail is exposed only while the category is `native_preparation`; a later category
        // hides it without clearing it.
        return "native_preparation".equals(category) ? preparation : "";
    }

    public static boolean canRetry(boolean fexRuntime) {
        // `&&` binds tighter than `||`, so a graphics failure is always retryable, while loader
        // and preparation failures are retryable only when `fexRuntime` is true.
        return graphics() || fexRuntime
                && ("native_loader".equals(category) || "native_preparation".equals(category));
    }

    /**
     * Runs on a reader thread in two locked sections, so substring matching and logging happen
     * outside the lock; the generation is checked again later because `reset` may run in between.
     */
    private static void accept(String line, long acceptedGeneration, boolean loaderPrefix) {
        String match = "";
        synchronized (WrathRTRuntimeFailure.class) {
            if (acceptedGeneration != generation) return;
            // A trailing CR from CRLF output is stripped only for the diagnostic probes; later
            // checks use the raw line.
            final String payload = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            // Only complete lines from loader streams reach the probes, and a line that either
            // probe consumes is not classified further.
            boolean diagnostic = loaderPrefix && (GameRuntimeEvidence.acceptBox64(payload)
                    || GameRuntimeEvidence.acceptClassicWineLoader(payload));
            if (diagnostic) return;
            // Message-box trace lines always stop here; the flag is set only when the text at the
            // marker begins with one of the three dialog openings.
            final int markerIndex = line.indexOf(":trace:msgbox:MSGBOX_OnInit ");
            if (markerIndex >= 0) {
                final int textIndex = markerIndex + ":trace:msgbox:MSGBOX_OnInit ".length();
                if (line.startsWith("L\"World of Warcraft was unable to start up 3D acceleration.", textIndex)
                        || line.startsWith("L\"World of Warcraft no ha podido iniciar la aceleración 3D.", textIndex)
                        || line.startsWith("L\"World of Warcraft no ha podido iniciar la aceleraci\\00f3n 3D.", textIndex)) {
                    classicGraphicsDialog = true;
                }
                return;
            }
            GameRuntimeEvidence.accept(line);
        }
        // The checks run in priority order (module load, native loader, permission, graphics), and
        // the first match names this line's category.
        if (GameRuntimeEvidence.fatalModuleLoad(line)) match = "guest_module_load";
        else if (line.contains("error while loading shared libraries")
                || line.contains("failed to load ntdll.so")
                || line.contains("failed to load l_intl.nls")) match = "native_loader";
        else if (line.contains("Permission denied") || line.contains("Operation not permitted"))
            match = "runtime_permission";
        else if (line.contains("VK_ERROR_DEVICE_LOST")
                || line.contains("VK_ERROR_INCOMPATIBLE_DRIVER")
                || line.contains("VK_ERROR_FEATURE_NOT_PRESENT")
                || line.contains("Failed to create Vulkan instance")
                || line.contains("DXVK: No adapters found")
                || line.contains("DxvkInstance: Failed to create instance")
                || line.contains("DxvkInstance::createInstance: Failed to create Vulkan")
                || line.contains("DxvkInstance::enumAdapters: Failed to enumerate adapters")
                || line.trim().endsWith("DxvkAdapter: Failed to create device")
                || line.contains("Required Vulkan extension") && line.contains("not supported"))
            match = "graphics_initialisation";
        if (!match.isEmpty()) {
            synchronized (WrathRTRuntimeFailure.class) {
                if (acceptedGeneration != generation) return;
                // Graphics is never replaced, and `guest_module_load` yields only to graphics; any
                // other category is overwritten by later matches. For example, `native_loader`
                // followed by `runtime_permission` ends as `runtime_permission`.
                if (!graphics() && (!"guest_module_load".equals(category)
                        || "graphics_initialisation".equals(match))) category = match;
                // Sets the terminal flag only when the fatal load names exactly the watched
                // executable.
                if (!expectedGameExecutable.isEmpty() && expectedGameExecutable.equals(
                        GameRuntimeEvidence.fatalExecutableLoad(line)))
                    terminalGameLoadFailure = true;
            }
            // Logs every matched line, even when the stored category did not change.
            Log.e("WrathRTRuntime", "Runtime start failure: " + match);
        }
    }

    private static synchronized void reportPipe(long pipeGeneration, int kind) {
        // Reports from an earlier generation are dropped.
        if (pipeGeneration == generation) GameRuntimeEvidence.runtimePipe(kind);
    }

    public static Thread consume(final InputStream stream, final boolean loader) {
        final long runGeneration;
        synchronized (WrathRTRuntimeFailure.class) {
            // The generation is captured and the pipe state reset to 0 under the same lock, so the
            // two stay consistent.
            runGeneration = generation;
            GameRuntimeEvidence.runtimePipe(0);
        }
        Thread thread = new Thread(() -> {
            // Pipe state: 1 once output arrives, plus 2 when closed or 4 after a read error.
            int connected = 0;
            int closed = 2;
            try (InputStream input = stream) {
                // Only the first 512 bytes of a line are kept; the rest are discarded until the
                // next newline.
                byte[] buffer = new byte[512];
                int length = 0;
                int value;
                while ((value = input.read()) != -1) {
                    if (connected == 0) {
                        connected = 1;
                        reportPipe(runGeneration, connected);
                    }
                    if (value == '\n') {
                        // Lines are decoded only once they are whole, so a multi-byte UTF-8
                        // character is split only where a line was cut at 512 bytes.
                        String line = new String(buffer, 0, length, StandardCharsets.UTF_8);
                        // A full buffer may mean bytes were dropped, so such lines never go
                        // through loader diagnostic routing.
                        boolean complete = length < buffer.length;
                        accept(line, runGeneration, loader && complete);
                        length = 0;
                    } else if (length < buffer.length) buffer[length++] = (byte) value;
                }
                // A final line without a newline is still classified.
                if (length > 0) accept(new String(buffer, 0, length, StandardCharsets.UTF_8),
                        runGeneration, loader && length < buffer.length);
            } catch (IOException error) {
                closed = 4;
            } finally {
                // Always runs, so the closed state is reported even if the read loop throws.
                reportPipe(runGeneration, connected + closed);
            }
        }, "WrathRTStartupErrors");
        // As a daemon the reader does not keep the VM alive; callers may join the returned thread.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

}
