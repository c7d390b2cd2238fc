/*
 * Keeps one custom Vulkan driver choice per classic game client as a JSON string in private
 * SharedPreferences, keyed by the SHA-256 of the game folder's canonical path. An import runs in
 * stages. prepare runs on the single IO thread: it checks eligibility, takes a ClientUpdateLease
 * and unpacks the archive into a random stage directory. It then hands the stage and the lease to
 * ClassicVulkanProbe on the main thread. The probe result goes back to IO for commit, which
 * re-verifies the files, moves them into a directory named by the package hash and writes the
 * choice. The static current Task, guarded by the class lock, allows one import or reset at a
 * time; pruneUnused deletes package directories that no stored entry references.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.caltania.core.NativeRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONObject;

/** Serializes extract, setup probe, validation, commit, and selection for private classic drivers. */
public final class ClassicVulkanDrivers {
    /**
     * Every callback and the probe run on the main looper, so finish always reports on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so prepare and commit for different tasks never touch the driver
     * directories at the same time.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ImitoDriverImport"));
    /**
     * Input stops run on a separate pool because the IO thread may itself be blocked reading the
     * stream they need to stop.
     */
    private static final ExecutorService CANCEL =
            Executors.newFixedThreadPool(2, runnable -> new Thread(runnable, "ImitoDriverCancel"));
    /**
     * Non-null from importAndProbe until the runnable posted by finish clears it; reset and new
     * imports refuse to start while it is set.
     */
    private static Task current;

    private ClassicVulkanDrivers() {
    }

    /**
     * An empty entry gives "Compatibility graphics" only when both WrathRTHardware checks hold and
     * the fallback level is 4, otherwise "Automatic". Bad JSON or a name that fails safeName gives
     * "Custom driver" instead of throwing.
     */
    public static String selectedLabel(Context context, File gamePath) {
        try {
            String text = prefs(context).getString(key(gamePath), "");
            if (text.isEmpty()) {
                return WrathRTHardware.classicStartupCompatibilityMatches(context)
                        && WrathRTHardware.classicStartupFallbackLevel(context, gamePath) == 4
                        ? "Compatibility graphics" : "Automatic";
            }
            String name = new JSONObject(text).optString("name");
            return safeName(name) ? name : "Custom driver";
        } catch (Exception error) {
            return "Custom driver";
        }
    }

    /**
     * Holds the class lock for the whole reset, so no import can start in between. A busy lease or
     * a failed write, compatibility reset or prune all surface as the same SelectionException.
     */
    public static void reset(Context context, File gamePath) {
        synchronized (ClassicVulkanDrivers.class) {
            if (current != null) {
                throw new SelectionException(
                        "Close the game or wait for the current task before changing its graphics driver.");
            }
            try {
                requireClassic(gamePath);
            } catch (IOException classicRequired) {
                throw new SelectionException(
                        "Custom Vulkan drivers are available only for classic clients.");
            }
            // The lease stays held across the write and the prune and is closed by
            // try-with-resources even when a step fails.
            try (ClientUpdateLease ignored = ClientUpdateLease.update(gamePath)) {
                writeSelection(context, key(gamePath), null);
                if (!WrathRTHardware.resetClassicStartupCompatibility(context, gamePath)) {
                    throw new IOException();
                }
                // Pruning runs after the entry is removed, so the package that entry referenced
                // can now be deleted.
                pruneUnused(context);
            } catch (IOException busyOrUnwritable) {
                throw new SelectionException(
                        "Close the game or wait for the current task before changing its graphics driver.");
            }
        }
    }

    /**
     * Returns at once, and the callback later runs once on the main thread: null on success,
     * otherwise a message. When busy, the returned task is marked finished by a posted runnable,
     * so a cancel made before that runnable runs suppresses the message.
     */
    public static Task importAndProbe(Context context, File gamePath, Uri archive,
            Consumer<String> callback) {
        // The application context is kept because the work outlives the calling screen.
        Context application = context.getApplicationContext();
        Task task = new Task();
        synchronized (ClassicVulkanDrivers.class) {
            if (current != null) {
                MAIN.post(() -> {
                    synchronized (task) {
                        task.finished = true;
                        if (!task.cancelled) {
                            callback.accept("Close the game or wait for the current task before changing its graphics driver.");
                        }
                    }
                });
                return task;
            }
            // Claimed before submitting, so a second call made before prepare starts already sees
            // the busy state.
            current = task;
        }
        IO.execute(() -> prepare(application, gamePath, archive, task, callback));
        return task;
    }

    /**
     * Runs on IO. Until probing becomes true, the finally block owns the stage, the lease and the
     * single finish call.
     */
    private static void prepare(Context context, File gamePath, Uri archive, Task task,
            Consumer<String> callback) {
        ClientUpdateLease maintenance = null;
        File stage = null;
        String status = "Could not import the graphics driver. Check storage access and try again.";
        boolean probing = false;
        try {
            if (task.cancelled()) {
                return;
            }
            requireClassic(gamePath);
            String client = key(gamePath);
            // Only devices whose first listed ABI is arm64-v8a qualify; an empty ABI list is
            // rejected too.
            if (Build.SUPPORTED_ABIS.length == 0
                    || !"arm64-v8a".equals(Build.SUPPORTED_ABIS[0])) {
                throw new SelectionException(
                        "This driver is not compatible with this Android version, processor or memory page size.");
            }
            try {
                maintenance = ClientUpdateLease.update(gamePath);
            } catch (IOException active) {
                throw new SelectionException(
                        "Close the game or wait for the current task before changing its graphics driver.");
            }
            File root = root(context);
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException();
            }
            // A UUID without hyphens is 32 hex characters, giving a name such as "stage-" plus 32
            // hex, which is the exact pattern cleanStage accepts for deletion.
            stage = child(root, "stage-" + UUID.randomUUID().toString().replace("-", ""));
            if (!stage.mkdir()) {
                throw new IOException();
            }
            ClassicVulkanPackage.Descriptor descriptor;
            // The cancel check and the inputStop hook let cancel() interrupt a blocked read. The
            // finally block clears the hook so a later cancel does not stop a stream that is
            // already closed.
            try (InputStream input = ClassicVulkanInput.open(context, archive, task::cancelled,
                    task::inputStop)) {
                if (input == null) {
                    throw new IOException();
                }
                descriptor = ClassicVulkanPackage.unpack(input, stage,
                        Build.VERSION.SDK_INT, NativeRuntime.pageSize(), task::cancelled);
            } finally {
                task.inputStop(null);
            }
            // A cancel during unpack becomes an IOException; finish then skips the callback
            // because the task is cancelled.
            if (task.cancelled()) {
                throw new IOException();
            }
            // Nulling the locals hands the stage and the lease to the probe chain, so the finally
            // block neither deletes nor closes them; commit does both.
            File extracted = stage;
            stage = null;
            ClientUpdateLease lease = maintenance;
            maintenance = null;
            // The probe's long[] result is passed to this lambda, which returns to IO so that file
            // moves and the preference write stay off the main thread.
            MAIN.post(() -> ClassicVulkanProbe.run(context, extracted, descriptor, task,
                    library -> IO.execute(() -> commit(context, client, extracted,
                            descriptor, library, lease, task, callback))));
            probing = true;
        } catch (SelectionException ineligible) {
            status = ineligible.getMessage();
        } catch (ClassicVulkanPackage.Failure invalid) {
            status = invalid.reason == ClassicVulkanPackage.Reason.COMPONENT
                    ? "This package contains a runtime component, not a compatible Android Vulkan driver."
                    : invalid.reason == ClassicVulkanPackage.Reason.INCOMPATIBLE
                    ? "This driver is not compatible with this Android version, processor or memory page size."
                    : "This is not a valid Android Vulkan driver package.";
        } catch (Exception | LinkageError | OutOfMemoryError error) {
            status = "Could not import the graphics driver. Check storage access and try again.";
        } finally {
            if (stage != null) {
                cleanStage(context, stage);
            }
            if (maintenance != null) {
                maintenance.close();
            }
            // Once the probe owns the stage and lease, commit reports the result.
            if (!probing) {
                finish(task, callback, status);
            }
        }
    }

    /**
     * values holds five probe numbers stored as api, driver, vendor, device and flags, in that
     * order. A null array, a different length, or a failed usableVortek check on entries 0 and 4
     * rejects the driver and leaves the previous selection untouched.
     */
    private static void commit(Context context, String client, File stage,
            ClassicVulkanPackage.Descriptor descriptor, long[] values,
            ClientUpdateLease lease, Task task, Consumer<String> callback) {
        String error = "Could not import the graphics driver. Check storage access and try again.";
        try {
            if (values == null || values.length != 5
                    || !WrathRTVulkanDriver.usableVortek((int) values[0], (int) values[4])) {
                throw new SelectionException(
                        "This driver did not pass the Vulkan and display checks. Your previous driver is unchanged.");
            }
            // Returning here still runs the finally block, which cleans up, releases the lease and
            // finishes without a callback.
            if (task.cancelled()) {
                return;
            }
            // Re-verifies the stage and compares it with the unpack descriptor, so files changed
            // while the probe ran are not committed.
            ClassicVulkanPackage.Descriptor check = ClassicVulkanPackage.verify(stage,
                    Build.VERSION.SDK_INT, NativeRuntime.pageSize());
            if (!samePackage(descriptor, check)) {
                throw new IOException();
            }
            // The directory is named by the package hash, so identical packages share it. If it
            // already exists, its contents are verified instead of being overwritten, and the
            // unused stage is removed in the finally block.
            File destination = child(root(context), descriptor.packageSha256);
            if (destination.exists()) {
                check = ClassicVulkanPackage.verify(destination,
                        Build.VERSION.SDK_INT, NativeRuntime.pageSize());
                if (!samePackage(descriptor, check)) {
                    throw new IOException();
                }
            } else {
                // Stage and destination are both direct children of root, so the move is a single
                // atomic rename.
                Files.move(stage.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            }
            JSONObject selection = new JSONObject()
                    .put("name", descriptor.name)
                    .put("library", descriptor.libraryName)
                    .put("packageHash", descriptor.packageSha256)
                    .put("libraryHash", descriptor.librarySha256)
                    .put("validation", validationKey(context))
                    .put("api", values[0])
                    .put("driver", values[1])
                    .put("vendor", values[2])
                    .put("device", values[3])
                    .put("flags", values[4]);
            // Written under the task lock: a cancel that comes first blocks the write, and a
            // cancel that comes later sees finished and does nothing. A package moved in without a
            // written entry is removed by the prune below.
            synchronized (task) {
                if (!task.cancelled) {
                    writeSelection(context, client, selection.toString());
                    task.finished = true;
                    error = null;
                }
            }
        } catch (SelectionException ineligible) {
            error = ineligible.getMessage();
        } catch (Exception | LinkageError | OutOfMemoryError writeError) {
            error = "Could not import the graphics driver. Check storage access and try again.";
        } finally {
            // After a successful move the stage path no longer exists; the walk fails, the failure
            // is ignored, and nothing is deleted.
            cleanStage(context, stage);
            // Runs after the write, so a destination that a cancelled or failed task left
            // unreferenced is deleted here.
            pruneUnused(context);
            lease.close();
            finish(task, callback, error);
        }
    }

    /**
     * Posted to the main thread. current is cleared only if it still belongs to this task. The
     * probe hook is dropped, and the status, with null meaning success, is delivered unless the
     * task was cancelled.
     */
    private static void finish(Task task, Consumer<String> callback, String status) {
        MAIN.post(() -> {
            synchronized (ClassicVulkanDrivers.class) {
                if (current == task) {
                    current = null;
                }
            }
            synchronized (task) {
                task.stopProbe = null;
                task.finished = true;
                if (!task.cancelled) {
                    callback.accept(status);
                }
            }
        });
    }

    /**
     * Returns null when the client has no entry. A SelectionException passes through unchanged;
     * other failures, such as resolving the canonical path, get the re-import message.
     */
    public static Selection selection(Context context, File gamePath, boolean verifyPayload) {
        try {
            return selection(context, key(gamePath), verifyPayload);
        } catch (SelectionException invalid) {
            throw invalid;
        } catch (Exception unsafe) {
            throw new SelectionException(
                    "The selected driver needs to be imported and checked again, or reset to Automatic.");
        }
    }

    /**
     * Any JSON or field failure, including an IOException from the Selection constructor, becomes
     * the same user-facing SelectionException.
     */
    private static Selection selection(Context context, String client, boolean verifyPayload) {
        try {
            String text = prefs(context).getString(client, "");
            if (text.isEmpty()) {
                return null;
            }
            return new Selection(context, client, new JSONObject(text), verifyPayload);
        } catch (Exception error) {
            throw new SelectionException(
                    "The selected driver needs to be imported and checked again, or reset to Automatic.");
        }
    }

    /**
     * Uses the hardware profile when there is no entry; a stored entry that fails validation
     * throws instead of falling back.
     */
    public static WrathRTGraphicsProfile profile(Context context, File gamePath) {
        Selection selection = selection(context, gamePath, false);
        return selection == null ? WrathRTHardware.profile(context, gamePath) : selection.profile(context);
    }

    /**
     * Both extras absent means no custom driver and returns null. Exactly one present, a client
     * that is not 64 hex, or a client that does not equal the key of gamePath throws. The hash
     * must equal the currently stored packageHash, so an intent built before a later reselect or
     * reset is rejected.
     */
    public static Selection fromIntent(Context context, Intent intent, File gamePath) {
        String client = intent.getStringExtra("imito_custom_driver_client");
        String packageHash = intent.getStringExtra("imito_custom_driver_hash");
        if (client == null && packageHash == null) {
            return null;
        }
        if (client == null || !client.matches("[a-f0-9]{64}") || packageHash == null) {
            throw new SelectionException(
                    "The selected driver needs to be imported and checked again, or reset to Automatic.");
        }
        try {
            if (gamePath == null || !client.equals(key(gamePath))) {
                throw new IOException();
            }
        } catch (IOException invalid) {
            throw new SelectionException(
                    "The selected driver needs to be imported and checked again, or reset to Automatic.");
        }
        Selection selection = selection(context, client, false);
        if (selection == null || !packageHash.equals(selection.packageHash)) {
            throw new SelectionException(
                    "The selected driver needs to be imported and checked again, or reset to Automatic.");
        }
        return selection;
    }

    /**
     * Does not create the directory. It fails when the path is a symlink or its canonical parent
     * is not the canonical files directory.
     */
    static File root(Context context) throws IOException {
        File parent = new File(context.getFilesDir(), "imito-classic-vulkan");
        if (Files.isSymbolicLink(parent.toPath())
                || !parent.getCanonicalFile().getParentFile().equals(
                context.getFilesDir().getCanonicalFile())) {
            throw new IOException();
        }
        return parent;
    }

    /**
     * Applies the same rule to a name under parent, so a name like "../x", whose canonical parent
     * differs from parent, or a symlink, throws IOException.
     */
    static File child(File parent, String name) throws IOException {
        File child = new File(parent, name);
        if (Files.isSymbolicLink(child.toPath())
                || !child.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) {
            throw new IOException();
        }
        return child;
    }

    /**
     * Deletes only a directory named like a stage that resolves to its own entry under root and is
     * not a symlink. The reverse-sorted walk removes files before their directories; delete
     * failures are ignored.
     */
    static void cleanStage(Context context, File stage) {
        if (stage == null || !stage.getName().matches("stage-[a-f0-9]{32}")) {
            return;
        }
        try {
            if (!child(root(context), stage.getName()).getCanonicalFile().equals(stage.getCanonicalFile())
                    || Files.isSymbolicLink(stage.toPath())) {
                return;
            }
            try (Stream<Path> walk = Files.walk(stage.toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ignored) {
                    }
                });
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Gathers every stored packageHash first. If any entry is not a string or its hash is
     * malformed, it returns before deleting anything. Only 64-hex directories missing from that
     * set are removed, and stage directories are never matched.
     */
    private static void pruneUnused(Context context) {
        try {
            Set<String> active = new HashSet<>();
            Iterator<?> values = prefs(context).getAll().values().iterator();
            while (values.hasNext()) {
                Object value = values.next();
                if (!(value instanceof String)) {
                    return;
                }
                String packageHash = new JSONObject((String) value).getString("packageHash");
                if (!packageHash.matches("[a-f0-9]{64}")) {
                    return;
                }
                active.add(packageHash);
            }
            File parent = root(context);
            File[] children = parent.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.getName().matches("[a-f0-9]{64}")
                        && !active.contains(child.getName())) {
                    try (Stream<Path> walk =
                                 Files.walk(child(parent, child.getName()).toPath())) {
                        walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException ignored) {
                            }
                        });
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * All four fields are guarded by the task's own monitor, which commit and finish also take.
     */
    public static final class Task {
        private boolean cancelled;
        private boolean finished;
        private Runnable stopProbe;
        private Runnable stopInput;

        /**
         * Does nothing once the task is finished or already cancelled. The probe stop is posted to
         * the main thread; the input stop runs on the CANCEL pool.
         */
        public synchronized void cancel() {
            if (finished || cancelled) {
                return;
            }
            cancelled = true;
            if (stopProbe != null) {
                MAIN.post(stopProbe);
            }
            if (stopInput != null) {
                cancelInput(stopInput);
            }
        }

        synchronized boolean cancelled() {
            return cancelled;
        }

        /**
         * A stop registered after a cancel runs at once, so a cancel that races the registration
         * still stops the probe.
         */
        synchronized void probeStop(Runnable stop) {
            stopProbe = stop;
            if (cancelled && stop != null) {
                MAIN.post(stop);
            }
        }

        /**
         * The same rule applies to input; passing null clears the hook, as prepare does after
         * unpacking.
         */
        synchronized void inputStop(Runnable stop) {
            stopInput = stop;
            if (cancelled && stop != null) {
                cancelInput(stop);
            }
        }

        /**
         * Runtime exceptions from a stop are swallowed so one failing stop cannot break the CANCEL
         * pool worker.
         */
        private static void cancelInput(Runnable stop) {
            CANCEL.execute(() -> {
                try {
                    stop.run();
                } catch (RuntimeException ignored) {
                }
            });
        }
    }

    /**
     * A checked view of one stored entry; the constructor throws on any field that fails its
     * pattern or check.
     */
    public static final class Selection {
        public final String clientKey;
        public final File directory;
        public final File library;
        public final String packageHash;
        public final String libraryHash;
        public final String name;
        public final int api;
        public final int flags;
        public final long driver;

        Selection(Context context, String key, JSONObject object, boolean verifyPayload)
                throws Exception {
            clientKey = key;
            packageHash = object.getString("packageHash");
            libraryHash = object.getString("libraryHash");
            name = object.getString("name");
            // The stored validation must equal the current validationKey, so a change in
            // fingerprint, SDK level, ABI list or page size invalidates every entry.
            if (!packageHash.matches("[a-f0-9]{64}")
                    || !libraryHash.matches("[a-f0-9]{64}")
                    || !safeName(name)
                    || !validationKey(context).equals(object.getString("validation"))) {
                throw new IOException();
            }
            directory = child(root(context), packageHash);
            String libraryName = object.getString("library");
            // Accepts 1 to 160 characters from the allowed set, followed by ".so", so the name
            // cannot contain path separators.
            if (!libraryName.matches("[A-Za-z0-9_.+-]{1,160}\\.so")) {
                throw new IOException();
            }
            library = child(directory, libraryName);
            api = object.getInt("api");
            flags = object.getInt("flags");
            driver = object.getLong("driver");
            if (!WrathRTVulkanDriver.usableVortek(api, flags)) {
                throw new IOException();
            }
            // When requested, the package directory is verified again and compared with the stored
            // hashes, library name and name.
            if (verifyPayload) {
                ClassicVulkanPackage.Descriptor check = ClassicVulkanPackage.verify(directory,
                        Build.VERSION.SDK_INT, NativeRuntime.pageSize());
                if (!packageHash.equals(check.packageSha256)
                        || !libraryHash.equals(check.librarySha256)
                        || !libraryName.equals(check.libraryName)
                        || !name.equals(check.name)) {
                    throw new IOException();
                }
            }
        }

        /**
         * Builds capabilities from device facts, the memory budget and the stored api and flags. A
         * result needing legacy GLSL is rejected, and the driver identity is "import-" plus the
         * first 24 hex characters of libraryHash.
         */
        public WrathRTGraphicsProfile profile(Context context) {
            JSONObject hardware = WrathRTHardware.facts(context);
            long memoryBudget = WrathRTPerformanceProfile.memoryBudgetBytes(
                    hardware.optLong("ramBytes"), hardware.optBoolean("lowRamDevice"));
            WrathRTGraphicsProfile base = WrathRTGraphicsProfile.selectCapabilities(
                    Build.SUPPORTED_ABIS, hardware.optString("renderer"), memoryBudget,
                    api, flags, 0);
            if (base.legacyGlsl) {
                throw new SelectionException(
                        "The selected driver needs to be imported and checked again, or reset to Automatic.");
            }
            return base.withDriverIdentity("import-" + libraryHash.substring(0, 24));
        }

        /**
         * Writes the two extras that fromIntent reads back.
         */
        public void put(Intent intent) {
            intent.putExtra("imito_custom_driver_client", clientKey)
                    .putExtra("imito_custom_driver_hash", packageHash);
        }

        /**
         * Runs the same payload checks as the verifyPayload path for callers that built the
         * Selection without them.
         */
        public void verify() {
            try {
                ClassicVulkanPackage.Descriptor check = ClassicVulkanPackage.verify(directory,
                        Build.VERSION.SDK_INT, NativeRuntime.pageSize());
                if (!packageHash.equals(check.packageSha256)
                        || !libraryHash.equals(check.librarySha256)
                        || !library.getName().equals(check.libraryName)
                        || !name.equals(check.name)) {
                    throw new IOException();
                }
            } catch (Exception invalid) {
                throw new SelectionException(
                        "The selected driver needs to be imported and checked again, or reset to Automatic.");
            }
        }
    }

    /**
     * Unchecked, and its message is shown to the user as is.
     */
    public static final class SelectionException extends IllegalStateException {
        SelectionException(String message) {
            super(message);
        }
    }

    /**
     * Accepts 1 to 96 characters with no control or Unicode format characters.
     */
    static boolean safeName(String value) {
        if (value == null || value.isEmpty() || value.length() > 96) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))
                    || Character.getType(value.charAt(index)) == Character.FORMAT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two paths to the same folder give the same 64-hex key because the canonical path is hashed;
     * null throws IOException.
     */
    static String key(File file) throws IOException {
        if (file == null) {
            throw new IOException();
        }
        return hash(file.getCanonicalPath());
    }

    /**
     * Hashes the device fingerprint, SDK level, ABI list, page size and a fixed suffix; changing
     * the suffix invalidates every stored entry.
     */
    static String validationKey(Context context) {
        return hash(Build.FINGERPRINT + "|" + Build.VERSION.SDK_INT + "|"
                + String.join(",", Build.SUPPORTED_ABIS) + "|" + NativeRuntime.pageSize()
                + "|2.1-wrathrt9|custom-vulkan-probe-1");
    }

    /**
     * Gives 64 lowercase hex characters, two per byte; the & 0xff keeps negative bytes positive,
     * so byte -1 becomes "ff".
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Only an UNKNOWN client family is rejected, through a SelectionException that callers map to
     * their own messages.
     */
    private static void requireClassic(File gamePath) throws IOException {
        if (PublicClientValidator.clientFamily(new GameFolder(gamePath).getWowExe())
                == WowClientVersion.Family.UNKNOWN) {
            throw new SelectionException(
                    "Custom Vulkan drivers are available only for classic clients.");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("imito_classic_vulkan_drivers", Context.MODE_PRIVATE);
    }

    /**
     * Two descriptors count as the same package only when all four fields match.
     */
    private static boolean samePackage(ClassicVulkanPackage.Descriptor left,
            ClassicVulkanPackage.Descriptor right) {
        return left.packageSha256.equals(right.packageSha256)
                && left.librarySha256.equals(right.librarySha256)
                && left.libraryName.equals(right.libraryName)
                && left.name.equals(right.name);
    }

    /**
     * commit() writes synchronously. If it fails, the previous value is written back, or the key
     * is removed when there was none, and IOException is thrown; a null value removes the key.
     */
    private static void writeSelection(Context context, String key, String value) throws IOException {
        SharedPreferences preferences = prefs(context);
        String original = preferences.getString(key, null);
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        if (!editor.commit()) {
            SharedPreferences.Editor rollback = preferences.edit();
            if (original == null) {
                rollback.remove(key);
            } else {
                rollback.putString(key, original);
            }
            rollback.commit();
            throw new IOException();
        }
    }
}
