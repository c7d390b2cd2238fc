/*
 * Exports a JSON diagnostic payload. On the worker executor, sharePayload writes it with two-space
 * indentation to support/WoW-Imito-report.json under the app's files directory, then offers a
 * dialog to save it through the system document picker or share it through a FileProvider URI.
 * Saving happens in two steps: the picker result arrives in the hosting activity, which must pass
 * it to saveResult, and that method copies the stored file into the chosen document on the worker.
 * Both steps use the same path, so the file must still exist when the result comes back.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class GameCrashReport {
    /**
     * Request code that ties the picker launched in sharePayload to the result checked in
     * saveResult.
     */
    private static final int CREATE_FILE = 21_832;

    public static void sharePayload(Activity activity, JSONObject payload,
                                    Executor worker) {
        worker.execute(() -> {
            try {
                File file = new File(activity.getFilesDir(),
                        "support/WoW-Imito-report.json");
                // The result of mkdirs is ignored; if the folder cannot be created, the write
                // throws and the outer catch shows the failure toast.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(),
                        payload.toString(2).getBytes(StandardCharsets.UTF_8));
                activity.runOnUiThread(() -> {
                    // The write finishes asynchronously, so the dialog is skipped if the activity
                    // is already finishing or destroyed.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    PublicTheme.dialog(activity).setTitle("Export report")
                            .setMessage("Save the diagnostic file on your "
                                    + "device, or choose an app to share it.")
                            .setPositiveButton("Save file", (dialog, which) -> {
                                try {
                                    activity.startActivityForResult(
                                            new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                                    .setType("application/json")
                                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                                    .putExtra(Intent.EXTRA_TITLE,
                                                            "WoW-Imito-report.json"),
                                            CREATE_FILE);
                                } catch (RuntimeException ignored) {
                                    Toast.makeText(activity, "Could not open the "
                                                    + "file picker. Use Share instead.",
                                            Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNeutralButton("Share", (dialog, which) -> {
                                try {
                                    Uri uri = FileProvider.getUriForFile(activity,
                                            "pub.wowimito.FileProvider", file);
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType("application/json")
                                            .putExtra(Intent.EXTRA_STREAM, uri)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The URI is also attached as ClipData so the read grant
                                    // carries over to the app chosen in the chooser.
                                    share.setClipData(ClipData.newRawUri("Game report", uri));
                                    activity.startActivity(Intent.createChooser(share,
                                            "Share game report"));
                                } catch (RuntimeException ignored) {
                                    Toast.makeText(activity, "Could not open sharing.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Cancel", null).show();
                });
            } catch (Exception ignored) {
                // Catches JSON formatting errors and file errors alike, and posts the toast back
                // to the UI thread.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Could not export report.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    public static boolean saveResult(Activity activity, int request, int result,
                                     Intent data, Executor worker) {
        // Returns false for other request codes so the caller can handle them; for its own code it
        // returns true even when the user cancels.
        if (request != CREATE_FILE) return false;
        if (result == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            Uri document = data.getData();
            worker.execute(() -> {
                String message;
                try {
                    File source = new File(activity.getFilesDir(),
                            "support/WoW-Imito-report.json");
                    // Refuses a missing or empty report, or one larger than 131,072 bytes, before
                    // reading it whole into memory.
                    if (!source.isFile() || source.length() == 0L
                            || source.length() > 131_072L)
                        throw new IOException("Report unavailable");
                    byte[] payload = Files.readAllBytes(source.toPath());
                    // Mode "wt" opens the document for writing and truncates it, so an earlier,
                    // longer file leaves no trailing bytes.
                    try (OutputStream output = activity.getContentResolver()
                            .openOutputStream(document, "wt")) {
                        if (output == null)
                            throw new IOException("Document unavailable");
                        output.write(payload);
                    }
                    message = "Report saved.";
                } catch (Exception ignored) {
                    message = "Could not save the report. Please export it again.";
                }
                // message is assigned on two paths and so is not effectively final; this copy is
                // what the lambda can capture.
                String shown = message;
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        shown, Toast.LENGTH_LONG).show());
            });
        }
        return true;
    }
}
