/*
 * Runs the game-files dialogs. They let the user pick a client source, enter a zip link, start or
 * pause a download, remove a download the app recorded, or browse storage for a folder that is
 * then checked on the worker executor. Dialogs and their listeners run on the main thread, while
 * client recognition and file removal run on the injected Executor and post results back through
 * runOnUiThread. The checking and permissionPending flags, the open page and the two helper
 * objects together feed busy(). Actions that need all-files access store a pending action in
 * preferences before leaving for Android settings, and resume() replays that action once access is
 * granted.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import pub.wowimito.R;

public final class PublicGameFiles {
    private final Activity activity;
    private final Executor worker;
    /**
     * changed is run after every state change the host should refresh for (pause, removal,
     * download start); findClients is only invoked from the device page.
     */
    private final Runnable changed, findClients;
    private final Consumer<File> selectClient;
    /**
     * When this returns true, show() opens nothing, but only after the pending-download check, so
     * the pause dialog still appears.
     */
    private final java.util.function.BooleanSupplier blocked;
    /**
     * The picker receives this class's dialog builder and select(), so a folder it picks goes
     * through the same client recognition as a browsed one.
     */
    private final ClientFolderPicker appFolders;
    /**
     * Created lazily by showOfficial() and then reused; busy() tolerates it still being null.
     */
    private PublicOfficialDownloads official;
    private AlertDialog activeFiles;
    /**
     * checking is true while a worker task (recognition or removal) runs; permissionPending is
     * true from opening Android settings until resume() consumes it.
     */
    private boolean checking, permissionPending;

    public PublicGameFiles(Activity activity, Executor worker, Runnable changed, Runnable findClients,
                    Consumer<File> selectClient, java.util.function.BooleanSupplier blocked) {
        this.activity = activity;
        this.worker = worker;
        this.changed = changed;
        this.findClients = findClients;
        this.selectClient = selectClient;
        this.blocked = blocked;
        appFolders = new ClientFolderPicker(activity, this::dialog, this::select);
    }

    /**
     * The null checks short-circuit, so the helpers are only asked when they exist; a showing
     * page, even a preview, counts as busy.
     */
    public boolean busy() {
        return checking || permissionPending || appFolders.busy() || official != null && official.busy() ||
                activeFiles != null && activeFiles.isShowing();
    }

    private AlertDialog.Builder dialog() {
        return PublicTheme.dialog(activity);
    }

    /**
     * Skipped while the activity is finishing, so no window is attached to a closing activity.
     */
    private void error(String message) {
        if (!activity.isFinishing()) dialog().setTitle("Game files")
                .setMessage(message).setPositiveButton("Close", null).show();
    }

    /**
     * Order matters: a running check blocks everything, a pending download always offers Pause,
     * and only then can the blocked supplier suppress the source page.
     */
    public void show() {
        if (checking) return;
        if (GameDownloadService.pending(activity)) {
            dialog().setTitle("Download in progress")
                    .setMessage("Your download continues in the background. You can minimise the app.")
                    .setPositiveButton("Pause", (dialog, which) -> {
                        GameDownloadService.pause(activity);
                        changed.run();
                    }).setNegativeButton("Close", null).show();
            return;
        }
        if (blocked.getAsBoolean()) return;
        fileDialog(GameFilesPage.SOURCE, false);
    }

    // Builds and shows one page of the game-files dialog; in preview the actions stay inactive.
    AlertDialog fileDialog(GameFilesPage page, boolean preview) {
        AlertDialog.Builder builder = dialog();
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);
        // Padding is 20dp converted to pixels; at density 2.0, pad is 40px and the vertical half
        // is 20px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density), half = pad / 2;
        layout.setPadding(pad, half, pad, half);
        // The scroller lets taller pages, such as the link page with its help text and field,
        // scroll on small screens.
        android.widget.ScrollView scroller = new android.widget.ScrollView(layout.getContext());
        scroller.addView(layout);
        builder.setView(scroller);
        if (page == GameFilesPage.SOURCE) builder.setTitle("Game files")
                .setNegativeButton("Cancel", null);
        else {
            // Back reopens the source page; in preview it only closes the dialog.
            builder.setTitle(page == GameFilesPage.DEVICE
                            ? R.string.files_on_device : R.string.files_from_link)
                    .setNegativeButton("Back", (dialog, which) -> { if (!preview) fileDialog(GameFilesPage.SOURCE, false); });
        }
        // The listener is left null here because setupZip replaces the click handling after show,
        // which keeps the dialog open when validation fails.
        if (page == GameFilesPage.ZIP)
            builder.setPositiveButton(activity.getString(R.string.tour_download_zip), null);
        // The dialog is created before the switch so the button lambdas can dismiss this exact
        // instance.
        AlertDialog dialog = builder.create();
        switch (page) {
            case SOURCE:
                action(layout, R.id.ImitoFilesDevice, R.string.files_on_device,
                        v -> { if (!preview) { dialog.dismiss(); fileDialog(GameFilesPage.DEVICE, false); } });
                action(layout, R.id.ImitoFilesZip, R.string.files_from_link,
                        v -> { if (!preview) { dialog.dismiss(); fileDialog(GameFilesPage.ZIP, false); } });
                Button download = new Button(layout.getContext(), null, 0, R.style.WowPublicButton);
                download.setId(R.id.ImitoFilesDownload);
                download.setText(ImitoLanguage.label(activity, "Download a client"));
                download.setAllCaps(false);
                download.setOnClickListener(v -> {
                    if (!preview) {
                        dialog.dismiss();
                        showOfficial();
                    }
                });
                layout.addView(download);
                // Removal is offered only when the public-download folder exists under the app's
                // files directory, and never in preview.
                File downloaded = new File(activity.getFilesDir(), "public-download");
                if (!preview && downloaded.exists()) action(layout, View.NO_ID,
                        R.string.files_remove_download, v -> confirmRemoval(dialog, downloaded));
                break;

            case DEVICE:
                help(layout, R.string.files_local_help);
                action(layout, R.id.ImitoFindClients, R.string.files_find_installed,
                        v -> { if (!preview) { dialog.dismiss(); findClients.run(); } });
                action(layout, R.id.ImitoChooseFolder, R.string.tour_choose_folder,
                        v -> { if (!preview) { dialog.dismiss(); PublicGameFiles.this.choose(); } });
                break;

            case ZIP:
                setupZip(dialog, layout, preview);
                break;
            default:
                break;
        }
        if (!preview && page != GameFilesPage.SOURCE) {
            // Cancelling a sub-page returns to the source page.
            dialog.setCanceledOnTouchOutside(false);
            // Because outside taps no longer cancel, only the back key reaches this listener; the
            // lifecycle check avoids reopening a page on a dead activity.
            dialog.setOnCancelListener(d -> { if (!activity.isFinishing() && !activity.isDestroyed()) fileDialog(GameFilesPage.SOURCE, false); });
        }
        // Set even in preview, so busy() reports true while a preview page is showing.
        activeFiles = dialog;
        // The reference is cleared only if it still points to this dialog, so dismissing an older
        // page after a newer one opened keeps the newer one tracked.
        dialog.setOnDismissListener(d -> { if (activeFiles == dialog) activeFiles = null; });
        // Taking focus on the layout, together with the always-hidden input state, keeps the
        // keyboard down when the link page opens; adjust-resize shrinks the window once the user
        // taps the field.
        layout.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        return dialog;
    }

    /**
     * Uses the four-argument Button constructor to apply the WowPublicButton style; the id may be
     * View.NO_ID.
     */
    private void action(LinearLayout layout, int id, int text,
                        android.view.View.OnClickListener listener) {
        Button button = new Button(layout.getContext(), null, 0, R.style.WowPublicButton);
        button.setId(id);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * Adds a 15sp themed paragraph with a 6dp bottom gap and returns it so a caller can link it as
     * a label.
     */
    private TextView help(LinearLayout layout, int text) {
        TextView body = new TextView(layout.getContext());
        PublicTheme.text(body);
        body.setText(text);
        body.setTextSize(15);
        int gap = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(0, 0, 0, gap);
        layout.addView(body);
        return body;
    }

    /**
     * In preview the field stays empty and no button listener is attached.
     */
    private void setupZip(AlertDialog dialog, LinearLayout layout, boolean preview) {
        TextView intro = help(layout, R.string.tour_link_body);
        final EditText input = new EditText(layout.getContext());
        input.setId(R.id.ImitoClientZipLink);
        input.setHint("https://…/client.zip");
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        // Lets accessibility services announce the intro text as the field's label.
        intro.setLabelFor(input.getId());
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        if (!preview) {
            // The last saved link is prefilled so the user can edit it instead of retyping.
            SharedPreferences state = activity.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE);
            input.setText(state.getString("zip_url", ""));
        }
        layout.addView(input);
        if (preview) return;
        // The positive button only exists after show, so the listener is attached in the show
        // listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String address = input.getText().toString().trim();
                    try {
                        // When validation fails, its message is shown on the field and the dialog
                        // stays open for correction.
                        RemoteZipChannel.validate(address);
                    } catch (IOException error) {
                        input.setError(ImitoLanguage.text(activity, error.getMessage()));
                        return;
                    }
                    // Before the new link is stored with state idle, any earlier update operation
                    // and official-download record are cleared.
                    ClientUpdateController.clearOperation(activity);
                    PublicOfficialDownloads.clear(activity);
                    activity.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE)
                            .edit().putString("zip_url", address)
                            .putString("state", "idle").apply();
                    // A previous online Client folder does not survive an
                    // explicit source replacement; imported choices are kept.
                    android.content.SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(activity);
                    String selected = preferences.getString("wow_game_folder", "");
                    String owned = PublicClientStorage.client().getAbsolutePath();
                    // Matching the path itself or the path plus a separator avoids sibling
                    // folders: with owned "/a/Client", "/a/Client/wow" is removed but "/a/Client2"
                    // is kept.
                    if (selected.equals(owned) || selected.startsWith(owned + File.separator)) {
                        // commit writes synchronously, so the selection is gone before the
                        // download starts.
                        preferences.edit().remove("wow_game_folder").commit();
                    }
                    dialog.dismiss();
                    // This may open the access request instead when all-files access is missing.
                    startDownload();
                }));
    }

    /**
     * The calling page is dismissed only after the user confirms; Cancel leaves it open.
     */
    private void confirmRemoval(AlertDialog dialog, File downloaded) {
        dialog().setTitle("Remove downloaded client?")
                .setMessage(ImitoLanguage.format(activity, "Remove this app's recorded downloads from %1$s? Files copied by you, modified files and saved settings are kept. Other folders are not touched.",
                        ImitoLanguage.label(activity, "Internal storage") + "/WoW-Imito/Client"))
                .setPositiveButton("Remove", (dialogInterface, which) -> {
                    dialog.dismiss();
                    // Set before the task is queued so show() and busy() see the removal at once.
                    checking = true;
                    worker.execute(() -> {
                        String message = null;
                        try {
                            // Removal is refused while a download is still pending, and the
                            // refusal is reported through the error dialog.
                            if (GameDownloadService.pending(activity))
                                throw new IOException("Pause the download before removing its files.");
                            // Canonicalising resolves links and dot segments, so the folder must
                            // really be filesDir/public-download before anything is deleted.
                            File folder = downloaded.getCanonicalFile();
                            if (!folder.getParentFile().equals(activity.getFilesDir().getCanonicalFile()) ||
                                    !folder.getName().equals("public-download"))
                                throw new IOException("Invalid download folder.");
                            PublicZipInstaller.removeDownloaded(folder, PublicClientStorage.client());
                            deleteOwned(folder);
                            android.content.SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(activity);
                            String selected = preferences.getString("wow_game_folder", "");
                            String owned = PublicClientStorage.client().getAbsolutePath();
                            if (selected.equals(owned) || selected.startsWith(owned + File.separator))
                                preferences.edit().remove("wow_game_folder").commit();
                            // Clearing the whole download store drops the saved link and state
                            // together.
                            activity.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE)
                                    .edit().clear().commit();
                        } catch (IOException error) {
                            message = error.getMessage();
                        }
                        String failure = message;
                        // On the main thread, checking is cleared and changed runs whether or not
                        // removal succeeded; the error dialog appears only on failure.
                        activity.runOnUiThread(() -> {
                            checking = false;
                            changed.run();
                            if (failure != null) error(failure);
                        });
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Deletes depth-first. A symbolic link is removed as a link without following it, so its
     * target is never touched. An unreadable directory throws and stops the walk, and
     * deleteIfExists tolerates entries that already vanished.
     */
    private static void deleteOwned(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            Files.delete(file.toPath());
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot read download folder.");
            for (File child : children) deleteOwned(child);
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Without all-files access this asks for it under the "folder" action; resume() later
     * continues to volumes().
     */
    private void choose() {
        if (!android.os.Environment.isExternalStorageManager()) { requestAccess("folder"); return; }
        volumes();
    }

    private void startDownload() {
        if (!android.os.Environment.isExternalStorageManager()) { requestAccess("download"); return; }
        GameDownloadService.start(activity);
        changed.run();
    }

    /**
     * The helper is given choose() so it can send the user to folder picking.
     */
    private void showOfficial() {
        if (!android.os.Environment.isExternalStorageManager()) { requestAccess("official"); return; }
        if (official == null) official = new PublicOfficialDownloads(activity, worker, changed,
                selectClient, this::choose);
        official.show();
    }

    private void requestAccess(String action) {
        // The app-folder shortcut is offered only for folder picking, and only when the app's
        // external files directory is available.
        boolean appFolder = action.equals("folder") && activity.getExternalFilesDir(null) != null;
        AlertDialog.Builder builder = dialog().setTitle("Access your game folder")
                .setPositiveButton("Open Android settings", (dialog, which) -> {
                    // The flag and the committed action let resume() continue the same step after
                    // the user returns from settings.
                    permissionPending = true;
                    activity.getSharedPreferences("public_import", Context.MODE_PRIVATE)
                            .edit().putString("pending_action", action).commit();
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (android.content.ActivityNotFoundException error) {
                        // Falls back to the general all-files settings screen when the
                        // app-specific screen cannot be opened.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                }).setNegativeButton("Cancel", null);
        if (appFolder) builder.setMessage("Choose the app’s folder, or allow access to use a folder elsewhere.")
                .setNeutralButton("App folder", (dialog, which) -> appFolders.chooseAppFolder());
        else builder.setMessage(R.string.files_access_help);
        builder.show();
    }

    /**
     * Does nothing unless the flag, a stored action or the pending_folder marker is present. Only
     * pending_folder defaults the action to "folder". Both markers are cleared before acting, so a
     * later resume does not repeat the step; if access is still missing, nothing runs.
     */
    public void resume() {
        android.content.SharedPreferences preferences =
                activity.getSharedPreferences("public_import", Context.MODE_PRIVATE);
        if (!permissionPending && !preferences.contains("pending_action") &&
                !preferences.getBoolean("pending_folder", false)) return;
        String action = preferences.getString("pending_action", "folder");
        permissionPending = false;
        preferences.edit().remove("pending_action").remove("pending_folder").commit();
        if (android.os.Environment.isExternalStorageManager()) {
            if (action.equals("download")) startDownload();
            else if (action.equals("official")) showOfficial();
            else volumes();
        }
    }

    /**
     * Primary shared storage always comes first, and other readable volume directories are added
     * without duplicates; with a single root the chooser is skipped.
     */
    private void volumes() {
        List<File> roots = new ArrayList<>();
        roots.add(android.os.Environment.getExternalStorageDirectory());
        android.os.storage.StorageManager manager = activity.getSystemService(android.os.storage.StorageManager.class);
        for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (directory != null && directory.canRead() && !roots.contains(directory)) roots.add(directory);
        }
        if (roots.size() == 1) { browse(roots.get(0), roots.get(0)); return; }
        String[] names = new String[roots.size()];
        for (int i = 0; i < names.length; i++) {
            // Index 0 is always internal storage. Other roots start with their directory name and
            // are relabelled with the volume's description when a volume matches.
            names[i] = i == 0 ? ImitoLanguage.label(activity, "Internal storage")
                    : ImitoLanguage.format(activity, "SD / external storage (%1$s)", roots.get(i).getName());
            for (android.os.storage.StorageVolume volume : manager.getStorageVolumes())
                if (i > 0 && roots.get(i).equals(volume.getDirectory()))
                    names[i] = ImitoLanguage.format(activity, "SD / external storage (%1$s)", volume.getDescription(activity));
        }
        dialog().setTitle("Choose storage").setItems(names, (dialog, which) -> browse(roots.get(which), roots.get(which)))
                .setNegativeButton("Cancel", null).show();
    }

    private void browse(File root, File directory) {
        // Lists only visible, non-link directories; the result is null when the directory cannot
        // be listed.
        File[] children = directory.listFiles(file -> file.isDirectory() && !Files.isSymbolicLink(file.toPath()) && !file.getName().startsWith("."));
        if (children == null) { error("This folder is not accessible. Choose a folder outside Android/data and Android/obb."); return; }
        // Sorting ignores case, so "data" and "Data" sit together.
        Arrays.sort(children, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        String[] names = new String[children.length];
        for (int i = 0; i < names.length; i++) names[i] = children[i].getName() + '/';
        // The title is the path below the root: root "/s/0" and directory "/s/0/Games/WoW" give
        // "Games/WoW".
        String title = directory.equals(root) ? "Choose game folder" : directory.getPath().substring(root.getPath().length() + 1);
        // Tapping an item goes one level deeper, Use this folder validates the current directory,
        // and Storage returns to the volume list.
        dialog().setTitle(title).setItems(names, (dialog, which) -> browse(root, children[which]))
                .setPositiveButton("Use this folder", (dialog, which) -> select(directory))
                .setNeutralButton("Storage", (dialog, which) -> volumes()).setNegativeButton("Cancel", null).show();
    }

    /**
     * Recognition runs on the worker while a non-cancellable progress dialog blocks input.
     */
    private void select(File directory) {
        checking = true;
        AlertDialog progress = dialog().setTitle("Checking client")
                .setMessage("Recognising your WoW client...").setCancelable(false).show();
        worker.execute(() -> {
            String message = null;
            File found = null;
            try {
                found = PublicClientValidator.find(directory, OctoClient::matches);
            } catch (IOException error) {
                message = error.getMessage();
            }
            File discovered = found;
            String detail = message;
            activity.runOnUiThread(() -> {
                checking = false;
                // checking is cleared before the lifecycle check so the flag can never stay set,
                // even when no UI is shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                if (discovered != null) {
                    // On success, earlier update and official-download state is cleared before the
                    // client folder is handed to the host; otherwise the validator's message is
                    // shown.
                    ClientUpdateController.clearOperation(activity);
                    PublicOfficialDownloads.clear(activity);
                    selectClient.accept(discovered);
                } else error(detail);
            });
        });
    }

}
