/*
 * Covers Play and account sign-in on a launcher whose game folder is a WOTLK fixture client built
 * before each test. A local StubServer with an AuthService answers the sign-in dialog through
 * sign-up, code verification, sign-in and forgetting the saved login. Requests run on a
 * single-thread executor, which is shut down with the server after each test. Play must hide
 * itself, block Options and hold the client update lease while it prepares, then give all of these
 * back when the launch ends. Leaving the app during the second-screen choice must also return
 * Play, and the Forever session opens only with 4 KiB memory pages.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.system.OsConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltania.ShadowLinuxFiles;
import com.caltania.wowmobile.official.ForeverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.wowimito.R;
import stubserver.AuthService;
import stubserver.StubServer;

/** Play and sign-in jobs from the start, and the rules Play rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class, DeviceDisplayContext.class})
public class LauncherPlayTest {
    private Application app;
    // Fixture client folder under files/client, rebuilt in device() before each test and used as
    // wow_game_folder.
    private File client;
    // Set only by the sign-in test; stop() closes it when present.
    private StubServer server;
    // Passed to the account dialog for its requests; shutdownNow in stop() interrupts anything
    // still running.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        client = new File(app.getFilesDir(), "client");
        ClientFixture.client(client, "Wow.exe", ClientFixture.WOTLK);
    }

    @After
    public void stop() {
        executor.shutdownNow();
        // Tests that start no server leave this null, hence the check.
        if (server != null) server.close();
    }

    private static void type(EditText field, String text) {
        field.setText(text);
    }

    /** Taps the dialog's action button and waits until the request has answered. */
    private void act(AlertDialog dialog) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends once the positive button is enabled again or the dialog has closed; a
        // successful final step closes the dialog, which is why both are accepted.
        LauncherDevice.pump(app, () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()
                || !dialog.isShowing(), "the account service");
    }

    @Test
    public void privateLoginSignsUpVerifiesSignsInAndForgets() throws Exception {
        File served = new File(app.getCacheDir(), "served");
        // The server keeps its files under cache/served; the auth.example host gets its own folder
        // there, where the sent mail is read later.
        server = StubServer.start(served);
        server.handle("auth.example", new AuthService(new File(served, "auth.example")));
        WowMobileActivity launcher = LauncherDevice.open(app, e -> e.putString("wow_game_folder", client.getPath()));
        // save must accept the realm address before Play is tried against it.
        assertTrue(WrathRTRealmSettings.save(app, "realm.server.example"));
        // Wrong input: the private realm needs its own verified sign-in client.
        launcher.findViewById(R.id.BTPlay).performClick();
        LauncherDevice.idle();
        assertNotNull(LauncherDevice.find("This email sign-in client could not be verified. "
                + "Use the original, unmodified client supplied by your server."));
        LauncherDevice.tap(launcher.getString(R.string.wow_close));

        // The sign-in dialog as showAccount opens it once that client is in place.
        AtomicBoolean signedIn = new AtomicBoolean(), retried = new AtomicBoolean();
        WrathRTAccountDialog.show(launcher, executor, client, () -> signedIn.set(true), () -> retried.set(true));
        LauncherDevice.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) LauncherDevice.find("Sign in with your Game account.");
        assertNotNull(message);
        // Submitting the empty form must give the required-fields message without changing mode.
        act(dialog);
        assertEquals("Check the email address and required fields.", message.getText().toString());
        LauncherDevice.tap("Create account");
        // The fields are found by position under the message's parent (1 email, 2 password, 3
        // code); reordering the layout breaks these casts.
        EditText email = (EditText) ((android.view.ViewGroup) message.getParent()).getChildAt(1);
        EditText password = (EditText) ((android.view.ViewGroup) message.getParent()).getChildAt(2);
        EditText code = (EditText) ((android.view.ViewGroup) message.getParent()).getChildAt(3);
        // The address is typed in mixed case, while the mail file is read under the lowercase
        // address, so the entry must reach the service in lowercase.
        type(email, "Player@Example.org");
        type(password, "correct horse");
        act(dialog);
        assertEquals("Enter the code we sent to your e-mail.", message.getText().toString());
        assertTrue(code.isShown());
        // Wrong input: a code that was not sent.
        type(code, "000000x");
        act(dialog);
        assertEquals("The server could not complete this request. Check the entered details.",
                message.getText().toString());
        // The AuthService writes the sent mail to auth.example/mail/<address>.txt under the served
        // folder.
        String mail = new String(Files.readAllBytes(new File(served, "auth.example/mail/player@example.org.txt")
                .toPath()), StandardCharsets.UTF_8);
        // The code is the second space-separated word of the trimmed mail text.
        type(code, mail.trim().split(" ")[1]);
        act(dialog);
        // A verified sign-up closes the dialog, runs the retry callback and leaves saved
        // credentials in the vault.
        assertFalse(dialog.isShowing());
        assertTrue(retried.get());
        assertTrue(new WrathRTCredentialVault(app).exists());

        // A fresh dialog has fresh views, so the message and fields are looked up again.
        WrathRTAccountDialog.show(launcher, executor, client, () -> signedIn.set(true), () -> retried.set(true));
        LauncherDevice.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        message = (TextView) LauncherDevice.find("Sign in with your Game account.");
        email = (EditText) ((android.view.ViewGroup) message.getParent()).getChildAt(1);
        password = (EditText) ((android.view.ViewGroup) message.getParent()).getChildAt(2);
        type(email, "player@example.org");
        type(password, "correct horse");
        act(dialog);
        assertTrue(signedIn.get());
        // A completed sign-in runs the signed-in callback and leaves an identity for this client.
        assertTrue(WrathRTAuthClient.hasIdentity(client));

        // Options > Game account > Forget login.
        LauncherDevice.click(R.id.BTImitoSettings);
        LauncherDevice.click(R.id.BTServerAccount);
        LauncherDevice.tap("Forget login");
        // Forgetting reports through a toast; the test waits for that exact text before checking
        // that the vault is gone.
        LauncherDevice.pump(app, () -> "Saved login removed.".equals(ShadowToast.getTextOfLatestToast()), "forgetting");
        assertFalse(new WrathRTCredentialVault(app).exists());
    }

    @Test
    public void playRunsThePreparationUntilTheClientCheck() throws Exception {
        WowMobileActivity launcher = LauncherDevice.open(app, e -> e.putString("wow_game_folder", client.getPath()));
        View play = launcher.findViewById(R.id.BTPlay);
        assertTrue(play.isEnabled());
        play.performClick();
        // The starting flag: while the launch prepares, Options and a second Play do nothing.
        assertEquals(View.GONE, play.getVisibility());
        launcher.findViewById(R.id.BTImitoSettings).performClick();
        LauncherDevice.idle();
        // With the launch preparing, the Options click opens no settings page.
        assertEquals(null, LauncherDevice.byId(R.id.ImitoSettingsGamePage));
        // The lease is held for the launch: an update of the same client is refused meanwhile.
        try (ClientUpdateLease ignored = ClientUpdateLease.update(client)) {
            throw new AssertionError("the launch lease was not held");
        } catch (java.io.IOException busy) {
            assertTrue(busy.getMessage(), busy.getMessage().contains("in use"));
        }
        String startFailed = launcher.getString(R.string.wrathrt_start_failed);
        // The wait ends when the launcher screen shows the app name again and Play is shown.
        LauncherDevice.pump(app, () -> LauncherDevice.find(launcher.getString(R.string.app_name)) != null
                && launcher.findViewById(R.id.BTPlay).isShown(), "the launch to end");
        // Here the launch ends at PublicClientValidator.validate, whose emptied literals cannot
        // read the executable (IllegalArgumentException), so the game screen is not opened: the
        // generic start error is shown and the lease is given back.
        assertNotNull(LauncherDevice.texts().toString(), LauncherDevice.find(startFailed));
        // Opening and closing a lease now succeeds, which shows the launch released it; an
        // IOException here fails the test.
        ClientUpdateLease.update(client).close();
        // No game activity may have been started by the failed launch.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    /** Leaving the app while Play waits for the second-screen choice ends the launch: Play is back on return. */
    @Test
    public void leavingWhileTheScreensAreMeasuredGivesPlayBack() throws Exception {
        // This Robolectric system property is set for this test only and cleared in finally, so
        // later tests run without it.
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            // The secondary-display feature plus an added display let the launcher offer the
            // second-screen choice.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS, true);
            ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
            WowMobileActivity launcher = LauncherDevice.open(app, e -> e.putString("wow_game_folder", client.getPath())
                    .putBoolean("imito_second_screen", true));
            launcher.findViewById(R.id.BTPlay).performClick();
            LauncherDevice.pump(app, () -> LauncherDevice.find("Second screen") != null, "the second-screen choice");
            // Pausing and stopping, then restarting and resuming, stands for leaving the app and
            // coming back while the choice is open.
            LauncherDevice.controller.pause().stop();
            LauncherDevice.controller.restart().resume();
            LauncherDevice.idle();
            assertTrue(launcher.findViewById(R.id.BTPlay).isShown());
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    @Test
    public void playForeverOpensItsSessionOnlyOnA4KiBPageDevice() throws Exception {
        WowMobileActivity launcher = LauncherDevice.open(app, e -> e.putBoolean("imito_official_forever_selected", true));
        // Wrong input: a device with 16 KiB pages.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 16384L);
        launcher.findViewById(R.id.BTPlay).performClick();
        LauncherDevice.idle();
        assertNotNull(LauncherDevice.find(
                "WoW Forever requires Android with 4 KB memory pages. Other WoW clients remain available."));
        LauncherDevice.tap("Close");
        // With 4096-byte pages the same click must start ForeverActivity instead.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
        launcher.findViewById(R.id.BTPlay).performClick();
        Intent forever = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ForeverActivity.class.getName(), forever.getComponent().getClassName());
        // The extras carry the account action PLAY and the language en.
        assertEquals("PLAY", forever.getStringExtra("imito.forever.account.action"));
        assertEquals("en", forever.getStringExtra("imito.forever.language"));
    }
}
