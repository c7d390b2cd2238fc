/*
 * Chooses the launcher's hero image and subtitle from the game client in the selected folder, or
 * shows a fixed Forever scene when ForeverClient reports that client selected. refresh builds a
 * key from the folder and its exe, identifies the client family on the worker executor, then
 * applies the result on the UI thread. Any result superseded by a newer refresh or by dispose is
 * dropped. The last result is also kept in static fields, so applySelected can show the same scene
 * elsewhere without reading the exe again.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.wowmobile.official.ForeverClient;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;

import pub.wowimito.R;

public final class LauncherScene {
    /**
     * Last inspected folder and its family, shared by all instances. applySelected uses the family
     * only while the stored folder path still matches.
     */
    private static String selectedPath;
    private static WowClientVersion.Family selectedFamily = WowClientVersion.Family.UNKNOWN;

    private final Activity activity;
    private final ImageView image;
    private final TextView subtitle;
    private final Executor worker;
    private final Runnable reposition;
    /**
     * Counter raised by every new inspection, by the switch to Forever and by dispose. A worker
     * result is applied only if its token still equals this value.
     */
    private int request;
    /**
     * Key of what was last inspected, so repeated refreshes with an unchanged folder and exe do
     * nothing.
     */
    private String inspected;
    /**
     * Family currently drawn. It is null after the Forever scene, so the next folder result always
     * redraws.
     */
    private WowClientVersion.Family displayed;
    private boolean disposed;

    public LauncherScene(Activity activity, ImageView image, TextView subtitle, Executor worker, Runnable reposition) {
        this.activity = activity;
        this.image = image;
        this.subtitle = subtitle;
        this.worker = worker;
        this.reposition = reposition;
    }

    public void refresh(GameFolder folder) {
        if (disposed) return;
        if (ForeverClient.selected(activity)) {
            if (!"official:wowf".equals(inspected)) {
                inspected = "official:wowf";
                ++request;
                displayed = null;
                applyForever(image, subtitle);
                reposition.run();
            }
            return;
        }
        // The key adds the exe path, size and modification time, so replacing the exe in the same
        // folder triggers a new check. With no exe, or when access throws SecurityException, the
        // key is just the folder path, which is empty when there is no folder.
        String path = folder == null ? "" : folder.root.getAbsolutePath();
        String key = path;
        File exe = null;
        try {
            File found = folder == null ? null : folder.getWowExe();
            if (found != null) {
                key = path + "\n" + found.getAbsolutePath() + "\n" + found.length() + "\n" + found.lastModified();
            }
            exe = found;
        } catch (SecurityException ignored) {
        }
        if (Objects.equals(inspected, key)) return;
        inspected = key;
        int token = ++request;
        File file = exe;
        String selected = path;
        // The exe is read on the worker. An unreadable file, or none at all, counts as UNKNOWN.
        worker.execute(() -> {
            WowClientVersion.Family family = WowClientVersion.Family.UNKNOWN;
            if (file != null) {
                try {
                    family = PublicClientValidator.clientFamily(file);
                } catch (IOException | SecurityException ignored) {
                }
            }
            WowClientVersion.Family result = family;
            activity.runOnUiThread(() -> {
                // Drops the result if it is stale or the activity is going away. Example: refresh
                // A takes token 3 and refresh B takes token 4; A's result then arrives with 3 != 4
                // and is ignored.
                if (disposed || token != request || activity.isFinishing() || activity.isDestroyed()) return;
                selectedPath = selected;
                selectedFamily = result;
                // Redraws and repositions only when the family actually changes.
                if (displayed != result) {
                    displayed = result;
                    apply(image, subtitle, result);
                    reposition.run();
                }
            });
        });
    }

    public void dispose() {
        disposed = true;
        ++request;
    }

    public static void applySelected(Context context, ImageView image, TextView subtitle) {
        if (ForeverClient.selected(context)) {
            applyForever(image, subtitle);
            return;
        }
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString("wow_game_folder", "");
        // Made absolute the same way as folder.root in refresh, so the comparison with
        // selectedPath can match. An empty path stays empty.
        if (!path.isEmpty()) path = new File(path).getAbsolutePath();
        apply(image, subtitle, Objects.equals(path, selectedPath)
            ? selectedFamily : WowClientVersion.Family.UNKNOWN);
    }

    private static void applyForever(ImageView image, TextView subtitle) {
        image.setImageResource(R.drawable.imito_hero_forever);
        ImitoLanguage.set(subtitle, "World of Warcraft - Forever");
        subtitle.setTextColor(0xffb5e6d5);
    }

    /**
     * Any family other than TBC or VANILLA, including UNKNOWN, gets the Wrath art and label.
     */
    private static void apply(ImageView image, TextView subtitle, WowClientVersion.Family family) {
        int source;
        int label;
        int tint;
        if (family == WowClientVersion.Family.TBC) {
            source = R.drawable.imito_hero_tbc;
            label = R.string.imito_scene_tbc;
            tint = 0xffc8e7a5;
        } else if (family == WowClientVersion.Family.VANILLA) {
            source = R.drawable.imito_hero_vanilla;
            label = R.string.imito_scene_vanilla;
            tint = 0xffeddaa9;
        } else {
            source = R.drawable.wrathrt_hero;
            label = R.string.imito_scene_wotlk;
            tint = 0xffc4e5f5;
        }
        image.setImageResource(source);
        subtitle.setText(label);
        subtitle.setTextColor(tint);
    }
}
