/*
 * Builds a diagnostics report as a JSON object from device, runtime, Vulkan driver, controller,
 * battery and game-install facts, then passes it through GameReportDiagnosticsFilter. capture
 * covers a classic game folder and captureForever covers a forever install root. Both fill one
 * shared JSONObject through collect, which sets a readFailed flag on recoverable read errors. The
 * entry points turn that flag, or any thrown exception, into captureStatus "partial". Folder facts
 * such as module hashes, Config.wtf cvars, the executable hash and addon states are gathered only
 * when a GameFolder is given; a forever root is scanned by collectForeverFiles instead.
 */
package com.caltania.wowmobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.InputDevice;

import androidx.preference.PreferenceManager;

import com.caltania.core.NativeRuntime;
import com.caltania.wowmobile.touch.WowGamepadController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class GameReportDiagnostics {
    /**
     * Public alias of the filter's cvar list, so Config.wtf parsing here and filtering read the
     * same array.
     */
    public static final String[] CVARS = GameReportDiagnosticsFilter.CVARS;
    private static final String[] ADDONS = GameReportDiagnosticsFilter.ADDONS;

    public static JSONObject filter(JSONObject payload) throws Exception {
        return GameReportDiagnosticsFilter.filter(payload);
    }

    /**
     * Runs collect in classic mode and filters the result. classicDriverSource and
     * classicStartupRetry are then copied from the raw result onto the filtered object, so
     * whenever collect set them they are returned, whatever the filter keeps.
     */
    public static JSONObject capture(Context context, GameFolder folder, String gameMode) throws Exception {
        JSONObject result = new JSONObject().put("context", gameMode);
        try {
            collect(context, folder, null, result);
            result.put("captureStatus", result.optBoolean("readFailed") ? "partial" : "complete");
        } catch (Exception e) {
            result.put("captureStatus", "partial");
        }
        JSONObject filtered = filter(result);
        if (result.has("classicDriverSource")) {
            filtered.put("classicDriverSource", result.getString("classicDriverSource"));
        }
        if (result.has("classicStartupRetry")) {
            filtered.put("classicStartupRetry", result.getInt("classicStartupRetry"));
        }
        return filtered;
    }

    /**
     * Forever mode passes no GameFolder, so collect stops before the classic folder checks and
     * does not re-add classic-only keys.
     */
    public static JSONObject captureForever(Context context, File root, String gameMode) throws Exception {
        JSONObject result = new JSONObject().put("context", gameMode);
        try {
            collect(context, null, root, result);
            result.put("captureStatus", result.optBoolean("readFailed") ? "partial" : "complete");
        } catch (Exception e) {
            result.put("captureStatus", "partial");
        }
        return filter(result);
    }

    /**
     * Mode is chosen by foreverRoot: non-null means forever, otherwise folder drives the classic
     * checks. Errors that only lose one fact set readFailed and go on; other exceptions leave
     * collect at once and end the capture.
     */
    private static void collect(Context context, GameFolder folder, File foreverRoot, JSONObject result)
            throws Exception {
        JSONObject facts = WrathRTHardware.facts(context);
        // Copies only keys the hardware facts actually hold, so a missing probe value is absent
        // rather than null.
        for (String key : new String[]{"cpuCount", "performanceCores", "vkApi", "vkDriver",
                "vkVendor", "vkDevice", "vkFlags"}) {
            if (facts.has(key)) result.put(key, facts.opt(key));
        }
        JSONObject probes = WrathRTHardware.probeObservations(context);
        for (String key : new String[]{"systemProbeState", "alternativeProbeState",
                "alternativeCandidate", "systemProbeStartFailure", "systemProbeBindFailure",
                "alternativeProbeStartFailure", "alternativeProbeBindFailure"}) {
            if (probes.has(key)) result.put(key, probes.opt(key));
        }
        // Renames the alternative driver facts, for example alternativeApi becomes
        // alternativeVkApi.
        for (String key : new String[]{"Api", "Driver", "Flags"}) {
            if (facts.has("alternative" + key)) {
                result.put("alternativeVk" + key, facts.opt("alternative" + key));
            }
        }
        int gl4esLevel = WrathRTHardware.graphicsFallbackLevel(context, folder == null ? null : folder.root);
        result.put("graphicsFallbackLevel", gl4esLevel);
        String[] abis = Build.SUPPORTED_ABIS;
        // The first supported ABI is the device's preferred one; an empty list reports "unknown".
        result.put("abi", abis.length == 0 ? "unknown" : abis[0]);
        result.put("soc", GameReportDelivery.field(Build.SOC_MODEL));
        result.put("apkVersionCode", 202);
        result.put("osBuild", GameReportDelivery.field(Build.ID));
        result.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        result.put("pageBytes", NativeRuntime.pageSize());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memory);
        // Integer division by 1,048,576 truncates to whole MiB, for example 5,905,580,032 bytes
        // gives 5632.
        result.put("ramMiB", memory.totalMem / 1_048_576L)
                .put("availableRamMiB", memory.availMem / 1_048_576L)
                .put("lowRam", activityManager.isLowRamDevice());
        ClassicVulkanDrivers.Selection driver = null;
        // An imported driver is only looked up in classic mode with a folder; a SelectionException
        // leaves driver null and marks the capture partial.
        if (foreverRoot == null && folder != null) {
            try {
                driver = ClassicVulkanDrivers.selection(context, folder.root, false);
            } catch (ClassicVulkanDrivers.SelectionException ignored) {
                result.put("readFailed", true);
            }
        }
        // Forever mode always reports fex; classic mode uses fex only when no imported driver was
        // selected and the hardware settings ask for it.
        boolean useFex = foreverRoot != null || (driver == null && WrathRTHardware.useFex(context));
        result.put("runtime", useFex ? "fex" : "box64");
        // In classic mode a custom driver means a non-null Vulkan path: the FEX path under fex, or
        // the selected path when the fallback level is below 4, else none. Box64 at level 4
        // therefore reports false.
        boolean custom = foreverRoot != null ? WrathRTHardware.usesAlternativeForForever(context)
                : (useFex ? WrathRTHardware.fexVulkanPath(context) : gl4esLevel < 4
                ? WrathRTHardware.selectedVulkanPath(context) : null) != null;
        // optLong gives 0 when the chosen fact is missing, so selected values are always numeric.
        result.put("customDriver", custom)
                .put("selectedVkApi", facts.optLong(custom ? "alternativeApi" : "vkApi"))
                .put("selectedVkDriver", facts.optLong(custom ? "alternativeDriver" : "vkDriver"))
                .put("selectedVkFlags", facts.optLong(custom ? "alternativeFlags" : "vkFlags"));
        if (custom) result.put("selectedDriverSha256", facts.optString("alternativeHash"));
        // An imported driver overrides the values above with its own and always counts as custom.
        if (driver != null) {
            result.put("customDriver", true)
                    .put("selectedVkApi", driver.api)
                    .put("selectedVkDriver", driver.driver)
                    .put("selectedVkFlags", driver.flags)
                    .put("selectedDriverSha256", driver.libraryHash);
        }
        // Priority is imported, then bundled, then system; it is left out when any read so far
        // failed.
        if (foreverRoot == null && !result.optBoolean("readFailed")) {
            result.put("classicDriverSource", driver != null ? "imported" :
                    custom ? "bundled" : "system");
        }
        // A startup retry level applies only to box64 without an imported driver; level 0 is
        // omitted.
        if (foreverRoot == null && !useFex && driver == null && folder != null &&
                !result.optBoolean("readFailed")) {
            int retryLevel = WrathRTHardware.classicStartupFallbackLevel(context, folder.root);
            if (retryLevel != 0) result.put("classicStartupRetry", retryLevel);
        }
        // Classic fex only: read the bundled manifest into memory.
        if (useFex && foreverRoot == null) {
            try {
                // The IOException is caught below as a read failure, but a malformed manifest
                // throws JSONException, which ends collect.
                JSONObject manifest = FexRuntime.manifest(context);
                result.put("runtimeBundleSha256", manifest.optString("id"));
                result.put("runtimeVersion", manifest.optString("fex"))
                        .put("wineVersion", manifest.optString("proton"));
            } catch (IOException e) {
                result.put("readFailed", true);
            }
        }
        // Box64 has no manifest, so fixed version strings are reported.
        if (!useFex) {
            result.put("runtimeVersion", "0.4.5-d96343f-imito4".replace("-wrathrt", "-imito"))
                    .put("wineVersion", "10.10");
        }
        if (foreverRoot != null) {
            // These defaults are written first so they remain when the forever manifest cannot be
            // read; a manifest fexVersion replaces them.
            result.put("runtimeVersion", "FEX-2601-116-g1268a39")
                    .put("wineVersion", "proton-10.0-34-arm64ec");
            try (InputStream input = context.getAssets().open("wrathrt/forever/manifest.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                for (int count; (count = input.read(data)) != -1; ) {
                    // Same bounded read as above, with a 64 KiB cap.
                    if (buffer.size() + count > 65_536) throw new IOException("Manifest size");
                    buffer.write(data, 0, count);
                }
                JSONObject manifest = new JSONObject(buffer.toString("UTF-8"));
                result.put("runtimeVersion", manifest.optString(
                        "fexVersion", "FEX-2601-116-g1268a39"))
                        .put("runtimeBundleSha256", manifest.optString("wineArchiveSha256"));
            } catch (IOException e) {
                result.put("readFailed", true);
            }
            // May throw when the config path leaves the root, which ends collect and makes the
            // capture partial.
            collectForeverFiles(foreverRoot, result);
        } else {
            // Compiler and cache tuning are reported only outside forever mode.
            result.put("compilerThreads", WrathRTHardware.compilerThreads(context))
                    .put("cacheMiB", WrathRTHardware.performance(context).cacheMb)
                    .put("videoMemoryMiB", WrathRTHardware.performance(context).videoMemoryMb);
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        boolean eco = EcoModeSettings.enabled(preferences, foreverRoot != null);
        // With a classic folder the provisioner's prepared limit is used even when eco mode is
        // off; otherwise it is the eco selection, or 0 when eco is off.
        int fps = foreverRoot == null && folder != null ? new Provisioner(context, folder).preparedFrameLimit()
                : eco ? EcoModeSettings.selected(preferences, foreverRoot != null) : 0;
        result.put("eco", eco).put("fpsLimit", fps);
        // Reported as enabled when the preference was never set.
        result.put("controllerEnabled", preferences.getBoolean(
                "wow_controller_enabled", true));
        int controllers = 0;
        // Every matching device is counted, but vendor, product and sources come only from the
        // first one found.
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (!WowGamepadController.isController(device)) continue;
            if (++controllers == 1) {
                result.put("controllerVendor", device.getVendorId())
                        .put("controllerProduct", device.getProductId())
                        .put("controllerSources", device.getSources());
            }
        }
        result.put("controllerCount", controllers);

        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Long math avoids overflow and truncates; level 45 of scale 50 gives 90. Missing
            // extras leave the key out.
            if (level >= 0 && scale > 0) result.put("batteryPercent", level * 100L / scale);
            // The value is in tenths of a degree Celsius, -1 when absent.
            result.put("batteryTenthsC", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            result.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        result.put("thermalStatus", ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .getCurrentThermalStatus());

        // Everything below needs a game folder, so forever captures end here.
        if (folder == null) return;
        // Each module reports a SHA-256 hex digest, "absent", or "unavailable".
        String[] modules = {"Extensions.dll", "rebuffed.dll", "EpochConnection.dll", "d3d9.dll", "MMgr64.exe"};
        for (String module : modules) {
            File file = PublicClientValidator.child(folder.root, module);
            String state = "absent";
            try {
                // Only regular, non-symlink files of at most 128 MiB are hashed. A directory,
                // symlink or oversized file that exists is reported unavailable without marking a
                // read failure.
                if (file.isFile() && !Files.isSymbolicLink(file.toPath()) && file.length() <= 128L * 1024L * 1024L) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(file)) {
                        byte[] buffer = new byte[65_536];
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            digest.update(buffer, 0, count);
                        }
                    }
                    StringBuilder hex = new StringBuilder();
                    // Masking with 0xff stops sign extension, so byte -1 prints as "ff".
                    for (byte data : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", data & 0xff));
                    state = hex.toString();
                } else if (file.exists()) {
                    state = "unavailable";
                }
            } catch (IOException e) {
                state = "unavailable";
                result.put("readFailed", true);
            }
            result.put("module." + module, state);
        }
        result.put("freeStorageMiB", folder.root.getUsableSpace() / 1_048_576L);

        String config;
        try {
            // readSmall gives an empty string for missing, oversized or symlinked files, which
            // yields no cvars; only a real read error marks the capture partial.
            config = readSmall(folder.getConfigWtf(), 256L * 1024L);
        } catch (IOException e) {
            config = "";
            result.put("readFailed", true);
        }
        // Matches lines such as SET name "value" in any case, one per line. The value cannot hold
        // quotes or line breaks. Names are stored under their CVARS spelling, and a later line
        // overwrites an earlier one.
        Matcher values = Pattern.compile("(?im)^SET\\s+(\\w+)\\s+\"([^\"\\r\\n]*)\"").matcher(config);
        while (values.find()) {
            for (String key : CVARS) {
                if (key.equalsIgnoreCase(values.group(1))) {
                    result.put("cvar." + key, values.group(2));
                }
            }
        }
        File exe = folder.getLaunchExe(WrathRTRealmSettings.selected(context));
        // Unlike the module loop, a read error here is not caught, so it ends collect before the
        // addon fields.
        if (exe.isFile() && exe.length() <= 128L * 1024L * 1024L) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(exe)) {
                byte[] buffer = new byte[65_536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte data : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", data & 0xff));
            result.put("executableSha256", hex.toString());
        }
        Map<String, Set<String>> addonStates = new HashMap<>();
        File wtf = new File(folder.root, "WTF");
        if (wtf.isDirectory()) {
            // Counts AddOns.txt files read. The walk stops after 128 of them or 4,096 visited
            // paths, at depth 6.
            int[] visited = {0};
            try (Stream<Path> paths = Files.walk(wtf.toPath(), 6)) {
                for (Iterator<Path> it = paths.limit(4_096).iterator(); it.hasNext() && visited[0] < 128; ) {
                    Path addonsFile = it.next();
                    // Only files named AddOns.txt in any case are read, and symlinks are skipped.
                    if (!addonsFile.getFileName().toString().equalsIgnoreCase("AddOns.txt") ||
                            Files.isSymbolicLink(addonsFile)) continue;
                    visited[0]++;
                    String addonsText;
                    try {
                        addonsText = readSmall(addonsFile.toFile(), 64L * 1024L);
                    } catch (IOException e) {
                        result.put("readFailed", true);
                        continue;
                    }
                    // For each addon the first "Name: enabled" or "Name: disabled" line in the
                    // file counts. States from every realm and character file are pooled in one
                    // set.
                    for (String addon : ADDONS) {
                        Matcher match = Pattern.compile("(?im)^" + Pattern.quote(addon) + ":\\s*(enabled|disabled)\\s*$")
                                .matcher(addonsText);
                        if (match.find()) addonStates.computeIfAbsent(addon, ignored -> new HashSet<>())
                                .add(match.group(1).toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        for (String addon : ADDONS) {
            Set<String> states = addonStates.get(addon);
            boolean present = new File(folder.root, "Interface/AddOns/" + addon).isDirectory();
            // Absent without an AddOns directory, default when no file mentions it, mixed when
            // both states were seen, otherwise the single state.
            result.put("addon." + addon, !present ? "absent" : states == null ? "default" :
                    states.size() > 1 ? "mixed" : states.iterator().next());
        }
        // Legacy clients report whatever was recorded for ImitoLegacy, or absent, under WoWImito;
        // the ImitoLegacy key is always removed after.
        if (GameClientIdentity.legacy(GameClientIdentity.detect(folder.root))) {
            result.put("addon.WoWImito", result.optString("addon.ImitoLegacy", "absent"));
        }
        result.remove("addon.ImitoLegacy");
    }

    private static void collectForeverFiles(File root, JSONObject result) throws Exception {
        // Climbs to the nearest existing ancestor so free space is reported even before the root
        // exists.
        for (File current = root; current != null; current = current.getParentFile()) {
            if (current.exists()) {
                result.put("freeStorageMiB", current.getUsableSpace() / 1_048_576L);
                break;
            }
        }
        File config = new File(root, "WTF/Config.wtf");
        // Canonical paths resolve symlinks, so a WTF link that points outside the root is refused
        // with an IOException.
        if (!config.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
            throw new IOException("Unsafe config path");
        }
        String text = readSmall(config, 256L * 1024L);
        Matcher values = Pattern.compile("(?im)^SET\\s+(\\w+)\\s+\"([^\"\\r\\n]*)\"").matcher(text);
        while (values.find()) {
            for (String key : CVARS) {
                if (key.equalsIgnoreCase(values.group(1))) {
                    // Only in forever mode is gxApi lowercased, so "D3D11" is stored as "d3d11".
                    result.put("cvar." + key, key.equals("gxApi") ? values.group(2).toLowerCase(Locale.ROOT)
                            : values.group(2));
                }
            }
        }
        // These two are stored under other keys: vsync becomes cvar.gxVSync and
        // gxWindowedResolution becomes cvar.gxResolution.
        Matcher extra = Pattern.compile("(?im)^SET\\s+(gxWindowedResolution|vsync)\\s+\"([^\"\\r\\n]*)\"").matcher(text);
        while (extra.find()) {
            result.put(extra.group(1).equalsIgnoreCase("vsync") ? "cvar.gxVSync" : "cvar.gxResolution",
                    extra.group(2));
        }
        // Forever mode reports only whether the addon directory exists, never its enabled state.
        for (String addon : new String[]{"WoWImito", "ImitoTouchUI", "ConsolePort"}) {
            result.put("addon." + addon, new File(root, "Interface/AddOns/" + addon).isDirectory() ? "default" : "absent");
        }
    }

    private static String readSmall(File file, long limit) throws IOException {
        // Callers cannot tell a missing, oversized or symlinked file from an empty one; only the
        // read itself can throw.
        if (!file.isFile() || file.length() > limit || Files.isSymbolicLink(file.toPath())) return "";
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
