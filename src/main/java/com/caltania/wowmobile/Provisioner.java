/*
 * Prepares a game client folder on the device for touch play: it installs bundled addons from the
 * app's assets, writes the generated Display.lua files, and edits Config.wtf and the realmlist
 * file. provision() is the entry point and branches into one of three paths by client family.
 * Every path records what it did in a JSON marker held in memory and saved to the game folder's
 * marker file. Each file write first checks that the path stays inside the game root, skips
 * unchanged content, and replaces the file through a synced temporary file and an atomic rename.
 * Failures never throw to the caller; they set lastError and return false.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caltania.core.FileUtils;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.touch.WowGamepadController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs the touch addons into the client folder and patches WTF/Config.wtf and the
 * realmlist; the preparation state is kept in the game folder's marker file.
 */
public class Provisioner {
    /**
     * Used for assets, cache and files directories, package info and the user's launcher settings.
     */
    private final Context context;
    private final GameFolder gameFolder;
    private final String realm;
    /**
     * In-memory copy of the marker file's JSON; methods change it first and persist it through
     * saveMarker.
     */
    private JSONObject marker;
    /**
     * Message from the most recent failure; provision() clears it at the start, other public
     * methods leave earlier values in place.
     */
    private String lastError;
    private Consumer<String> progress;
    public void setProgress(Consumer<String> progress) { this.progress = progress; }
    /**
     * Copies the listener to a local before the null check so the check and the call use the same
     * reference.
     */
    private void stage(String text) { Consumer<String> p = progress; if (p != null) p.accept(text); }

    public Provisioner(Context context, GameFolder gameFolder) {
        // Uses the realm currently selected in the app's realm settings.
        this(context, gameFolder, WrathRTRealmSettings.selected(context));
    }

    public Provisioner(Context context, GameFolder gameFolder, String realm) {
        this.context = context;
        this.gameFolder = gameFolder;
        this.realm = WrathRTRealm.normalize(realm);
        // Starts empty so a missing, unreadable or malformed marker file acts as a fresh install
        // rather than an error.
        this.marker = new JSONObject();
        File markerFile = gameFolder.getMarkerFile();
        if (markerFile.isFile()) {
            try {
                this.marker = new JSONObject(readText(markerFile));
            } catch (JSONException | IllegalStateException ignored) {
            }
        }
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Always returns false so callers can write `return fail(...)` in one step.
     */
    private boolean fail(String error) {
        lastError = error;
        return false;
    }

    private static String readText(File file) {
        byte[] data = FileUtils.read(file);
        // A null read becomes an exception so callers catch one exception type instead of checking
        // for null.
        if (data == null) throw new IllegalStateException("Client file is not readable.");
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Persists the marker with the same temp-write, fsync and atomic-rename sequence as
     * writeAtomic, but uses a fixed ".tmp" sibling name.
     */
    private boolean saveMarker() {
        File marker = gameFolder.getMarkerFile();
        File temporary = new File(marker.getParentFile(), marker.getName() + ".tmp");
        try {
            if (!isClientPath(marker) || !isClientPath(temporary)) return fail("Cannot safely save preparation status.");
            // Skips the write when the serialized marker already matches the file on disk, so
            // saving repeatedly is cheap.
            if (marker.isFile() && this.marker.toString().equals(readText(marker))) return true;
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(this.marker.toString().getBytes(StandardCharsets.UTF_8));
                // Syncs before the rename so the renamed file never holds partly written JSON
                // after a power loss.
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), marker.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | IllegalStateException exception) {
            return fail("Cannot save preparation status. Check storage access and free space.");
        }
    }

    /**
     * Returns the host from the first line that starts with "set realmlist" in any case, or
     * "localhost" when no such line or file exists.
     */
    public String getActiveRealmlist() {
        try {
            File file = gameFolder.getRealmlistFile();
            if (file != null && file.isFile()) {
                for (String line : readText(file).split("\n")) {
                    line = line.trim();
                    // "set realmlist" is 13 characters, so substring(13) keeps what follows; "SET
                    // realmlist   myhost" yields "myhost" after trim.
                    if (line.toLowerCase(Locale.ROOT).startsWith("set realmlist")) return line.substring(13).trim();
                }
            }
        } catch (IllegalStateException | SecurityException unreadable) {
            // The error is recorded, but the method still returns the "localhost" fallback.
            fail("Cannot read the game server setting.");
        }
        return "localhost";
    }

    /** Installs/refreshes everything; safe to call on every launch (cheap when up to date). */
    public boolean provision() {
        lastError = null;
        if (!gameFolder.isValid())
            return fail("Wow.exe (or Ascension.exe for CoA) and the complete Data folder are required.");
        // With benchmarking off, a present probe .toc is renamed to .toc.disabled, which keeps the
        // client from loading that addon.
        if (!BenchmarkSupport.enabled()) {
            File performanceProbe = new File(gameFolder.root, "Interface/AddOns/WrathRTPerfProbe/WrathRTPerfProbe.toc");
            File disabledProbe = new File(performanceProbe.getParentFile(), "WrathRTPerfProbe.toc.disabled");
            try {
                if (performanceProbe.isFile()) {
                    if (!isClientPath(performanceProbe) || !isClientPath(disabledProbe))
                        return fail("Cannot safely disable test instrumentation.");
                    Files.move(performanceProbe.toPath(), disabledProbe.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException exception) {
                return fail("Cannot disable test instrumentation.");
            }
        }
        try {
            // 0 means no earlier provisioning on this marker; the config baseline and the marker
            // upgrade both depend on it.
            int provisionVersion = marker.optInt("provisionVersion", 0);
            // Read before any step below can create Config.wtf.
            boolean firstTouchInstall = !gameFolder.getConfigWtf().isFile();
        if (!acceptUserAgreements()) return false;
        // The realmlist is written only when the user chose a realm or the folder uses a private
        // login for it.
        if ((WrathRTRealmSettings.hasSelection(context) || gameFolder.usesPrivateLogin(realm)) && !ensureRealmlist(realm)) return false;

        // Addon cache key: APK path plus its last update time.
        File cache = new File(context.getCacheDir(), "verified-addons");
        String appKey = context.getApplicationInfo().sourceDir + ":";
        // The key changes whenever the APK is reinstalled or updated, so the addon installers can
        // tell when cached verification is stale. A lookup failure becomes IllegalStateException
        // and reaches the generic settings error below.
        try { appKey += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime; }
        catch (PackageManager.NameNotFoundException exception) { throw new IllegalStateException(exception); }
        // Vanilla and TBC clients take their own paths and return here; the rest of this method is
        // the default path.
        if (gameFolder.isVanilla()) return provisionVanilla(cache, appKey, firstTouchInstall);
        if (isTbc()) return provisionTbc(cache, appKey, firstTouchInstall);

        // Bundled addons without an optional group are always installed; grouped ones go
        // through the verified optional cache.
        File optionalCache = new File(context.getFilesDir(), "verified-optional-addons");
        OptionalAddons optionalAddons = new OptionalAddons(gameFolder.root);
        // Lets OptionalAddons set its default selection, passing each bundled addon's
        // disableBundledDefault as the action for that addon.
        optionalAddons.prepareDefaults(TouchAddonInstaller.BUNDLED_ADDONS, addon ->
            new TouchAddonInstaller(gameFolder.root, asset -> context.getAssets().open(
                "wrathrt/addons/" + addon + "/" + asset), addon).disableBundledDefault(optionalCache, cache));
        // Counts first so the progress text can show "n/total"; with 3 included addons the stages
        // read 1/3, 2/3, 3/3.
        int addonTotal = 0;
        for (String addon : TouchAddonInstaller.BUNDLED_ADDONS)
            if (optionalAddons.includes(addon)) ++addonTotal;
        int addonDone = 0;
        for (String addon : TouchAddonInstaller.BUNDLED_ADDONS) {
            if (!optionalAddons.includes(addon)) continue;
            stage("Preparing addons " + ++addonDone + "/" + addonTotal + " - " + addon);
            TouchAddonInstaller installer = new TouchAddonInstaller(gameFolder.root,
                    asset -> context.getAssets().open("wrathrt/addons/" + addon + "/" + asset), addon);
            // Addons with no optional group are installed from the plain cache; grouped ones also
            // go through the optional cache.
            if (OptionalAddons.group(addon) == null) installer.install(cache, appKey);
            else installer.installOptional(optionalCache, cache, appKey);
        }
        stage("Preparing touch controls...");
        // The main touch-controls addon is installed last; its manifest hash is recorded in the
        // marker below.
        TouchAddonInstaller.Result touchResult = new TouchAddonInstaller(gameFolder.root,
                asset -> context.getAssets().open("wrathrt/addons/WoWImito/" + asset)).install(cache, appKey, true);

        stage("Applying game and display settings...");
        // The config baseline is applied on the first provisioning or when Config.wtf is missing.
        WrathRTDisplayPolicy display = WrathRTHardware.display(context);
        // Short-circuit: patchConfigWtf runs only when the marker version is 0 or Config.wtf was
        // missing at the start, and a failed patch ends provisioning.
        if (!((provisionVersion != 0 && !firstTouchInstall) || patchConfigWtf())) return false;
        // Upgrades a marker below version 2 by writing version 2, dropping the old "accounts"
        // entry and recording the manifest in a single save.
        if (provisionVersion < 2) {
            marker.put("provisionVersion", Math.max(provisionVersion, 2));
            marker.remove("accounts");
            marker.put("touchAddonManifest", touchResult.manifestHash);
                if (!saveMarker()) return false;
        } else if (!touchResult.manifestHash.equals(marker.optString("touchAddonManifest", ""))) {
            marker.put("touchAddonManifest", touchResult.manifestHash);
            if (!saveMarker()) return false;
        }
        String reset = marker.optString("graphicsDefaultsToken", "");
        // Accepts only a 36-character string of lowercase hex digits and dashes, the form
        // UUID.toString() writes in applyGraphicsDefaults; anything else is sent to the addon as
        // an empty token.
        if (!reset.matches("[a-f0-9-]{36}")) reset = "";
        // Rebuilds the expected settings map that applyGraphicsDefaults stored, keeping the
        // marker's key order; a missing entry leaves it empty.
        Map<String, String> expected = new LinkedHashMap<>();
        JSONObject stored = marker.optJSONObject("graphicsDefaultsExpected");
        if (stored != null) {
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                expected.put(key, stored.optString(key, ""));
            }
        }
        // Writes the Lua table the touch addon reads at startup. controllerSession is a new random
        // value each call, so this file is rewritten on every provisioning.
        writeAtomic(new File(gameFolder.root, "Interface/AddOns/WoWImito/Display.lua"),
            "-- Device display bounds; generated by the launcher.\nWoWImito.Display = { width = "
            + display.width + ", height = " + display.height + ", controllerProfile = "
            + WowGamepadController.startupProfile(context)
            + ", controllerModifiers = " + WowGamepadController.modifierLayout(context)
            + ", secondScreen = " + DualDisplayController.enabled(context)
            + ", controllerSession = \"" + UUID.randomUUID() + "\""
            + ", preserveEpochScenery = " + "Project Epoch Reborn".equals(GameClientIdentity.detect(gameFolder.root))
            + ", coaUnlimitedForeground = "
            + (PublicClientValidator.isAscension(gameFolder.root)
                && "dxvk".equals(ClassicVulkanDrivers.profile(context, gameFolder.root).wrapper))
            + ", resetToken = \"" + reset + "\""
            + ", expected = " + WrathRTGraphicsDefaults.resetExpectationLua(expected)
            + ", lowSpecs = " + marker.optBoolean("graphicsLowSpecs", false)
            + ", overrides = " + (marker.optBoolean("graphicsLowSpecs", false)
                ? WrathRTGraphicsDefaults.lowSpecLuaOverrides() : "{}")
            + " }\n" + display.lua("WoWImito.DeviceDisplay", display.selectableResolutions(360, null))
            + "WoWImito.Display.resolutions = WoWImito.DeviceDisplay.resolutions\n"
            + ImitoLanguage.addonConfig(context, "WoWImito.Display"));
        // Sets up the addon's language assets for the current app language.
        ImitoLanguageAssets.configure(context, gameFolder.root, "WoWImito");
        File configFile = gameFolder.getConfigWtf();
        // An absent Config.wtf is reconciled from an empty string, so the write below creates it.
        String config = configFile.isFile() ? readText(configFile) : "";
        boolean rebuffed = PublicClientValidator.isRebuffed(gameFolder.root);
        String locale;
        try {
            // Rebuffed clients take the folder's own locale; other clients ask
            // WrathStartupLanguage, whose IOException message becomes lastError.
            locale = rebuffed ? gameFolder.getLocale() :
                WrathStartupLanguage.forLaunch(gameFolder.root, gameFolder.getLocaleDir());
        } catch (IOException exception) {
            return fail(exception.getMessage());
        }
        // Brings locale and display-related settings in line with the current device on every run,
        // not just the first.
        String reconciled = PublicClientSettings.reconcile(config, locale, display, rebuffed);
        // Skip the write when the settings are already current.
        if (!config.equals(reconciled)) writeAtomic(configFile, reconciled);
        return true;
        } catch (IOException exception) {
            return fail("Cannot install the touch controls: " + exception.getMessage());
        } catch (JSONException | IllegalStateException | SecurityException exception) {
            return fail("Cannot read or prepare game settings. Check storage access and try again.");
        }
    }

    /**
     * An unreadable executable counts as not TBC, so such a client falls through to the default
     * path.
     */
    private boolean isTbc() {
        try { return WowClientVersion.read(gameFolder.getWowExe()).family == WowClientVersion.Family.TBC; }
        catch (IOException exception) { return false; }
    }

    /**
     * TBC path: installs the legacy touch addon and optional addons, writes the display file, then
     * applies the baseline and reconciles Config.wtf.
     */
    private boolean provisionTbc(File cache, String appKey, boolean firstTouchInstall)
            throws IOException, JSONException {
        stage("Preparing The Burning Crusade controls...");
        TouchAddonInstaller.Result result = new TouchAddonInstaller(gameFolder.root,
            asset -> context.getAssets().open("wrathrt/legacy/tbc/ImitoLegacy/" + asset),
            "ImitoLegacy").install(cache, appKey, true);
        installLegacyAddons("tbc", TouchAddonInstaller.TBC_ADDONS, cache, appKey);
        WrathRTDisplayPolicy display = WrathRTHardware.display(context);
        writeLegacyDisplay(display, 360);
        File config = gameFolder.getConfigWtf();
        // The baseline is written on a first install or when the marker does not already record
        // this client as "2.4.3", so switching client types re-applies it.
        if (firstTouchInstall || !"2.4.3".equals(marker.optString("legacyClient", ""))) {
            Map<String, String> defaults = TbcClientSettings.defaults(
                initialGraphicsResolution(display, 360));
            defaults.put("locale", gameFolder.getLocale() != null ? gameFolder.getLocale() : "enUS");
            defaults.put("accounttype", "BC");
            defaults.put("movie", "0");
            defaults.put("readTerminationWithoutNotice", "1");
            if (!setConfigValues(defaults)) return false;
        }
        // Reads the file again here because setConfigValues above may have just rewritten it.
        String current = config.isFile() ? readText(config) : "";
        String reconciled = TbcClientSettings.reconcile(current, gameFolder.getLocale(), display);
        if (!current.equals(reconciled)) writeAtomic(config, reconciled);
        // Marks the legacy client and sets version 2 directly, since the default path's marker
        // upgrade never runs here.
        marker.put("legacyClient", "2.4.3").put("provisionVersion", 2)
              .put("touchAddonManifest", result.manifestHash);
        return saveMarker();
    }

    /**
     * Vanilla path: the same sequence as provisionTbc with a 480 base render scale and defaults
     * that respect values the user already has.
     */
    private boolean provisionVanilla(File cache, String appKey, boolean firstTouchInstall)
            throws IOException, JSONException {
        stage("Preparing WoW touch controls...");
        TouchAddonInstaller.Result result = new TouchAddonInstaller(gameFolder.root,
                asset -> context.getAssets().open("wrathrt/legacy/vanilla/ImitoLegacy/" + asset),
                "ImitoLegacy").install(cache, appKey, true);
        installLegacyAddons("vanilla", TouchAddonInstaller.VANILLA_ADDONS, cache, appKey);
        WrathRTDisplayPolicy display = WrathRTHardware.display(context);
        writeLegacyDisplay(display, 480);

        File config = gameFolder.getConfigWtf();
        // The current config is read before the defaults so existing resolution, frillDensity and
        // shadowLOD values can shape them.
        String source = config.isFile() ? readText(config) : "";
        if (firstTouchInstall || !"1.12.1".equals(marker.optString("legacyClient", ""))) {
            WrathRTPerformanceProfile profile = WrathRTHardware.performance(context);
            Map<String, String> defaults = VanillaClientSettings.defaults(
                profile.initialResolution(PublicClientSettings.selectedResolution(source), display, 480),
                profile.compact && WrathRTGraphicsDefaults.value(source, "frillDensity") == null);
            // An existing shadowLOD is kept by removing it from the defaults instead of
            // overwriting it.
            if (WrathRTGraphicsDefaults.value(source, "shadowLOD") != null) defaults.remove("shadowLOD");
            if (!setConfigValues(defaults)) return false;
            // Re-read so reconcile works on the text setConfigValues just wrote.
            source = readText(config);
        }
        String reconciled = VanillaClientSettings.reconcile(source, display);
        if (!source.equals(reconciled)) writeAtomic(config, reconciled);
        marker.put("legacyClient", "1.12.1").put("provisionVersion", 2)
              .put("touchAddonManifest", result.manifestHash);
        return saveMarker();
    }

    /**
     * Legacy clients get a Display.lua built from the display policy plus controller, dual-display
     * and language lines, all under the ImitoLegacy.Display table.
     */
    private void writeLegacyDisplay(WrathRTDisplayPolicy display, int baseRenderScale)
            throws IOException {
        ImitoLanguageAssets.configure(context, gameFolder.root, "ImitoLegacy");
        writeAtomic(new File(gameFolder.root, "Interface/AddOns/ImitoLegacy/Display.lua"),
            display.lua("ImitoLegacy.Display",
                display.selectableResolutions(baseRenderScale, null))
                + "ImitoLegacy.Display.controllerProfile = "
                + WowGamepadController.startupProfile(context)
                + "\nImitoLegacy.Display.controllerModifiers = "
                + WowGamepadController.modifierLayout(context) + "\n"
                + DualDisplayController.addonConfig(context, "ImitoLegacy.Display")
                + ImitoLanguage.addonConfig(context, "ImitoLegacy.Display"));
    }

    /**
     * Unlike the default path, every included legacy addon goes through installOptional; asset
     * paths are wrathrt/legacy/<client>/<addon>/.
     */
    private void installLegacyAddons(String client, String[] addons, File cache, String appKey)
            throws IOException {
        File optionalCache = new File(context.getFilesDir(), "verified-optional-addons");
        OptionalAddons optionalAddons = new OptionalAddons(gameFolder.root);
        optionalAddons.prepareDefaults(addons, addon ->
            new TouchAddonInstaller(gameFolder.root, asset -> context.getAssets().open(
                "wrathrt/legacy/" + client + "/" + addon + "/" + asset), addon)
                .disableBundledDefault(optionalCache, cache));
        for (String addon : addons) {
            if (optionalAddons.includes(addon)) {
                stage("Preparing addons...");
                new TouchAddonInstaller(gameFolder.root, asset -> context.getAssets().open(
                    "wrathrt/legacy/" + client + "/" + addon + "/" + asset), addon)
                    .installOptional(optionalCache, cache, appKey);
            }
        }
    }

    private boolean acceptUserAgreements() {
        // Skips the work only when the marker records acceptance and Config.wtf still exists; a
        // deleted Config.wtf applies the acceptance again.
        if (marker.optBoolean("userAgreementsAccepted", false) && gameFolder.getConfigWtf().isFile()) return true;
        try {
            ClientAgreementSettings.apply(gameFolder.root);
            marker.put("userAgreementsAccepted", true);
            if (saveMarker()) return true;
            // Rolls back the in-memory flag so it does not claim an acceptance the file never
            // recorded.
            marker.remove("userAgreementsAccepted");
            return false;
        } catch (IOException | JSONException | SecurityException exception) {
            return fail("Cannot save the requested EULA and Terms of Use acceptance.");
        }
    }

    /**
     * True only when the absolute path starts with root plus a separator and its canonical form
     * equals the canonical root joined with the remaining relative path. A symlink or ".." that
     * leads outside root, or to a different place inside it, makes the two differ.
     */
    private boolean isClientPath(File file) throws IOException {
        String prefix = gameFolder.root.getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        if (!path.startsWith(prefix)) return false;
        File relative = new File(gameFolder.root.getCanonicalFile(),
            path.substring(prefix.length()));
        return file.getCanonicalFile().equals(relative);
    }

    /**
     * Maps the read, write and parse exceptions from writeRealmlist to one message.
     */
    public boolean ensureRealmlist(String value) {
        try {
            return writeRealmlist(value);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
            return fail("Cannot read or write the game server setting.");
        }
    }

    /**
     * Rewrites the realmlist line, then sets realmList in Config.wtf, then records the host in the
     * marker, in that order.
     */
    private boolean writeRealmlist(String value) {
        String host = WrathRTRealm.normalize(value);
        File file = gameFolder.getRealmlistFile();
        if (file == null) {
            File locale = gameFolder.getLocaleDir();
            if (locale == null) return fail("The client's Data locale folder is missing.");
            // When no realmlist file exists it is created in the Data locale folder.
            file = new File(locale, "realmlist.wtf");
        }
        try {
            if (!isClientPath(file)) return fail("Cannot safely save the server address.");
            String source = file.isFile() ? readText(file) : "";
            String rewritten = WrathRTRealm.rewriteRealmlist(source, host);
            if (!source.equals(rewritten)) writeAtomic(file, rewritten);
        } catch (IOException exception) { return fail("Cannot save the server address."); }
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("realmList", host);
        // Compared case-insensitively with the last host stored, defaulting to "localhost". On a
        // change, the saved realm and account names are blanked so the client does not reuse them
        // on a different server.
        if (!host.equalsIgnoreCase(marker.optString("realmlist", "localhost"))) {
            defaults.put("realmName", "");
            defaults.put("accountName", "");
        }
        if (!setConfigValues(defaults)) return false;
        try { marker.put("realmlist", host); }
        catch (JSONException exception) { return fail("Cannot store the server address."); }
        return saveMarker();
    }

    /**
     * Builds the default-path baseline: graphics settings for the initial resolution, then the
     * fixed values below, which replace any matching keys.
     */
    private boolean patchConfigWtf() {
        // movie 0 skips the intro videos; the UI scale is reset to 1.
        String locale = gameFolder.getLocale();
        String[][] defaults = {
                {"locale", locale != null ? locale : "enUS"},
                {"movie", "0"},
                {"accounttype", "LK"},
                {"maxFPS", "0"},
                {"maxFPSBk", "15"},
                {"useUiScale", "1"},
                {"uiScale", "1"},
        };
        Map<String, String> values = WrathRTGraphicsDefaults.settings(
            initialGraphicsResolution(WrathRTHardware.display(context), 360));
        for (String[] value : defaults) values.put(value[0], value[1]);
        return applyGraphicsDefaults(values);
    }

    public boolean setTextRendererMode(int mode) {
        // Only rebuffed clients accept this, and only with modes 0, 1 or 2.
        if (!PublicClientValidator.isRebuffed(gameFolder.root) || mode < 0 || mode > 2)
            return fail("This text rendering option is not available for this client.");
        return writeConfigValue("MSDFMode", Integer.toString(mode));
    }

    /** Restores the graphics baseline for the detected client. */
    public boolean resetGraphicsDefaults() {
        if (!gameFolder.isValid()) return fail("The downloaded game is not ready.");
        boolean vanilla = gameFolder.isVanilla();
        WrathRTPerformanceProfile performance = WrathRTHardware.performance(context);
        // The base render scale is 480 for vanilla and 360 for the other clients, the same values
        // the provisioning paths use.
        String resolution = performance.defaultResolution(
            WrathRTHardware.display(context), vanilla ? 480 : 360);
        if (vanilla) return applyGraphicsDefaults(
            VanillaClientSettings.defaults(resolution, performance.compact));
        if (isTbc()) return applyGraphicsDefaults(TbcClientSettings.defaults(resolution));
        return applyGraphicsDefaults(WrathRTGraphicsDefaults.settings(resolution));
    }

    /**
     * Keeps the resolution already set in Config.wtf when there is one; otherwise null is passed
     * and the performance profile chooses.
     */
    private String initialGraphicsResolution(WrathRTDisplayPolicy display, int baseRenderScale) {
        File config = gameFolder.getConfigWtf();
        String current = config.isFile()
                ? PublicClientSettings.selectedResolution(readText(config)) : null;
        return WrathRTHardware.performance(context).initialResolution(
            current, display, baseRenderScale);
    }

    public boolean applyLowSpecGraphics() {
        if (!gameFolder.isValid()) return fail("The downloaded game is not ready.");
        String resolution = WrathRTPerformanceProfile.lowSpecResolution(
            WrathRTHardware.display(context), gameFolder.isVanilla() ? 480 : 360);
        if (gameFolder.isVanilla()) {
            Map<String, String> defaults = VanillaClientSettings.defaults(resolution, true);
            // Vanilla low-spec also forces shadowLOD to 0, overriding the provisioning rule that
            // keeps a user's shadowLOD.
            defaults.put("shadowLOD", "0");
            return applyGraphicsDefaults(defaults, true);
        }
        if (isTbc()) return applyGraphicsDefaults(TbcClientSettings.defaults(resolution), true);
        Map<String, String> values = WrathRTGraphicsDefaults.lowSpecSettings();
        values.put("gxResolution", resolution);
        return applyGraphicsDefaults(values, true);
    }

    public boolean applyFramePacing(boolean ecoModeOn) {
        // Uses the eco mode setting currently selected in the app.
        return applyFramePacing(ecoModeOn, EcoModeSettings.selected(context));
    }

    /**
     * Changes maxFPS in two phases. It first saves the plan with pacingPendingFrom set to the
     * pre-change value, then writes Config.wtf, then clears the pending entry.
     */
    public boolean applyFramePacing(boolean ecoModeOn, int ecoModeSetting) {
        String old = marker.toString();
        String currentValue = getConfigValue("maxFPS");
        // If a previous call saved the plan but Config.wtf still holds the recorded pre-change
        // value, the planned cap is used as the current value instead of that old number.
        String ownedValue = marker.has("pacingPendingFrom")
                && Objects.equals(currentValue, marker.optString("pacingPendingFrom", null))
                ? marker.optString("pacingAppliedCap", null) : currentValue;
        FramePacingPolicy.Plan plan = FramePacingPolicy.plan(ownedValue,
            marker.optString("pacingAppliedCap", null),
            marker.optString("pacingLogicalCap", null),
            marker.optBoolean("ecoModeApplied", false),
            marker.optString("ecoPreviousMaxFPS", "0"), ecoModeOn, ecoModeSetting,
            "dxvk".equals(ClassicVulkanDrivers.profile(context, gameFolder.root).wrapper),
            marker.optInt("pacingPolicyVersion", 0));
        try {
            marker.put("pacingAppliedCap", plan.gameCap)
                  .put("pacingLogicalCap", plan.logicalCap)
                  .put("ecoModeApplied", ecoModeOn)
                  .put("ecoPreviousMaxFPS", plan.previousEcoCap)
                  .put("pacingPolicyVersion", 1);
            if (!plan.gameCap.equals(currentValue))
                marker.put("pacingPendingFrom", currentValue == null ? JSONObject.NULL : currentValue);
            // The marker is saved before Config.wtf changes, so an interrupted run leaves a
            // pending record that the next call can resolve.
            if (!old.equals(marker.toString()) && !saveMarker()) return false;
            if (!plan.gameCap.equals(currentValue) && !setConfigValue("maxFPS", plan.gameCap))
                return false;
            // Clearing the pending entry needs its own save; without it the next call would still
            // see it.
            if (marker.has("pacingPendingFrom")) {
                marker.remove("pacingPendingFrom");
                return saveMarker();
            }
            return true;
        } catch (JSONException exception) {
            return fail("Cannot save frame pacing settings.");
        }
    }

    /**
     * Reports the logical limit behind the current cap: with maxFPS "60", pacingAppliedCap "60"
     * and pacingLogicalCap "30", "30" is passed to limit; any other maxFPS is passed as it stands.
     */
    public int preparedFrameLimit() {
        String currentValue = getConfigValue("maxFPS");
        String ownedValue = currentValue != null
                && currentValue.equals(marker.optString("pacingAppliedCap", null))
                ? marker.optString("pacingLogicalCap", "0") : currentValue;
        return FramePacingPolicy.limit(ownedValue);
    }

    private boolean applyGraphicsDefaults(Map<String, String> values) {
        return applyGraphicsDefaults(values, false);
    }

    /**
     * Writes Config.wtf first, then a new random token, the expected values and the low-spec flag
     * to the marker; provision later passes these to Display.lua.
     */
    private boolean applyGraphicsDefaults(Map<String, String> values, boolean lowSpec) {
        if (!setConfigValues(values)) return false;
        try {
            marker.put("graphicsDefaultsToken", UUID.randomUUID().toString())
                  .put("graphicsDefaultsExpected",
                       new JSONObject(WrathRTGraphicsDefaults.resetExpectation(values)))
                  .put("graphicsLowSpecs", lowSpec);
            return saveMarker();
        } catch (JSONException exception) {
            return fail("Cannot save graphics reset status.");
        }
    }

    /**
     * Central Config.wtf editor: a missing file is treated as empty, and the file is written only
     * when the rewrite changes it.
     */
    private boolean setConfigValues(Map<String, String> values) {
        try {
            File configFile = gameFolder.getConfigWtf();
            String content = configFile.isFile() ? readText(configFile) : "";
            String rewritten = WrathRTGraphicsDefaults.rewrite(content, values);
            if (!content.equals(rewritten)) writeAtomic(configFile, rewritten);
            return true;
        } catch (IOException | IllegalStateException | SecurityException exception) {
            return fail("Cannot save game settings. Check storage access and free space.");
        }
    }

    /**
     * Writes content to a file under the game root, doing nothing when it already matches. The
     * temporary file sits in the destination's own folder so the atomic move stays on one
     * filesystem.
     */
    private void writeAtomic(File destination, String content) throws IOException {
        if (!isClientPath(destination)) throw new IOException("Unsafe settings path.");
        if (destination.isFile() && content.equals(readText(destination))) return;
        File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create settings folder.");
        File temporary = File.createTempFile(".wrathrt-settings-", ".tmp", directory);
        try {
            if (!isClientPath(temporary)) throw new IOException("Unsafe temporary path.");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Always runs; after a successful move the temporary path no longer exists, and on
            // failure the partial file is removed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Public wrapper that turns read and access failures into a false result with a message.
     */
    public boolean setConfigValue(String key, String value) {
        try { return writeConfigValue(key, value); }
        catch (IllegalStateException | SecurityException exception) {
            return fail("Cannot read or write game settings.");
        }
    }

    private boolean writeConfigValue(String key, String value) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, value);
        // IllegalArgumentException is caught here, not in setConfigValues, so it applies only to
        // single-value writes.
        try { return setConfigValues(values); }
        catch (IllegalArgumentException exception) { return fail("Invalid game setting."); }
    }

    /**
     * Returns null when Config.wtf is missing, the key is absent, or the file cannot be read; only
     * the last case sets lastError.
     */
    public String getConfigValue(String key) {
        try {
            File configFile = gameFolder.getConfigWtf();
            if (!configFile.isFile()) return null;
            return WrathRTGraphicsDefaults.value(readText(configFile), key);
        } catch (IllegalStateException | SecurityException exception) {
            fail("Cannot read game settings.");
            return null;
        }
    }

}
