/*
 * Runs Provisioner, the add-on installers and the client settings classes against ClientFixture
 * clients in temporary folders, using this application's assets and preferences under Robolectric.
 * Each test builds a fresh client and provisions it; provision fails the test with getLastError as
 * message when preparation returns false. The tests then read Config.wtf, the realmlist files and
 * Interface/AddOns back from disk. Covered are Wrath, TBC and vanilla preparation, launcher edits,
 * optional add-on choices, eco mode, migration of the WrathRT add-on and its saved variables, the
 * shipped add-on manifests, and GameFolder's rules.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.OsConstants;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowOs;

/** Client preparation and the launcher's client settings, run through Provisioner. */
@RunWith(RobolectricTestRunner.class)
public class ClientProvisioningTest {
    /**
     * A fresh folder per newFolder call, deleted after each test.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void devicePageSize() {
        // Robolectric reports no page size; the hardware profile needs the device's.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
    }

    private static void provision(Provisioner provisioner) {
        boolean prepared = provisioner.provision();
        assertTrue(provisioner.getLastError(), prepared);
    }

    private static String read(File root, String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    private static boolean exists(File root, String path) {
        return new File(root, path).isFile();
    }

    @Test
    public void wrathClientIsPreparedForPlay() throws IOException {
        // Realm settings are saved before provisioning, so the realm lands in Config.wtf and in
        // Data/enUS/realmlist.wtf.
        GameFolder folder = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.WOTLK);
        assertTrue(WrathRTRealmSettings.save(context, "logon.example.test"));
        Provisioner provisioner = new Provisioner(context, folder);
        provision(provisioner);
        File root = folder.root;
        assertTrue(exists(root, "Interface/AddOns/WoWImito/art/flatpill.tga"));
        assertTrue(read(root, "Interface/AddOns/WoWImito/Display.lua").contains("WoWImito.Display = { width = "));
        // Ungrouped bundles are installed; optional groups start deselected.
        assertTrue(exists(root, "Interface/AddOns/ConsolePort/ConsolePort.toc"));
        assertFalse(new File(root, "Interface/AddOns/DBM-Core").exists());
        String config = read(root, "WTF/Config.wtf");
        assertTrue(config, config.contains("SET locale \"enUS\"") && config.contains("SET gxWindow \"1\"")
                && config.contains("SET gxApi \"d3d9\"") && config.contains("SET realmList \"logon.example.test\""));
        // Whatever resolution was chosen must be one a 1280x720 display policy accepts.
        assertTrue(new WrathRTDisplayPolicy(1280, 720, 0, 0, 0, 0).accepts(provisioner.getConfigValue("gxResolution")));
        assertEquals("set realmlist logon.example.test\n", read(root, "Data/enUS/realmlist.wtf"));
        assertEquals("logon.example.test", provisioner.getActiveRealmlist());
        // A second Play keeps the prepared settings.
        provision(new Provisioner(context, folder));
        // An identical Config.wtf shows the second provision kept everything the first one wrote.
        assertEquals(config, read(root, "WTF/Config.wtf"));
    }

    @Test
    public void legacyClientsArePreparedForPlay() throws IOException {
        GameFolder tbc = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.TBC);
        Provisioner provisioner = new Provisioner(context, tbc);
        // A TBC client gets ImitoLegacy and Bagnon, accounttype BC, and gxApi d3d rather than
        // Wrath's d3d9.
        provision(provisioner);
        assertTrue(exists(tbc.root, "Interface/AddOns/ImitoLegacy/Display.lua"));
        assertTrue(exists(tbc.root, "Interface/AddOns/Bagnon/Bagnon.toc"));
        assertEquals("BC", provisioner.getConfigValue("accounttype"));
        assertEquals("d3d", provisioner.getConfigValue("gxApi"));

        // Another app language brings its add-on language file and the font pack.
        ImitoLanguage.select(context, "de");
        assertEquals("Spielen", ImitoLanguage.label(context, "Play"));
        GameFolder vanilla = ClientFixture.client(temporary.newFolder(), "WoW.exe", ClientFixture.VANILLA);
        // A Config.wtf holding only shadowLOD 0 before the first provision; the executable here is
        // WoW.exe, in mixed case.
        Files.write(vanilla.getConfigWtf().toPath(), "SET shadowLOD \"0\"\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(vanilla.isVanilla());
        provisioner = new Provisioner(context, vanilla);
        provision(provisioner);
        assertTrue(exists(vanilla.root, "Interface/AddOns/!OmniCC/!OmniCC.toc"));
        assertTrue(read(vanilla.root, "Interface/AddOns/ImitoLegacy/Display.lua").contains("ImitoLegacy.Display = {"));
        assertTrue(read(vanilla.root, "Interface/AddOns/ImitoLegacy/Language.lua").contains("ImitoLanguageCode = \"de\""));
        assertTrue(exists(vanilla.root, "Interface/AddOns/ImitoFonts/japanese.ttf"));
        // The user's shadow choice survives the baseline, which sets everything else.
        assertEquals("0", provisioner.getConfigValue("shadowLOD"));
        assertEquals("1", provisioner.getConfigValue("gxWindow"));
        // 1.12 reads the realmlist from the game root.
        assertTrue(provisioner.ensureRealmlist("logon.example.test"));
        assertEquals("set realmlist logon.example.test\n", read(vanilla.root, "realmlist.wtf"));
    }

    @Test
    public void launcherSettingsEditTheClient() throws IOException {
        GameFolder folder = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.WOTLK);
        Provisioner provisioner = new Provisioner(context, folder);
        // Works without a prior provision; the defaults set farclip to 177.
        assertTrue(provisioner.resetGraphicsDefaults());
        assertEquals("177", provisioner.getConfigValue("farclip"));
        assertTrue(provisioner.applyLowSpecGraphics());
        assertEquals("0", provisioner.getConfigValue("SkyCloudLOD"));
        assertTrue(provisioner.setConfigValue("gxResolution", "960x540"));
        // The written value is the one PublicClientSettings reads back from the raw file.
        assertEquals("960x540", PublicClientSettings.selectedResolution(read(folder.root, "WTF/Config.wtf")));
        // Text rendering is offered for Rebuffed clients only.
        assertFalse(provisioner.setTextRendererMode(1));
        Files.write(new File(folder.root, "rebuffed.dll").toPath(), new byte[2048]);
        assertTrue(provisioner.setTextRendererMode(2));
        assertEquals("2", provisioner.getConfigValue("MSDFMode"));

        GameFolder vanilla = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.VANILLA);
        Provisioner vanillaProvisioner = new Provisioner(context, vanilla);
        assertTrue(vanillaProvisioner.applyLowSpecGraphics());
        assertEquals("0", vanillaProvisioner.getConfigValue("shadowLOD"));
        assertTrue(vanillaProvisioner.setConfigValue("shadowLOD", "1"));
        assertEquals("1", vanillaProvisioner.getConfigValue("shadowLOD"));
        assertTrue(vanillaProvisioner.resetGraphicsDefaults());
        // The vanilla default for frillDensity depends on the device profile: 0 when compact,
        // otherwise 24.
        assertEquals(WrathRTHardware.performance(context).compact ? "0" : "24",
                vanillaProvisioner.getConfigValue("frillDensity"));
    }

    @Test
    public void optionalAddonChoicesApplyAtNextPlay() throws IOException {
        GameFolder folder = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.WOTLK);
        provision(new Provisioner(context, folder));
        // The optional add-on cache and metadata live in app storage, outside the client folder.
        File optionalCache = new File(context.getCacheDir(), "verified-addons");
        File metadata = new File(context.getFilesDir(), "verified-optional-addons");
        // The disabler AddonManager hands to OptionalAddons.apply.
        OptionalAddons.DisableBundle disabler = name -> new TouchAddonInstaller(folder.root, path ->
                context.getAssets().open("wrathrt/addons/" + name + "/" + path), name)
                .disableBundledDefault(metadata, optionalCache);
        String[] bundled = TouchAddonInstaller.BUNDLED_ADDONS;
        // With DBM selected, the next provision installs DBM-Core while XPerl stays absent.
        new OptionalAddons(folder.root).apply(bundled, Collections.singleton("DBM"), disabler);
        provision(new Provisioner(context, folder));
        assertTrue(exists(folder.root, "Interface/AddOns/DBM-Core/DBM-Core.toc"));
        assertFalse(new File(folder.root, "Interface/AddOns/XPerl").exists());

        // Deselecting acts at once: DBM-Core.toc gets the .imito-off suffix, and a later provision
        // does not restore the plain .toc.
        new OptionalAddons(folder.root).apply(bundled, Collections.emptySet(), disabler);
        assertFalse(exists(folder.root, "Interface/AddOns/DBM-Core/DBM-Core.toc"));
        assertTrue(exists(folder.root, "Interface/AddOns/DBM-Core/DBM-Core.toc.imito-off"));
        provision(new Provisioner(context, folder));
        assertFalse(exists(folder.root, "Interface/AddOns/DBM-Core/DBM-Core.toc"));
        // ConsolePort is included, while DBM-GUI is not once DBM is deselected.
        assertTrue(new OptionalAddons(folder.root).includes("ConsolePort"));
        assertFalse(new OptionalAddons(folder.root).includes("DBM-GUI"));
    }

    @Test
    public void ecoModeCapsTheLocalClient() throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Two settings kept apart by the last argument: 30 goes to the false side, 60 to the true
        // side, and only the true side is switched off.
        EcoModeSettings.select(preferences, 30, false);
        EcoModeSettings.setEnabled(preferences, false, true);
        EcoModeSettings.select(preferences, 60, true);
        // The launch path reads the local flag under its own key.
        assertTrue(preferences.getBoolean("wrathrt_eco_mode", false));
        assertFalse(EcoModeSettings.enabled(preferences, true));
        assertEquals(30, EcoModeSettings.selected(context));
        assertEquals(60, EcoModeSettings.selected(preferences, true));
        GameFolder folder = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.WOTLK);
        Provisioner provisioner = new Provisioner(context, folder);
        provision(provisioner);
        assertTrue(provisioner.applyFramePacing(preferences.getBoolean("wrathrt_eco_mode", false)));
        // With eco on, the prepared limit is 30, the value stored with false, not the 60 stored
        // with true.
        assertEquals(30, provisioner.preparedFrameLimit());
    }

    @Test
    public void olderTouchAddonNamespaceMovesToWoWImito() throws IOException {
        GameFolder folder = ClientFixture.client(temporary.newFolder(), "Wow.exe", ClientFixture.WOTLK);
        File old = new File(folder.root, "Interface/AddOns/WrathRT/WrathRT.toc");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "## Title: WrathRT\n".getBytes(StandardCharsets.UTF_8));
        File saved = new File(folder.root, "WTF/Account/ME/Realm/Hero/SavedVariables/WrathRT.lua");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "WrathRTDB = {\n [\"scale\"] = 1,\n}\n".getBytes(StandardCharsets.UTF_8));
        // The old toc is renamed with .imito-migrated, not deleted. WrathRT.lua moves to
        // WoWImito.lua with WrathRTDB renamed WoWImitoDB and the rest of the text kept.
        provision(new Provisioner(context, folder));
        assertFalse(old.exists());
        assertTrue(new File(old.getParentFile(), "WrathRT.toc.imito-migrated").isFile());
        assertFalse(saved.exists());
        assertEquals("WoWImitoDB = {\n [\"scale\"] = 1,\n}\n",
                read(folder.root, "WTF/Account/ME/Realm/Hero/SavedVariables/WoWImito.lua"));
    }

    @Test
    public void everyShippedAddonPassesItsManifest() throws IOException {
        File root = temporary.newFolder();
        // All three sets install into one root; each add-on reads from its set's asset folder and
        // must leave Name/Name.toc.
        String[][] sets = {TouchAddonInstaller.BUNDLED_ADDONS, TouchAddonInstaller.TBC_ADDONS, TouchAddonInstaller.VANILLA_ADDONS};
        String[] folders = {"wrathrt/addons/", "wrathrt/legacy/tbc/", "wrathrt/legacy/vanilla/"};
        for (int i = 0; i < sets.length; ++i)
            for (String addon : sets[i]) {
                String base = folders[i] + addon + "/";
                new TouchAddonInstaller(root, path -> context.getAssets().open(base + path), addon).install(null, "");
                assertTrue(addon, exists(root, "Interface/AddOns/" + addon + "/" + addon + ".toc"));
            }
    }

    @Test
    public void folderRules() throws IOException {
        // WOW.EXE, wow-wrathrt.exe and wowclient.exe all count as game executables; Battle.net.exe
        // and null do not.
        assertTrue(GameFolder.isGameExecutable("WOW.EXE") && GameFolder.isGameExecutable("wow-wrathrt.exe")
                && GameFolder.isGameExecutable("wowclient.exe"));
        assertFalse(GameFolder.isGameExecutable("Battle.net.exe") || GameFolder.isGameExecutable(null));
        File root = temporary.newFolder();
        GameFolder folder = new GameFolder(root.getPath());
        // An empty root is not valid, yet getWowExe already names root/Wow.exe.
        assertFalse(folder.isValid());
        assertEquals(new File(root, "Wow.exe"), folder.getWowExe());
        // A fixture using Ascension.exe makes the folder valid; it has no realmlist file, and that
        // executable is what launches.
        ClientFixture.client(root, "Ascension.exe", ClientFixture.WOTLK);
        assertTrue(folder.isValid());
        assertNull(folder.getRealmlistFile());
        assertEquals("Ascension.exe", folder.getLaunchExe("logon.example.test").getName());
        // The realm with private login starts its sign-in launcher instead of the game.
        assertTrue(folder.usesPrivateLogin("realm.server.example"));
        assertNotEquals(folder.getWowExe(), folder.getLaunchExe("realm.server.example"));
        new File(root, "Data/deDE").mkdirs();
        assertEquals("deDE", folder.getLocale());
        // Locale comes from the Data subfolder name and is still found after Data is renamed to
        // lowercase data.
        new File(root, "Data").renameTo(new File(root, "data"));
        assertEquals("deDE", folder.getLocale());
        assertTrue(folder.isValid());
    }
}
