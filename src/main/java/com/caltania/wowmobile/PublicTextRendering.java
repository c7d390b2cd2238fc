/*
 * Lets the user pick a text renderer mode, but only for a folder that PublicClientValidator
 * recognises as Rebuffed; otherwise it returns without showing anything. Save runs
 * setTextRendererMode on the executor while the dialog is locked. It then dismisses the dialog on
 * success or unlocks it on failure, and shows a toast either way.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executor;

public final class PublicTextRendering {
    public static void show(Activity activity, Executor executor, GameFolder folder) {
        if (folder == null || !PublicClientValidator.isRebuffed(folder.root)) return;

        Provisioner provisioner = new Provisioner(activity.getApplicationContext(), folder);
        String savedMode = provisioner.getConfigValue("MSDFMode");
        // Maps the stored MSDFMode to a radio index. For example, "0" gives 0 (Original WoW) and
        // "1" gives 1 (Rebuffed: safe), while "2", a missing key or any other value gives 2
        // (Rebuffed: full).
        int initialSelection = "0".equals(savedMode) ? 0 : "1".equals(savedMode) ? 1 : 2;
        // A one-element array lets the click lambdas update the choice. The index is passed
        // unchanged as the mode to setTextRendererMode.
        final int[] selection = {initialSelection};

        AlertDialog.Builder builder = PublicTheme.dialog(activity);
        ScrollView scroll = new ScrollView(builder.getContext());
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);

        RadioGroup group = new RadioGroup(builder.getContext());
        String[] labels = {"Original WoW", "Rebuffed: safe", "Rebuffed: full"};
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 18);
        group.setPadding(padding, 0, padding, 0);
        for (int index = 0; index < labels.length; index++) {
            RadioButton option = new RadioButton(builder.getContext());
            // RadioGroup tracks the checked child by id, so every option needs its own id for
            // exclusive checking to work.
            option.setId(View.generateViewId());
            PublicTheme.text(option);
            ImitoLanguage.set(option, labels[index]);
            option.setTextSize(16);
            option.setMinHeight((int) (activity.getResources().getDisplayMetrics().density * 48));
            group.addView(option, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Checked after being added, so the group records it as its checked option.
            option.setChecked(index == initialSelection);
            final int mode = index;
            option.setOnClickListener(ignored -> selection[0] = mode);
        }
        layout.addView(group);

        TextView note = new TextView(activity);
        PublicTheme.text(note);
        ImitoLanguage.set(note,
                "Original WoW uses the classic text renderer. Rebuffed offers its enhanced renderer in safe or full mode.\n\n"
                        + "Applies the next time you start the game. Defaults and Low specs leave this choice unchanged.");
        note.setTextSize(15);
        note.setPadding(padding, padding, padding, padding);
        layout.addView(note);

        AlertDialog dialog = builder
                .setTitle("Text rendering")
                .setView(scroll)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    // Both buttons are disabled and cancellation is blocked, so the dialog can
                    // neither close nor start a second write while the mode is being saved.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    dialog.setCancelable(false);
                    executor.execute(() -> {
                        boolean success = provisioner.setTextRendererMode(selection[0]);
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            if (success) {
                                dialog.dismiss();
                            } else {
                                dialog.setCancelable(true);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            }
                            // On failure the toast shows the provisioner's last error, and the
                            // dialog stays open for another try.
                            Toast.makeText(activity, ImitoLanguage.text(activity, success
                                            ? "Text rendering saved for the next game start."
                                            : provisioner.getLastError()),
                                    Toast.LENGTH_LONG).show();
                        });
                    });
                }));
        dialog.show();
    }
}
