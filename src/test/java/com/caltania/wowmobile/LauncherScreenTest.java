/*
 * Checks the launcher screen across independent starts: status and the refresh loop, the first-run
 * language choice and device check, the guided tour, the 64-bit hardware gate with retry, the
 * one-time notification permission request, release notes, licences and the donate link. Some
 * tests open the launcher through LauncherDevice.open; others call LauncherDevice.install and
 * build WowMobileActivity directly, so the first start runs from whatever preferences were stored
 * beforehand. The last two tests call ReleaseNotesLoader, ClassicDriverOptions and
 * GameInstallerActivity without going through the launcher screen.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.ShadowLinuxFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pub.wowimito.R;

/** Launcher screen jobs, each from the start: screen and refresh, language, tour, device check, help. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class, DeviceDisplayContext.class})
public class LauncherScreenTest {
    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(WowMobileActivity launcher, int id) {
        // Reads the current text of a TextView on the launcher by id.
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void screenRefreshLoopPicksUpAClientAndIgnoresAnIncompleteOne() throws Exception {
        WowMobileActivity launcher = LauncherDevice.open(app, e -> { });
        // With no client chosen the status asks for one and Play is disabled.
        assertEquals("Choose your WoW client using Game files.", text(launcher, R.id.TVWrathRTStatus));
        assertFalse(launcher.findViewById(R.id.BTPlay).isEnabled());
        // Wrong input: a folder without a game executable is not a client.
        File folder = new File(app.getFilesDir(), "client");
        // The folder holds only a Data folder, with no game executable.
        new File(folder, "Data").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("wow_game_folder", folder.getPath()).commit();
        // Advancing the clock by 1000 ms gives the refresh loop a turn; Play must still be
        // disabled for the incomplete folder.
        LauncherDevice.advance(1_000);
        assertFalse(launcher.findViewById(R.id.BTPlay).isEnabled());
        // The fixture client is written into the same folder that is already stored.
        ClientFixture.client(folder, "Wow.exe", ClientFixture.WOTLK);
        LauncherDevice.advance(1_000);
        // The refresh loop notices the new folder only on a forced inspection; a resume forces it.
        launcher.onWindowFocusChanged(true);
        LauncherDevice.controller.pause().resume();
        LauncherDevice.advance(1_000);
        assertTrue(launcher.findViewById(R.id.BTPlay).isEnabled());
        // With a client found, the download panel is hidden.
        assertFalse(launcher.findViewById(R.id.WrathRTDownloadPanel).isShown());
    }

    @Test
    public void firstRunAsksTheLanguageThenChecksTheDevice() throws Exception {
        LauncherDevice.install(app, new File(app.getDataDir(), "lib"));
        // setup() runs the activity through create, start and resume before the assertions.
        WowMobileActivity launcher = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        assertTrue(LauncherDevice.texts().contains("Language"));
        // Wrong input: the first-run choice cannot be dismissed without a language.
        LauncherDevice.windows().get(LauncherDevice.windows().size() - 1)
                .dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                        android.view.KeyEvent.KEYCODE_BACK));
        LauncherDevice.idle();
        assertTrue(LauncherDevice.texts().contains("Deutsch"));
        LauncherDevice.tap("Deutsch");
        assertEquals("de", ImitoLanguage.selected(app));
        // recreate() runs onCreate again with a language stored; the device check starts then.
        WowMobileActivity again = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        TextView status = again.findViewById(R.id.TVWrathRTStatus);
        assertEquals("Gerät wird geprüft...", status.getText().toString());
        // getText() is a CharSequence, so contentEquals is used; the wait ends when the status has
        // moved on from the check text.
        LauncherDevice.pump(app, () -> !"Gerät wird geprüft...".contentEquals(status.getText()), "the check");
        // From Options the choice can be cancelled and changes nothing.
        LauncherDevice.tap("Options");
        // The language row is labelled in German now; Abbrechen cancels the list.
        LauncherDevice.tap("Sprache: Deutsch");
        LauncherDevice.tap("Abbrechen");
        assertEquals("de", ImitoLanguage.selected(app));
    }

    @Test
    public void tourWalksEveryStepOnceAndThenStaysDone() throws Exception {
        LauncherDevice.install(app, new File(app.getDataDir(), "lib"));
        // Language and the notification flag are stored in advance, so neither the language choice
        // nor the permission request comes before the tour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imito_language", "en")
                .putBoolean("download_notification_asked", true).commit();
        WowMobileActivity launcher = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        LauncherDevice.pump(app, () -> LauncherDevice.find("Next") != null, "the tour");
        assertTrue(LauncherDevice.texts().contains(launcher.getString(R.string.tour_welcome)));
        int steps = 0;
        // The loop ends when Next is gone; the 40-step cap stops a Next that never disappears from
        // looping forever.
        while (LauncherDevice.find("Next") != null && steps < 40) {
            LauncherDevice.tap("Next");
            // A 50 ms advance after each tap lets the next step appear.
            LauncherDevice.advance(50);
            steps++;
        }
        LauncherDevice.tap("Done");
        // More than 5 steps shows the tour was walked rather than skipped.
        assertTrue(steps > 5);
        // -1 marks the tour as done; the default 0 makes a missing key fail the check.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("launcher_tutorial_step", 0));
        assertFalse(LauncherDevice.texts().contains(launcher.getString(R.string.tour_welcome)));
    }

    @Test
    public void deviceCheckFailsOnA32BitDeviceAndRetryChecksAgain() throws Exception {
        // Wrong input: a device without 64-bit ARM.
        LauncherDevice.install(app, new File(app.getDataDir(), "lib"));
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        File client = new File(app.getFilesDir(), "client");
        ClientFixture.client(client, "Wow.exe", ClientFixture.WOTLK);
        // A stored language, a finished tour (-1) and the notification flag leave only the device
        // check at startup, with a valid client selected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imito_language", "en")
                .putString("wow_game_folder", client.getPath())
                .putInt("launcher_tutorial_step", -1).putBoolean("download_notification_asked", true).commit();
        WowMobileActivity launcher = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        View retry = launcher.findViewById(R.id.BTWrathRTRetry);
        // The failed check shows the Retry button, which ends the wait.
        LauncherDevice.pump(app, retry::isShown, "the failed check");
        String failure = text(launcher, R.id.TVWrathRTStatus);
        assertTrue(failure, failure.contains("64-bit"));
        // The hardware gate: with a valid client, Play stays disabled and a tap starts nothing.
        assertFalse(launcher.findViewById(R.id.BTPlay).isEnabled());
        launcher.findViewById(R.id.BTPlay).performClick();
        LauncherDevice.idle();
        // A tap while failed starts nothing: no loading animation, and the status still shows the
        // same failure text.
        assertFalse(launcher.findViewById(R.id.WrathRTLoadingAnimation).isShown());
        assertEquals(failure, text(launcher, R.id.TVWrathRTStatus));
        // The ABI list is switched to arm64-v8a before retrying, so the second check can pass.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        retry.performClick();
        // The wait ends when Retry is hidden and the status no longer reads the check text; Play
        // must then be enabled.
        LauncherDevice.pump(app, () -> !retry.isShown() && !"Checking device...".contentEquals(
                text(launcher, R.id.TVWrathRTStatus)), "the second check");
        assertTrue(launcher.findViewById(R.id.BTPlay).isEnabled());
    }

    @Test
    public void notificationPermissionIsAskedOnceAfterTheTour() throws Exception {
        // Removing download_notification_asked makes this start request POST_NOTIFICATIONS.
        WowMobileActivity launcher = LauncherDevice.open(app, e -> e.remove("download_notification_asked"));
        assertTrue(java.util.Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // Wrong input: the user denies; the next start does not ask again.
        launcher.finish();
        WowMobileActivity next = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        // The next start requests no permission at all.
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void releaseNotesHelpLicencesAndDonate() throws Exception {
        // With German stored, the release notes and the close button are in German.
        WowMobileActivity launcher = LauncherDevice.open(app, e -> e.putString("imito_language", "de"));
        launcher.findViewById(R.id.BTImitoDistribution).performClick();
        LauncherDevice.idle();
        assertTrue(LauncherDevice.texts().contains("WoW Imito 1.5.22"));
        assertTrue(LauncherDevice.texts().contains("Korrekturen"));
        LauncherDevice.tap("Schließen");
        // A long click on the wordmark opens the menu holding the licences entry.
        launcher.findViewById(R.id.WrathRTWordmark).performLongClick();
        LauncherDevice.idle();
        LauncherDevice.tap(launcher.getString(R.string.wow_licenses));
        // The visible texts are joined with newlines so the licence and component headings can be
        // searched in one string.
        String licences = String.join("\n", LauncherDevice.texts());
        assertTrue(licences.contains("GNU LESSER GENERAL PUBLIC LICENSE"));
        assertTrue(licences.contains("Open-source components"));
        LauncherDevice.tap(launcher.getString(R.string.wow_close));
        // Wrong input: no browser on the device.
        shadowOf(app).checkActivities(true);
        launcher.findViewById(R.id.BTImitoDonateCoffee).performClick();
        LauncherDevice.idle();
        LauncherDevice.tap("Donate");
        assertEquals("No browser is available.", ShadowToast.getTextOfLatestToast());
        // Turned off again, the start is only recorded, so the view intent can be read back.
        shadowOf(app).checkActivities(false);
        launcher.findViewById(R.id.BTImitoDonateCoffee).performClick();
        LauncherDevice.idle();
        LauncherDevice.tap("Donate");
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ProjectDonate.PAGE, page.getDataString());
    }

    @Test
    public void releaseNotesFallBackToEnglishAndRefuseAnUnsafeVersion() {
        // Opener reads release-note files from the app's assets.
        ReleaseNotesLoader.Opener assets = name -> app.getAssets().open(name);
        // No Japanese notes give the English text, seen by its English heading.
        assertTrue(ReleaseNotesLoader.load(assets, "1.5.22", "ja").contains("## Fixes"));
        assertTrue(ReleaseNotesLoader.load(assets, "1.5.22", "de").contains("## Korrekturen"));
        // A version containing "../" is refused with null rather than read.
        assertNull(ReleaseNotesLoader.load(assets, "../1.5.22", "en"));
        // A version with no notes gives null.
        assertNull(ReleaseNotesLoader.load(assets, "1.4.0", "en"));
        // launchErrorDetail looks through the RuntimeException to its SelectionException cause and
        // returns its message; other exceptions give null.
        assertEquals("The driver was not accepted.", ClassicDriverOptions.launchErrorDetail(
                new RuntimeException(new ClassicVulkanDrivers.SelectionException("The driver was not accepted."))));
        assertNull(ClassicDriverOptions.launchErrorDetail(new IllegalStateException("other")));
    }

    @Test
    public void downloadNotificationOpensTheLauncher() {
        GameInstallerActivity installer = Robolectric.buildActivity(GameInstallerActivity.class).setup().get();
        // On start the installer opens the launcher with FLAG_ACTIVITY_CLEAR_TOP set and then
        // finishes itself.
        Intent opened = shadowOf(installer).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(WowMobileActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(installer.isFinishing());
    }
}
