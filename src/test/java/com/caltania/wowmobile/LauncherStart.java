package com.caltania.wowmobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.ShadowLinuxFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import pub.wowimito.R;

/**
 * The start: opens the launcher as a device does, under Robolectric. Not a test (surefire's
 * default includes skip the name); run it with
 *   mvn test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 * Options (-D...): start.language=en|de|... (a language chosen on an earlier run; without it the
 * first-run language choice shows), start.tour=done (the tour was finished earlier),
 * start.client=<folder> (the selected game client folder), start.png=<file> (default
 * target/launcher-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class, DeviceDisplayContext.class},
        qualifiers = "w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherDevice.install(app, new File(app.getDataDir(), "lib"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor earlier = preferences.edit();
        String language = System.getProperty("start.language");
        if (language != null) earlier.putString("imito_language", language);
        if ("done".equals(System.getProperty("start.tour"))) earlier.putInt("launcher_tutorial_step", -1);
        String client = System.getProperty("start.client");
        if (client != null) earlier.putString("wow_game_folder", new File(client).getAbsolutePath());
        earlier.commit();

        WowMobileActivity launcher = Robolectric.buildActivity(WowMobileActivity.class).setup().get();
        TextView status = launcher.findViewById(R.id.TVWrathRTStatus);
        // The device check runs its probe services; the screen settles once it has answered.
        LauncherDevice.pump(app, () -> language == null || !"Checking device...".contentEquals(status.getText())
                || launcher.findViewById(R.id.WrathRTDownloadPanel).getVisibility() != View.VISIBLE,
                "the device check");
        // One turn of the one-second refresh loop.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        LauncherDevice.idle();

        System.out.println("== WoW Imito launcher (" + ImitoLanguage.selected(launcher) + ") ==");
        for (View window : LauncherDevice.windows()) {
            if (!window.isShown()) continue;
            System.out.println("-- " + (window == launcher.getWindow().getDecorView() ? "screen" : "dialog"));
            for (String text : LauncherDevice.texts(window)) System.out.println("  " + text.replace("\n", "\n  "));
        }
        File png = new File(System.getProperty("start.png", "target/launcher-start.png"));
        LauncherDevice.png(png);
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
