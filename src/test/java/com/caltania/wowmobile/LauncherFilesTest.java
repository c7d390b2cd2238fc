/*
 * Drives the launcher's Game files flows end to end under Robolectric, using the GPU, Linux file
 * and display shadows named in the config. One test types a ZIP link: a plain HTTP link is refused
 * with a field error, and an HTTPS link is stored and starts the download status. Another grants
 * all-files access and walks the device-folder chooser, the client download list and removal of
 * the public-download folder. The last places a fixture client in external storage and checks what
 * the automatic scan, the search button and the client picker report.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.widget.EditText;

import com.caltania.ShadowLinuxFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import pub.wowimito.R;

/** Game files and client picker jobs from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WrathRTHardwareTest.Gpu.class, ShadowLinuxFiles.class, DeviceDisplayContext.class})
public class LauncherFilesTest {
    // Application from Robolectric, fetched again before each test and used for preferences, files
    // and system services.
    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The user allows "All files access" in Android settings. */
    private void allowAllFiles() {
        // Sets the MANAGE_EXTERNAL_STORAGE app-op to MODE_ALLOWED through the AppOpsManager shadow
        // for this process's uid and package; callers do this before the launcher opens.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void zipLinkIsCheckedThenStoredAndDownloaded() throws Exception {
        // The empty editor action leaves stored preferences as they are; other tests use it to
        // seed a game folder or flags.
        WowMobileActivity launcher = LauncherDevice.open(app, e -> { });
        LauncherDevice.tap("Game files");
        LauncherDevice.tap("From a link");
        EditText link = (EditText) LauncherDevice.byId(R.id.ImitoClientZipLink);
        // Wrong input: a plain HTTP link.
        link.setText("http://zip.example/client.zip");
        LauncherDevice.tap("Download ZIP");
        // getError() returns a CharSequence, so String.valueOf is used; with no error set it
        // yields "null" and the comparison fails.
        assertEquals("Use a secure (HTTPS) download link.", String.valueOf(link.getError()));
        link.setText("https://zip.example/client.zip");
        LauncherDevice.tap("Download ZIP");
        // The accepted link is stored under zip_url in the wrathrt_download preferences file, read
        // here with mode 0.
        assertEquals("https://zip.example/client.zip",
                app.getSharedPreferences("wrathrt_download", 0).getString("zip_url", ""));
        assertEquals("Downloading and unpacking",
                ((android.widget.TextView) launcher.findViewById(R.id.TVWrathRTStatus)).getText().toString());
    }

    @Test
    public void deviceFolderOfficialDownloadsAndRemoval() throws Exception {
        allowAllFiles();
        // This folder exists only so the removal at the end has something to delete; the last wait
        // passes once it is gone.
        new File(app.getFilesDir(), "public-download").mkdirs();
        LauncherDevice.open(app, e -> { });
        LauncherDevice.tap("Game files");
        LauncherDevice.tap("On this device");
        // find returns null when no view shows the given text, so assertNotNull checks that the
        // text is on screen.
        assertNotNull(LauncherDevice.find(app.getString(R.string.files_find_installed)));
        LauncherDevice.tap(app.getString(R.string.tour_choose_folder));
        assertNotNull(LauncherDevice.find("Choose game folder"));
        LauncherDevice.tap("Storage");
        // Wrong input: the storage root holds no client.
        LauncherDevice.tap("Use this folder");
        // The result of the folder check is awaited rather than asserted right after the tap.
        LauncherDevice.pump(app, () -> LauncherDevice.find("No complete WoW client found. Select the folder "
                + "containing the game executable and Data.") != null, "the folder check");
        LauncherDevice.tap("Close");
        LauncherDevice.tap("Game files");
        LauncherDevice.tap("Download a client");
        assertNotNull(LauncherDevice.find("OctoWoW"));
        assertNotNull(LauncherDevice.find("Grimfall"));
        LauncherDevice.tap("Back");
        LauncherDevice.tap("Game files");
        LauncherDevice.tap(app.getString(R.string.files_remove_download));
        LauncherDevice.tap("Remove");
        LauncherDevice.pump(app, () -> !new File(app.getFilesDir(), "public-download").exists(), "the removal");
    }

    @Test
    public void autoScanSearchAndClientPickerReportWhatTheyFind() throws Exception {
        allowAllFiles();
        File storage = android.os.Environment.getExternalStorageDirectory();
        // A WOTLK fixture client named Wow.exe is placed in Download/WoW335 under external storage
        // before the launcher first opens.
        ClientFixture.client(new File(storage, "Download/WoW335"), "Wow.exe", ClientFixture.WOTLK);
        WowMobileActivity launcher = LauncherDevice.open(app, e -> { });
        // The automatic scan runs on the first start with access. The copied client is not
        // recognised here: PublicClientValidator reads executables with its emptied literals.
        String none = "No complete WoW client found. Add your client using Game files.";
        LauncherDevice.pump(app, () -> LauncherDevice.find(none) != null, "the automatic scan");
        LauncherDevice.tap("Close");
        // Search and the picker are started by clicking their buttons directly; search must end
        // with the same message as the automatic scan.
        launcher.findViewById(R.id.BTClientSearch).performClick();
        LauncherDevice.pump(app, () -> LauncherDevice.find(none) != null, "the search");
        LauncherDevice.tap("Close");
        launcher.findViewById(R.id.BTClientSelect).performClick();
        LauncherDevice.pump(app, () -> LauncherDevice.find("Choose client") != null, "the picker");
    }
}
