/*
 * Fills the graphics page of Options with the custom Vulkan driver of the selected classic client:
 * a line naming the driver in use (ClassicVulkanDrivers.selectedLabel), Import, which opens the
 * system document picker and hands the chosen archive to ClassicVulkanDrivers.importAndProbe, and
 * Reset, which goes back to Automatic on the launcher's executor. While an import runs, busy()
 * holds Play and Options back; dispose cancels it when the launcher goes away. The picker result
 * reaches the activity, which passes it to result().
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import pub.wowimito.R;

public final class ClassicDriverOptions {
    /**
     * Request code of the document picker opened by Import; result() claims only this code.
     */
    private static final int PICK_DRIVER = 21_833;
    private static final String BUSY =
            "Close the game or wait for the current task before changing its graphics driver.";

    private final Activity activity;
    private final Executor executor;
    private final Supplier<GameFolder> folder;
    private final BooleanSupplier blocked;
    private final Runnable changed;
    /**
     * The running import, from importAndProbe until its callback; null when idle.
     */
    private ClassicVulkanDrivers.Task task;
    /**
     * The client whose driver the open picker will replace, kept from the tap on Import so a
     * selection changed meanwhile does not receive it.
     */
    private File pickedFor;
    /**
     * Label of the page bound last; the callbacks repaint it while it is still attached.
     */
    private TextView label;

    public ClassicDriverOptions(Activity activity, Executor executor,
                                Supplier<GameFolder> folder, BooleanSupplier blocked,
                                Runnable changed) {
        this.activity = activity;
        this.executor = executor;
        this.folder = folder;
        this.blocked = blocked;
        this.changed = changed;
    }

    /**
     * Text for a launch failure caused by the stored driver choice, found anywhere in the cause
     * chain; null when the failure has another cause.
     */
    public static String launchErrorDetail(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClassicVulkanDrivers.SelectionException) return cause.getMessage();
            if (cause.getCause() == cause) break;
        }
        return null;
    }

    /**
     * Adds the driver rows at the top of the page. Without a valid client there is nothing to
     * choose for, so the rows are not added.
     */
    public void bind(View page, GameFolder current) {
        if (!(page instanceof ViewGroup) || current == null || !current.isValid()) {
            label = null;
            return;
        }
        ViewGroup group = (ViewGroup) page;
        TextView title = new TextView(page.getContext(), null, 0, R.style.ImitoSettingsHint);
        label = title;
        paint();
        Button importButton = new Button(page.getContext(), null, 0, R.style.ImitoSettingsRow);
        ImitoLanguage.set(importButton, "Import Vulkan driver");
        importButton.setOnClickListener(v -> pick());
        Button reset = new Button(page.getContext(), null, 0, R.style.ImitoSettingsRow);
        ImitoLanguage.set(reset, "Reset driver to Automatic");
        reset.setOnClickListener(v -> reset());
        group.addView(title, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.addView(importButton, 1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.addView(reset, 2, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public boolean busy() {
        return task != null;
    }

    /**
     * Cancels a running import; its callback is then never delivered.
     */
    public void dispose() {
        ClassicVulkanDrivers.Task running = task;
        task = null;
        pickedFor = null;
        if (running != null) running.cancel();
    }

    /**
     * Claims the picker result. A cancelled picker or a missing document only ends the pending
     * pick.
     */
    public boolean result(int request, int result, Intent data) {
        if (request != PICK_DRIVER) return false;
        File target = pickedFor;
        pickedFor = null;
        Uri archive = data == null ? null : data.getData();
        if (result != Activity.RESULT_OK || archive == null || target == null) return true;
        GameFolder current = folder.get();
        if (current == null || !target.equals(current.root)) return true;
        if (busy() || blocked.getAsBoolean()) {
            message(BUSY);
            return true;
        }
        ClassicVulkanDrivers.Task[] started = new ClassicVulkanDrivers.Task[1];
        started[0] = ClassicVulkanDrivers.importAndProbe(activity, target, archive, status -> {
            // A callback of an import that dispose replaced is dropped.
            if (task != started[0]) return;
            task = null;
            paint();
            message(status == null ? "Graphics driver imported." : status);
            changed.run();
        });
        task = started[0];
        paint();
        changed.run();
        return true;
    }

    private void pick() {
        GameFolder current = folder.get();
        if (current == null || !current.isValid()) return;
        if (busy() || blocked.getAsBoolean()) {
            message(BUSY);
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), PICK_DRIVER);
            pickedFor = current.root;
        } catch (RuntimeException missing) {
            message("Could not open the file picker.");
        }
    }

    private void reset() {
        GameFolder current = folder.get();
        if (current == null || !current.isValid()) return;
        if (busy() || blocked.getAsBoolean()) {
            message(BUSY);
            return;
        }
        File root = current.root;
        executor.execute(() -> {
            String error = null;
            try {
                ClassicVulkanDrivers.reset(activity.getApplicationContext(), root);
            } catch (ClassicVulkanDrivers.SelectionException failure) {
                error = failure.getMessage();
            } catch (RuntimeException failure) {
                // Reading the client executable failed; the stored choice is left as it is.
                error = "Could not reset the graphics driver. Check storage access and try again.";
            }
            String status = error;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                paint();
                message(status == null ? "Graphics driver reset to Automatic." : status);
                changed.run();
            });
        });
    }

    private void paint() {
        TextView target = label;
        GameFolder current = folder.get();
        if (target == null || current == null) return;
        target.setText(busy() ? ImitoLanguage.label(activity, "Checking the imported driver...")
                : ImitoLanguage.format(activity, "Vulkan driver: %1$s", ImitoLanguage.label(activity,
                ClassicVulkanDrivers.selectedLabel(activity, current.root))));
    }

    private void message(String text) {
        Toast.makeText(activity, ImitoLanguage.text(activity, text), Toast.LENGTH_LONG).show();
    }
}
