/*
 * Offers a menu of official client providers, then searches on a worker thread for a client that
 * already matches the chosen provider. The search covers primary external storage, every mounted
 * storage volume and the remembered game folders. A match sends the user to select that folder.
 * Otherwise a confirmation either resumes or starts a download by storing the provider id and a
 * paused state in the "wrathrt_download" preferences and starting GameDownloadService. The static
 * install method is the download step itself: it checks again for an existing client, downloads
 * into a per-provider folder, and clears the stored provider id only after it succeeds.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.XServerDisplayActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import pub.wowimito.R;

public final class PublicOfficialDownloads {
    private final Activity activity;
    private final Executor worker;
    private final Runnable changed;
    private final Consumer<File> select;
    private final Runnable chooseFolder;
    /**
     * Set on the UI thread before a search is queued and cleared on the UI thread when its result
     * is posted. It is volatile so busy() sees the latest value from any thread.
     */
    private volatile boolean checking;

    /**
     * Nothing is called here. changed runs after a download is queued, select receives the client
     * folder the user picked, and chooseFolder opens manual folder selection from the choice
     * dialog.
     */
    public PublicOfficialDownloads(Activity activity, Executor worker, Runnable changed, Consumer<File> select,
                            Runnable chooseFolder) {
        this.activity = activity;
        this.worker = worker;
        this.changed = changed;
        this.select = select;
        this.chooseFolder = chooseFolder;
    }

    public boolean busy() {
        return checking;
    }

    private AlertDialog.Builder dialog() {
        return PublicTheme.dialog(activity);
    }

    /**
     * Does nothing while a search runs or while GameDownloadService reports a pending download, so
     * the menu cannot start a second search or a second download. The tapped index maps straight
     * back into providers, which keeps labels and providers aligned.
     */
    public void show() {
        if (checking || GameDownloadService.pending(activity)) return;
        OfficialClientDownload.Provider[] providers = OfficialClientDownload.Provider.values();
        String[] labels = new String[providers.length];
        for (int index = 0; index < labels.length; index++) labels[index] = providers[index].title;
        dialog().setTitle("Download a client")
                .setItems(labels, (ignored, index) -> find(providers[index]))
                .setNegativeButton("Back", null).show();
    }

    private void find(OfficialClientDownload.Provider provider) {
        checking = true;
        // One flag is shared by the Cancel button, back-button cancellation and the worker's
        // BooleanSupplier. Discovery polls the supplier, so a cancelled or destroyed activity can
        // stop the scan early.
        AtomicBoolean cancelled = new AtomicBoolean();
        AlertDialog progress = dialog().setTitle("Finding WoW clients...")
                .setMessage("Checking the phone and SD card before downloading.")
                .setNegativeButton("Cancel", (dialogInterface, button) -> cancelled.set(true)).create();
        progress.setOnCancelListener(ignored -> cancelled.set(true));
        progress.show();
        // The storage scan runs off the UI thread, and its result is handed back with
        // runOnUiThread.
        worker.execute(() -> {
            ClientDiscovery.Result result = existing(activity, provider,
                    () -> cancelled.get() || activity.isDestroyed());
            activity.runOnUiThread(() -> {
                // The flag is cleared and the progress dialog dismissed before the cancelled and
                // destroyed check, so checking never stays true after the user backs out.
                checking = false;
                progress.dismiss();
                if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
                // An empty result leads to the download or resume confirmation. Any match, even a
                // single one, is offered for reuse instead.
                if (result.clients.isEmpty()) confirmNew(provider);
                else useExisting(provider, result.clients);
            });
        });
    }

    private void useExisting(OfficialClientDownload.Provider provider, List<File> clients) {
        String[] paths = new String[clients.size()];
        for (int index = 0; index < paths.length; index++) paths[index] = clients.get(index).getPath();
        choice(provider.title + " · " + ImitoLanguage.label(activity, "Existing client"),
                "Use the existing client. Only required updates will be downloaded.",
                "Use client", () -> {
                    // A single match is selected at once, with no picker.
                    if (clients.size() == 1) {
                        // Removing the stored provider id first makes operation() report no queued
                        // official download once an existing client is chosen.
                        PublicOfficialDownloads.clear(activity);
                        select.accept(clients.get(0));
                        return;
                    }
                    dialog().setTitle(R.string.tour_choose_folder)
                            .setItems(paths, (dialogInterface, selected) -> {
                                // The tapped index matches clients because paths was built in the
                                // same order.
                                PublicOfficialDownloads.clear(activity);
                                select.accept(clients.get(selected));
                            }).setNegativeButton("Cancel", null).show();
                });
    }

    private void confirmNew(OfficialClientDownload.Provider provider) {
        boolean resumable = false;
        // Resume is offered only when ClientDownloadTarget.owned accepts the provider's target
        // folder and its private state file for this provider id.
        try {
            resumable = ClientDownloadTarget.owned(target(provider), state(activity, provider), provider.id);
        } catch (IOException ignored) {
            // Unreadable markers leave the download as a new one.
        }
        choice(provider.title, resumable
                        ? "Resume this client download? Completed files will be kept."
                        : "No matching client was found. If you already copied it, choose its folder. Download only if you need a new copy.",
                resumable ? "Resume" : "Download",
                () -> {
                    // Before the service starts, any update operation is cleared, the
                    // forever-selected flag is switched off, and the provider id, a paused state
                    // and zeroed counters are written. commit() is synchronous, so these values
                    // are stored before GameDownloadService.start is called.
                    ClientUpdateController.clearOperation(activity);
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean("imito_official_forever_selected", false).commit();
                    activity.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE).edit()
                            .putString("official_download_provider", provider.id)
                            .putString("state", "paused")
                            .putLong("done", 0)
                            .putLong("total", 0).commit();
                    GameDownloadService.start(activity);
                    changed.run();
                });
    }

    /**
     * Builds its own button row rather than the builder's buttons: a message, a full-width
     * choose-folder button, then Cancel and the confirmation side by side. Each button dismisses
     * the dialog before running its action.
     */
    private void choice(String title, String message, String confirmation, Runnable action) {
        AlertDialog.Builder builder = dialog().setTitle(title);
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(20));

        TextView messageView = new TextView(builder.getContext());
        PublicTheme.text(messageView);
        messageView.setText(ImitoLanguage.label(activity, message));
        messageView.setTextSize(16f);
        messageView.setLineSpacing(dp(3), 1f);
        layout.addView(messageView);

        Button change = choiceButton(builder.getContext(), activity.getString(R.string.tour_choose_folder), false);
        LinearLayout.LayoutParams changeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changeLayout.topMargin = dp(18);
        layout.addView(change, changeLayout);

        LinearLayout actions = new LinearLayout(builder.getContext());
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // The row is forced left to right, so Cancel stays on the left of the confirmation even in
        // right-to-left locales.
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout.LayoutParams actionsLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLayout.topMargin = dp(20);
        layout.addView(actions, actionsLayout);

        Button cancel = choiceButton(builder.getContext(), ImitoLanguage.label(activity, "Cancel"), false);
        Button confirm = choiceButton(builder.getContext(), ImitoLanguage.label(activity, confirmation), true);
        // The buttons reuse the platform ids of a dialog's standard negative and positive buttons.
        cancel.setId(android.R.id.button2);
        confirm.setId(android.R.id.button1);
        // A width of 0 with weight 1 on both buttons splits the row evenly, with a 12dp gap before
        // the confirmation.
        actions.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        confirmLayout.leftMargin = dp(12);
        actions.addView(confirm, confirmLayout);

        ScrollView scroll = new ScrollView(builder.getContext());
        scroll.setFillViewport(true);
        scroll.addView(layout);
        // The dialog is created before the listeners are attached because every listener dismisses
        // it.
        AlertDialog dialog = builder.setView(scroll).create();
        change.setOnClickListener(ignored -> {
            dialog.dismiss();
            chooseFolder.run();
        });
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        confirm.setOnClickListener(ignored -> {
            dialog.dismiss();
            action.run();
        });
        dialog.show();
    }

    /**
     * Primary buttons keep the WowPublicButton style's background. Secondary ones get a stroked
     * rounded background wrapped in a ripple and inset by 3dp sideways and 4dp vertically.
     */
    private Button choiceButton(Context context, String text, boolean primary) {
        Button button = new Button(context, null, 0, R.style.WowPublicButton);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15f);
        button.setMinHeight(dp(50));
        // TextView and View keep separate minimum widths, so both are zeroed to stop either one
        // from widening a button inside its weighted slot.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMaxLines(2);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (!primary) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0x332B3440);
            background.setCornerRadius(dp(3));
            background.setStroke(dp(1), 0xFF756A4F);
            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x33D5B56B),
                    background, null);
            button.setBackground(new InsetDrawable(ripple, dp(3), dp(4), dp(3), dp(4)));
            button.setTextColor(0xFFD4C6A5);
        }
        ImitoLanguage.font(button);
        return button;
    }

    /**
     * Rounds to the nearest pixel. For example, 20dp at density 2.75 gives 55px.
     */
    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static File target(OfficialClientDownload.Provider provider) {
        // The download folder is named after the provider's title, while the state file below is
        // keyed by its id.
        return new File(Environment.getExternalStorageDirectory(), "WoW-Imito/Clients/" + provider.title);
    }

    private static File state(Context context, OfficialClientDownload.Provider provider) {
        return new File(context.getFilesDir(), "official-downloads/" + provider.id);
    }

    /**
     * Builds the candidate roots and remembered sources, then leaves matching to
     * OfficialClientDownload.existing with the same target, state file and cancellation check used
     * by install.
     */
    private static ClientDiscovery.Result existing(Context context, OfficialClientDownload.Provider provider,
                                                   BooleanSupplier cancelled) {
        List<File> roots = new ArrayList<>();
        List<File> sources = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        StorageManager manager = context.getSystemService(StorageManager.class);
        if (manager != null) {
            for (StorageVolume volume : manager.getStorageVolumes()) {
                // Volumes without an accessible directory return null and are skipped. The
                // contains check drops the primary storage if a volume reports the same directory.
                File root = volume.getDirectory();
                if (root != null && !roots.contains(root)) roots.add(root);
            }
        }

        SharedPreferences managed = PreferenceManager.getDefaultSharedPreferences(context);
        // Sources hold the configured game folder, if set, plus library paths, skipping empty
        // entries. The cap of 32 counts the game folder too, and since the set has no defined
        // order, which paths are left out beyond the cap is not fixed.
        String source = managed.getString("wow_game_folder", "");
        if (!source.isEmpty()) sources.add(new File(source));
        SharedPreferences library = context.getSharedPreferences("imito_client_library", Context.MODE_PRIVATE);
        for (String path : library.getStringSet("paths", Collections.emptySet())) {
            if (!path.isEmpty() && sources.size() < 32) sources.add(new File(path));
        }
        return OfficialClientDownload.existing(provider, roots, sources, target(provider), state(context, provider), cancelled);
    }

    /**
     * True while a provider id is stored, that is, from confirmNew queuing a download until clear
     * runs after a reused client or a completed install.
     */
    public static boolean operation(Context context) {
        return !context.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE)
                .getString("official_download_provider", "").isEmpty();
    }

    public static void clear(Context context) {
        context.getSharedPreferences("wrathrt_download", Context.MODE_PRIVATE).edit()
                .remove("official_download_provider").commit();
    }

    public static File install(Context context, ClientUpdateEngine.Cancel cancel,
                        ClientUpdateEngine.Progress progress, Network network) throws IOException {
        // Both preconditions are checked before any storage is scanned or written.
        if (!Environment.isExternalStorageManager())
            throw new IOException("Allow storage access under Game files first.");
        if (XServerDisplayActivity.hasActiveWrathRTSession())
            throw new IOException("Close the game before downloading.");
        SharedPreferences preferences = context.getSharedPreferences(
                "wrathrt_download", Context.MODE_PRIVATE);
        OfficialClientDownload.Provider provider = OfficialClientDownload.provider(
                preferences.getString("official_download_provider", ""));
        // The scan runs again because a client may have been copied in since the download was
        // queued. Throwing here leaves the provider id stored.
        progress.report("checking", 0, 0, "Checking the phone and SD card before downloading.");
        if (!existing(context, provider, cancel::cancelled).clients.isEmpty())
            throw new IOException("An existing client was found. Select it under Game files; no new copy was downloaded.");
        // Connections go through the given network when one is supplied and through the default
        // route otherwise. Free space is measured with getUsableSpace.
        File target = OfficialClientDownload.install(provider, target(provider), state(context, provider),
                cancel, progress, url -> (HttpURLConnection) (network == null
                        ? url.openConnection() : network.openConnection(url)), File::getUsableSpace);
        // This is reached only when install returns normally, so a failed or cancelled run leaves
        // operation() true for a later resume.
        clear(context);
        return target;
    }
}
