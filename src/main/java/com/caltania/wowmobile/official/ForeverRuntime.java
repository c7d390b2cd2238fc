/*
 * Prepares and runs a Wine-based Windows environment on Android for a launcher and the game it
 * starts. The constructor unpacks the bundled runtime, prefix and emulator archives only when
 * their recorded identities change, links native libraries and fonts into place, and fills one
 * environment map that every child process receives. start() prepares and launches the launcher,
 * then runs two daemon threads: one polls progress files every three seconds and turns them into
 * ProgressUpdate callbacks and automatic Play requests, the other waits for the launcher session
 * to end. Every process goes through exec(), which records it so stop() can end it. Flags such as
 * stopped, reloadingLauncher and gameVisible are shared between UI callers and both threads.
 */
package com.caltania.wowmobile.official;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.github.luben.zstd.ZstdInputStream;
import com.caltania.core.EnvVars;
import com.caltania.core.NativeRuntime;
import com.caltania.core.TarCompressorUtils;
import com.caltania.core.WineRegistryEditor;
import com.caltania.wowmobile.FramePacingPolicy;
import com.caltania.wowmobile.GameReportController;
import com.caltania.wowmobile.GameSessionRecord;
import com.caltania.wowmobile.GameStartupRecord;
import com.caltania.wowmobile.ImitoHardwareCompatibility;
import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.ImitoLanguageAssets;
import com.caltania.wowmobile.WrathRTHardware;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasSettings;
import com.caltania.wowmobile.dualdisplay.DualHudCanvasStore;
import com.caltania.wowmobile.dualdisplay.DualHudLaunch;
import com.caltania.xenvironment.RootFS;
import com.caltania.xserver.extensions.NativePresentTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForeverRuntime {
    /**
     * Root of the Wine tree, resolved under root from the manifest's "wine" entry; the constructor
     * accepts only one exact value, so this never points anywhere else.
     */
    private final File wineRoot;
    public final File prefix;
    public final File root;
    /**
     * The only environment child processes see: exec() clears the inherited environment and copies
     * just these entries, so any variable a child needs must be put here before the process
     * starts.
     */
    private final EnvVars env = new EnvVars();
    /**
     * Every process started through exec(); guarded by this object's monitor, because exec() and
     * stop() are synchronized and stop() copies and clears it under the lock.
     */
    private final List<Process> children = new ArrayList<>();
    /**
     * Distinct diagnostic categories seen in child output; filled by the output threads, so it is
     * a concurrent set, and at most 32 entries are kept and logged.
     */
    private final Set<String> nativeEvents = ConcurrentHashMap.newKeySet();
    private final ForeverGameExitWatch gameExitWatch =
            new ForeverGameExitWatch();
    private final Context context;
    private final boolean reduceWorkingSet;
    private final ForeverAccountAction accountAction;
    private final boolean ecoEnabled;
    /**
     * Frame limit used when Eco mode is on, derived from the nominal frame rate by
     * FramePacingPolicy.ecoLimit and later handed to the Eco settings.
     */
    private final int ecoFps;
    private final JSONObject measuredGraphics;
    private final String driverPath;
    private final long[] panvkR10;
    private final String panvkR10Identity;
    private final double ecoSceneScale;
    private final String ecoConfig;
    private final boolean externalInstallation;
    private final ForeverLauncherCodecs launcherCodecs;
    /**
     * Identifier returned when this launch was recorded; passed to every report and session-record
     * call so they all attach to the same launch.
     */
    private long reportGeneration;
    /**
     * Assigned only after the prefix exists; stop() checks for null before restoring it.
     */
    private ForeverEcoSettings ecoSettings;
    /**
     * Hand-off from the UI thread to the health thread: confirmAccount() stores a hash and each
     * poll takes it with getAndSet(""), so a confirmation is consumed once.
     */
    private final AtomicReference<String> accountConfirmation =
            new AtomicReference<>("");
    /**
     * Set when the user asks to pick another account; nothing in this class clears it, and while
     * it is set automatic Play is never dispatched.
     */
    private final AtomicBoolean manualAccountChoice = new AtomicBoolean();
    private DualHudCanvasSettings.Plan dualHudPlan;

    /**
     * Construction order matters: files are extracted first, then native libraries and fonts are
     * linked, and only then is the environment built, because it resolves canonical paths through
     * those links.
     */
    ForeverRuntime(Context context, boolean ecoEnabled, int nominalFps,
                   ForeverAccountAction accountAction,
                   JSONObject measuredGraphics, String driverPath,
                   long[] panvkR10, String panvkR10Identity)
            throws IOException {
        // Gives up before touching any files when the client reports a reason it cannot run.
        var unavailable = ForeverClient.unavailableReason(context);
        if (unavailable != null) throw new IOException(unavailable);
        this.context = context.getApplicationContext();
        reduceWorkingSet = ForeverMemoryPolicy.reduceWorkingSet(
                this.context);
        // A null action falls back to PLAY, so later comparisons never see null.
        this.accountAction = accountAction != null
                ? accountAction : ForeverAccountAction.PLAY;
        this.ecoEnabled = ecoEnabled;
        this.ecoFps = FramePacingPolicy.ecoLimit(nominalFps);
        this.measuredGraphics = measuredGraphics;
        this.driverPath = driverPath;
        this.panvkR10 = panvkR10;
        this.panvkR10Identity = panvkR10Identity;
        // optInt yields 0 for a missing key, so a measurement without Vulkan ids is still passed
        // through rather than failing.
        ecoSceneScale = ForeverGraphicsPolicy.ecoSceneScale(nominalFps,
                ForeverGraphicsPolicy.measuredXclipse(
                        measuredGraphics.optInt("vkVendor"),
                        measuredGraphics.optInt("vkDevice"),
                        measuredGraphics.optInt("vkDriver")));
        ecoConfig = ForeverGraphicsPolicy.ecoConfig(ecoEnabled, nominalFps);
        // beforeBootstrap runs before any archive is extracted and attach() runs after the prefix
        // is in place, so external storage handling brackets the extraction.
        ForeverExternalStorage.beforeBootstrap(this.context.getFilesDir());
        externalInstallation = ForeverExternalStorage.configured(
                this.context.getFilesDir());
        reportGeneration = GameReportController.recordForeverLaunch(
                this.context, ecoEnabled, nominalFps, panvkR10);
        root = RootFS.forever(context).getRootDir();
        prefix = new File(root, "home/xuser/.wine");
        launcherCodecs = new ForeverLauncherCodecs(prefix);
        byte[] manifestBytes;
        // The manifest is read with a 64 KiB cap; a larger asset throws instead of being loaded
        // whole.
        try (var manifest = context.getAssets()
                .open("wrathrt/forever/manifest.json")) {
            manifestBytes = readBounded(manifest, 64 * 1024);
        }
        JSONObject identity;
        try {
            identity = new JSONObject(new String(manifestBytes,
                    StandardCharsets.UTF_8));
            // A runtime built for a different memory page size is rejected before anything is
            // extracted.
            if (!ForeverRequirements.supportsPageSize(
                    identity.getLong("requiredPageBytes")))
                throw new IOException("Invalid Forever runtime manifest.");
            var runtimeWine = identity.getString("wine");
            // Only this one Wine directory is accepted, so the manifest cannot redirect wineRoot
            // to another path under root.
            if (!runtimeWine.equals("opt/proton-10.0-34-arm64ec"))
                throw new IOException("Unknown Forever runtime.");
            wineRoot = new File(root, runtimeWine);
        } catch (JSONException exception) {
            throw new IOException(
                    "Invalid Forever runtime manifest.", exception);
        }
        mkdir(root);
        var runtimeId = identity.optString("id");
        var runtimeIdentity = new File(root, ".runtime-id");
        // The runtime archive is extracted again whenever the identity file is missing or holds a
        // different id; the id is written only after a successful extraction, so an interrupted
        // extraction is repeated next time.
        if (!runtimeIdentity.isFile() || !runtimeId.equals(new String(
                Files.readAllBytes(runtimeIdentity.toPath()),
                StandardCharsets.UTF_8))) {
            if (!TarCompressorUtils.extract(
                    TarCompressorUtils.Type.ZSTD, context,
                    "wrathrt/forever/runtime.tzst", root))
                throw new IOException("Cannot prepare the Forever runtime.");
            atomicText(runtimeIdentity, runtimeId);
        }
        // The prefix archive is unpacked once; its marker is never rewritten afterwards, so later
        // runs keep whatever the user changed inside the prefix.
        var installedMarker = new File(prefix, ".imito-prefix-1");
        if (!installedMarker.isFile()) {
            // A launcher executable without the marker means user data of unknown origin, so
            // construction stops rather than extracting the prefix over it.
            if (new File(prefix,
                    "drive_c/Program Files (x86)/Battle.net/Battle.net.exe")
                    .isFile())
                throw new IOException(
                        "Existing Battle.net data requires recovery; it will not be overwritten.");
            if (!TarCompressorUtils.extract(
                    TarCompressorUtils.Type.ZSTD, context,
                    "wrathrt/forever/prefix.tzst", root))
                throw new IOException("Cannot prepare the Forever Windows environment.");
            atomicText(installedMarker, "1");
        }
        var fexIdentity = identity.optString("fexVersion");
        // Without a version there is nothing to compare against the marker, so the emulator cannot
        // be kept current and construction fails.
        if (fexIdentity.isEmpty())
            throw new IOException("Missing Forever emulator version.");
        var fexMarker = new File(prefix, ".imito-fex-version");
        // The else belongs to the inner if: the new version is written to the marker only when
        // extraction succeeded, so a failed update is retried on the next construction.
        if (!fexMarker.isFile() || !fexIdentity.equals(new String(
                Files.readAllBytes(fexMarker.toPath()),
                StandardCharsets.UTF_8)))
            if (!TarCompressorUtils.extract(
                    TarCompressorUtils.Type.ZSTD, context,
                    "wrathrt/forever/fex.tzst", root))
                throw new IOException("Cannot update the Forever emulator.");
            else atomicText(fexMarker, fexIdentity);
        NativeRuntime.refreshForever(context);
        // Both ntdll builds ship as native libraries of the app; they are checked with verifyPages
        // and then linked into the Wine tree by canonical path, so each link holds an absolute
        // target.
        var unixNtdll = new File(context.getApplicationInfo().nativeLibraryDir,
                "libwrathrt_rt_9f3e55a032b2a22fb025676b9c010ec97a454c84b8d955036d452699b3b0cd16.so");
        var windowsNtdll = new File(context.getApplicationInfo().nativeLibraryDir,
                "libwrathrt_rt_09adc21f8400fe3d2c46e227d1c423e0e06a91b338b5343beddc0da014df9cd8.so");
        NativeRuntime.verifyPages(unixNtdll);
        NativeRuntime.verifyPages(windowsNtdll);
        link(unixNtdll.getCanonicalPath(),
                new File(wineRoot, "lib/wine/aarch64-unix/ntdll.so"));
        link(windowsNtdll.getCanonicalPath(),
                new File(wineRoot, "lib/wine/aarch64-windows/ntdll.dll"));
        // The same Windows-side ntdll is also exposed inside system32 of the prefix.
        link(windowsNtdll.getCanonicalPath(),
                new File(prefix, "drive_c/windows/system32/ntdll.dll"));
        // The loader and server binaries come from the extracted runtime rather than the app's
        // library folder, and get the same page check.
        NativeRuntime.verifyPages(new File(wineRoot, "bin/wine"));
        NativeRuntime.verifyPages(new File(wineRoot, "bin/wineserver"));
        ForeverExternalStorage.attach(this.context.getFilesDir());
        // restore() runs before any launcher starts; start() and reloadLauncher() call prepare()
        // and mark the codecs suspended, so this undoes a state left over if a previous session
        // ended while suspended.
        launcherCodecs.restore();
        ecoSettings = new ForeverEcoSettings(new File(prefix,
                "drive_c/Program Files (x86)/World of Warcraft/_forever_"));
        ecoSettings.restore();
        // Each pair maps the unversioned library name to the versioned file that the runtime
        // archive provides.
        var nativeLibraries = new String[][] {
                {"libfreetype.so", "libfreetype.so.6"},
                {"libfontconfig.so", "libfontconfig.so.1"},
                {"libXrender.so", "libXrender.so.1"},
                {"libXrandr.so", "libXrandr.so.2"},
                {"libXcursor.so", "libXcursor.so.1"},
                {"libXi.so", "libXi.so.6"}
        };
        // The link target is the bare versioned name, so each symlink resolves within the same
        // usr/lib folder; any missing library aborts construction.
        for (var library : nativeLibraries)
            if (new File(root, "usr/lib/" + library[1]).isFile())
                link(library[1], new File(root, "usr/lib/" + library[0]));
            else throw new IOException(
                        "Missing native display dependency.");
        var windowsFonts = new File(prefix, "drive_c/windows/Fonts");
        mkdir(windowsFonts);
        // Wine's own TrueType fonts are linked into the Windows Fonts folder only where no file of
        // that name exists, so fonts already there are left alone; a null listing just skips this
        // step.
        var wineFonts = new File(wineRoot, "share/wine/fonts").listFiles();
        if (wineFonts != null) for (var font : wineFonts) {
            var target = new File(windowsFonts, font.getName());
            if (font.isFile() && font.getName().endsWith(".ttf")
                    && !target.exists())
                link(font.getPath(), target);
        }
        prepareLauncherFonts(windowsFonts);
        // These folders must exist before processes start, since the environment points TMPDIR,
        // caches and the prefix at them.
        for (var directory : new String[] {"tmp", "tmp/shm",
                "usr/var/cache", "home/xuser/.cache", "home/xuser/.config",
                "home/xuser/.wine/dosdevices", "home/xuser/.wine/drive_c"})
            mkdir(new File(root, directory));
        // Drive C maps to drive_c of the prefix and drive Z to the Android filesystem root, the
        // usual Wine drive layout.
        link(new File(prefix, "drive_c").getPath(),
                new File(prefix, "dosdevices/c:"));
        link("/", new File(prefix, "dosdevices/z:"));
        // Must follow the links above, because configureEnvironment resolves canonical paths
        // through the loader, ntdll and server links.
        configureEnvironment();
        var externalDirectory = context.getExternalFilesDir(null);
        // A leftover file in the app's external files folder is removed on every construction; a
        // null folder (no external storage) skips it.
        if (externalDirectory != null) Files.deleteIfExists(new File(
                externalDirectory, "forever-libcef.dll").toPath());
    }

    void bindPresentTrace(NativePresentTrace trace) {
        // Ties the present trace to this launch's report generation.
        GameSessionRecord.bindForeverPresent(reportGeneration, trace);
    }

    public void setDualHudPlan(DualHudCanvasSettings.Plan plan) {
        // Stored plan is applied the next time prepareGameSettings() runs; until set it is null.
        dualHudPlan = plan;
    }

    private volatile boolean gameVisible;
    /**
     * Becomes true the first time the game window is shown and never resets; it gates exit
     * watching and decides whether a non-zero launcher exit is reported as an error.
     */
    private volatile boolean gameWasVisible;
    /**
     * True while reloadLauncher() swaps the launcher; the health thread and the session waiter
     * both hold off while it is set.
     */
    private volatile boolean reloadingLauncher;
    private volatile boolean launcherCodecsSuspended;
    /**
     * Set under the lock by claimLauncherExit(); once true, reloadLauncher() refuses to run
     * because the session is already ending.
     */
    private boolean launcherExitClaimed;
    private volatile boolean stopped;
    /**
     * The launcher process currently watched; replaced on reload, and claimLauncherExit() compares
     * against it to ignore exits of replaced launchers.
     */
    private volatile Process activeLauncher;
    /**
     * Elapsed-realtime start of the current launcher; the health thread copies it at the start of
     * each poll, so a changed value shows that a reload happened meanwhile.
     */
    private volatile long launcherStarted;
    /**
     * Latest startup error classified from child output; when present it becomes the session's
     * termination message.
     */
    private volatile String startupError;
    /**
     * Result of the first prepareGameSettings() call in start(); reused on later refreshes so the
     * native Eco limit keeps the same on/off choice for the whole session.
     */
    private boolean nativeEcoLimitPrepared;
    /**
     * Temporary state file written by the PanVK guard layer; null when the guard is not
     * configured.
     */
    private File panvkGuardResult;
    private boolean panvkGuardResultSeen;

    public void setGameVisible(boolean visible) {
        gameVisible = visible;
        // Only the transition to visible is recorded; hiding the game leaves gameWasVisible true
        // and does not notify the exit watch.
        if (visible) {
            gameWasVisible = true;
            gameExitWatch.windowMapped();
        }
    }

    public void gameWindowUnmapped() {
        // An unmap before the game was ever shown, or after stop(), is ignored; otherwise the
        // watch gets the time so the health thread starts checking for a process exit.
        if (gameWasVisible && !stopped) {
            gameExitWatch.windowUnmapped(
                    SystemClock.elapsedRealtime());
        }
    }

    public void confirmAccount(String accountHash) {
        // A confirmation counts only in PLAY mode and only as exactly 64 lowercase hex characters;
        // an uppercase or shorter hash is silently dropped.
        if (accountAction == ForeverAccountAction.PLAY && accountHash != null
                && accountHash.matches("[0-9a-f]{64}")) {
            accountConfirmation.set(accountHash);
        }
    }

    public void chooseAnotherAccount() {
        // The flag is set before the pending confirmation is cleared, so a poll running between
        // the two steps already sees the manual choice.
        manualAccountChoice.set(true);
        accountConfirmation.set("");
    }

    /**
     * Picks the DNS server passed to the launcher environment: wildcard and multicast entries are
     * skipped, the first IPv4 address wins at once, and otherwise the first remaining IPv6 address
     * is used; for a list of a wildcard, an IPv6 server and an IPv4 server the IPv4 one is
     * returned, and an empty list gives null.
     */
    static String launcherDnsAddress(List<InetAddress> addresses) {
        String fallback = null;
        for (var address : addresses) {
            if (address.isAnyLocalAddress()
                    || address.isMulticastAddress()) continue;
            if (address instanceof Inet4Address)
                return address.getHostAddress();
            if (fallback == null) fallback = address.getHostAddress();
        }
        return fallback;
    }

    /**
     * Immutable snapshot handed to the progress consumer on each health poll.
     */
    public static final class ProgressUpdate {
        public final String text;
        public final boolean formReady;
        public final boolean stalled;
        public final boolean gameStarting;
        public final boolean showLauncherWindow;
        public final boolean loginPageStalled;
        public final boolean showLoginHelp;
        public final String accountHash;
        public final String accountLabel;

        /**
         * Short form used while the game is starting: no login help, no login problem and no
         * account offer.
         */
        ProgressUpdate(String text, boolean formReady, boolean stalled,
                       boolean gameStarting, boolean launcherIsVisible) {
            this(text, formReady, stalled, gameStarting,
                    launcherIsVisible, false, false, "", "");
        }

        ProgressUpdate(
                String text, boolean formReady, boolean stalled,
                boolean gameStarting, boolean launcherIsVisible,
                boolean loginRecoveryAvailable,
                boolean loginProblemVisible,
                String accountHash, String accountLabel) {
            this.text = text;
            this.formReady = formReady;
            this.stalled = stalled;
            this.gameStarting = gameStarting;
            // A visible login problem hides the launcher window even when the form is ready; for
            // example formReady true with loginProblemVisible true gives false.
            showLauncherWindow = !loginProblemVisible
                    && (formReady || stalled || launcherIsVisible);
            loginPageStalled = loginProblemVisible;
            showLoginHelp = loginRecoveryAvailable;
            this.accountHash = accountHash;
            this.accountLabel = accountLabel;
        }
    }

    /**
     * Writes only when the stored value differs, so unchanged keys leave the registry value
     * untouched.
     */
    private static void setRegistryString(
            WineRegistryEditor registry, String path, String name,
            String value) {
        if (!value.equals(registry.getStringValue(path, name)))
            registry.setStringValue(path, name, value);
    }

    /**
     * Links the bundled DejaVu fonts into the Windows font folder, registers
     * them and aliases common desktop families to them.
     */
    private void prepareLauncherFonts(File windowsFonts) throws IOException {
        // Pairs of registry font name and file name under the bundled DejaVu folder of the root
        // filesystem.
        var fonts = new String[][] {
                {"DejaVu Sans", "DejaVuSans.ttf"},
                {"DejaVu Sans Bold", "DejaVuSans-Bold.ttf"},
                {"DejaVu Serif", "DejaVuSerif.ttf"},
                {"DejaVu Serif Bold", "DejaVuSerif-Bold.ttf"},
                {"DejaVu Sans Mono", "DejaVuSansMono.ttf"},
                {"DejaVu Sans Mono Bold", "DejaVuSansMono-Bold.ttf"}};
        // The font table lives in system.reg; the try-with-resources closes the editor after all
        // six entries.
        try (var system = new WineRegistryEditor(
                new File(prefix, "system.reg"))) {
            for (var font : fonts) {
                var source = new File(
                        root, "usr/share/fonts/truetype/dejavu/" + font[1]);
                // Any missing bundled font aborts preparation; nothing in this method skips a
                // font.
                if (!source.isFile())
                    throw new IOException("A bundled launcher font is missing.");
                var target = new File(windowsFonts, font[1]);
                // An existing file of the same name is kept; the registry entry is still written
                // to point at that name.
                if (!target.exists()) link(source.getPath(), target);
                setRegistryString(system,
                        "Software\\Microsoft\\Windows NT\\CurrentVersion\\Fonts",
                        font[0] + " (TrueType)", font[1]);
            }
        }
        // Per-user replacements in user.reg make Wine render these common Windows families with
        // the bundled fonts.
        try (var user = new WineRegistryEditor(new File(prefix, "user.reg"))) {
            var path = "Software\\Wine\\Fonts\\Replacements";
            // All sans-serif families share one substitute, while serif and monospace families get
            // their own below.
            for (var family : new String[] {"Sans", "Arial",
                    "Microsoft Sans Serif", "Segoe UI", "Calibri"})
                setRegistryString(user, path, family, "DejaVu Sans");
            setRegistryString(user, path, "Times New Roman",
                    "DejaVu Serif");
            setRegistryString(user, path, "Courier New",
                    "DejaVu Sans Mono");
        }
    }

    private void configureEnvironment() throws IOException {
        var usr = new File(root, "usr");
        var lib = new File(usr, "lib");
        var tmp = new File(root, "tmp");
        var wineLoader = new File(wineRoot, "bin/wine").getPath();
        var ntdll = new File(wineRoot, "lib/wine/aarch64-unix/ntdll.so");
        var wineServer = new File(wineRoot, "bin/wineserver");
        // Path bridge library preloaded into every child; without it nothing can start, so its
        // absence fails construction.
        var pathBridge = new File(context.getApplicationInfo()
                .nativeLibraryDir, "libimito_winepaths.so");
        if (!pathBridge.isFile())
            throw new IOException("Missing Imito Wine path bridge.");
        // Base environment shared by all children; values given as File are stored by EnvVars, and
        // later put calls for the same name replace earlier ones.
        env
                .put("HOME", new File(root, "home/xuser"))
                .put("USER", "xuser")
                .put("WINEPREFIX", prefix)
                .put("WINEARCH", "win64")
                .put("DISPLAY", ":0")
                .put("TMPDIR", tmp)
                .put("PREFIX", usr)
                .put("WINELOADER", wineLoader)
                .put("WINESERVER", wineServer)
                .put("WINEDLLPATH", new File(wineRoot, "lib/wine"))
                .put("PATH", new File(wineRoot, "bin") + ":/system/bin")
                .put("LD_LIBRARY_PATH",
                        lib + ":" + new File(wineRoot, "lib/wine/aarch64-unix")
                                + ":/system/lib64")
                .put("LD_PRELOAD", pathBridge + ":"
                        + new File(lib, "libandroid-sysvshm.so") + ":"
                        + new File(lib,
                        "libwehavephones_fdsan.so"))
                .put("IMITO_WINE_LOADER_PHYSICAL",
                        new File(wineLoader).getCanonicalPath())
                .put("IMITO_WINE_LOADER_LOGICAL", wineLoader)
                .put("IMITO_WINE_NTDLL_PHYSICAL",
                        ntdll.getCanonicalPath())
                .put("IMITO_WINE_NTDLL_LOGICAL", ntdll)
                .put("IMITO_WINE_SERVER_PHYSICAL",
                        wineServer.getCanonicalPath())
                .put("IMITO_WINE_SERVER_LOGICAL", wineServer)
                .put("ANDROID_SYSVSHM_SERVER", new File(tmp, ".sysvshm/SM0"))
                .put("ANDROID_ALSA_SERVER", new File(tmp, ".sound/AS0"))
                .put("ANDROID_ASERVER_USE_SHM", "true")
                .put("ALSA_CONFIG_PATH", new File(usr, "share/alsa/alsa.conf")
                        + ":" + new File(usr,
                        "etc/alsa/conf.d/android_aserver.conf"))
                .put("ALSA_PLUGIN_DIR", new File(lib, "alsa-lib"))
                .put("OPENSSL_CONF", new File(usr, "etc/tls/openssl.cnf"))
                .put("SSL_CERT_FILE", new File(usr, "etc/tls/cert.pem"))
                .put("XDG_DATA_DIRS", new File(usr, "share"))
                .put("XDG_CONFIG_DIRS", new File(usr, "etc/xdg"))
                .put("WINEDEBUG", "-all,err+all")
                .put("WINEESYNC", "0")
                .put("WINE_FDSAN_LEVEL", "off")
                .put("WINE_SIMULATE_WRITECOPY", "1")
                .put("HODLL", "libwow64fex.dll")
                .put("FEX_MULTIBLOCK", "0")
                .put("FEX_TSOENABLED", "1")
                .put("FEX_VECTORTSOENABLED", "1")
                .put("FEX_MEMCPYSETTSOENABLED", "1")
                .put("FEX_HALFBARRIERTSOENABLED", "1")
                .put("FEX_X87REDUCEDPRECISION", "0")
                .put("FEX_DISABLEL2CACHE",
                        reduceWorkingSet ? "1" : "0")
                .put("WINE_DISABLE_FULLSCREEN_HACK", "1")
                .put("WINE_NEW_NDIS", "1")
                .put("WINEDLLOVERRIDES",
                        "d3d9,d3d11,dxgi,d3d10core=n;" +
                                "winemenubuilder.exe=;mscoree,mshtml=;winepulse.drv,winegstreamer=")
                .put("PROTON_AUDIO_CONVERT", "0")
                .put("PROTON_VIDEO_CONVERT", "0")
                .put("PROTON_DEMUX", "0")
                .put("WINE_GST_NO_GL", "1")
                .put("SteamGameId", "0")
                .put("MESA_SHADER_CACHE_DISABLE", "false")
                .put("MESA_SHADER_CACHE_DIR", new File(usr, "var/cache"))
                .put("DXVK_LOG_LEVEL", "error")
                .put("DXVK_LOG_PATH", "none")
                .put("DXVK_HUD", "0")
                .put("WRAPPER_LAYER_PATH", lib)
                .put("WRAPPER_CACHE_PATH", new File(usr, "var/cache"))
                .put("WRAPPER_RESOURCE_TYPE", "auto")
                .put("WRAPPER_EMULATE_BCN", "3")
                .put("WRAPPER_USE_BCN_CACHE", "0")
                .put("WRAPPER_DISABLE_PRESENT_WAIT", "0")
                .put("ENABLE_BCN_COMPUTE", "1")
                .put("BCN_COMPUTE_AUTO", "1");
        // Initial Vulkan-translation config from the Eco choice; start() replaces it once it knows
        // whether the native Eco limit was applied.
        env.put("DXVK_CONFIG", ForeverGraphicsPolicy.runtimeConfig(
                ecoConfig, reduceWorkingSet));
        boolean textureCompatibility;
        // Becomes true only for a custom driver that needs exact PanVK texture handling; it later
        // decides whether the compatibility layer is enabled.
        var guardExactPanvk = false;
        try {
            // Turnip settings depend on the measured renderer, the device maker and whether the
            // chosen driver is bundled; any TU_DEBUG or FD_DEV_FEATURES already in env is passed
            // along.
            var turnip = ImitoHardwareCompatibility.turnipEnvironment(
                    measuredGraphics.optString("renderer"), Build.MANUFACTURER,
                    ImitoHardwareCompatibility.bundledTurnip(driverPath),
                    env.has("TU_DEBUG") ? env.get("TU_DEBUG") : null,
                    env.has("FD_DEV_FEATURES") ? env.get("FD_DEV_FEATURES") : null);
            // Copies every returned variable into env, overwriting entries of the same name.
            for (var value : turnip.entrySet()) env.put(value.getKey(), value.getValue());
            // Vendor-based override that switches the wrapper's compute path for BCn textures back
            // off after the default set it on.
            if (ImitoHardwareCompatibility.disableWrapperBcnCompute(
                    measuredGraphics.optInt("vkVendor")))
                env.put("ENABLE_BCN_COMPUTE", "0");
            // Chooses between the app's texture-only library and the wrapper compatibility library
            // when the layer manifest is written below.
            textureCompatibility =
                    ForeverGraphicsPolicy.textureOnlyLayer(
                    measuredGraphics.optString("renderer"), driverPath == null,
                    measuredGraphics.optInt("vkVendor"),
                    measuredGraphics.optInt("vkDevice"),
                    measuredGraphics.optInt("vkDriver"),
                    measuredGraphics.optInt("vkFlags"));
            // Native BC texture copies are enabled only without a custom driver and only when the
            // policy accepts the measured ids.
            env.put("IMITO_FOREVER_NATIVE_BC_COPY",
                    driverPath == null && ForeverGraphicsPolicy
                            .nativeAdrenoTextureCopies(
                            measuredGraphics.optInt("vkVendor"),
                            measuredGraphics.optInt("vkDevice"),
                            measuredGraphics.optInt("vkDriver"),
                            measuredGraphics.optInt("vkFlags")) ? "1" : "0");
            // PanVK R10 data, or the policy's verdict on the measured ids, forces synchronous
            // presentation; alternativeDriver counts only when a custom driver is in use,
            // otherwise 0 is passed.
            if (panvkR10 != null
                    || ForeverGraphicsPolicy.synchronizeWrappedPresent(
                    measuredGraphics.optLong("vkVendor"),
                    measuredGraphics.optLong("vkDevice"),
                    measuredGraphics.optLong("vkDriver"),
                    driverPath == null ? 0 : measuredGraphics.optLong(
                            "alternativeDriver")))
                env.put("MESA_VK_WSI_DEBUG", "forcesync");
            // Everything in this branch applies only when a custom Vulkan driver path was given.
            if (driverPath != null) {
                guardExactPanvk = panvkR10 != null
                        || ForeverGraphicsPolicy.exactPanvkTextures(
                        measuredGraphics.optLong("vkVendor"),
                        measuredGraphics.optLong("vkDevice"),
                        measuredGraphics.optLong("vkDriver"),
                        measuredGraphics.optLong("alternativeDriver"));
                if (guardExactPanvk) {
                    // Exact PanVK mode replaces the wrapper's BCn emulation and compute path
                    // instead of running alongside them.
                    env.put("WRAPPER_EMULATE_BCN", "0")
                            .put("ENABLE_BCN_COMPUTE", "0")
                            .put("PANVK_BC_MODE", "exact")
                            .put("PANVK_BC_AFRC", "0");
                }
                var selectedDriver = new File(driverPath);
                // The driver path is split into its folder, with a trailing slash, and its file
                // name, plus the hooks folder in usr/lib.
                env.put("ADRENOTOOLS_DRIVER_PATH",
                                selectedDriver.getParent() + "/")
                        .put("ADRENOTOOLS_DRIVER_NAME",
                                selectedDriver.getName())
                        .put("ADRENOTOOLS_HOOKS_PATH", lib.getPath());
            }
        } catch (IllegalStateException exception) {
            // Policy failures are rethrown as IOException so callers of the constructor handle a
            // single exception type.
            throw new IOException(exception.getMessage(), exception);
        }
        var manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Reads DNS servers of the currently active network; with no manager, no active link or no
        // usable server, ANDROID_RESOLV_DNS is simply not set.
        var activeLink = manager != null
                ? manager.getLinkProperties(manager.getActiveNetwork()) : null;
        if (activeLink != null) {
            var activeDns = launcherDnsAddress(
                    activeLink.getDnsServers());
            if (activeDns != null) env.put("ANDROID_RESOLV_DNS", activeDns);
        }
        var fontConfig = new File(usr, "etc/fonts/imito.conf");
        // Fontconfig file rewritten every launch, listing the bundled fonts, the Windows Fonts
        // folder and system fonts, with its cache under the user's home.
        atomicText(fontConfig, "<?xml version=\"1.0\"?>"
                + "<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">"
                + "<fontconfig>"
                + "<dir>" + new File(usr, "share/fonts") + "</dir>"
                + "<dir>" + new File(prefix, "drive_c/windows/Fonts")
                + "</dir>"
                + "<dir>/system/fonts</dir>"
                + "<cachedir>" + new File(root,
                "home/xuser/.cache/fontconfig") + "</cachedir>"
                + "</fontconfig>");
        env.put("FONTCONFIG_PATH", fontConfig.getParent())
                .put("FONTCONFIG_FILE", fontConfig);
        try {
            // ICD manifest that makes the Vulkan loader use the wrapper library from usr/lib,
            // exposed through VK_ICD_FILENAMES.
            var icd = new File(usr, "share/vulkan/icd.d/imito-wrapper.json");
            atomicText(icd, new JSONObject()
                    .put("file_format_version", "1.0.0")
                    .put("ICD", new JSONObject()
                            .put("library_path", new File(lib,
                                    "libvulkan_wrapper.so").getPath())
                            .put("api_version", "1.3.0"))
                    .toString());
            env.put("VK_ICD_FILENAMES", icd)
                    .put("VK_LAYER_PATH", new File(usr, "share/vulkan/implicit_layer.d"));
            // The texture-only choice uses a library from the app's native folder, otherwise the
            // compatibility library from usr/lib; either must exist.
            var compatibility = textureCompatibility
                    ? new File(context.getApplicationInfo().nativeLibraryDir,
                            "libimito_forever_bcn.so")
                    : new File(lib, "libwehavephones_vulkan_compat.so");
            if (!compatibility.isFile())
                throw new IOException("Missing Forever texture compatibility library.");
            var layer = new JSONObject()
                    .put("name", "VK_LAYER_WEHAVEPHONES_vulkan_compat")
                    .put("type", "GLOBAL")
                    .put("library_path", compatibility.getPath())
                    .put("api_version", "1.3.0")
                    .put("implementation_version", "1")
                    .put("description", "Vulkan texture compatibility")
                    .put("functions", new JSONObject()
                            .put("vkGetInstanceProcAddr",
                                    "WeHavePhonesVulkanCompat_GetInstanceProcAddr")
                            .put("vkGetDeviceProcAddr",
                                    "WeHavePhonesVulkanCompat_GetDeviceProcAddr"))
                    .put("enable_environment",
                            new JSONObject().put("ENABLE_WEHAVEPHONES_VULKAN_COMPAT", "1"))
                    .put("disable_environment",
                            new JSONObject().put("DISABLE_WEHAVEPHONES_VULKAN_COMPAT", "1"));
            // The layer manifest is written on every run, so the environment variable below is
            // what decides whether it takes part.
            atomicText(
                    new File(usr, "share/vulkan/implicit_layer.d/imito-compat.json"),
                    new JSONObject().put("file_format_version", "1.0.0")
                            .put("layer", layer).toString());
            // The compatibility layer is only enabled for exact PanVK textures
            // or when the texture-only layer was selected.
            if (guardExactPanvk || textureCompatibility) {
                env.put("ENABLE_WEHAVEPHONES_VULKAN_COMPAT", "1");
            }
            if (panvkR10 != null) {
                // The guard layer and its result file are set up only when PanVK R10 data was
                // supplied.
                configurePanvkGuard(usr);
            }
            env.put("WRAPPER_NO_PATCH_OPCONSTCOMP", "1");
        } catch (JSONException exception) {
            throw new IOException("Cannot configure Forever graphics.",
                    exception);
        }
    }

    private void configurePanvkGuard(File usr)
            throws IOException, JSONException {
        // Implicit layer that the Vulkan loader enables only when ENABLE_IMITO_FOREVER_PANVK_GUARD
        // is set, which this method does below.
        var guardLibrary = new File(context.getApplicationInfo().nativeLibraryDir,
                "libimito_forever_panvk_guard.so");
        var layer = new JSONObject()
                .put("name", "VK_LAYER_IMITO_forever_panvk_guard")
                .put("type", "GLOBAL")
                .put("library_path", guardLibrary.getPath())
                .put("api_version", "1.3.0")
                .put("implementation_version", "1")
                .put("description", "Forever PanVK device guard")
                .put("functions", new JSONObject()
                        .put("vkGetInstanceProcAddr",
                                "ImitoPanvkGuard_GetInstanceProcAddr")
                        .put("vkGetDeviceProcAddr",
                                "ImitoPanvkGuard_GetDeviceProcAddr"))
                .put("enable_environment", new JSONObject()
                        .put("ENABLE_IMITO_FOREVER_PANVK_GUARD", "1"))
                .put("disable_environment", new JSONObject()
                        .put("DISABLE_IMITO_FOREVER_PANVK_GUARD", "1"));
        atomicText(new File(usr,
                        "share/vulkan/implicit_layer.d/imito-00-panvk-guard.json"),
                new JSONObject().put("file_format_version", "1.0.0")
                        .put("layer", layer).toString());
        // A fresh state file in root/tmp per runtime; the layer reports through it,
        // recordPanvkGuardResult() reads it and stop() deletes it.
        panvkGuardResult = File.createTempFile(
                ".panvk-guard-", ".state", new File(root, "tmp"));
        // The guard receives the driver path, its inode identity and the state file location
        // through the environment of every child.
        env.put("ENABLE_IMITO_FOREVER_PANVK_GUARD", "1")
                .put("IMITO_FOREVER_PANVK_R10_PATH", driverPath)
                .put("IMITO_FOREVER_PANVK_R10_INODE", panvkR10Identity)
                .put("IMITO_FOREVER_PANVK_R10_RESULT", panvkGuardResult);
    }

    /**
     * Reads the guard's two-character state: the first byte '1' means armed, the second '1' means
     * requested; a missing byte reads as -1 and counts as false. Synchronized because both the
     * health thread and stop() call it.
     */
    private synchronized void recordPanvkGuardResult() {
        if (panvkGuardResult == null || panvkGuardResultSeen) return;
        try (var input = new FileInputStream(panvkGuardResult)) {
            var armed = input.read() == '1';
            var requested = input.read() == '1';
            // The file is read again on later polls until either flag appears; for example an
            // empty file is read again, "11" marks it seen without confirming, and "10" confirms
            // R10 once.
            panvkGuardResultSeen = armed || requested;
            if (armed && !requested) {
                GameReportController.confirmForeverPanvkR10(
                        context, reportGeneration, panvkR10);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Prepares and starts Battle.net, then watches launcher progress and the
     * launcher session on background threads.
     */
    public void start(
            BooleanSupplier cancelled,
            Consumer<ProgressUpdate> progress,
            Consumer<String> terminated)
            throws IOException {
        // A session that is already stopped or cancelled starts nothing.
        if (stopped || cancelled.getAsBoolean()) return;
        var installedLauncher = ForeverInstallation.installedLauncher(prefix);
        // No installed launcher means the bundled installer is prepared; this also selects
        // disabled hardware acceleration and keeps the launcher window visible in progress
        // updates.
        var bundledDownload = installedLauncher == null;
        if (bundledDownload) {
            installedLauncher = prepareBundledLauncher(cancelled);
        }
        // Runs wineboot only when the initializing marker from a fresh bundle preparation is
        // present.
        initializePreparedLauncher(cancelled);
        if (stopped || cancelled.getAsBoolean()) return;
        // First settings pass with native config enabled; its result fixes nativeEcoLimitPrepared
        // for the session.
        nativeEcoLimitPrepared = prepareGameSettings(true);
        // Rewrites DXVK_CONFIG before any launcher process exists, so the launcher and the game it
        // starts inherit a config that matches whether the native Eco limit was applied.
        env.put("DXVK_CONFIG", ForeverGraphicsPolicy.runtimeConfig(
                ForeverGraphicsPolicy.ecoConfig(
                        ecoEnabled, ecoFps, nativeEcoLimitPrepared),
                reduceWorkingSet));
        prepareLauncherSettings(bundledDownload);
        // Per-application X11 driver defaults for the launcher executable, plus ALSA as the audio
        // driver, all written only if they differ.
        try (var registry = new WineRegistryEditor(new File(prefix, "user.reg"))) {
            var path = "Software\\Wine\\AppDefaults\\Battle.net.exe\\X11 Driver";
            setRegistryString(registry, path, "ClientSideGraphics", "N");
            setRegistryString(registry, path, "GrabPointer", "N");
            setRegistryString(registry, path, "Managed", "N");
            setRegistryString(registry, path, "UseTakeFocus", "N");
            setRegistryString(
                    registry, "Software\\Wine\\Drivers", "Audio", "alsa");
        }
        // Stamped before the launcher starts so the health thread's stall checks measure from this
        // moment.
        launcherStarted = SystemClock.elapsedRealtime();
        // Codecs are suspended while the launcher loads; the health thread restores them once the
        // game appears or the login form or signed-in state is seen.
        launcherCodecs.prepare();
        launcherCodecsSuspended = true;
        activeLauncher = startLauncherProcess(installedLauncher);
        // The progress window starts two seconds before launch so progress files written right
        // around startup are still counted.
        var observationStarted = System.currentTimeMillis() - 2000L;
        var accountChoice = new ForeverAccountChoice(prefix, accountAction);
        var launchRequest = new ForeverLaunchRequest(
                accountAction.automaticPlay());
        var healthThread = new Thread(() -> {
            var progressReader = new ForeverProgress.Reader(
                    prefix,
                    observationStarted);
            var downloadReader = new ForeverDownloadProgress.Reader(prefix);
            var startRxBytes = TrafficStats.getUidRxBytes(
                    android.os.Process.myUid());
            var startElapsed = SystemClock.elapsedRealtime();
            // Only an external installation needs its arm64 executable confirmed before Play can
            // be dispatched; otherwise this starts out true.
            var gameExecutableReady = !externalInstallation;
            String lastPhase = "";
            String lastDiagnostics = "";
            long lastGameDataBytes = -1;
            var wasReady = false;
            var lastReport = 0L;
            var loginRetryOffered = false;
            var manualPlayRecorded = false;
            var acceptedAccount = "";
            // Polls every three seconds until stop() or cancellation; each pass samples the game
            // state, the account choice, download progress and reporting.
            while (!stopped && !cancelled.getAsBoolean()) {
                try {
                    Thread.sleep(3_000L);
                    if (stopped || cancelled.getAsBoolean()) break;
                    recordPanvkGuardResult();
                    GameSessionRecord.sampleStartup();
                    var now = SystemClock.elapsedRealtime();
                    var launcherWaitStarted = launcherStarted;
                    // /proc is scanned only when an exit check is due or the game window is not
                    // visible; otherwise gameRunning stays null.
                    var exitCheck = gameExitWatch.needsCheck(now);
                    var gameRunning = exitCheck || !gameVisible
                            ? readGameProcess() : null;
                    // A confirmed game exit ends the session with no error message and ends this
                    // thread.
                    if (exitCheck && gameExitWatch.sample(now, gameRunning)) {
                        terminated.accept(null);
                        return;
                    }
                    // Once the game appears, remember the account it was started with.
                    if (!manualPlayRecorded && (gameVisible
                            || Boolean.TRUE.equals(gameRunning))) {
                        manualPlayRecorded = true;
                        var selectedAccount = progressReader
                                .poll(now, launcherWaitStarted)
                                .selectedAccountHash();
                        if (!launchRequest.dispatched()
                                || acceptedAccount.equals(selectedAccount))
                            accountChoice.rememberManualPlay(selectedAccount);
                    }
                    // While the game window is visible the loop only restores codecs and tells the
                    // request that the game was seen, skipping all progress work.
                    if (gameVisible) {
                        restoreLauncherCodecs();
                        launchRequest.gameSeen();
                        continue;
                    }
                    if (Boolean.TRUE.equals(gameRunning)) {
                        restoreLauncherCodecs();
                        launchRequest.gameSeen();
                        progress.accept(new ProgressUpdate("Starting WoW Forever...",
                                false, false, true, false));
                        continue;
                    }
                    var rxBytes = TrafficStats.getUidRxBytes(
                            android.os.Process.myUid());
                    // Receive rate over the last interval; for example 3,000,000 bytes over 3,000
                    // ms gives 1,000,000 bytes per second. TrafficStats returns a negative value
                    // when unsupported, which yields 0.
                    var receivedPerSecond = rxBytes >= 0 && startRxBytes >= 0
                            ? Math.max(0, rxBytes - startRxBytes) * 1000.0 /
                            Math.max(1, now - startElapsed) : 0.0;
                    var gameDataBytes = ForeverProgress.dataBytes(prefix);
                    var launcherProgress = progressReader.poll(now, launcherWaitStarted);
                    accountChoice.observe(launcherProgress, now);
                    if (manualAccountChoice.get()) launchRequest.requireManualPlay();
                    // The accepted account is dropped as soon as the launcher selects a different
                    // account.
                    if (!acceptedAccount.equals(launcherProgress.selectedAccountHash()))
                        acceptedAccount = "";
                    // A pending confirmation is consumed here; if the choice rejects it, the
                    // previous accepted account is kept instead.
                    var confirmedAccount = accountConfirmation.getAndSet("");
                    if (!accountChoice.accepts(confirmedAccount, now))
                        confirmedAccount = acceptedAccount;
                    acceptedAccount = confirmedAccount;
                    // Ready when the remembered account is selected, or when a non-empty confirmed
                    // hash equals the selected one.
                    var selectedAccountReady = accountChoice
                            .matches(launcherProgress.selectedAccountHash())
                            || !confirmedAccount.isEmpty()
                            && confirmedAccount.equals(
                            launcherProgress.selectedAccountHash());
                    launchRequest.setAccountReady(selectedAccountReady);
                    var download = downloadReader.poll(now);
                    if (download != null) {
                        // A paused download holds back automatic Play until the download is
                        // complete.
                        launchRequest.setDownloadPaused(download.paused
                                && !download.complete);
                    }
                    File playLauncher = null;
                    // Play is considered only when no reload is running and the request is ready;
                    // for an external installation the arm64 check repeats each poll until it
                    // passes.
                    if (!reloadingLauncher && launchRequest.readyForDispatch(
                            launcherProgress, now)) {
                        if (!gameExecutableReady)
                            gameExecutableReady = externalArm64Ready();
                        if (gameExecutableReady)
                            playLauncher = ForeverInstallation.installedLauncher(prefix);
                    }
                    if (playLauncher != null) {
                        var dispatchTarget = playLauncher;
                        // A failed dispatch is logged and the loop carries on; the request object
                        // tracks the failure for the status text.
                        try {
                            launchRequest.dispatch(launcherProgress, false, now,
                                    () -> dispatchPlay(dispatchTarget, cancelled));
                        } catch (IOException dispatchException) {
                            Log.w("ImitoForever", "automatic-play-dispatch-failed");
                        }
                    } else if (!reloadingLauncher
                            && (launcherProgress.loginForm || launcherProgress.signedIn)) {
                        try {
                            restoreLauncherCodecs();
                        } catch (IOException unavailable) {
                            Log.w("ImitoForever", "launcher-audio-restore-unavailable");
                        }
                    }
                    var agentProgress = ForeverAgentProgress.read(prefix);
                    // The fraction counts only once the download reports bytes remaining or
                    // completion; otherwise -1 hides the percentage. For example 0.375 gives " ·
                    // 37%".
                    var fraction = download != null
                            && (download.remaining != 0 || download.complete)
                            ? download.fraction : -1.0;
                    var percent = fraction < 0 ? "" : String.format(
                            Locale.ROOT, " · %d%%", (int) (fraction * 100.0));
                    if (download != null) receivedPerSecond = download.rate;
                    boolean downloadActive;
                    // With a download reader the rate and flags decide activity; without one,
                    // growth of the game data between polls does, and the first poll, where
                    // lastGameDataBytes is -1, never counts as active.
                    if (download != null)
                        downloadActive = download.rate > 0
                                && !download.complete && !download.paused;
                    else downloadActive = lastGameDataBytes >= 0
                            && gameDataBytes > lastGameDataBytes;
                    // The sign-in page counts as stalled only when no reload is running, no
                    // launcher restart happened since this poll began, and no download is active.
                    var loginPageStalled = !reloadingLauncher
                            && launcherWaitStarted == launcherStarted
                            && !downloadActive
                            && launcherProgress.loginPageStalled(
                                    now, launcherWaitStarted);
                    var retryOffered = !reloadingLauncher && (loginPageStalled
                            || ForeverLauncherWait.offerRetry(false,
                            launcherProgress.signedIn || launcherProgress.loginForm,
                            now - launcherWaitStarted));
                    // Starting means the request is waiting for the game and the launcher is in a
                    // state where Play can be requested.
                    var gameStarting = launchRequest.awaitingGame(now) &&
                            ForeverLaunchRequest.canRequest(launcherProgress);
                    // The status chain takes the first matching case, so a starting game outranks
                    // a stalled page, which outranks a failed update, and so on down to the
                    // generic loading text.
                    String status;
                    if (gameStarting)
                        status = "Starting WoW Forever...";
                    else if (loginPageStalled) status =
                            "Battle.net could not open the sign-in page. Tap Reload.";
                    else if (launcherProgress.failed)
                        status = "WoW Forever update needs attention" +
                                (launcherProgress.errorCode.isEmpty() ? ""
                                        : " (" + launcherProgress.errorCode + ")");
                    else if (launcherProgress.operation.equals("Repair"))
                        status = "WoW Forever · " + launcherProgress.operationLabel();
                    else if ((launcherProgress.operation.equals("Install") ||
                            launcherProgress.operation.equals("Update"))
                            && launcherProgress.stage.equals("Complete"))
                        status = "WoW Forever · Finishing installation...";
                    else if (download != null && download.paused)
                        status = "WoW Forever · Download paused" + percent;
                    else if (downloadActive) {
                        // For example signed in, percent " · 42%" and 2,500,000 bytes per second
                        // produce "Downloading WoW Forever · 42% · 2.5 MB/s".
                        status = String.format(Locale.ROOT, "%s%s · %.1f MB/s",
                                launcherProgress.signedIn ? "Downloading WoW Forever"
                                        : launcherProgress.loginForm
                                        ? "Sign in · Game download active"
                                        : "Battle.net loading · Download active",
                                percent, receivedPerSecond / 1E06);
                    } else if (launcherProgress.ready()
                            && (download != null && download.complete
                            || agentProgress != null && agentProgress.complete))
                        status = "WoW Forever · Installed";
                    else if (launcherProgress.loginForm)
                        status = "Sign in to Battle.net";
                    else if (launcherProgress.signedIn
                            && (launcherProgress.operation.equals("Install")
                            || launcherProgress.operation.equals("Update")
                            || launcherProgress.operation.equals("Repair")))
                        status = "WoW Forever · " +
                                launcherProgress.operationLabel() + percent;
                    else status = launcherProgress.signedIn
                                ? "Battle.net · Checking WoW Forever" : retryOffered
                                ? "Battle.net is taking longer than expected"
                                : "Loading Battle.net...";
                    // The action hint replaces the status only when the launcher is ready and no
                    // game is starting; && binds tighter than ||, so for PLAY this applies only
                    // while the remembered account is not selected.
                    if (accountAction == ForeverAccountAction.SWITCH_WOW_ACCOUNT
                            || accountAction == ForeverAccountAction.SIGN_OUT
                            || accountAction == ForeverAccountAction.PLAY
                            && !accountChoice.matches(launcherProgress.selectedAccountHash()))
                        if (launcherProgress.ready() && !gameStarting)
                            status = accountAction.readyHint();
                    var dispatchFailed = launchRequest.dispatchFailed();
                    var unanswered = launchRequest.unanswered(now);
                    // A failed or unanswered dispatch overrides every other status while Play is
                    // still requestable.
                    if ((dispatchFailed || unanswered)
                            && ForeverLaunchRequest.canRequest(launcherProgress))
                        status = "Could not start WoW Forever automatically. Try Play in Battle.net.";
                    // An account offer is made only in PLAY mode before any dispatch, with no
                    // manual choice pending, nothing starting and no dispatch failure.
                    var accountOffer = accountAction == ForeverAccountAction.PLAY
                            && !manualAccountChoice.get() && !gameStarting
                            && !launchRequest.dispatched() && !dispatchFailed
                            ? accountChoice.offer(now) : "";
                    // Launcher visibility covers the bundled installer, a loading page, or an
                    // unanswered Play outside a reload; login help is offered only while not
                    // signed in.
                    progress.accept(new ProgressUpdate(status,
                            launcherProgress.loginForm || launcherProgress.signedIn,
                            retryOffered, gameStarting,
                            bundledDownload || launcherProgress.loadingPage
                                    || unanswered && !reloadingLauncher,
                            !launcherProgress.signedIn
                                    && (launcherProgress.loginForm || retryOffered),
                            loginPageStalled, accountOffer,
                            accountOffer.isEmpty() ? "" : accountChoice.label()));
                    // Installation inspection runs once on each transition into the ready state;
                    // settings are refreshed there only if nothing was dispatched in this poll.
                    if (launcherProgress.ready() && !wasReady)
                        inspectCompletedInstallation(playLauncher == null);
                    wasReady = launcherProgress.ready();
                    // Phase label for reports, taken from the first matching condition in order of
                    // precedence.
                    var recoveryPhase = reloadingLauncher
                            ? "reloading" : unanswered
                            ? "play-unanswered" : dispatchFailed
                            ? "play-dispatch-failed" : launchRequest.dispatched()
                            ? "play-dispatched" : retryOffered ? "login-retry-available"
                            : ForeverLaunchRequest.canRequest(launcherProgress)
                            ? launcherProgress.mainWindowReady
                            ? "playable" : "waiting-for-main-window"
                            : "waiting";
                    // Report at most every 15 seconds unless the phase changed.
                    if (now - lastReport >= 15_000L
                            || !recoveryPhase.equals(lastPhase)) {
                        // Stays true once any report has seen a retry offer, so later diagnostics
                        // keep the login-recovery note.
                        loginRetryOffered |= retryOffered;
                        double agentFraction = agentProgress == null
                                ? -1.0 : agentProgress.fraction;
                        Log.w("ImitoForever", "progress="
                                + launcherProgress.summary()
                                + ",game-data-bytes=" + gameDataBytes
                                + ",rx-bytes-per-second=" + (long) receivedPerSecond
                                + ",agent-progress=" + agentFraction
                                + (agentProgress == null ? ""
                                : ",agent-total=" + agentProgress.totalBytes
                                + ",agent-remaining=" + agentProgress.remainingBytes
                                + ",agent-complete=" + agentProgress.complete
                                + ",agent-age-seconds=" + Math.max(0L,
                                (System.currentTimeMillis()
                                        - agentProgress.modified) / 1000L)));
                        var diagnostics = ForeverLauncherDiagnostics
                                .snapshot(prefix, observationStarted);
                        if (loginRetryOffered) diagnostics = ForeverLauncherDiagnostics
                                .withLoginRecovery(diagnostics);
                        ForeverReports.launcher(context, reportGeneration,
                                launcherProgress.loginForm ? "login"
                                        : launcherProgress.signedIn ? "signed_in"
                                        : "loading",
                                activeLauncher.isAlive(), true,
                                diagnostics, recoveryPhase);
                        // Diagnostics are logged only when they differ from the last logged
                        // snapshot, while the launcher report is sent every time.
                        if (!diagnostics.equals(lastDiagnostics))
                            Log.w("ImitoForever", diagnostics);
                        Log.w("ImitoForever", download == null
                                ? "live-progress=unavailable"
                                : download.summary());
                        lastDiagnostics = diagnostics;
                        lastReport = now;
                        lastPhase = recoveryPhase;
                    }
                    // Baselines move forward so the next rate covers only the next interval.
                    startRxBytes = rxBytes;
                    startElapsed = now;
                    lastGameDataBytes = gameDataBytes;
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (IOException exception) {
                    Log.w("ImitoForever", "launcher-health-unavailable");
                }
            }
        }, "ForeverHealth");
        healthThread.setDaemon(true);
        healthThread.start();
        // Waits for the launcher session, ignoring launchers replaced by a reload;
        // claimLauncherExit() decides which exit counts.
        var waiter = new Thread(() -> {
            int exitCode;
            try {
                exitCode = ForeverLauncherWait.await(
                        () -> activeLauncher,
                        () -> reloadingLauncher,
                        () -> stopped || cancelled.getAsBoolean(),
                        () -> exec(new File(wineRoot, "bin/wineserver"), "-w"),
                        this::claimLauncherExit);
            } catch (IOException exception) {
                Log.w("ImitoForever", "session_wait_failed");
                exitCode = -1;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            // After stop() or cancellation the session ends silently without a callback.
            if (stopped || cancelled.getAsBoolean()) return;
            GameStartupRecord.ended(context, exitCode, gameWasVisible);
            if (exitCode != 0)
                Log.w("ImitoForever", "launcher-exit=" + exitCode);
            // A classified startup error wins; otherwise a non-zero exit before the game was ever
            // shown becomes an error, and any other exit, such as code 1 after the game was
            // visible, reports null.
            terminated.accept(startupError != null ? startupError
                    : exitCode != 0 && !gameWasVisible
                    ? "The Forever runtime stopped (code " + exitCode + ")."
                    : null);
        }, "ForeverSession");
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Idempotent: the flag ensures restore() runs once per prepare(), whichever of the health
     * thread, dispatchPlay() or stop() gets there first.
     */
    private synchronized void restoreLauncherCodecs() throws IOException {
        if (!launcherCodecsSuspended) return;
        launcherCodecs.restore();
        launcherCodecsSuspended = false;
    }

    private boolean dispatchPlay(File launcher, BooleanSupplier cancelled)
            throws IOException {
        // Held under the lock so a dispatch cannot interleave with stop(), reloads claiming the
        // exit, or another exec().
        synchronized (this) {
            if (stopped || reloadingLauncher || cancelled.getAsBoolean()
                    || gameVisible || manualAccountChoice.get()) return false;
            var state = readGameProcess();
            // A running game blocks dispatch; an unverifiable state (null) still allows it but
            // skips the settings refresh below.
            if (Boolean.TRUE.equals(state)) return false;
            restoreLauncherCodecs();
            if (Boolean.FALSE.equals(state))
                prepareGameSettings(nativeEcoLimitPrepared);
            // Checked again after the settings were written, since the game or the user may have
            // acted meanwhile.
            if (cancelled.getAsBoolean() || gameVisible
                    || manualAccountChoice.get()
                    || Boolean.TRUE.equals(readGameProcess()))
                return false;
            // Asks the running launcher, through a second launcher invocation, to start the game;
            // true means the request was sent, not that the game started.
            exec(new File(wineRoot, "bin/wine"),
                    windowsPath(launcher), "--exec=launch WoWF");
            return true;
        }
    }

    private boolean externalArm64Ready() {
        try {
            // Errors count as not ready, so the health thread simply tries again on the next poll.
            var installation = ForeverInstallation.inspectExisting(
                    new File(prefix,
                            "drive_c/Program Files (x86)/World of Warcraft"));
            return installation.executable != null;
        } catch (IOException | SecurityException unavailable) {
            return false;
        }
    }

    private void inspectCompletedInstallation(boolean gameStopped) {
        var gameDirectory = new File(prefix,
                "drive_c/Program Files (x86)/World of Warcraft");
        // Regions are tried in order and the first successful inspection ends the method; if every
        // region fails, the failure is logged once.
        for (var region : new String[] {
                "eu", "us", "kr", "tw", "cn"}) try {
            ForeverInstallation.inspect(
                    gameDirectory, region);
            // gameIsRunning() treats an unverifiable process list as running, so settings are
            // refreshed only when no game is confirmed; a refresh failure is only logged.
            if (gameStopped && !gameIsRunning()) {
                try {
                    prepareGameSettings(nativeEcoLimitPrepared);
                } catch (IOException unavailable) {
                    Log.w("ImitoForever", "game-settings-refresh-unavailable");
                }
            }
            return;
        } catch (IOException ignored) {
        }
        Log.w("ImitoForever", "installation-recognition-failed");
    }

    /** Writes the generated Forever settings; returns whether the native Eco limit was applied. */
    private boolean prepareGameSettings(boolean enableNativeConfig)
            throws IOException {
        var gameDirectory = new File(prefix,
                "drive_c/Program Files (x86)/World of Warcraft/_forever_");
        // Without a game executable nothing is written and the native Eco limit counts as not
        // applied.
        var windowsExecutable = ForeverInstallation.findExecutable(gameDirectory);
        if (windowsExecutable == null || !windowsExecutable.isFile())
            return false;
        // An external installation must hold an arm64 executable; any other build is left
        // untouched and false is returned.
        if (externalInstallation) {
            try {
                ForeverInstallation.validateArm64Executable(windowsExecutable);
            } catch (IOException obsolete) {
                return false;
            }
        }
        new DualHudCanvasStore(gameDirectory).restore();
        ForeverTouchInstaller.install(context.getAssets(), gameDirectory);
        var displayPolicy = WrathRTHardware.display(context);
        var displayAddon = new File(gameDirectory,
                "Interface/AddOns/WoWImito/Display.lua").getCanonicalFile();
        // Canonical paths are compared so a symlink inside the game folder cannot redirect
        // generated files elsewhere; such a path throws instead of writing.
        if (!displayAddon.toPath().startsWith(
                gameDirectory.getCanonicalFile().toPath()))
            throw new IOException("Forever display settings point outside the game folder.");
        // The generated display addon combines the display policy, dual-display and language
        // settings under the WoWImito.Display table.
        ForeverGeneratedText.write(displayAddon,
                displayPolicy.lua("WoWImito.Display", 480)
                        + DualDisplayController.addonConfig(
                        context, "WoWImito.Display")
                        + ImitoLanguage.addonConfig(
                        context, "WoWImito.Display"));
        ImitoLanguageAssets.configure(context, gameDirectory,
                "WoWImito");
        var ecoAddon = new File(displayAddon.getParentFile(),
                "EcoSession.lua").getCanonicalFile();
        if (!ecoAddon.toPath().startsWith(
                gameDirectory.getCanonicalFile().toPath()))
            throw new IOException("Unsafe Forever Eco addon path.");
        var config = new File(gameDirectory, "WTF/Config.wtf").getCanonicalFile();
        if (!config.toPath().startsWith(gameDirectory.getCanonicalFile().toPath()))
            throw new IOException("Forever settings point outside the game folder.");
        String previousConfig;
        // The existing config is read with a 1 MiB cap; a missing file is treated as empty.
        if (config.isFile()) try (var input = new FileInputStream(config)) {
            previousConfig = new String(
                    readBounded(input, 1024 * 1024), StandardCharsets.UTF_8);
        } else previousConfig = "";
        var defaultsStore = context.getSharedPreferences(
                "forever_graphics_defaults", Context.MODE_PRIVATE);
        var configured = ForeverGameSettings.configure(
                previousConfig, displayPolicy, isMemoryConstrained());
        // Lowest defaults apply on an empty config or whenever the preference flag has not yet
        // been recorded on this device.
        var needsLowestDefaults = previousConfig.isEmpty()
                || !defaultsStore.getBoolean("lowest_defaults_v1", false);
        var updatedConfig = ForeverGameSettings.lowestDefaults(
                configured, needsLowestDefaults);
        // The config is written only when it changed, through a temporary file moved into place.
        if (!updatedConfig.equals(previousConfig)) {
            mkdir(config.getParentFile());
            atomicText(config, updatedConfig);
        }
        if (needsLowestDefaults) {
            // commit() is synchronous, so the flag is stored before the method goes on.
            defaultsStore.edit()
                    .putBoolean("lowest_defaults_v1", true)
                    .commit();
        }
        ForeverGeneratedText.write(ecoAddon,
                "WoWImitoForever.EcoEnabled = " + ecoEnabled
                        + "\nWoWImitoForever.EcoSceneScale = " + ecoSceneScale
                        + "\nWoWImitoForever.LowestDefaultsPrepared = true\n");
        // The native limit counts as applied only when Eco is on and the Eco settings report that
        // they applied it.
        var limitedNativeEco = ecoEnabled && ecoSettings.apply(
                ecoSceneScale, ecoFps, enableNativeConfig);
        // Applied on every pass; the plan may still be null if setDualHudPlan() was never called.
        DualHudLaunch.apply(gameDirectory, dualHudPlan);
        return limitedNativeEco;
    }

    private void prepareLauncherSettings(boolean bnetHardwareAccelerationDisabled) {
        try {
            var usersDirectory = new File(prefix, "drive_c/users")
                    .getCanonicalFile();
            // Only directories are considered and at most 16 of them, in the order listFiles
            // returns.
            var users = usersDirectory.listFiles(File::isDirectory);
            if (users == null) return;
            for (var index = 0; index < Math.min(users.length, 16); ++index) {
                try {
                    var settings = new File(
                            users[index],
                            "AppData/Roaming/Battle.net/Battle.net.config")
                            .getCanonicalFile();
                    // A config whose canonical path leaves the users folder is skipped.
                    if (!settings.toPath().startsWith(
                            usersDirectory.toPath())) continue;
                    String previous;
                    if (settings.isFile()) try (var input = new FileInputStream(settings)) {
                        previous = new String(
                                readBounded(input, 1024 * 1024),
                                StandardCharsets.UTF_8);
                    } else if ("xuser".equals(users[index].getName())
                            && !settings.exists()) {
                        previous = "{}";
                    } else continue;
                    var updated = ForeverBattleNetSettings.configure(
                            previous, bnetHardwareAccelerationDisabled);
                    if (!updated.equals(previous)) {
                        mkdir(settings.getParentFile());
                        atomicText(settings, updated);
                    }
                } catch (JSONException | IOException ignored) {
                    Log.w("ImitoForever", "launcher-settings-left-unchanged");
                }
            }
        } catch (IOException ignored) {
            Log.w("ImitoForever", "launcher-settings-unavailable");
        }
    }

    private synchronized boolean claimLauncherExit(Process waitedProcess) {
        // Only the current launcher's exit, outside a reload and before stop(), ends the session;
        // after a successful claim no further reload is started.
        if (stopped || reloadingLauncher || waitedProcess != activeLauncher)
            return false;
        launcherExitClaimed = true;
        return true;
    }

    public void reloadLauncher() throws IOException {
        // The lock guards only the flag change; the slow work below runs unlocked while
        // reloadingLauncher keeps the health thread and session waiter from acting.
        synchronized (this) {
            if (stopped || reloadingLauncher || launcherExitClaimed) return;
            reloadingLauncher = true;
        }
        try {
            if (gameIsRunning()) throw new IOException(
                    "Close WoW Forever before reloading Battle.net.");
            var relaunchTarget = ForeverInstallation.installedLauncher(prefix);
            var needsInstaller = relaunchTarget == null;
            // Kills the installer when no launcher is installed yet, otherwise the launcher
            // itself.
            var taskkill = exec(new File(wineRoot, "bin/wine"),
                    "C:\\windows\\system32\\taskkill.exe", "/F",
                    "/IM", needsInstaller ? "Battle.net-Setup.exe"
                            : "Battle.net.exe");
            // Waits up to 15 seconds for the launcher to close, with a 3 second step; otherwise
            // the reload is abandoned and the running launcher is left as is.
            if (!ForeverLauncherWait.stopForReload(taskkill, null,
                    15_000L, 3_000L))
                throw new IOException("Battle.net did not close in time. The download has been left running.");
            if (stopped) return;
            // An installer may have finished installing the launcher before it was killed, so the
            // installed launcher is looked up again before falling back to the bundle.
            if (needsInstaller) {
                relaunchTarget = ForeverInstallation.installedLauncher(prefix);
                if (relaunchTarget == null) {
                    relaunchTarget = prepareBundledLauncher(() -> stopped);
                }
            }
            initializePreparedLauncher(() -> stopped);
            launcherStarted = SystemClock.elapsedRealtime();
            prepareLauncherSettings(needsInstaller);
            launcherCodecs.prepare();
            launcherCodecsSuspended = true;
            activeLauncher = startLauncherProcess(relaunchTarget);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Battle.net reload interrupted.");
        } finally {
            reloadingLauncher = false;
        }
    }

    private File prepareBundledLauncher(BooleanSupplier cancelled)
            throws IOException {
        var installed = ForeverInstallation.installedLauncher(prefix);
        if (installed != null) return installed;
        // Partial launcher files from an earlier attempt mean a Wine session may still hold them,
        // so the server is stopped before the bundle is laid down.
        var launcherExists = new File(prefix, "drive_c/Battle.net-Setup.exe").exists()
                || new File(prefix, "drive_c/Program Files (x86)/Battle.net").exists()
                || new File(prefix, "drive_c/Program Files/Battle.net").exists()
                || new File(prefix,
                "drive_c/ProgramData/Battle.net/Agent").exists();
        if (launcherExists) {
            if (gameIsRunning())
                throw new IOException("Close WoW Forever before reloading Battle.net.");
            try {
                stopPreparedServer(cancelled);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Battle.net reload interrupted.");
            }
        }
        // Marker written before preparation so initializePreparedLauncher() runs wineboot even if
        // this process is interrupted partway.
        atomicText(new File(prefix, ".imito-bnet-initializing-1"), "1");
        // launcher.zip is stored zstd-compressed and decompressed while read; every other resource
        // is opened from the assets folder as is.
        return ForeverLauncherBundle.prepare(prefix, resource -> {
            if (resource.equals("launcher.zip"))
                return new ZstdInputStream(
                        context.getAssets().open(
                                "wrathrt/forever/battlenet/launcher.zip.zst"));
            return context.getAssets()
                    .open("wrathrt/forever/battlenet/" + resource);
        }, () -> stopped || cancelled.getAsBoolean());
    }

    private void initializePreparedLauncher(BooleanSupplier cancelled)
            throws IOException {
        var marker = new File(prefix, ".imito-bnet-initializing-1");
        // Without the marker the prefix is already initialized and nothing runs.
        if (!marker.isFile()) return;
        if (stopped || cancelled.getAsBoolean())
            throw new IOException("Battle.net preparation cancelled.");
        try {
            // wineboot gets up to 90 seconds and must exit with code 0, then the server is shut
            // down and fonts are registered again.
            var init = exec(new File(wineRoot, "bin/wine"), "wineboot.exe", "--init");
            waitPreparedProcess(init, 90, cancelled, true, "wineboot");
            stopPreparedServer(cancelled);
            prepareLauncherFonts(new File(prefix, "drive_c/windows/Fonts"));
            // The marker is removed only after every step succeeded, so any failure repeats the
            // whole initialization next time.
            Files.delete(marker.toPath());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Battle.net preparation interrupted.");
        }
    }

    private void stopPreparedServer(BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // A kill request whose exit code is ignored, followed by a wait for the server to exit
        // that must succeed within 15 seconds.
        var stop = exec(new File(wineRoot, "bin/wineserver"), "-k");
        waitPreparedProcess(stop, 10, cancelled, false, "wineserver-stop");
        waitPreparedProcess(exec(new File(wineRoot, "bin/wineserver"), "-w"),
                15, cancelled, true, "wineserver-wait");
    }

    private void waitPreparedProcess(Process preparation, int timeoutSeconds,
                                     BooleanSupplier cancelled,
                                     boolean requireSuccess, String operation)
            throws IOException, InterruptedException {
        try {
            // Polls once per second, so timeoutSeconds is roughly the total wait; cancellation is
            // checked before each poll and throws.
            for (var attempt = 0; attempt < timeoutSeconds; ++attempt) {
                if (stopped || cancelled.getAsBoolean())
                    throw new IOException("Battle.net preparation cancelled.");
                if (preparation.waitFor(1, TimeUnit.SECONDS)) {
                    // The throw and the return share one line: a failed exit throws when success
                    // is required, otherwise the method returns.
                    if (requireSuccess && preparation.exitValue() != 0)
                        throw new IOException("Battle.net environment initialization failed."); return;
                }
            }
        } finally {
            // Any process still running when the loop ends, by timeout or exception, is killed.
            if (preparation.isAlive()) preparation.destroyForcibly();
        }
        // Reaching this point means a timeout; it is reported with the launcher state before the
        // error is thrown.
        var timeoutCode = "initialization-timeout=" + operation;
        Log.w("ImitoForever", timeoutCode);
        var active = activeLauncher;
        ForeverReports.launcher(context, reportGeneration, "setup",
                active != null && active.isAlive(),
                ForeverInstallation.installedLauncher(prefix) != null,
                "launcher-logs=none,events=" + timeoutCode);
        throw new IOException("Battle.net environment initialization timed out. Please try again.");
    }

    /** Limits launcher renderer processes when the working set should be reduced. */
    private void addLauncherMemoryOptions(List<String> arguments) {
        // Caps launcher renderer processes at two when the memory policy asks for a reduced
        // working set.
        if (reduceWorkingSet) arguments.add("--renderer-process-limit=2");
    }

    private Process startLauncherProcess(File installedLauncher)
            throws IOException {
        // The launcher path is turned into a C: path, so it must lie inside drive_c or windowsPath
        // throws; --game is appended last, after the memory option.
        var arguments = new ArrayList<String>(Arrays.asList(
                windowsPath(installedLauncher), "--disable-gpu",
                "--enable-features=NetworkServiceInProcess2",
                "--runonstartup=false"));
        addLauncherMemoryOptions(arguments);
        arguments.add("--game=wowf");
        return exec(new File(wineRoot, "bin/wine"),
                arguments.toArray(new String[0]));
    }

    private boolean isMemoryConstrained() {
        var manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Without the service the device is treated as not constrained.
        if (manager == null) return false;
        var memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return ForeverRequirements.preferLowerResolution(
                memory.totalMem);
    }

    private boolean gameIsRunning() {
        // An unverifiable state counts as running, so callers that close or rewrite things avoid
        // doing so when /proc cannot be checked.
        return !Boolean.FALSE.equals(readGameProcess());
    }

    /** TRUE if a game process runs, FALSE if none does, null if this cannot be verified. */
    private Boolean readGameProcess() {
        File[] processes;
        try {
            // Only numeric /proc entries are processes; an unreadable listing returns null.
            processes = new File("/proc").listFiles(
                    file -> file.getName().matches("[0-9]+"));
        } catch (SecurityException ignored) {
            return null;
        }
        if (processes == null) return null;
        var unverified = false;
        for (var process : processes) try {
            // Processes of other users are skipped by comparing the owner uid of the /proc entry.
            if (Os.stat(process.getPath()).st_uid
                    != android.os.Process.myUid()) continue;
            try (var input = new FileInputStream(
                    new File(process, "cmdline"))) {
                var data = new StringBuilder();
                // Reads the first command-line argument, stopping at its NUL byte or at 1024
                // characters.
                for (var index = 0; index < 1024; ++index) {
                    var value = input.read();
                    if (value <= 0) break;
                    data.append((char) value);
                }
                // Backslashes become slashes and case is folded before the base name is taken; for
                // example a Windows path ending in "\Wow.exe" yields "wow.exe".
                var command = data.toString().replace('\\', '/')
                        .toLowerCase(Locale.ROOT);
                var executable = command.substring(
                        command.lastIndexOf('/') + 1);
                if (executable.equals("wow.exe") ||
                        executable.equals("wow-arm64.exe") ||
                        executable.equals("wowclassic.exe")) return true;
            }
        } catch (IOException unreadable) {
            if (process.exists()) unverified = true;
        } catch (SecurityException unreadable) {
            unverified = true;
        } catch (ErrnoException ignored) {
        }
        // null means some own process could not be read; FALSE only when every own process was
        // read and none matched.
        return unverified ? null : Boolean.FALSE;
    }

    private synchronized Process exec(File executable, String... arguments)
            throws IOException {
        // No process starts after stop(), which relies on this to keep children from growing once
        // it has copied the list.
        if (stopped) throw new IOException("Session stopped.");
        var command = new ArrayList<String>();
        command.add(executable.getPath());
        Collections.addAll(command, arguments);
        var builder = new ProcessBuilder(command)
                .directory(root)
                .redirectErrorStream(true);
        // Clears the app's environment so children see only env; stderr is merged into stdout so
        // one drain thread reads both.
        builder.environment().clear();
        for (var name : env) builder.environment().put(name, env.get(name));
        var process = builder.start();
        children.add(process);
        // Each child's output is read continuously so a full pipe never blocks it.
        drain(process);
        return process;
    }

    private void drain(final Process process) {
        var output = new Thread(() -> {
            try (var input = process.getInputStream()) {
                ForeverOutputLines.read(input, line -> {
                    // Output lines are forwarded to reports only before stop(); category and error
                    // classification continue afterwards.
                    if (!stopped) ForeverReports.accept(context,
                            reportGeneration, line);
                    var nativeEvent = ForeverLauncherDiagnostics
                            .nativeCategory(line);
                    if (nativeEvent != null && nativeEvents.size() < 32
                            && nativeEvents.add(nativeEvent))
                        Log.w("ImitoForever", nativeEvent);
                    var error = ForeverStartupError.classify(line);
                    // Only a new, different classification replaces startupError, so repeated
                    // lines log the error once.
                    if (error != null && !error.equals(startupError)) {
                        startupError = error;
                        Log.w("ImitoForever", error);
                    }
                });
            } catch (IOException ignored) {
            }
        }, "ForeverOutput");
        output.setDaemon(true);
        output.start();
    }

    public void stop() {
        ArrayList<Process> running;
        synchronized (this) {
            // Repeated calls return at once; everything below runs with the lock held so no
            // dispatch or exec() interleaves.
            if (stopped) return;
            ForeverReports.finish(context, reportGeneration);
            try {
                restoreLauncherCodecs();
            } catch (IOException unavailable) {
                Log.w("ImitoForever", "launcher-audio-restore-unavailable");
            }
            try {
                if (gameIsRunning()) {
                    // The game is asked to close and given up to 30 seconds, checked every 250 ms,
                    // before the server is killed.
                    var taskkill = exec(
                            new File(wineRoot, "bin/wine"),
                            "C:\\windows\\system32\\taskkill.exe", "/IM",
                            "Wow.exe", "/IM", "WowClassic.exe", "/IM",
                            "Wow-arm64.exe");
                    if (!taskkill.waitFor(5, TimeUnit.SECONDS))
                        taskkill.destroyForcibly();
                    var gameStopDeadline = SystemClock.elapsedRealtime() + 30_000L;
                    while (gameIsRunning() && SystemClock.elapsedRealtime() < gameStopDeadline)
                        Thread.sleep(250L);
                    gameIsRunning();
                }
            } catch (IOException unavailable) {
                Log.w("ImitoForever", "game-close-unavailable");
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // The Wine server is killed with up to 8 seconds to comply; failures here are ignored.
            try {
                var stop = exec(new File(wineRoot, "bin/wineserver"), "-k");
                if (!stop.waitFor(8, TimeUnit.SECONDS)) stop.destroyForcibly();
            } catch (IOException ignored) {
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // Set only after the cleanup commands ran, because exec() refuses to start anything
            // once stopped is true.
            stopped = true;
            // The list is copied under the lock and the processes are destroyed outside it.
            running = new ArrayList<>(children);
            children.clear();
        }
        for (var process : running)
            if (process.isAlive()) process.destroyForcibly();
        // Reads the guard state one last time before its file is deleted.
        recordPanvkGuardResult();
        if (panvkGuardResult != null) try {
            Files.deleteIfExists(panvkGuardResult.toPath());
        } catch (IOException ignored) {
        }
        try {
            if (ecoSettings != null) ecoSettings.restore();
        } catch (IOException unavailable) {
            // The next runtime restores these settings again when it is created.
            Log.w("ImitoForever", "eco-settings-restore-pending");
        }
    }

    /**
     * Converts a path inside drive_c to a C: path; for example drive_c/Program Files/x/y.exe
     * becomes "C:\Program Files\x\y.exe", and anything outside throws IllegalArgumentException.
     */
    private String windowsPath(File path) {
        var drive = new File(prefix, "drive_c").toPath()
                .toAbsolutePath().normalize();
        var target = path.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(drive))
            throw new IllegalArgumentException(
                    "Launcher must be in the private Windows drive.");
        return "C:\\" + drive.relativize(target).toString()
                .replace('/', '\\');
    }

    /**
     * Reads the whole stream but throws once the total would exceed maximum; a stream of exactly
     * maximum bytes is still accepted.
     */
    private static byte[] readBounded(InputStream input, int maximum)
            throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[4096];
        while (true) {
            var count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            if (output.size() + count > maximum) break;
            output.write(buffer, 0, count);
        }
        throw new IOException("Runtime metadata too large.");
    }

    private static void mkdir(File directory) throws IOException {
        // An existing directory is accepted; a failed creation throws.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create Forever directory.");
    }

    static void atomicText(File target, String content)
            throws IOException {
        mkdir(target.getParentFile());
        // The temporary file sits in the target's folder so the move stays on one filesystem and
        // can be atomic; readers see either the old or the new content.
        var temporary = File.createTempFile(".imito-", ".tmp",
                target.getParentFile());
        try {
            Files.write(temporary.toPath(),
                    content.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary name no longer exists; after a failure the
            // leftover is removed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static void link(String target, File name) throws IOException {
        // A symlink already pointing at the same target is left as is, so repeated runs are
        // no-ops.
        if (Files.isSymbolicLink(name.toPath()) &&
                target.equals(Files.readSymbolicLink(name.toPath()).toString()))
            return;
        // A real file or folder in place of the link is never replaced; only symlinks, including
        // dangling ones, are deleted and recreated.
        if (name.exists() && !Files.isSymbolicLink(name.toPath()))
            throw new IOException("Existing Forever drive mapping requires review.");
        try {
            Files.deleteIfExists(name.toPath());
            Os.symlink(target, name.getPath());
        } catch (ErrnoException exception) {
            throw new IOException("Cannot prepare Forever drive.", exception);
        }
    }
}
