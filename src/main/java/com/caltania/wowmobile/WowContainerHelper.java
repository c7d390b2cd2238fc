/*
 * Prepares the single Wine container named WrathRT for a chosen game folder, writes a desktop
 * shortcut that starts the game's launch executable, and builds the intent that opens the display
 * activity for it. ensureContainerAsync must run first, since it picks the graphics profile and
 * any custom Vulkan driver for the folder and stores both in fields. ensureShortcut and
 * createLaunchIntent later read those fields. Runtime settings are kept in line with the profile:
 * any container that differs from the defaults is reset and saved again.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.Callback;
import com.caltania.core.EnvVars;
import com.caltania.core.FileUtils;
import com.caltania.core.StringUtils;
import com.caltania.core.WineInfo;
import com.caltania.core.WineUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WowContainerHelper {
    private final Context context;
    private final ContainerManager manager;
    private WrathRTGraphicsProfile profile;
    private ClassicVulkanDrivers.Selection customDriver;

    /**
     * The profile is first built from the context alone; ensureContainerAsync replaces it with one
     * built for the chosen folder.
     */
    public WowContainerHelper(Context context) { this.context = context; this.manager = new ContainerManager(context); profile = WrathRTHardware.profile(context); }

    public Container getContainer() {
        ArrayList<Container> containers = manager.getContainers();
        // Returns the first container with this exact name, or null, in which case
        // ensureContainerAsync creates one.
        for (Container container : containers) if ("WrathRT".equals(container.getName())) return container;
        return null;
    }

    public void ensureContainerAsync(GameFolder folder, Callback<Container> callback) {
        customDriver = ClassicVulkanDrivers.selection(context, folder.root, false);
        // A custom driver selection supplies its own profile; with none, the hardware profile for
        // the folder root is used.
        profile = customDriver == null ? WrathRTHardware.profile(context, folder.root) : customDriver.profile(context);
        Container container = getContainer();
        if (container != null) {
            migrateUntouchedRuntimeDefaults(container);
            ensureGameDrive(container, folder);
            String expectedResolution = getGameScreenSize(folder);
            // The container is saved only when the stored size differs from the current desktop
            // size, which avoids a write on every launch.
            if (!expectedResolution.equals(container.getScreenSize())) { container.setScreenSize(expectedResolution); container.saveData();}
            // An existing container is handed to the callback directly, while a new one arrives
            // through createContainerAsync.
            callback.call(container); return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("name", "WrathRT"); data.put("screenSize", getGameScreenSize(folder)); data.put("envVars", getDefaultEnvVars(profile));
            data.put("graphicsDriver", profile.driver); data.put("graphicsDriverConfig", profile.driverConfig); data.put("dxwrapper", profile.wrapper); data.put("dxwrapperConfig", profile.wrapperConfig);
            data.put("box64Preset", "INTERMEDIATE"); data.put("audioDriver", "alsa");
            data.put("wincomponents", "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0,xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1");
            // The drive string uses the same "F:" plus root path form as ensureGameDrive, so a
            // later check finds it unchanged.
            data.put("drives", "F:" + folder.root.getPath()); data.put("startupSelection", 2);
            data.put("extraData", new JSONObject().put("wrathrtRuntimeProfile", profile.id));
            manager.createContainerAsync(data, callback);
        } catch (JSONException exception) { callback.call(null);}
    }

    private static String getDefaultEnvVars(WrathRTGraphicsProfile profile) {
        EnvVars envVars = new EnvVars("ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform")
                .put("mesa_glthread", "false").put("WINEESYNC", WrathRTSyncPolicy.enabled() ? "1" : "0");
        // Legacy GLSL profiles pin the GLSL version to 130; other profiles drop the key, so a
        // value carried over from the base string cannot survive.
        if (profile.legacyGlsl) envVars.put("MESA_GLSL_VERSION_OVERRIDE", "130"); else envVars.remove("MESA_GLSL_VERSION_OVERRIDE");
        return envVars.toString();
    }

    // Resets the container to the current runtime defaults unless it already matches them exactly.
    private void migrateUntouchedRuntimeDefaults(Container container) {
        // This compares only the four driver and wrapper fields; env vars and the profile id are
        // checked separately in alreadyMigrated.
        boolean runtimeMatches = profile.matches(container.getGraphicsDriver(), container.getGraphicsDriverConfig(), container.getDXWrapper(), container.getDXWrapperConfig());
        boolean neverTuned = WineInfo.isMainWineVersion(container.getWineVersion()) && "INTERMEDIATE".equals(container.getBox64Preset()) && container.getCPUList() == null && container.getCPUListWoW64() == null;
        // All four conditions must hold. Changing any one of them, such as picking another box64
        // preset, leads to a full reset to INTERMEDIATE and the profile values.
        boolean alreadyMigrated = runtimeMatches && neverTuned && getDefaultEnvVars(profile).equals(container.getEnvVars()) && profile.id.equals(container.getExtra("wrathrtRuntimeProfile"));
        if (!alreadyMigrated) {
            container.setWineVersion(WineInfo.MAIN_WINE_INFO.identifier());
            container.setBox64Preset("INTERMEDIATE");
            container.setCPUList(null); container.setCPUListWoW64(null);
            applyProfile(container);
        }
    }

    /**
     * Joins the driver, wrapper and env settings with "|" into one string, so that a single string
     * comparison can detect a change to any of them.
     */
    private static String signature(Container container) {
        return container.getGraphicsDriver()+"|"+container.getGraphicsDriverConfig()+"|"+container.getDXWrapper()+"|"+container.getDXWrapperConfig()+"|"+container.getEnvVars();
    }

    private void applyProfile(Container container) {
        container.setEnvVars(getDefaultEnvVars(profile));
        container.setGraphicsDriver(profile.driver); container.setGraphicsDriverConfig(profile.driverConfig);
        container.setDXWrapper(profile.wrapper); container.setDXWrapperConfig(profile.wrapperConfig);
        container.putExtra("wrathrtRuntimeProfile", profile.id);
        // The signature is taken after the setters above, so it records the values just applied;
        // computing it earlier would store the old settings.
        container.putExtra("wrathrtProfileSignature", signature(container));
        container.saveData();
    }

    /**
     * The size comes from the device display's desktop mode.
     */
    private String getGameScreenSize(GameFolder folder) { return WrathRTHardware.display(context).desktop(); }

    private void ensureGameDrive(Container container, GameFolder folder) {
        String drives = container.getDrives(); String gameDrive = "F:"+folder.root.getPath();
        // The whole drives string is replaced by the single F: mapping, so any other drive entries
        // are dropped.
        if (!gameDrive.equals(drives)) { container.setDrives(gameDrive); container.saveData(); }
    }

    public File ensureShortcut(Container container, GameFolder folder) {
        boolean profileHealthy = container.getExtra("wrathrtRuntimeProfile").equals(profile.id) && profile.matches(container.getGraphicsDriver(), container.getGraphicsDriverConfig(), container.getDXWrapper(), container.getDXWrapperConfig());
        // Writes a signature for a healthy container that has none yet, and saves only in that
        // case.
        if (profileHealthy && container.getExtra("wrathrtProfileSignature").isEmpty()) { container.putExtra("wrathrtProfileSignature", signature(container)); container.saveData(); }
        File desktopDir = new File(container.getUserDir(), "Desktop");
        if (!desktopDir.isDirectory()) desktopDir.mkdirs();
        File shortcutFile = new File(desktopDir, "WoW Imito.desktop");

        File launchExecutable = folder.getLaunchExe(WrathRTRealmSettings.selected(context));
        String startupClass = launchExecutable.getName();
        // Returns null when the launch executable is missing or empty, so the caller gets no
        // shortcut.
        if (!launchExecutable.isFile() || launchExecutable.length() == 0) return null;
        // The DOS path is escaped twice before it goes into the Exec line.
        String args = StringUtils.escapeDOSPath(StringUtils.escapeDOSPath(WineUtils.unixToDOSPath(launchExecutable.getPath(), container)));

        // StartupWMClass is lowercased with Locale.ROOT, so the result does not depend on the
        // device language.
        StringBuilder desktopEntry = new StringBuilder(
            "[Desktop Entry]\n" +
                    "Name=WoW Imito\n" +
                    "Exec=wine "+args+"\n" +
                    "StartupWMClass="+startupClass.toLowerCase(Locale.ROOT)+"\n" +
        "\n[Extra Data]\n");
        // The fex9 runtime line is written only when no custom driver is selected and the hardware
        // settings ask for FEX.
        if (customDriver == null && WrathRTHardware.useFex(context)) desktopEntry.append("imitoRuntime=fex9\n");

        // Returns null if the file cannot be written.
        if (!FileUtils.writeString(shortcutFile, desktopEntry.toString())) return null;
        return shortcutFile;
    }

    public Intent createLaunchIntent(Container container, File shortcutFile) {
        Intent intent = new Intent(context, XServerDisplayActivity.class);
        // customDriver is set by ensureContainerAsync, so without that call first the driver
        // extras are left out.
        if (customDriver != null) customDriver.put(intent);
        intent.putExtra("container_id", container.id);
        // The game folder is read again from preferences here and not passed in; all folder-based
        // flags below stay false when no folder is saved.
        String gameFolderPath = PreferenceManager.getDefaultSharedPreferences(context).getString("wow_game_folder", null);
        intent.putExtra("modified_glue", gameFolderPath != null && PublicClientValidator.isAscension(new File(gameFolderPath)));
        intent.putExtra("rebuffed_glue", gameFolderPath != null && PublicClientValidator.isRebuffed(new File(gameFolderPath)));
        if (gameFolderPath != null) {
            // If matching fails with an IOException, grimfall_glue is never put at all.
            try { intent.putExtra("grimfall_glue", GrimfallClient.matches(new File(gameFolderPath))); } catch (IOException ignored) {}
        }
        boolean original = false;
        boolean coaNativeFlags = false;
        // An IOException anywhere in this block leaves the flags at false, along with anything not
        // yet set, such as the display mode.
        if (gameFolderPath != null) try {
            GameFolder folder = new GameFolder(gameFolderPath); File wowEXE = folder.getWowExe();
            WowClientVersion.Family family = PublicClientValidator.clientFamily(wowEXE);
            original = family == WowClientVersion.Family.TBC || family == WowClientVersion.Family.VANILLA;
            String resolution = new Provisioner(context, folder).getConfigValue("gxResolution");
            // The configured gxResolution is passed on only when the display accepts it.
            if (WrathRTHardware.display(context).accepts(resolution)) intent.putExtra("imito_classic_display_mode", resolution);
            File launchExe = folder.getLaunchExe(WrathRTRealmSettings.selected(context));
            // The native flags need the launch executable to be the same file as the game
            // executable after canonical paths are resolved, and the policy must recognise the
            // client.
            coaNativeFlags = wowEXE.getCanonicalFile().equals(launchExe.getCanonicalFile()) && CoaRuntimePolicy.recognizes(folder.root, launchExe, family);
        } catch (IOException ignored) {}
        intent.putExtra("original_glue", original);
        intent.putExtra("coa_native_flags", coaNativeFlags);
        intent.putExtra("shortcut_path", shortcutFile.getPath());
        intent.putExtra("wrathrt_realm", WrathRTRealmSettings.selected(context));
        // With eco mode off, the limit is 0; with it on, the chosen eco setting is used.
        int fpsLimit = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wrathrt_eco_mode", false) ? EcoModeSettings.selected(context) : 0;
        intent.putExtra("wrathrt_fps_limit", fpsLimit);
        return intent;
    }
}
