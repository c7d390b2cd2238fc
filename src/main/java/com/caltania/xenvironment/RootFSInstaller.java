/*
 * Installs the classic root file system without a dialog. When the installed one is missing,
 * unfinished or older than VERSION, the packaged archive is extracted over it (container folders
 * under home stay), with the version marker removed first so an interrupted run is repeated.
 * Then the links into the app's native libraries are refreshed. Where the device check picks FEX,
 * the classic FEX runtime is extracted into files/runtime-fex9 as well, once: a marker written after
 * a whole extraction says it is installed. Work runs on one background thread at a time; progress
 * and the result are delivered on the main thread.
 */
package com.caltania.xenvironment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltania.core.FileUtils;
import com.caltania.core.NativeRuntime;
import com.caltania.core.TarCompressorUtils;
import com.caltania.wowmobile.WrathRTHardware;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RootFSInstaller {
    /** Receives the archive bytes extracted so far and the archive size. */
    public interface Progress { void update(long done, long total); }

    public interface Done { void finished(boolean success); }

    static final String ARCHIVE = "rootfs/rootfs.tzst";
    /** Oldest root file system version the app runs with. */
    static final int VERSION = 22;
    static final String FEX_ARCHIVE = "wrathrt/fex/runtime.tzst";
    static final String FEX_MARKER = ".imito-installed";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RootFSInstaller");
        thread.setDaemon(true);
        return thread;
    });

    private RootFSInstaller() {}

    public static void prepareSilently(Activity activity, Progress progress, Done done) {
        Context context = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            long[] shown = {-1};
            boolean success;
            try {
                success = prepare(context, (read, total) -> {
                    // Only whole-percent steps reach the screen.
                    long percent = total > 0 ? read * 100 / total : 0;
                    if (percent == shown[0]) return;
                    shown[0] = percent;
                    main.post(() -> progress.update(read, total));
                });
            } catch (RuntimeException e) {
                success = false;
            }
            boolean result = success;
            main.post(() -> done.finished(result));
        });
    }

    private static boolean prepare(Context context, TarCompressorUtils.Progress progress) {
        RootFS rootFS = RootFS.find(context);
        File root = rootFS.getRootDir();
        if (!rootFS.isValid() || rootFS.getVersion() < VERSION) {
            File marker = new File(root, RootFS.VERSION_FILE);
            if (marker.exists() && !marker.delete()) return false;
            if (!TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, ARCHIVE, root, progress)) {
                marker.delete();
                return false;
            }
            if (!rootFS.isValid() || rootFS.getVersion() < VERSION) return false;
        }
        if (!NativeRuntime.refresh(context, root)) return false;
        return !WrathRTHardware.useFex(context) || prepareFex(context, progress);
    }

    private static boolean prepareFex(Context context, TarCompressorUtils.Progress progress) {
        File root = new File(context.getFilesDir(), "runtime-fex9");
        File marker = new File(root, FEX_MARKER);
        if (marker.isFile()) return true;
        return TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, FEX_ARCHIVE, root, progress)
                && FileUtils.writeString(marker, "1");
    }
}
