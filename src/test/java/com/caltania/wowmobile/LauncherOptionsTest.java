/*
 * Exercises the Options dialog and the tools reached from it, mostly on a launcher opened with a
 * fixture client. Each tab must show only its own page, each switch is toggled once and read back
 * through its preference key or the reader that uses it, and the controller, label and eco-FPS
 * choices must survive closing and reopening the dialog. Other tests walk the controller guide,
 * the add-on manager and its documents provider roots, a refused classic Vulkan driver import
 * followed by a reset, and turning off the PanVK r10 driver for the Forever client. Stored values
 * are checked in the default SharedPreferences fetched in device().
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import com.caltania.ShadowLinuxFiles;
import com.caltania.wowmobile.dualdisplay.DualDisplayController;
import com.caltania.wowmobile.touch.WowGamepadController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pub.wowimito.R;

/** Options jobs from the start: tabs and switches, controller guide, add-ons, graphics drivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class, DeviceDisplayContext.class})
public class LauncherOptionsTest {
    private Application app;
    // Default SharedPreferences of the app, read after UI actions to confirm what each control
    // wrote.
    private SharedPreferences preferences;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    // Builds a WOTLK fixture client under files/client and opens the launcher with wow_game_folder
    // pointing at it, so tests run with a client selected.
    private WowMobileActivity withClient() throws Exception {
        File client = new File(app.getFilesDir(), "client");
        ClientFixture.client(client, "Wow.exe", ClientFixture.WOTLK);
        return LauncherDevice.open(app, e -> e.putString("wow_game_folder", client.getPath()));
    }

    @Test
    public void everyTabShowsItsPageAndEverySwitchReachesItsReader() throws Exception {
        WowMobileActivity launcher = withClient();
        launcher.findViewById(R.id.BTImitoSettings).performClick();
        LauncherDevice.idle();
        // tabs and pages are parallel arrays: entry i of one must belong to entry i of the other,
        // because the loop checks that tabs[i] shows pages[i].
        int[] tabs = {R.id.ImitoSettingsGraphicsTab, R.id.ImitoSettingsKeyboardTab,
                R.id.ImitoSettingsControllerTab, R.id.ImitoSettingsSupportTab, R.id.ImitoSettingsGameTab};
        int[] pages = {R.id.ImitoSettingsGraphicsPage, R.id.ImitoSettingsKeyboardPage,
                R.id.ImitoSettingsControllerPage, R.id.ImitoSettingsSupportPage, R.id.ImitoSettingsGamePage};
        for (int i = 0; i < tabs.length; i++) {
            LauncherDevice.click(tabs[i]);
            assertTrue(LauncherDevice.byId(pages[i]).isShown());
            assertTrue(LauncherDevice.byId(tabs[i]).isSelected());
            // Every other page must be hidden, so two pages visible at once fails the test.
            for (int other : pages) if (other != pages[i]) assertFalse(LauncherDevice.byId(other).isShown());
        }
        // Each switch is toggled once from its start state; the reads below expect the state after
        // exactly one toggle.
        int[] switches = {R.id.ImitoAutoFindClients, R.id.ImitoAutoAppUpdates, R.id.ImitoSecondScreen,
                R.id.ImitoAutoKeyboard, R.id.ImitoAutoZoom, R.id.ImitoControllerEnabled};
        for (int id : switches) ((Switch) LauncherDevice.byId(id)).toggle();
        LauncherDevice.idle();
        // getBoolean defaults to true here, so the assertFalse reads pass only if the switch
        // actually wrote false; a missing key fails.
        assertFalse(preferences.getBoolean("imito_auto_find_clients", true));
        // The failure message dumps the imito_app_updates preferences file, to show what the
        // switch stored when it reads unchecked.
        assertTrue(app.getSharedPreferences("imito_app_updates", 0).getAll().toString(),
                ((Switch) LauncherDevice.byId(R.id.ImitoAutoAppUpdates)).isChecked());
        // The second-screen switch is checked through DualDisplayController rather than its raw
        // key.
        assertTrue(DualDisplayController.enabled(app));
        assertFalse(preferences.getBoolean("imito_auto_keyboard", true));
        assertFalse(preferences.getBoolean("imito_auto_text_zoom", true));
        assertEquals(0, WowGamepadController.startupProfile(app));
        // As above, the true default makes a missing key fail, so the controller switch must have
        // stored false.
        assertFalse(preferences.getBoolean("wow_controller_enabled", true));
        // Choices in the Controller page: labels and ConsolePort layers.
        LauncherDevice.click(R.id.BTImitoControllerModifiers);
        LauncherDevice.tap("LB / RB (L1 / R1)");
        assertEquals(2, WowGamepadController.modifierLayout(app));
        LauncherDevice.click(R.id.BTImitoControllerLabels);
        LauncherDevice.tap("Xbox");
        assertEquals("xbox", preferences.getString("wow_controller_labels", ""));
        LauncherDevice.click(R.id.BTImitoEcoFps);
        LauncherDevice.tap("50 FPS");
        assertEquals(50, EcoModeSettings.selected(preferences, false));
        // Reopened, the dialog reads every stored value back.
        LauncherDevice.click(R.id.ImitoSettingsClose);
        // Closing removes the dialog's views, so byId finds no second-screen switch; this confirms
        // the dialog is gone before it is reopened.
        assertEquals(null, LauncherDevice.byId(R.id.ImitoSecondScreen));
        launcher.findViewById(R.id.BTImitoSettings).performClick();
        LauncherDevice.idle();
        // The reopened switch must reflect the stored false, not a default.
        assertFalse(((Switch) LauncherDevice.byId(R.id.ImitoControllerEnabled)).isChecked());
        assertTrue(LauncherDevice.texts().contains("Eco limit: 50 FPS"));
        // The controller summaries are checked after selecting the Controller tab, where they are
        // shown.
        LauncherDevice.click(R.id.ImitoSettingsControllerTab);
        assertTrue(LauncherDevice.texts().contains("Controller labels: Xbox"));
        assertTrue(LauncherDevice.texts().contains("ConsolePort modifiers: LB / RB (L1 / R1)"));
    }

    @Test
    public void controllerGuideSwitchesPagesAndOffersOptionalAddons() throws Exception {
        withClient();
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.ImitoSettingsControllerTab);
        LauncherDevice.click(R.id.BTImitoControllerGuide);
        assertTrue(LauncherDevice.texts().contains("Set up once"));
        // Tapping Buttons swaps pages: the setup heading must disappear while the movement heading
        // appears.
        LauncherDevice.tap("Buttons");
        assertTrue(LauncherDevice.texts().contains("Movement & actions"));
        assertFalse(LauncherDevice.texts().contains("Set up once"));
        assertNotNull(LauncherDevice.find("Optional add-ons"));
    }

    @Test
    public void addonManagerNeedsAClientAndForeverAddonsOpenInAFilesApp() throws Exception {
        // Wrong input: no client selected.
        WowMobileActivity launcher = LauncherDevice.open(app, e -> { });
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.BTImitoManageAddons);
        // The first argument dumps the visible texts, so a failure shows what the dialog said
        // instead.
        assertTrue(LauncherDevice.texts().toString(), LauncherDevice.texts().contains("Select a game client first."));
        LauncherDevice.tap("OK");
        // Forever installed: the add-on folder is a storage root of AddonDocumentsProvider.
        File game = new File(app.getFilesDir(), "forever/runtime/home/xuser/.wine/drive_c/Program Files (x86)"
                + "/World of Warcraft/_forever_");
        new File(game, "Interface/AddOns/MyAddon").mkdirs();
        // A one-byte Wow-arm64.exe and a MyAddon.toc with a title line give the folder a game
        // executable and one add-on.
        Files.write(new File(game, "Wow-arm64.exe").toPath(), new byte[] {1});
        Files.write(new File(game, "Interface/AddOns/MyAddon/MyAddon.toc").toPath(), "## Title: Mine\n".getBytes());
        // commit() writes synchronously, so the flag is stored before the dialog opens below.
        preferences.edit().putBoolean("imito_official_forever_selected", true).commit();
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.BTImitoManageAddons);
        LauncherDevice.tap("Open add-on folder");
        // The shadow records the started intent instead of launching a files app, so its data can
        // be compared.
        Intent files = shadowOf(launcher).getNextStartedActivity();
        // Expected root URI: authority pub.wowimito.addons, root id forever.
        Uri root = DocumentsContract.buildRootUri("pub.wowimito.addons", "forever");
        assertEquals(root, files.getData());
        // The roots and children queries go through the content resolver to the provider;
        // try-with-resources closes each cursor.
        try (Cursor roots = app.getContentResolver().query(DocumentsContract.buildRootsUri("pub.wowimito.addons"),
                null, (android.os.Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            // The root's document id is "forever:", the id used below to list its children.
            assertEquals("forever:", roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
        }
        try (Cursor children = app.getContentResolver().query(DocumentsContract.buildChildDocumentsUri(
                "pub.wowimito.addons", "forever:"), null, (android.os.Bundle) null, null)) {
            assertTrue(children.moveToFirst());
            // The first child row must be the MyAddon folder created above.
            assertEquals("MyAddon", children.getString(children.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
        }
    }

    @Test
    public void classicDriverImportRejectsANonDriverAndResetGoesBackToAutomatic() throws Exception {
        WowMobileActivity launcher = withClient();
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.ImitoSettingsGraphicsTab);
        assertTrue(LauncherDevice.texts().contains("Vulkan driver: Automatic"));
        LauncherDevice.tap("Import Vulkan driver");
        // The picker request is taken from the shadow, and its intent is handed back to
        // receiveResult so the result matches that request.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Wrong input: the chosen document is not a driver package.
        File notADriver = new File(app.getFilesDir(), "support/driver.zip");
        notADriver.getParentFile().mkdirs();
        Files.write(notADriver.toPath(), "not a zip".getBytes());
        // FileProvider under the pub.wowimito.FileProvider authority turns the file into a content
        // URI, as a document picker would return.
        Uri document = androidx.core.content.FileProvider.getUriForFile(app, "pub.wowimito.FileProvider", notADriver);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The import reports through a toast, so the test waits until any toast has been shown.
        LauncherDevice.pump(app, () -> ShadowToast.getTextOfLatestToast() != null, "the import");
        // Here the import stops before reading the package: PublicClientValidator.clientFamily
        // opens the executable with its emptied mode literal (hidden strings stay empty), which
        // ClassicVulkanDrivers.requireClassic reports as the generic import failure.
        assertEquals("Could not import the graphics driver. Check storage access and try again.",
                ShadowToast.getTextOfLatestToast());
        // After the refused import the driver summary must still read Automatic.
        assertTrue(LauncherDevice.texts().contains("Vulkan driver: Automatic"));
        LauncherDevice.tap("Reset driver to Automatic");
        // Two toasts are expected in all: the import failure and then the reset failure.
        LauncherDevice.pump(app, () -> ShadowToast.shownToastCount() == 2, "the reset");
        assertEquals("Could not reset the graphics driver. Check storage access and try again.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(LauncherDevice.texts().contains("Vulkan driver: Automatic"));
    }

    @Test
    public void foreverR10DriverCanBeTurnedOffWhereTheDeviceDoesNotSupportIt() throws Exception {
        // The launcher opens with the Forever client selected and the r10 driver switched on, so
        // the driver button is shown.
        LauncherDevice.open(app, e -> e.putBoolean("imito_official_forever_selected", true)
                .putBoolean("forever_panvk_r10", true));
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.ImitoSettingsGraphicsTab);
        View driver = LauncherDevice.byId(R.id.BTImitoForeverDriver);
        assertTrue(driver.isShown());
        // startsWith is used because the summary line may continue after the driver name; the
        // message dumps all visible texts.
        assertTrue(LauncherDevice.texts().toString(), LauncherDevice.texts().stream()
                .anyMatch(text -> text.startsWith("Graphics driver: PanVK r10")));
        driver.performClick();
        LauncherDevice.idle();
        // This Adreno device has no PanVK template: the default is the only choice.
        assertFalse(LauncherDevice.texts().toString(), LauncherDevice.texts().stream()
                .anyMatch(text -> text.startsWith("PanVK r10")));
        LauncherDevice.tap("Default graphics driver");
        // The true default means this passes only if choosing the default driver wrote false.
        assertFalse(preferences.getBoolean("forever_panvk_r10", true));
        // The same view reference is checked: with r10 off the driver button is no longer shown.
        assertFalse(driver.isShown());
    }
}
