/*
 * Keeps the list of game client folders the launcher can switch between: it persists their paths
 * and labels, searches storage for them, shows a picker dialog and applies the user's choice. A
 * refresh gathers hints and storage roots on the UI thread, runs discovery on a background thread,
 * then hands the results back to the UI thread, which replaces clients and foreverInstallations
 * and saves. Choosing a folder validates it in the background, then continues to either a realm
 * confirmation or a Forever folder confirmation. Every entry point first checks disposed, the
 * host's busy supplier and working(), and the changed callback is run whenever the visible state
 * may have moved. Background tasks capture the previous selection and drop their result if it
 * changed meanwhile.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltania.wowmobile.official.ForeverClient;
import com.caltania.wowmobile.official.ForeverExternalStorage;
import com.caltania.wowmobile.official.ForeverInstallation;
import com.caltania.wowmobile.official.ForeverStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import pub.wowimito.R;

public final class ClientLibrary {
    final Activity activity;
    private final Executor worker;
    private final BooleanSupplier busy;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final Runnable changed;
    /**
     * Holds the persisted path set under "paths", one "label:<path>" entry per client, and the
     * one-shot flags "awaiting_access" and "access_explained".
     */
    private final SharedPreferences state;
    /**
     * Default preferences that hold the actual selection ("wow_game_folder",
     * "imito_official_forever_selected") and the automatic detection switch.
     */
    private final SharedPreferences settings;
    private final ClientFolderPicker folders;
    /**
     * Maps a client folder path to its display label, in discovery order; it is filled from
     * preferences at construction and replaced as a whole by each finished refresh.
     */
    final Map<String, String> clients = new LinkedHashMap<>();
    /**
     * Paths of folders that discovery recognised as Forever installations, shown as extra picker
     * rows next to the "official:wowf" entry.
     */
    final Set<String> foreverInstallations = new LinkedHashSet<>();
    /**
     * Canonical parent of the externally configured Forever game folder; the picker hides the
     * installation with this path because the "official:wowf" row already stands for it.
     */
    private String configuredForeverRoot = "";
    /**
     * Paths remembered across sessions and used as search hints, capped at 32; unlike clients it
     * keeps folders that a refresh did not find.
     */
    private final Set<String> savedPaths = new LinkedHashSet<>();
    /**
     * Raw selection string that rememberSelection last stored, so repeated calls from render and
     * show do not rewrite preferences every time.
     */
    private String remembered = "";
    /**
     * Set when the user is sent to the all-files access settings; resume then runs a scan on
     * return.
     */
    private boolean permissionPending;
    /**
     * True once a refresh has finished for the current selection; show, resume and
     * selectionAvailable use it to choose between trusting clients and checking again.
     */
    private boolean libraryChecked;
    /**
     * Together with passiveScan and finding, this describes the running refresh; it is volatile
     * because background code may read it.
     */
    private volatile boolean refreshing;
    private boolean selecting;
    private boolean autoAttempted;
    private boolean finding;
    /**
     * A passive scan is an automatic background search that opens no dialog afterwards; working()
     * ignores it, so the user can still act and preempt it.
     */
    private boolean passiveScan;
    /**
     * Once set, every entry point and every UI-thread callback returns early; nothing clears it.
     */
    private volatile boolean disposed;
    /**
     * Each refresh takes a new generation number; a running scan stops when its number no longer
     * matches, and its UI callback then drops the result.
     */
    private volatile int scanGeneration;

    public ClientLibrary(
            Activity activity,
            Executor worker,
            BooleanSupplier busy,
            Supplier<AlertDialog.Builder> dialogs,
            Runnable changed) {
        this.activity = activity;
        this.worker = worker;
        this.busy = busy;
        this.dialogs = dialogs;
        this.changed = changed;
        // Private preferences file separate from the defaults, so the library's bookkeeping keys
        // never mix with user settings.
        state = activity.getSharedPreferences("imito_client_library", Context.MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The folder picker reports its result through choose, so a manually picked folder goes
        // through the same validation as a listed one.
        folders = new ClientFolderPicker(activity, dialogs, this::choose);
        WrathRTRealmSettings.migrate(activity);
        // TreeSet sorts the stored paths, so when more than 32 are stored the lexicographically
        // first 32 are loaded; a path saved without a label shows as "WoW client".
        for (String path : new TreeSet<>(state.getStringSet("paths", Set.of()))) {
            if (savedPaths.size() < 32) {
                savedPaths.add(path);
                clients.put(path, state.getString("label:" + path, "WoW client"));
            }
        }
    }

    public boolean working() {
        // Parsed as (refreshing && !passiveScan) || selecting || folders.busy(): a background
        // passive scan alone never counts as work in progress.
        return refreshing && !passiveScan || selecting || folders.busy();
    }

    public void chooseFolder() {
        // Ignored while anything else runs, so the folder picker cannot overlap a scan or a
        // choice.
        if (!disposed && !busy.getAsBoolean() && !working()) folders.start();
    }

    public void dispose() {
        disposed = true;
    }

    public void cancelPassiveScan() {
        if (!passiveScan) return;
        // Bumping the generation makes the running discovery's cancel check return true and makes
        // its UI callback discard the result, even though the flags are cleared right here.
        ++scanGeneration;
        passiveScan = refreshing = finding = false;
    }

    public void foreground() {
        // Clearing both flags lets the next resume attempt automatic detection again or at least
        // recheck the library.
        autoAttempted = libraryChecked = false;
    }

    public boolean automaticDetection() {
        return settings.getBoolean("imito_auto_find_clients", true);
    }

    public void setAutomaticDetection(boolean enabled) {
        settings.edit().putBoolean("imito_auto_find_clients", enabled).apply();
        // Counts as an attempt, so the following resume does not start a scan just because the
        // setting was toggled.
        autoAttempted = true;
    }

    public void findClients() {
        if (disposed || busy.getAsBoolean() || working()) return;
        // Without all-files access, scanning would miss most folders, so the user is asked for it
        // first; the scan then starts from resume once access is granted.
        if (Environment.isExternalStorageManager()) scan(true);
        else requestAccess();
    }

    private String selected() {
        // "official:wowf" is the sentinel value used throughout this class for the Forever entry;
        // it is never a real path.
        if (ForeverClient.selected(activity)) return "official:wowf";
        return settings.getString("wow_game_folder", "");
    }

    public String selectedLabel() {
        if (ForeverClient.selected(activity)) return "WoW Forever";
        var path = selected();
        var label = clients.get(path);
        // The stored folder may be saved in a non-canonical form while clients is keyed by
        // discovery paths, so a failed direct lookup retries with the canonical path; an empty
        // selection returns null, which render shows as "Choose client".
        if (label != null || path.isEmpty()) return label;
        try {
            return clients.get(new File(path).getCanonicalPath());
        } catch (IOException | SecurityException ignored) {
            return label;
        }
    }

    private static boolean validate(File folder) throws IOException {
        // Any failed check surfaces as an IOException from PublicClientValidator.validate; the
        // true result only exists so this method can be passed to ClientDiscovery.refresh as a
        // validator.
        PublicClientValidator.validate(folder, PublicClientValidator.executable(folder), OctoClient::matches);
        return true;
    }

    private static String label(File folder) {
        try {
            // An update source title takes priority; read errors fall through to inspecting the
            // executable's version.
            var source = ClientUpdateSources.detect(folder);
            if (source != null) return source.title;
        } catch (IOException ignored) {
        }
        try {
            // Only the TBC and VANILLA families get their own labels; any other family, or an
            // unreadable executable, falls through to the 3.3.5a label.
            var version = WowClientVersion.read(new GameFolder(folder).getWowExe());
            if (version.family == WowClientVersion.Family.TBC) return "The Burning Crusade 2.4.3";
            if (version.family == WowClientVersion.Family.VANILLA)
                return GameClientIdentity.vanillaLabel(version);
        } catch (IOException ignored) {
        }
        return "WoW 3.3.5a";
    }

    private void save() {
        // Order sets priority under the 32 cap: currently known clients first, then the canonical
        // selected folder, then older saved paths; for example 30 clients plus a new selection
        // leave room for only one old path.
        var merged = new LinkedHashSet<>(clients.keySet());
        var selected = selected();
        try {
            if (!selected.isEmpty() && !"official:wowf".equals(selected)
                    && merged.size() < 32) {
                merged.add(new File(selected).getCanonicalPath());
            }
        } catch (IOException ignored) {
        }
        for (var saved : savedPaths)
            if (merged.size() < 32) merged.add(saved);
        savedPaths.clear();
        savedPaths.addAll(merged);
        // A fresh HashSet is handed to the editor, so later changes to savedPaths do not alter the
        // set that was passed in.
        var editor = state.edit().putStringSet("paths", new HashSet<>(savedPaths));
        // Labels are written only for paths still in clients; labels of paths that dropped out
        // stay in preferences and are read again if they return.
        for (var client : clients.entrySet())
            editor.putString("label:" + client.getKey(), client.getValue());
        editor.apply();
    }

    public void resume() {
        if (disposed || busy.getAsBoolean()) return;
        // The selection may have changed on another screen, so it is recorded before deciding
        // whether it is still available.
        folders.resume();
        rememberSelection();
        // The preference copy of the pending flag matters when the activity was recreated while
        // the user was in the settings screen, which would reset the field.
        if (permissionPending || state.getBoolean("awaiting_access", false)) {
            permissionPending = false;
            // Cleared before the access check, so a denied request is not retried on every resume.
            state.edit().remove("awaiting_access").apply();
            // Access was just granted: do a full scan and open the picker afterwards, skipping the
            // automatic path below.
            if (Environment.isExternalStorageManager()) {
                scan(true);
                return;
            }
        }
        // At most one automatic attempt per foreground; setAutomaticDetection and explicit scans
        // also mark it as attempted.
        if (automaticDetection() && !autoAttempted && !refreshing && !working()) {
            autoAttempted = true;
            var available = selectionAvailable();
            // If the current client is still usable, the scan is passive and opens nothing; only a
            // missing client makes it open the picker or a message when done.
            var notify = !available;
            // Without access, the explanation dialog appears only when no usable client is
            // selected and it has never been shown before, because requestAccess sets
            // "access_explained".
            if (Environment.isExternalStorageManager()) scan(notify);
            else if (!available && !state.getBoolean("access_explained", false))
                requestAccess();
        } else if (!libraryChecked && !refreshing && !working()) refresh(false, false);
    }

    private boolean selectionAvailable() {
        if (ForeverClient.selected(activity)) return true;
        var selected = selected();
        try {
            // Before a library check the folder is validated directly; after one, the scan's
            // result keyed by canonical path is trusted, so a folder that vanished counts as
            // unavailable.
            if (!selected.isEmpty()) return libraryChecked
                    ? clients.containsKey(new File(selected).getCanonicalPath())
                    : new GameFolder(selected).isValid();
        } catch (IOException | SecurityException ignored) {
        }
        return false;
    }

    public void rememberSelection() {
        var selected = selected();
        // The Forever sentinel and an unchanged selection are skipped, so this is cheap enough to
        // call from render.
        if (selected.isEmpty() || "official:wowf".equals(selected)
                || selected.equals(remembered)) return;
        try {
            // The canonical path goes into savedPaths so it becomes a search hint, and
            // libraryChecked is reset so the next show or resume rescans and includes it.
            savedPaths.add(new File(selected).getCanonicalPath());
            remembered = selected;
            libraryChecked = false;
            save();
        } catch (IOException | SecurityException ignored) {
        }
    }

    public void render(
            View action,
            TextView label,
            Button search,
            View changePath,
            boolean compact) {
        rememberSelection();
        // The manual path button only appears when automatic detection is off and the layout is
        // not compact.
        changePath.setVisibility(!automaticDetection() && !compact ? View.VISIBLE : View.GONE);
        changePath.setEnabled(!busy.getAsBoolean() && !working());
        changePath.setAlpha(changePath.isEnabled() ? 1f : .35f);
        var visible = search.getVisibility() == View.VISIBLE;
        // The picker action is shown only next to a visible search button and when there is
        // something to pick, either a known client or the Forever option.
        action.setVisibility(visible && (!clients.isEmpty() || ForeverClient.available())
                ? View.VISIBLE : View.GONE);
        action.setEnabled(!busy.getAsBoolean() && !working());
        action.setAlpha(action.isEnabled() ? 1f : .35f);
        search.setPadding(0, 0, 0, 0);
        search.setGravity(Gravity.CENTER);
        // The label shows for progress, for a real choice (for example 1 client plus 1 Forever
        // installation gives 2, more than 1) or when Forever is selected; a single client with
        // nothing else hides it.
        label.setVisibility(!compact && visible && (working() || clients.size()
                        + foreverInstallations.size() > 1 || ForeverClient.selected(activity))
                ? View.VISIBLE : View.GONE);
        // While working, the text depends on finding: a folder search shows "Finding", a plain
        // refresh or a selection shows "Checking".
        var text = working()
                ? finding ? "Finding WoW clients..." : "Checking client..." : selectedLabel();
        if (!working() && ForeverClient.selected(activity)) {
            var unavailable = ForeverClient.unavailableSummary(activity);
            // An unavailable Forever selection shows its reason instead of just the product label.
            if (unavailable != null) text = "WoW Forever · " + ImitoLanguage.label(activity, unavailable);
        }
        ImitoLanguage.set(label, text != null ? text : "Choose client");
        // This only disables search during work and never enables it again.
        if (working()) search.setEnabled(false);
    }

    public void show() {
        if (disposed || busy.getAsBoolean() || working()) return;
        rememberSelection();
        // The picker must not show stale entries, so an unchecked library is refreshed first with
        // openAfterScan set, which calls show again when done.
        if (!libraryChecked) {
            refresh(true, false);
            return;
        }
        // List order: "official:wowf" at index 0, then client paths in discovery order, then extra
        // Forever installations.
        var values = new ArrayList<>(clients.keySet());
        if (ForeverClient.available()) {
            // The configured Forever root is skipped because the "official:wowf" row already
            // represents it.
            for (var installation : foreverInstallations) {
                if (!installation.equals(configuredForeverRoot)) values.add(installation);
            }
            values.add(0, "official:wowf");
        }
        var selectedValue = selected();
        try {
            // Client keys come from discovery, so the stored selection is canonicalized to make
            // the equals check in getView match; on failure the raw value is compared.
            if (!"official:wowf".equals(selectedValue)) {
                selectedValue = new File(selectedValue).getCanonicalPath();
            }
        } catch (IOException ignored) {
        }
        final var selected = selectedValue;
        var builder = dialogs.get().setTitle("Choose client");
        final var context = builder.getContext();
        // A one-element array lets the adapter's remove button reach the dialog, which is only
        // created after the adapter.
        final AlertDialog[] picker = new AlertDialog[1];
        // Both storage checks run once per dialog, not once per row.
        final boolean foreverInstalled = ForeverStorage.hasContent(activity.getFilesDir());
        final boolean foreverGameFiles = ForeverStorage.hasGameFiles(activity.getFilesDir());
        // With no values the dialog shows a message instead of a list; the Find clients button is
        // added in both cases.
        if (!values.isEmpty()) builder.setAdapter(
                new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return values.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return values.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convert, ViewGroup parent) {
                        // Rows are built fresh on every call and convert is not reused; the list
                        // is capped at 32 client paths plus the Forever entries, so it stays
                        // short.
                        var path = values.get(position);
                        var active = path.equals(selected);
                        var row = new LinearLayout(context);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(dp(20), dp(14), dp(16), dp(14));
                        row.setMinimumHeight(dp(76));
                        row.setBackgroundColor(active ? 0xff253441 : 0x00000000);
                        var labels = new LinearLayout(context);
                        labels.setOrientation(LinearLayout.VERTICAL);
                        // Discovered Forever installations share the Forever title and show "Game
                        // files detected" above their path to tell them apart from the main entry.
                        var installation = foreverInstallations.contains(path);
                        final var name = "official:wowf".equals(path) || installation
                                ? "WoW Forever" : clients.get(path);
                        var title = new TextView(context);
                        title.setText(name);
                        title.setTextSize(18);
                        title.setTypeface(activity.getResources().getFont(R.font.wow_friz));
                        title.setTextColor(active ? 0xffffdc85 : 0xffefcf82);
                        title.setMaxLines(2);
                        labels.addView(title);
                        var details = new TextView(context);
                        final var detailText = (installation
                                ? ImitoLanguage.label(activity, "Game files detected") + "\n" : "")
                                + displayPath(path);
                        details.setText(detailText);
                        ImitoLanguage.font(details);
                        details.setTextSize(12);
                        details.setTextColor(0xff9eb9cd);
                        details.setPadding(0, dp(5), 0, 0);
                        details.setMaxLines(2);
                        details.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                        labels.addView(details);
                        row.addView(labels, new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        // Only the "official:wowf" row gets a remove button, and only when app
                        // storage holds Forever content; the wider 132dp button fits the longer
                        // "Remove setup" text.
                        if ("official:wowf".equals(path) && foreverInstalled) {
                            var remove = new Button(context);
                            ImitoLanguage.set(remove, foreverGameFiles ? "Remove" : "Remove setup");
                            remove.setTextSize(14);
                            remove.setAllCaps(false);
                            remove.setMaxLines(1);
                            remove.setPadding(dp(8), 0, dp(8), 0);
                            remove.setGravity(Gravity.CENTER);
                            remove.setAutoSizeTextTypeUniformWithConfiguration(
                                    10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                            remove.setFocusable(false);
                            remove.setFocusableInTouchMode(false);
                            remove.setTextColor(0xffffb4a8);
                            remove.setContentDescription(ImitoLanguage.label(activity,
                                    "Remove WoW Forever and Battle.net"));
                            remove.setOnClickListener(ignored -> {
                                if (picker[0] != null) picker[0].dismiss();
                                confirmRemoveForever();
                            });
                            // Clicking remove dismisses the picker first, so the confirmation
                            // dialog does not stack on top of it.
                            row.addView(remove, new LinearLayout.LayoutParams(
                                    dp(foreverGameFiles ? 112 : 132), dp(48)));
                        }
                        var radio = new RadioButton(context);
                        radio.setChecked(active);
                        radio.setButtonTintList(ColorStateList.valueOf(
                                active ? 0xffefcf82 : 0xff728392));
                        // The radio is display-only and not focusable, so taps and focus go to the
                        // list item and its click handler.
                        radio.setClickable(false);
                        radio.setFocusable(false);
                        radio.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        row.addView(radio, new LinearLayout.LayoutParams(dp(40), dp(40)));
                        row.setContentDescription(name + (active ? ", selected" : "") + ", "
                                + detailText);
                        return row;
                    }
                },
                (dialog, which) -> {
                    // Forever installation paths go to choose, which recognises them and continues
                    // to confirmForeverFolder; only the sentinel goes to chooseForever.
                    dialog.dismiss();
                    if ("official:wowf".equals(values.get(which))) chooseForever();
                    else choose(new File(values.get(which)));
                }
            );
        else builder.setMessage("No complete clients available. Reconnect their storage or add the complete game files.");
        // The button runs findClients directly, which may first ask for storage access.
        picker[0] = builder.setPositiveButton("Find clients", (ignored, which) -> findClients())
                .setNegativeButton("Close", null).create();
        picker[0].show();
    }

    final int dp(int value) {
        // Converts density-independent pixels; for example 20 at density 2.75 gives 55.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    final void confirmRemoveForever() {
        // Returns silently when there is nothing to remove, so a stale button does nothing.
        if (disposed || busy.getAsBoolean() || working()
                || !ForeverStorage.hasContent(activity.getFilesDir())) return;
        // Title and message depend on these values as measured when the dialog opens: external
        // storage or no game files means only the app setup is removed.
        final var gameRemoval = ForeverStorage.hasGameFiles(activity.getFilesDir());
        final var externalStorage = ForeverExternalStorage.configured(activity.getFilesDir());
        var confirmation = dialogs.get()
                .setTitle(externalStorage || !gameRemoval ? "Remove Forever setup?"
                        : "Remove WoW Forever?")
                .setMessage(externalStorage
                        ? "Remove Battle.net, its saved login and the link to your selected Forever folder?\n\nFiles on external storage will be kept. Other WoW clients and characters saved on the server will not be removed."
                        : "Delete WoW Forever, Battle.net, their local settings and saved login from this device?\n\nOther WoW clients and characters saved on the server will not be removed. To play Forever again, you will need to download it and sign in again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (ignored, which) -> {
                    // The same guards are checked again because state may have changed while the
                    // confirmation was open.
                    if (disposed || busy.getAsBoolean() || working()) return;
                    // selecting makes working() true, so other actions are blocked and render
                    // shows progress until the removal ends.
                    selecting = true;
                    changed.run();
                    var progress = dialogs.get().setTitle("Removing WoW Forever...")
                            .setMessage(externalStorage
                                    ? "Removing app setup. Files on external storage will be kept."
                                    : "Deleting local game files.")
                            .setCancelable(false).create();
                    progress.show();
                    worker.execute(() -> {
                        String error = null;
                        try {
                            ForeverStorage.remove(activity.getFilesDir());
                        } catch (IOException | RuntimeException exception) {
                            // An exception without a message still gets a readable error text, so
                            // the result dialog never has an empty message.
                            error = exception.getMessage();
                            if (error == null) error = "Could not remove all files. Try again.";
                        }
                        final var failure = error;
                        activity.runOnUiThread(() -> {
                            // selecting is cleared before the disposed check, so the flag does not
                            // stay set if the screen has gone.
                            selecting = false;
                            if (disposed || activity.isFinishing() || activity.isDestroyed()) return;
                            // The configured root is forgotten only after a removal that did not
                            // fail.
                            if (failure == null) configuredForeverRoot = "";
                            progress.dismiss();
                            changed.run();
                            dialogs.get()
                                    .setTitle(failure == null
                                            ? "WoW Forever removed" : "Could not remove WoW Forever")
                                    .setMessage(failure == null
                                            ? (externalStorage
                                                    ? "App setup was removed. Files on external storage were kept."
                                                    : "Local files were removed.")
                                            : failure)
                                    .setPositiveButton("OK", null).show();
                        });
                    });
                })
                .show();
    }

    final String displayPath(String value) {
        // The sentinel has no path; its detail line is the unavailable reason or where the game
        // files live.
        if ("official:wowf".equals(value)) {
            var unavailable = ForeverClient.unavailableSummary(activity);
            if (unavailable != null) return ImitoLanguage.label(activity, unavailable);
            return ForeverExternalStorage.configured(activity.getFilesDir())
                    ? ImitoLanguage.label(activity, "Battle.net · Selected game folder")
                    : ImitoLanguage.label(activity, "Battle.net · App storage");
        }
        try {
            // The separator suffix makes only real children of the app files directory match; a
            // sibling such as "files2/x" does not.
            if (new File(value)
                    .getCanonicalPath()
                    .startsWith(activity.getFilesDir().getCanonicalPath() + File.separator)) {
                return ImitoLanguage.label(activity, "App storage / Client");
            }
        } catch (IOException ignored) {
        }
        var internal = Environment.getExternalStorageDirectory().getPath();
        // Shortens shared storage paths; for example "/storage/emulated/0/Games/Client" becomes
        // "Internal storage/Games/Client".
        if (value.startsWith(internal + "/")) {
            return ImitoLanguage.label(activity, "Internal storage")
                    + "/" + value.substring(internal.length() + 1);
        }
        // substring(8) drops exactly the eight characters of "/sdcard/".
        if (value.startsWith("/sdcard/")) {
            return ImitoLanguage.label(activity, "Internal storage") + "/" + value.substring(8);
        }
        return value;
    }

    private void requestAccess() {
        // Recorded when the explanation is shown, not when it is accepted, so resume never shows
        // it automatically a second time.
        state.edit().putBoolean("access_explained", true).apply();
        dialogs.get().setTitle("Find your WoW clients")
                .setMessage("Allow storage access to find WoW clients in internal storage and on SD cards.")
                .setPositiveButton("Allow access", (ignored, which) -> {
                    permissionPending = true;
                    // commit writes synchronously, so the pending flag is stored before another
                    // activity comes to the front; resume reads it back on return.
                    state.edit().putBoolean("awaiting_access", true).commit();
                    try {
                        // First tries the per-package access screen, then the general all-files
                        // access list.
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (ActivityNotFoundException error) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (ActivityNotFoundException exception) {
                            // If neither settings screen exists, both pending markers are cleared,
                            // so resume does not treat the return as a permission result.
                            permissionPending = false;
                            state.edit().remove("awaiting_access").apply();
                        }
                    }
                })
                .setNegativeButton("Later", null).show();
    }

    private void scan(boolean openAfterScan) {
        // An explicit scan always searches storage roots; openAfterScan alone decides whether it
        // is passive.
        refresh(openAfterScan, true);
    }

    private void refresh(boolean openAfterScan, boolean findClients) {
        // A passive scan does not make working() true, so a user-started refresh passes this guard
        // and cancels it on the next line.
        if (disposed || busy.getAsBoolean() || working()) return;
        if (findClients) autoAttempted = true;
        cancelPassiveScan();
        // The new generation is taken after cancelling, so only this scan's callback will accept
        // its result.
        final var generation = ++scanGeneration;
        // Example: resume with a usable selection calls refresh(false, true), which becomes
        // passive; findClients calls refresh(true, true), which does not.
        passiveScan = findClients && !openAfterScan;
        rememberSelection();
        refreshing = true;
        finding = findClients;
        changed.run();
        var active = selected();
        var hints = new ArrayList<File>();
        // Hints are checked even without roots: the active folder first, then saved paths,
        // compared as File values, up to 32 entries.
        if (!active.isEmpty() && !"official:wowf".equals(active)) hints.add(new File(active));
        for (var saved : savedPaths) {
            var folder = new File(saved);
            if (!hints.contains(folder) && hints.size() < 32) {
                hints.add(folder);
            }
        }
        final var installationHints = new ArrayList<File>();
        for (var installation : foreverInstallations) {
            installationHints.add(new File(installation));
        }
        final var roots = new ArrayList<File>();
        // Storage roots are only searched when finding: the primary external directory plus each
        // mounted volume, without duplicates; a plain refresh rechecks the hints only.
        if (findClients) {
            roots.add(Environment.getExternalStorageDirectory());
            var storage = activity.getSystemService(StorageManager.class);
            if (storage != null) {
                for (var volume : storage.getStorageVolumes()) {
                    var directory = volume.getDirectory();
                    if (directory != null && !roots.contains(directory)) roots.add(directory);
                }
            }
        }
        var scan = (Runnable) () -> {
                var configuredRoot = "";
                // The parent of an externally configured Forever game folder is added first to the
                // installation hints, and its canonical path is recorded to hide that entry later.
                if (ForeverClient.available()
                        && ForeverExternalStorage.configured(activity.getFilesDir())) {
                    try {
                        var parent = ForeverExternalStorage
                                .gameFolder(activity.getFilesDir(), false)
                                .getParentFile();
                        if (parent != null) {
                            configuredRoot = parent.getCanonicalPath();
                            if (!installationHints.contains(parent)) installationHints.add(0, parent);
                        }
                    } catch (IOException | SecurityException ignored) {
                    }
                }
                final var configured = configuredRoot;
                // Forever detection is requested only when the official client is available;
                // otherwise null is passed.
                var foreverValidator = ForeverClient.available()
                        ? (ClientDiscovery.Validator) file -> ForeverInstallation
                                .forSelection(file, new GameFolder(file).getWowExe()) != null
                        : null;
                // The last argument is the cancel check, true once the class is disposed or a
                // newer generation has started.
                var result = ClientDiscovery.refresh(roots, hints, installationHints,
                        ClientLibrary::validate, foreverValidator, () -> disposed || generation != scanGeneration);
                var detections = new LinkedHashMap<String, String>();
                // Labels are computed here on the background thread because label reads files from
                // each folder.
                for (var folder : result.clients) detections.put(folder.getPath(), label(folder));
                var foreverDetected = new LinkedHashSet<String>();
                for (var installation : result.foreverInstallations) {
                    foreverDetected.add(installation.getPath());
                }
                activity.runOnUiThread(() -> {
                    // A stale callback returns before touching the flags, because they now belong
                    // to the newer scan.
                    if (generation != scanGeneration) return;
                    refreshing = false;
                    finding = false;
                    passiveScan = false;
                    // Flags are reset before this check, so a closed activity does not leave
                    // refreshing set.
                    if (disposed || activity.isDestroyed() || activity.isFinishing()) return;
                    if (!active.equals(selected())) {
                        // The selection changed while scanning; discard this result.
                        libraryChecked = false;
                        changed.run();
                        return;
                    }
                    // clients is replaced wholesale, so folders not found any more drop out of the
                    // picker; save still keeps their paths in savedPaths as hints.
                    clients.clear();
                    clients.putAll(detections);
                    foreverInstallations.clear();
                    foreverInstallations.addAll(foreverDetected);
                    configuredForeverRoot = configured;
                    remembered = active;
                    libraryChecked = true;
                    // remembered is set to the scanned selection just before saving, so
                    // rememberSelection does not save the same value again.
                    save();
                    changed.run();
                    if (busy.getAsBoolean()) return;
                    // A search that finds exactly one client and no Forever installation while the
                    // current selection is unusable selects that client directly instead of
                    // opening the picker.
                    if (findClients && detections.size() == 1 && foreverDetected.isEmpty()
                            && !selectionAvailable()) {
                        choose(new File(detections.keySet().iterator().next()));
                    } else if (openAfterScan) {
                        // A plain refresh still opens the picker with nothing found when Forever
                        // is available, because the sentinel row remains selectable.
                        if (!detections.isEmpty() || !foreverDetected.isEmpty()
                                || !findClients && ForeverClient.available()) show();
                        else {
                            var message = dialogs.get().setTitle("Find clients");
                            // result.limited tells a partial quick search apart from a full one,
                            // and only the partial case suggests picking a folder manually.
                            message.setMessage(result.limited
                                    ? "Quick search finished. No complete client found in the folders checked. Use Game files to select a folder manually."
                                    : "No complete WoW client found. Add your client using Game files.")
                                    .setPositiveButton("Game files", (ignored, which) -> chooseFolder())
                                    .setNegativeButton("Close", null);
                            if (ForeverClient.available()) {
                                message.setNeutralButton("Choose client", (ignored, which) -> show());
                            }
                            message.show();
                        }
                    }
                });
            };
        // A passive scan runs on its own thread instead of worker, so it does not occupy worker
        // while the user may start other actions.
        if (passiveScan) new Thread(scan, "Imito-client-discovery").start();
        else worker.execute(scan);
    }

    public void choose(File selected) {
        // Called both from the picker and by ClientFolderPicker, so it applies the same guards as
        // the other entry points.
        if (disposed || busy.getAsBoolean() || working()) return;
        selecting = true;
        changed.run();
        // The selection at call time is captured so the result can be dropped if the user switched
        // clients meanwhile.
        var previous = selected();
        worker.execute(() -> {
            String canonical = null;
            String failure = null;
            String realm = "";
            ForeverInstallation foreverInstallation = null;
            try {
                // Forever detection runs first; a recognised Forever installation skips the public
                // validation, and canonical and realm stay unset.
                var wowExe = new GameFolder(selected).getWowExe();
                foreverInstallation = ForeverClient.available()
                        ? ForeverInstallation.forSelection(selected, wowExe) : null;
                if (foreverInstallation == null) {
                    PublicClientValidator.validate(selected, wowExe, OctoClient::matches);
                    canonical = selected.getCanonicalPath();
                    realm = ClientRealmFile.read(selected);
                }
            } catch (IOException | SecurityException exception) {
                // Any I/O or security failure becomes the message shown in the unavailable dialog.
                failure = exception.getMessage();
                if (failure == null) failure = "Cannot use this folder. Please try again.";
            }
            final var error = failure;
            final var path = canonical;
            final var foreverDetection = foreverInstallation;
            final var storedRealm = realm;
            activity.runOnUiThread(() -> {
                selecting = false;
                if (disposed || activity.isFinishing() || activity.isDestroyed()) return;
                // If the host became busy or the selection changed, the validation result is
                // dropped and only the UI is refreshed.
                if (busy.getAsBoolean() || !previous.equals(selected())) {
                    changed.run();
                    return;
                }
                if (error != null) {
                    try {
                        // A failed folder is removed from clients under its canonical path so it
                        // leaves the picker; the removal is persisted by the save below.
                        clients.remove(selected.getCanonicalPath());
                    } catch (IOException ignored) {
                    }
                    // Marks the current selection as already remembered, so rememberSelection does
                    // not store it again right away.
                    remembered = selected();
                    save();
                    dialogs.get().setTitle("Client unavailable").setMessage(error)
                            .setPositiveButton("Close", null).show();
                    changed.run();
                    return;
                }
                changed.run();
                // A Forever installation needs its own confirmation; a public client first clears
                // PublicOfficialDownloads.
                if (foreverDetection != null) {
                    confirmForeverFolder(foreverDetection, selected, previous);
                } else {
                    PublicOfficialDownloads.clear(activity);
                    // Choosing the folder that is already selected, compared by canonical path
                    // against the stored value, skips the realm dialog and changes nothing.
                    if (!path.equals(previous)) {
                        confirmRealm(new File(path), previous, storedRealm);
                    }
                }
            });
        });
    }

    private void confirmForeverFolder(ForeverInstallation installation, File source, String previous) {
        // If the official client cannot run here, only the reason is shown and no selection
        // happens.
        var unavailable = ForeverClient.unavailableReason(activity);
        if (unavailable != null) {
            dialogs.get().setTitle("WoW Forever").setMessage(unavailable)
                    .setPositiveButton("Close", null).show();
            return;
        }
        var message = ImitoLanguage.label(activity,
                "Use this existing Forever folder without copying it? Battle.net will handle sign-in, verification and updates. Files on external storage will be kept when you remove app setup.");
        // A null executable means the folder lacks a playable client, so the message adds that
        // Battle.net must finish or repair it first.
        if (installation.executable == null) {
            message += "\n\n" + ImitoLanguage.label(activity,
                    "Battle.net must finish downloading or repair the Windows ARM64 client before you can play.");
        }
        message += "\n\n" + ImitoLanguage.label(activity,
                        "If Battle.net asks where the game is installed, choose Locate game and select:")
                + "\nC:\\Program Files (x86)\\World of Warcraft";
        dialogs.get().setTitle("Use existing Forever folder?").setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Use folder", (ignored, which) -> {
                    // Checked again at click time: the dialog may have stayed open while the
                    // selection or busy state changed.
                    if (disposed || busy.getAsBoolean() || working() || !previous.equals(selected())) return;
                    // Primary external storage and each volume directory are passed to
                    // ForeverExternalStorage.select together with the saved client paths.
                    var privateRoots = new ArrayList<File>();
                    privateRoots.add(Environment.getExternalStorageDirectory());
                    var storage = activity.getSystemService(StorageManager.class);
                    if (storage != null) {
                        for (var volume : storage.getStorageVolumes()) {
                            if (volume.getDirectory() != null) privateRoots.add(volume.getDirectory());
                        }
                    }
                    var rememberedRoots = new ArrayList<File>();
                    for (var saved : savedPaths) rememberedRoots.add(new File(saved));
                    selecting = true;
                    changed.run();
                    worker.execute(() -> {
                        String failure = null;
                        try {
                            // The callback writes the selection flag with commit and returns its
                            // result, and it refuses once the class is disposed.
                            ForeverExternalStorage.select(activity.getFilesDir(), source,
                                    privateRoots, rememberedRoots,
                                    () -> !disposed && settings.edit()
                                            .putBoolean("imito_official_forever_selected", true).commit());
                        } catch (IOException | RuntimeException exception) {
                            failure = exception.getMessage();
                            if (failure == null) failure = "Cannot save this selection. Please try again.";
                        }
                        final var error = failure;
                        activity.runOnUiThread(() -> {
                            selecting = false;
                            if (disposed || activity.isFinishing() || activity.isDestroyed()) return;
                            if (error == null) {
                                // On success the installation root becomes the configured root and
                                // is added to the set, so the picker shows it as the main Forever
                                // entry.
                                configuredForeverRoot = installation.root.getPath();
                                foreverInstallations.add(configuredForeverRoot);
                            }
                            changed.run();
                            if (error != null) dialogs.get().setTitle("WoW Forever")
                                    .setMessage(error).setPositiveButton("Close", null).show();
                        });
                    });
                })
                .show();
    }

    private void chooseForever() {
        if (!ForeverClient.available() || disposed || busy.getAsBoolean() || working()) return;
        final var unavailable = ForeverClient.unavailableReason(activity);
        if (unavailable != null) {
            dialogs.get().setTitle("WoW Forever").setMessage(unavailable)
                    .setPositiveButton("Close", null).show();
            return;
        }
        // The selection counts only if the synchronous commit succeeds; otherwise the user is told
        // and nothing else changes.
        if (!settings.edit().putBoolean("imito_official_forever_selected", true).commit()) {
            dialogs.get().setTitle("WoW Forever")
                    .setMessage("Cannot save this selection. Please try again.")
                    .setPositiveButton("Close", null).show();
            return;
        }
        // Clears PublicOfficialDownloads after switching to Forever, just as choose does when
        // switching to a public client.
        PublicOfficialDownloads.clear(activity);
        changed.run();
    }

    private void confirmRealm(File selected, String previous, String storedRealm) {
        var builder = dialogs.get();
        final var realm = new EditText(builder.getContext());
        realm.setSingleLine(true);
        realm.setHint("login.example.org");
        realm.setText(storedRealm);
        realm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        realm.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        var padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        realm.setPadding(padding, padding, padding, padding);
        var dialog = builder
                .setTitle("Confirm realm")
                .setMessage(label(selected) + "\nConfirm this client's server address, or enter a different one.")
                .setView(realm)
                .setPositiveButton("Use client", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The positive click listener is replaced after showing, so the default auto-dismiss is
        // bypassed and the dialog stays open when validation fails.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // Cancelling silently when the selection changed while the dialog was open
                    // keeps an old dialog from overwriting a newer choice.
                    if (disposed || busy.getAsBoolean() || !previous.equals(selected())) {
                        dialog.dismiss();
                        return;
                    }
                    final String normalized;
                    try {
                        // WrathRTRealm.normalize rejects bad input with IllegalArgumentException,
                        // whose message is shown on the field.
                        normalized = WrathRTRealm.normalize(realm.getText().toString());
                    } catch (IllegalArgumentException exception) {
                        realm.setError(ImitoLanguage.text(activity, exception.getMessage()));
                        return;
                    }
                    // Checked before saving because the realm is written for this folder, which
                    // needs both read and write access.
                    if (!selected.canRead() || !selected.canWrite()) {
                        realm.setError(ImitoLanguage.label(activity,
                                "Reconnect the client's storage and try again."));
                        return;
                    }
                    // The realm is saved first; if that fails, the || short-circuits and the
                    // folder selection is not committed, so the selection never points to a folder
                    // without its realm.
                    if (!WrathRTRealmSettings.saveForFolder(activity, selected, normalized)
                            || !settings.edit()
                                    .putString("wow_game_folder", selected.getPath())
                                    .putBoolean("imito_official_forever_selected", false)
                                    .commit()) {
                        realm.setError(ImitoLanguage.label(activity,
                                "Cannot save this client. Please try again."));
                        return;
                    }
                    // Reset so rememberSelection() stores the newly chosen folder.
                    remembered = "";
                    rememberSelection();
                    dialog.dismiss();
                    changed.run();
                }));
        dialog.show();
    }
}
