/*
 * Shows a full-screen loading screen over an activity that cannot be cancelled. It can later turn
 * into a slow-startup prompt with keep-waiting, cancel and optional compatibility-runtime buttons.
 * Its state lives in three fields tied to the current Dialog, and close clears them all. Every
 * button handler compares dialog with the dialog it was made for, so clicks after close or a newer
 * show do nothing. show and close take the instance lock; the OnUiThread variants post them to the
 * activity's UI thread.
 */
package com.caltania.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltania.wowmobile.ImitoLanguage;
import com.caltania.wowmobile.LauncherScene;

import java.util.function.BooleanSupplier;

import pub.wowimito.R;

public class PreloaderDialog {
    private final Activity activity;
    /**
     * Null whenever nothing is shown. close always resets it, so each show builds a fresh dialog.
     */
    private Dialog dialog;
    /**
     * Set once the slow-startup controls have been added to the current dialog, so a repeated
     * prompt does not add a second row.
     */
    private boolean slowStartupShown;
    /**
     * The compatibility button of the current dialog, or null; at most one is added per dialog.
     */
    private Button compatibility;

    public PreloaderDialog(Activity activity) {
        this.activity = activity;
    }

    private void create() {
        if (dialog == null) {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.preloader_dialog);
            LauncherScene.applySelected(activity, (ImageView) dialog.findViewById(R.id.ImitoLoadingHero),
                    (TextView) dialog.findViewById(R.id.ImitoLoadingSubtitle));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.black);
                // Clearing these flags lets the dialog take touches and focus without dimming what
                // is behind it.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Copying the activity's system UI visibility flags gives the dialog the same
                // system bar state as the screen below it.
                int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                window.getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
        }
    }

    public synchronized void show(int resId) {
        // A visible dialog is left as it is, keeping its current text.
        if (isShowing()) return;
        // Drops any dismissed or not-yet-shown dialog before a new one is built.
        close();
        if (dialog == null) create();
        ImitoLanguage.set((TextView) dialog.findViewById(R.id.TextView), resId);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void showOnUiThread(final int resId) {
        activity.runOnUiThread(() -> show(resId));
    }

    public void showSlowStartup(String failureTitle, Runnable keepWaiting, Runnable cancelStartup,
            BooleanSupplier tryCompatibilityRuntime) {
        synchronized (this) {
            // Does nothing unless the loading screen is visible. A second call can only add the
            // compatibility button, and only if it was not added before.
            if (!isShowing()) return;
            if (slowStartupShown) {
                if (tryCompatibilityRuntime != null) addCompatibilityAction(tryCompatibilityRuntime);
                return;
            }
            slowStartupShown = true;
            final Dialog currentDialog = dialog;
            TextView label = (TextView) dialog.findViewById(R.id.TextView);
            // The message joins three localized lines, with failureTitle in the middle followed by
            // a period.
            ImitoLanguage.set(label,
                    ImitoLanguage.label(activity, "The game is taking longer than usual.")
                    + "\n" + ImitoLanguage.label(activity, failureTitle) + ".\n"
                    + ImitoLanguage.label(activity, "You can keep waiting or cancel startup and use Report problem in Settings."));
            final LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            final Button keep = new Button(activity);
            final Button cancel = new Button(activity);
            ImitoLanguage.set(keep, "Keep waiting");
            ImitoLanguage.set(cancel, "Cancel startup");
            keep.setTextSize(12.0f);
            cancel.setTextSize(12.0f);
            keep.setAllCaps(false);
            cancel.setAllCaps(false);
            actions.addView(keep, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            actions.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            ((LinearLayout) label.getParent()).addView(actions);
            if (tryCompatibilityRuntime != null) addCompatibilityAction(tryCompatibilityRuntime);
            // Keep waiting works once, since it disables itself and runs keepWaiting, while cancel
            // stays available.
            keep.setOnClickListener(view -> {
                if (dialog != currentDialog) return;
                keep.setEnabled(false);
                keepWaiting.run();
                ImitoLanguage.set(label, "Still waiting for the game. You can cancel startup at any time.");
            });
            cancel.setOnClickListener(view -> {
                // cancelStartup runs at most once per dialog, after which every button, including
                // compatibility, is disabled.
                if (dialog != currentDialog || !cancel.isEnabled()) return;
                cancel.setEnabled(false);
                keep.setEnabled(false);
                if (compatibility != null) compatibility.setEnabled(false);
                ImitoLanguage.set(label, "Cancelling startup...");
                cancelStartup.run();
            });
        }
    }

    private void addCompatibilityAction(BooleanSupplier tryCompatibilityRuntime) {
        // A second call for the same dialog is ignored, so the first supplier stays in effect.
        if (compatibility != null) return;
        final Dialog currentDialog = dialog;
        LinearLayout content = (LinearLayout) ((TextView) currentDialog
                .findViewById(R.id.TextView)).getParent();
        Button classicStartup = new Button(activity);
        ImitoLanguage.set(classicStartup, R.string.classic_startup_try_compatibility);
        classicStartup.setTextSize(12.0f);
        classicStartup.setAllCaps(false);
        content.addView(classicStartup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        classicStartup.setOnClickListener(view -> {
            if (dialog != currentDialog || !classicStartup.isEnabled()) return;
            // The button stays enabled when the supplier returns false, so the user can try again.
            if (tryCompatibilityRuntime.getAsBoolean())
                classicStartup.setEnabled(false);
        });
        compatibility = classicStartup;
    }

    public synchronized void close() {
        final Dialog currentDialog = dialog;
        // The fields are cleared before dismissing, so handlers of the old dialog see the mismatch
        // at once; an exception from dismiss is swallowed.
        dialog = null;
        slowStartupShown = false;
        compatibility = null;
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            }
            catch (Exception e) {}
        }
    }

    public void closeOnUiThread() {
        activity.runOnUiThread(this::close);
    }

    public boolean isShowing() {
        // The field is read once, so a concurrent close cannot null it between the two checks.
        final Dialog currentDialog = dialog;
        return currentDialog != null && currentDialog.isShowing();
    }
}
