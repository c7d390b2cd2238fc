package com.caltania.wowmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a device has and Robolectric lacks, for the launcher start and the launcher tests: a 64-bit
 * ARM device with 4 KiB pages whose native library folder holds the build's JNI stand-ins and
 * hashed runtime libraries, and probe services that run when the app starts them, each in "its
 * own process" (its death reaches the app through the lifetime binder). Use together with
 * {@code @Config(shadows = {WrathRTHardwareTest.Gpu.class, com.caltania.ShadowLinuxFiles.class})}.
 */
public final class LauncherDevice {
    private static final List<String> PROBES = List.of(WrathRTHardwareProbeService.class.getName(),
            WrathRTAlternativeProbeService.class.getName(),
            WrathRTAlternativeProbeService.ForeverR10.class.getName(),
            ClassicVulkanProbeService.class.getName());

    /** The lifecycle of the launcher that open() started last. */
    static org.robolectric.android.controller.ActivityController<WowMobileActivity> controller;

    private LauncherDevice() {}

    /** A fresh app process: no device check of an earlier test still waiting in this JVM. */
    static void freshHardwareCheck() throws Exception {
        java.lang.reflect.Field waiting = WrathRTHardware.class.getDeclaredField("waiting");
        waiting.setAccessible(true);
        ((List<?>) waiting.get(null)).clear();
        for (String name : new String[] {"facts", "modernProbeRequested", "foreverPanvkR10Requested"}) {
            java.lang.reflect.Field field = WrathRTHardware.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    static void install(Application app, File nativeDir) throws Exception {
        freshHardwareCheck();
        // FileProvider keeps the roots of the files folder it first served; each test has its own.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        // What the device's memory reports: 12 GiB, half of it free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 12L << 30;
        memory.availMem = 6L << 30;
        memory.threshold = 512L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The device's key store for the remembered sign-in.
        java.security.Security.removeProvider(DeviceKeyStore.NAME);
        java.security.Security.addProvider(new DeviceKeyStore());
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSystemOnChipModel("SM8550");
        ShadowVMRuntime.setIs64Bit(true);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100L);
        ShadowProcess.setUid((Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
        // Shared storage, where the game files and the add-on folder live.
        File storage = new File(app.getDataDir().getParentFile(), "sdcard");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        nativeDir.mkdirs();
        for (String folder : new String[] {"target/native", "target/runtime-native"}) {
            File[] libraries = new File(folder).listFiles();
            if (libraries == null) continue;
            for (File library : libraries) {
                File copy = new File(nativeDir, library.getName());
                if (!copy.exists()) Files.copy(library.toPath(), copy.toPath());
            }
        }
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
    }

    /** Opens the launcher as a returning user (English, tour done) after the device check. */
    public static WowMobileActivity open(Application app, java.util.function.Consumer<SharedPreferences.Editor> earlier)
            throws Exception {
        install(app, new File(app.getDataDir(), "lib"));
        SharedPreferences.Editor editor =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString("imito_language", "en").putInt("launcher_tutorial_step", -1)
                        .putBoolean("download_notification_asked", true);
        earlier.accept(editor);
        editor.commit();
        controller = Robolectric.buildActivity(WowMobileActivity.class).setup();
        WowMobileActivity launcher = controller.get();
        TextView status = launcher.findViewById(pub.wowimito.R.id.TVWrathRTStatus);
        pump(app, () -> !"Checking device...".contentEquals(status.getText())
                || !launcher.findViewById(pub.wowimito.R.id.WrathRTDownloadPanel).isShown(), "the device check");
        return launcher;
    }

    /** Lets the clock run, as the one-second refresh loop and posted work see it. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper and the probe services the app starts until the condition holds. */
    static void pump(Application app, BooleanSupplier condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        List<Intent> others = new ArrayList<>();
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            // The clock runs with real time, so delayed work (the refresh loop, scans) comes due.
            advance(10);
            Intent started;
            while ((started = shadow.getNextStartedService()) != null) {
                if (PROBES.contains(started.getComponent().getClassName())) runProbe(app, started);
                else others.add(started);
            }
            if (condition.getAsBoolean()) break;
            assertTrue("timed out waiting for " + what + ": " + texts(), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        for (Intent other : others) app.startService(other);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The probe service's own process: it answers, the app stops it, and its death is reported.
     * Returns the stop the app asked for.
     */
    @SuppressWarnings("unchecked")
    public static Intent runProbe(Application app, Intent started) throws Exception {
        ShadowApplication shadow = shadowOf(app);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                started.getComponent().getClassName());
        ResultReceiver launcher = started.getParcelableExtra("result");
        // The app holds the process's lifetime binder as a proxy, whose death recipients the system
        // keeps until the death. Robolectric's Binder keeps them weakly, so a collection lost them.
        List<IBinder.DeathRecipient> recipients = new ArrayList<>();
        Binder lifetime = new Binder() {
            @Override public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                recipients.add(recipient);
            }
        };
        if (launcher != null) started.putExtra("result", new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                if (code == 0 && data != null && data.getBinder("lifetime") != null) data.putBinder("lifetime", lifetime);
                launcher.send(code, data);
            }
        });
        ServiceController<? extends Service> service =
                Robolectric.buildService(type, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20_000;
        Intent stopped;
        while ((stopped = shadow.getNextStoppedService()) == null) {
            assertTrue("probe did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
        service.destroy();
        for (IBinder.DeathRecipient recipient : recipients) recipient.binderDied();
        idle();
        return stopped;
    }

    /** Every window the app shows, bottom to top (the activity, then dialogs). */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>((List<View>) views.get(instance));
            // The activity windows first, then the dialogs above them, in the order they opened.
            roots.sort(java.util.Comparator.comparingInt(root -> root.getLayoutParams()
                    instanceof android.view.WindowManager.LayoutParams && ((android.view.WindowManager
                    .LayoutParams) root.getLayoutParams()).type
                    == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : 1));
            return roots;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The texts the screen shows, window by window, as a user reads them. */
    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) collect(root, out);
        return out;
    }

    /** The texts one window shows. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The shown view whose text is exactly this, in the topmost window that has one. */
    static View find(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with this id in the topmost window that has one. */
    static View byId(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view with this id in the topmost window that has one. */
    static void click(int id) {
        View view = byId(id);
        assertTrue("no view " + id + " on screen: " + texts(), view != null && view.performClick());
        idle();
    }

    /** Taps the view with this text; fails when the screen shows none. */
    static void tap(String text) {
        View view = find(text);
        assertTrue("no \"" + text + "\" on screen: " + texts(), view != null);
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                assertTrue(list.performItemClick(item, position, list.getItemIdAtPosition(position)));
                idle();
                return;
            }
        }
        assertTrue(text + " is not clickable", view.performClick());
        idle();
    }

    /** Draws every window at its place on the screen into one PNG. */
    static void png(File file) throws IOException {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            if (!root.isShown() || root.getWidth() <= 0) continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
