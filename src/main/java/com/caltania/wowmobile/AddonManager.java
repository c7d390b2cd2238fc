/*
 * Launcher entry point for add-on management, with two paths. For WoW Forever it explains the
 * rules and opens the provider's "forever" root in a Files app. For another selected client it
 * works out the client family on the executor, picks that family's bundled add-on list and asset
 * folder, and shows a checklist on the UI thread. Apply saves the choices on the executor through
 * OptionalAddons.apply and reports the result.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.caltania.wowmobile.official.ForeverStorage;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

final class AddonManager {
    static void show(Activity activity, Executor executor, GameFolder selected, boolean forever) {
        if (forever) {
            if (!ForeverStorage.hasGameFiles(activity.getFilesDir())) {
                message(activity, "Install WoW Forever before managing its add-ons.");
                return;
            }
            PublicTheme.dialog(activity).setTitle("Forever add-ons")
                .setMessage("Open WoW Imito in Android Files to copy, edit or remove your own add-on folders. Close the game and Battle.net before editing. Use add-ons made for this client.\n\nWoW Imito's control addons are maintained by the app. Account and login files are not shared.")
                .setPositiveButton("Open add-on folder", (dialog, which) -> {
                    // The root URI uses the same authority suffix and root ID ("forever") as
                    // AddonDocumentsProvider.queryRoots.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(DocumentsContract.buildRootUri(activity.getPackageName() + ".addons", "forever"),
                            DocumentsContract.Root.MIME_TYPE_ITEM)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException error) {
                        // Shown when no installed app can handle a storage-provider root.
                        message(activity, "Open an Android Files app that supports storage providers, then select WoW Imito from its locations.");
                    }
                }).setNegativeButton("Close", null).show();
            return;
        }
        if (selected == null) {
            message(activity, "Select a game client first.");
            return;
        }
        // Reading the client executable and add-on state touches storage, so it runs on the
        // executor; the result is shown only if the activity is still alive.
        executor.execute(() -> {
            try {
                WowClientVersion.Family family = PublicClientValidator.clientFamily(selected.getWowExe());
                // The family picks both the bundle list and the asset folder; any family other
                // than VANILLA or TBC uses the default Wrath set.
                String[] bundled = family == WowClientVersion.Family.VANILLA ? TouchAddonInstaller.VANILLA_ADDONS
                    : family == WowClientVersion.Family.TBC ? TouchAddonInstaller.TBC_ADDONS : TouchAddonInstaller.BUNDLED_ADDONS;
                String source = family == WowClientVersion.Family.VANILLA ? "wrathrt/legacy/vanilla/"
                    : family == WowClientVersion.Family.TBC ? "wrathrt/legacy/tbc/" : "wrathrt/addons/";
                File optionalCache = new File(activity.getCacheDir(), "verified-addons");
                File metadataDirectory = new File(activity.getFilesDir(), "verified-optional-addons");
                // Builds nothing up front: for each bundle name it is given, it creates a
                // TouchAddonInstaller that reads assets under source + name + "/" and disables
                // that bundle's default.
                OptionalAddons.DisableBundle disabler = name -> new TouchAddonInstaller(selected.root, path ->
                    activity.getAssets().open(source + name + "/" + path), name)
                    .disableBundledDefault(metadataDirectory, optionalCache);
                OptionalAddons addons = new OptionalAddons(selected.root);
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) choose(activity, executor, addons, bundled, disabler);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> message(activity, "Could not read this client's addon settings."));
            }
        });
    }

    private static void choose(Activity activity, Executor executor, OptionalAddons addons,
        String[] bundled, OptionalAddons.DisableBundle disabler) {
        // The checklist starts from what the client currently includes; selected mirrors the
        // checkboxes as the user toggles them.
        String[] choices = OptionalAddons.groups(bundled);
        boolean[] enabled = new boolean[choices.length];
        Set<String> selected = new HashSet<>();
        for (int index = 0; index < choices.length; index += 1) {
            // The assignment records the check state in enabled and adds included groups to
            // selected in one step.
            if (enabled[index] = addons.includes(choices[index])) selected.add(choices[index]);
        }
        AlertDialog.Builder builder = PublicTheme.dialog(activity).setTitle("Optional add-ons");
        TextView title = new TextView(builder.getContext());
        PublicTheme.text(title);
        // Turns 20 dp into pixels; at a density of 2.0 that gives 40 px on the top and sides and
        // 20 px at the bottom.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad / 2);
        title.setTextSize(18);
        ImitoLanguage.set(title, "Optional add-ons\n\nUnchecking a bundled add-on disables it and keeps your add-on files.");
        builder.setCustomTitle(title).setMultiChoiceItems(choices, enabled, (dialog, which, checked) -> {
            if (checked) selected.add(choices[which]); else selected.remove(choices[which]);
        }).setNegativeButton("Cancel", null)
            .setPositiveButton("Apply", (dialog, which) -> executor.execute(() -> {
                try {
                    addons.apply(bundled, selected, disabler);
                    activity.runOnUiThread(() -> message(activity, "Addon choices saved. Selected bundles will be prepared when you next press Play."));
                } catch (Exception error) {
                    activity.runOnUiThread(() -> message(activity, "Could not finish updating addon choices. Check storage access and try again."));
                }
            }));
        AlertDialog dialog = builder.create();
        dialog.show();
        LauncherOptions.size(dialog);
    }

    private static void message(Activity activity, String text) {
        // Does nothing when the activity is finishing or destroyed, so no dialog is attached to a
        // window that is going away.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            PublicTheme.dialog(activity).setTitle("Add-ons").setMessage(text)
                .setPositiveButton("OK", null).show();
        }
    }
}
