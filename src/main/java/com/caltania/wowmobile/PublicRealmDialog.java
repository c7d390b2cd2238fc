/*
 * Edits the realmlist address. The field is prefilled from the saved realm selection or, failing
 * that, from the game folder's active realmlist. Save validates the text on the UI thread, then on
 * the executor writes it into the game folder and stores it in settings, and reports back on the
 * UI thread.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.Executor;

public final class PublicRealmDialog {
    public static void show(Activity activity, Executor executor, GameFolder folder) {
        String current = WrathRTRealmSettings.hasSelection(activity)
                ? WrathRTRealmSettings.selected(activity)
                : "";
        if (current.isEmpty() && folder != null) {
            current = new Provisioner(activity, folder).getActiveRealmlist();
        }
        // A localhost value is blanked, so the field shows its hint instead of offering that
        // address for editing.
        if (current.equals("localhost")) current = "";

        AlertDialog.Builder builder = PublicTheme.dialog(activity);
        EditText input = new EditText(builder.getContext());
        input.setSingleLine(true);
        input.setHint("login.example.org");
        input.setText(current);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 20);
        input.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = builder.setTitle("Set realm")
                .setMessage("Enter the realmlist address provided by your server. Sign in inside the game.")
                .setView(input)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The positive button's listener is replaced once the dialog is shown because builder
        // buttons always dismiss. This keeps the dialog open on invalid input or a failed save.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    final String normalized;
                    try {
                        normalized = WrathRTRealm.normalize(input.getText().toString());
                    } catch (IllegalArgumentException invalid) {
                        input.setError(ImitoLanguage.text(activity, invalid.getMessage()));
                        return;
                    }
                    // Disabled so a second save cannot start while the worker runs. It is enabled
                    // again only on failure.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    executor.execute(() -> {
                        String error = null;
                        // Without a valid folder only the settings are saved. If writing the
                        // realmlist fails, the settings save is skipped, so settings never record
                        // an address the folder rejected.
                        if (folder != null && folder.isValid()) {
                            Provisioner provisioner = new Provisioner(activity.getApplicationContext(), folder);
                            if (!provisioner.ensureRealmlist(normalized)) error = provisioner.getLastError();
                        }
                        if (error == null && !WrathRTRealmSettings.save(activity, normalized)) {
                            error = "Cannot save the server address.";
                        }
                        String result = error;
                        activity.runOnUiThread(() -> {
                            // UI updates are dropped once the activity is finishing or destroyed.
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            if (result == null) {
                                dialog.dismiss();
                                Toast.makeText(activity,
                                        ImitoLanguage.label(activity, "Realm saved."),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                input.setError(ImitoLanguage.text(activity, result));
                            }
                        });
                    });
                }));
        dialog.show();
    }
}
