/*
 * Guides the user through choosing a game folder with stacked dialogs and passes the chosen folder
 * to the select callback. Without all-files access, start offers the app's external files folder
 * or the system settings screen for that permission, and resume continues to the default folder
 * once access was granted. browse lists subfolders confined to a root, with a switch between
 * storage volumes when all-files access exists. busy blocks overlapping starts while a dialog is
 * open or access is awaited.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Chooses a WoW client folder through simple folder dialogs. */
public final class ClientFolderPicker {

    private final Activity activity;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final Consumer<File> select;
    private final SharedPreferences state;
    /**
     * The dialog currently shown; its dismiss listener clears it.
     */
    private AlertDialog open;
    /**
     * Set while the permission settings screen is open, and mirrored in preferences so that resume
     * still acts if the activity is recreated meanwhile.
     */
    private boolean awaitingAccess;

    public ClientFolderPicker(
            Activity activity,
            Supplier<AlertDialog.Builder> dialogs,
            Consumer<File> select
    ) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.select = select;
        // These preferences hold only the awaiting_access flag.
        state = activity.getSharedPreferences("imito_manual_folder", Activity.MODE_PRIVATE);
    }

    public boolean busy() {
        return open != null || awaitingAccess;
    }

    /**
     * Browses the app's external files folder, confined to that folder; does nothing while busy or
     * when the folder is unavailable.
     */
    void chooseAppFolder() {
        File root = activity.getExternalFilesDir(null);
        if (!busy() && root != null) browse(root, root);
    }

    private void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        open = dialog;
        // Clears open only if this dialog is still the current one, because a list click shows the
        // next dialog before the old one's dismissal runs.
        dialog.setOnDismissListener(ignored -> {
            if (open == dialog) open = null;
        });
        dialog.show();
    }

    public void start() {
        if (busy()) return;
        if (Environment.isExternalStorageManager()) {
            defaultFolder();
            return;
        }
        File appFolder = activity.getExternalFilesDir(null);
        AlertDialog.Builder dialog = dialogs.get()
                .setTitle("Game files")
                .setMessage(appFolder == null
                        ? "Allow storage access to choose your WoW client folder."
                        : "Choose the app’s folder, or allow access to use a folder elsewhere.")
                .setPositiveButton("Allow access", (ignored, which) -> {
                    awaitingAccess = true;
                    // commit writes synchronously, so the flag is stored before the settings
                    // screen takes over.
                    state.edit().putBoolean("awaiting_access", true).commit();
                    try {
                        // Tries the per-app settings screen first, then the general list; when
                        // neither exists, the awaiting flag is cleared again.
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (ActivityNotFoundException error) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (ActivityNotFoundException ignoredAgain) {
                            awaitingAccess = false;
                            state.edit().remove("awaiting_access").apply();
                        }
                    }
                })
                .setNegativeButton("Cancel", null);
        if (appFolder != null) dialog.setNeutralButton("App folder", (ignored, which) -> browse(appFolder, appFolder));
        show(dialog);
    }

    public void resume() {
        // Either the in-memory or the stored flag triggers this; both are cleared first, so one
        // return acts once, and nothing is shown if access is still missing.
        if (!awaitingAccess && !state.getBoolean("awaiting_access", false)) return;
        awaitingAccess = false;
        state.edit().remove("awaiting_access").apply();
        if (Environment.isExternalStorageManager()) defaultFolder();
    }

    private void defaultFolder() {
        File root = Environment.getExternalStorageDirectory();
        File preferred = new File(root, "WoW-Imito/Client");
        // Opens WoW-Imito/Client when it exists or can be created, otherwise the storage root; the
        // root stays the boundary, so the user can still move up.
        browse(root, preferred.isDirectory() || preferred.mkdirs() ? preferred : root);
    }

    /**
     * Offers internal storage plus each readable volume directory not already listed; choosing one
     * browses confined to that volume.
     */
    private void storage() {
        List<File> roots = new ArrayList<>();
        List<String> names = new ArrayList<>();
        File internal = Environment.getExternalStorageDirectory();
        roots.add(internal);
        names.add("Internal storage");
        StorageManager manager = activity.getSystemService(StorageManager.class);
        if (manager != null) for (StorageVolume volume : manager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (directory != null && directory.canRead() && !roots.contains(directory)) {
                roots.add(directory);
                names.add(volume.getDescription(activity));
            }
        }
        show(dialogs.get()
                .setTitle("Choose storage")
                .setItems(names.toArray(new String[0]), (ignored, which) -> browse(roots.get(which), roots.get(which)))
                .setNegativeButton("Cancel", null));
    }

    /**
     * Rechecks confinement at every step and lists non-hidden, non-link subfolders in
     * case-insensitive order, with a parent entry everywhere except at the root; listFiles
     * returning null shows the error dialog.
     */
    private void browse(File root, File folder) {
        if (!inside(root, folder)) {
            unavailableFolder();
            return;
        }
        File[] children = folder.listFiles(file -> file.isDirectory()
                && !Files.isSymbolicLink(file.toPath())
                && !file.getName().startsWith("."));
        if (children == null) {
            unavailableFolder();
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        List<File> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (!folder.equals(root)) {
            targets.add(folder.getParentFile());
            names.add(".. / Parent folder");
        }
        for (File child : children) {
            targets.add(child);
            names.add(child.getName() + "/");
        }
        // The title is the path relative to the root: root /storage/emulated/0 and folder
        // /storage/emulated/0/Games/Client give Games/Client.
        String title = folder.equals(root)
                ? "Choose game folder"
                : folder.getPath().substring(root.getPath().length() + 1);
        AlertDialog.Builder dialog = dialogs.get()
                .setTitle(title)
                .setItems(names.toArray(new String[0]), (ignored, which) -> browse(root, targets.get(which)))
                .setPositiveButton("Use this folder", (ignored, which) -> {
                    // open is cleared before select runs, so busy is already false inside the
                    // callback.
                    open = null;
                    if (inside(root, folder)) select.accept(folder);
                    else unavailableFolder();
                })
                .setNegativeButton("Cancel", null);
        if (Environment.isExternalStorageManager()) {
            dialog.setNeutralButton("Storage", (ignored, which) -> storage());
        }
        show(dialog);
    }

    /**
     * Path.startsWith compares whole name components, so /a/bc is not inside /a/b, and a canonical
     * target outside the root fails; any resolution error counts as outside.
     */
    static boolean inside(File root, File candidate) {
        try { return candidate.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath()); }
        catch (IOException | SecurityException error) { return false; }
    }

    private void unavailableFolder() {
        show(dialogs.get()
                .setTitle("Game files")
                .setMessage("This folder is not accessible. Choose another folder or check storage access.")
                .setPositiveButton("Close", null));
    }
}
