/*
 * Runs a guided tour over the launcher that dims the screen except for one highlighted control and
 * shows a text panel beside it. show() builds the list of steps that apply right now and resumes
 * at the step id stored in preferences. display() opens whichever dialog a step lives on through
 * the supplied callbacks, then spotlights a control in that dialog or on the launcher. Progress is
 * saved under one preference key after every step, and -1 marks the tour as done. Back, Next and
 * the system back gesture all go through move(), which either shows another step or finishes and
 * runs the finished callback.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.caltania.core.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import pub.wowimito.R;

/**
 * Holds the tour state: the filtered step list, the position in it, and the spotlight and page
 * dialogs, each of which is null while not showing.
 */
final class LauncherTutorial {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final Supplier<AlertDialog> openOptions;
    /**
     * May be null; show() then drops every step on a game files page, and the FILES step uses a
     * different body text.
     */
    private final Function<GameFilesPage, AlertDialog> openFiles;
    private final Supplier<AlertDialog> openEco;
    private final Runnable finished;
    /**
     * Rebuilt on every show(), so it only holds steps whose controls were visible at that moment.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Non-null exactly while the spotlight dialog is up; show() does nothing while it is set, so
     * repeated calls cannot stack dialogs.
     */
    private Dialog guide;
    private Spotlight screen;
    /**
     * Dialog for the current non-launcher page; anchors for steps on that page are looked up
     * inside it.
     */
    private AlertDialog details;
    /**
     * Compared with step.page in display() to decide whether dialogs must be swapped;
     * closeDetails() resets it to LAUNCHER.
     */
    private Page page = Page.LAUNCHER;
    /**
     * Position in steps, not the persisted Step id.
     */
    private int index;
    /**
     * Held in one field so the same Runnable can be removed before it is reposted, which keeps at
     * most one deferred show queued.
     */
    private final Runnable afterLayout = this::show;

    LauncherTutorial(Activity activity, SharedPreferences preferences,
                     Supplier<AlertDialog> openOptions, Function<GameFilesPage, AlertDialog> openFiles,
                     Supplier<AlertDialog> openEco, Runnable finished) {
        this.activity = activity;
        this.preferences = preferences;
        this.openOptions = openOptions;
        this.openFiles = openFiles;
        this.openEco = openEco;
        this.finished = finished;
    }

    /**
     * A missing preference counts as WELCOME, so a fresh install is pending; only the -1 written
     * by finish() stops it.
     */
    boolean pending() {
        return preferences.getInt("launcher_tutorial_step", Step.WELCOME.id) != -1;
    }

    /**
     * Rewinds saved progress to the first step; show() ignores the call while the guide is already
     * open.
     */
    void restart() {
        preferences.edit().putInt("launcher_tutorial_step", Step.WELCOME.id).apply();
        show();
    }

    void show() {
        if (pending() && guide == null && !activity.isFinishing() && !activity.isDestroyed()) {
            View content = activity.findViewById(android.R.id.content);
            content.removeCallbacks(afterLayout);
            // Anchors are measured on screen, so this waits for the content view to be attached
            // and laid out, retrying on the next animation frame.
            if (!content.isLaidOut() || !content.isAttachedToWindow()) {
                content.postOnAnimation(afterLayout);
                return;
            }
            steps.clear();
            for (Step step : Step.values()) {
                // PLAY needs the play button shown, ECO and LIMIT need the eco mode control shown,
                // and game files pages need openFiles.
                if ((step != Step.PLAY || visible(R.id.BTPlay)) &&
                        ((step != Step.ECO && step != Step.LIMIT) || visible(R.id.WrathRTEcoMode)) &&
                        (step.page.files == null || openFiles != null)) {
                    steps.add(step);
                }
            }
            index = 0;
            // If the saved step was filtered out, for example PLAY while the play button is
            // hidden, no id matches and the tour starts over at index 0.
            int saved = preferences.getInt("launcher_tutorial_step", Step.WELCOME.id);
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).id == saved) index = i;
            }
            display();
        }
    }

    /**
     * isShown() is false when the view or any ancestor is not visible or not attached.
     */
    private boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private View files() {
        // Falls back to the account button when the game files button is hidden.
        return activity.findViewById(visible(R.id.BTGameFiles) ? R.id.BTGameFiles : R.id.BTWrathRTAccount);
    }

    private void display() {
        Step step = steps.get(index);
        // Leaving a page closes both dialogs first; going from FILES to DEVICE dismisses the
        // guide, opens the files dialog on its source page, then recreates the guide after it so
        // the guide is shown above.
        if (step.page != page) {
            closeGuide();
            closeDetails();
            page = step.page;
            switch (page) {
                case SOURCES:
                case LOCAL:
                case ZIP:
                    details = openFiles.apply(page.files);
                    break;
                case OPTIONS:
                    details = openOptions.get();
                    break;
                case ECO:
                    details = openEco.get();
                    break;
                default:
                    break;
            }
        }
        if (guide == null) {
            // Fullscreen and transparent with no dim, so Spotlight draws all the shading itself.
            guide = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            Window window = guide.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Outside taps are ignored; only Back or Next move the tour.
            guide.setCanceledOnTouchOutside(false);
            // The back gesture on the first step leaves the activity; on later steps it steps
            // back, with the guide cleared first so display() builds a fresh one.
            guide.setOnCancelListener(dialog -> {
                if (index == 0) {
                    dispose();
                    activity.finish();
                } else {
                    closeGuide();
                    move(-1);
                }
            });
            screen = new Spotlight();
            guide.setContentView(screen);
            guide.show();
            AppUtils.hideSystemUI(window);
            // The size is forced after show() and hiding the system bars so the overlay covers the
            // whole display.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        View anchor;
        String heading;
        int description;
        switch (step) {
            case WELCOME:
                // A null anchor gives no highlight and a centered panel.
                anchor = null;
                heading = activity.getString(R.string.tour_welcome);
                description = R.string.tour_welcome_body;
                break;
            case CLIENT:
                anchor = activity.findViewById(R.id.ImitoSceneSubtitle);
                heading = activity.getString(R.string.tour_client);
                description = R.string.tour_client_body;
                break;
            case FILES:
                anchor = files();
                heading = label("Game files");
                // The body text depends on whether the game files pages are part of this tour.
                description = openFiles == null ? R.string.tour_files_body : R.string.tour_files_public_body;
                break;
            case DEVICE:
                anchor = details.findViewById(R.id.ImitoFilesDevice);
                heading = activity.getString(R.string.files_on_device);
                description = R.string.tour_device_body;
                break;
            case FIND:
                anchor = details.findViewById(R.id.ImitoFindClients);
                heading = activity.getString(R.string.files_find_installed);
                description = R.string.tour_find_body;
                break;
            case COPY:
                anchor = details.findViewById(R.id.ImitoChooseFolder);
                heading = activity.getString(R.string.tour_choose_folder);
                description = R.string.tour_copy_body;
                break;
            case OFFICIAL_DOWNLOAD:
                anchor = details.findViewById(R.id.ImitoFilesDownload);
                heading = label("Download a client");
                description = R.string.tour_official_download_body;
                break;
            case ZIP_SOURCE:
                anchor = details.findViewById(R.id.ImitoFilesZip);
                heading = activity.getString(R.string.files_from_link);
                description = R.string.tour_zip_source_body;
                break;
            case LINK:
                anchor = details.findViewById(R.id.ImitoClientZipLink);
                heading = activity.getString(R.string.tour_zip_title);
                description = R.string.tour_link_body;
                break;
            case DOWNLOAD:
                // Highlights the positive button of the zip dialog rather than a view inside its
                // content.
                anchor = details.getButton(AlertDialog.BUTTON_POSITIVE);
                heading = activity.getString(R.string.tour_download_zip);
                description = R.string.tour_download_body;
                break;
            case SWITCH:
                boolean selector = visible(R.id.BTClientSelect);
                // Without a visible client selector the step points at the files button and
                // explains that no client is available yet.
                anchor = selector ? activity.findViewById(R.id.BTClientSelect) : files();
                heading = label("Choose client");
                description = selector ? R.string.tour_switch_body : R.string.tour_switch_empty;
                break;
            case PLAY:
                anchor = activity.findViewById(R.id.BTPlay);
                heading = label("Play");
                description = R.string.tour_play_body;
                break;
            case ECO:
                anchor = activity.findViewById(R.id.WrathRTEcoMode);
                heading = label("Eco mode");
                description = R.string.tour_eco_body;
                break;
            case LIMIT:
                anchor = details.findViewById(R.id.ImitoEcoForty);
                heading = label("Eco FPS limit");
                description = R.string.tour_limit_body;
                break;
            case NOTES:
                anchor = activity.findViewById(R.id.BTImitoDistribution);
                heading = label("Patch notes");
                description = R.string.tour_notes_body;
                break;
            case OPTIONS:
                anchor = activity.findViewById(R.id.BTImitoSettings);
                heading = label("Options");
                description = R.string.tour_options_body;
                break;
            case REPORT:
                anchor = details.findViewById(R.id.BTImitoGameCrashReport);
                heading = label("Report a problem");
                description = R.string.tour_report_body;
                break;
            default:
                // Every constant is handled above, so this only triggers if a new Step is added
                // without a case.
                throw new AssertionError(step);
        }
        // Saved before the panel updates, so leaving at any point resumes on this same step.
        preferences.edit().putInt("launcher_tutorial_step", step.id).apply();
        if (step.page.files != null) {
            // Scroll the game files dialog so the highlighted control is on screen.
            anchor.post(() -> {
                // The dialog may have been dismissed before the posted action runs, for example
                // after a quick Next.
                if (anchor.isAttachedToWindow()) {
                    anchor.requestRectangleOnScreen(new Rect(0, 0, anchor.getWidth(),
                            anchor.getHeight()), true);
                }
            });
        }
        // The welcome body takes two format arguments, filled with the localized Options and
        // Report labels so they match the button texts.
        screen.present(anchor, heading, step == Step.WELCOME ?
                activity.getString(description, label("Options"), label("Report a problem")) :
                activity.getString(description));
    }

    /**
     * Back is hidden on the first step, so index only drops below 0 through no path shown; Next on
     * the last step reaches steps.size() and finishes.
     */
    private void move(int direction) {
        index += direction;
        if (index == steps.size()) finish();
        else display();
    }

    /**
     * Marks the tour done before closing anything, and only runs the callback while the activity
     * is still alive.
     */
    private void finish() {
        preferences.edit().putInt("launcher_tutorial_step", -1).apply();
        dispose();
        if (!activity.isFinishing() && !activity.isDestroyed()) finished.run();
    }

    /**
     * Cancels a queued show and closes both dialogs without touching saved progress, so a later
     * show() resumes at the same step.
     */
    void dispose() {
        activity.findViewById(android.R.id.content).removeCallbacks(afterLayout);
        closeGuide();
        closeDetails();
    }

    private void closeGuide() {
        if (guide != null) {
            // The listener is removed before dismissing so this dialog can no longer route a
            // cancel into move().
            guide.setOnCancelListener(null);
            guide.dismiss();
            guide = null;
            screen = null;
        }
    }

    private void closeDetails() {
        if (details != null) {
            details.dismiss();
            details = null;
        }
        // Reset even when no dialog was open, so the next display() opens the page dialog for any
        // non-launcher step.
        page = Page.LAUNCHER;
    }

    private String label(String text) {
        return ImitoLanguage.label(activity, text);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(10f) is
     * 27.5, rounded to 28.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Declaration order is tour order, while id is the persisted value and independent of order;
     * ids must stay unique and must not be -1.
     */
    private enum Step {
        WELCOME(15), CLIENT(0), FILES(1), DEVICE(12, Page.SOURCES), FIND(13, Page.LOCAL),
        COPY(8, Page.LOCAL), OFFICIAL_DOWNLOAD(16, Page.SOURCES), ZIP_SOURCE(14, Page.SOURCES),
        LINK(9, Page.ZIP), DOWNLOAD(10, Page.ZIP), SWITCH(2),
        PLAY(3), ECO(4), LIMIT(11, Page.ECO), NOTES(5), OPTIONS(6), REPORT(7, Page.OPTIONS);
        final int id;
        final Page page;

        Step(int id) {
            this(id, Page.LAUNCHER);
        }

        Step(int id, Page page) {
            this.id = id;
            this.page = page;
        }
    }

    /**
     * A non-null files value marks the pages that are opened through the game files callback.
     */
    private enum Page {
        LAUNCHER, SOURCES(GameFilesPage.SOURCE), LOCAL(GameFilesPage.DEVICE),
        ZIP(GameFilesPage.ZIP), ECO, OPTIONS;
        final GameFilesPage files;

        Page() {
            this(null);
        }

        Page(GameFilesPage files) {
            this.files = files;
        }
    }

    /**
     * Full-screen view that shades everything outside a rounded hole over the anchor and positions
     * a scrollable panel next to it.
     */
    private final class Spotlight extends FrameLayout {
        private final RectF hole = new RectF();
        /**
         * Keeps the last hole so locate() can skip redrawing when nothing moved.
         */
        private final RectF previousHole = new RectF();
        /**
         * Reused rect for the anchor's visible area, first in anchor coordinates, then shifted
         * into this view's coordinates.
         */
        private final Rect visible = new Rect();
        private final int[] origin = new int[2];
        private final int[] location = new int[2];
        private final Path mask = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScrollView panel;
        private final TextView title;
        private final TextView counter;
        private final TextView description;
        private final Button back;
        private final Button next;
        private View anchor;

        Spotlight() {
            super(activity);
            // FrameLayout skips onDraw by default, so drawing must be enabled for the mask.
            setWillNotDraw(false);
            panel = new ScrollView(activity);
            panel.setFillViewport(false);
            GradientDrawable panelBackground = new GradientDrawable();
            panelBackground.setColor(0xFF172027);
            panelBackground.setCornerRadius(dp(10f));
            panelBackground.setStroke(dp(1f), 0xFFAD915B);
            panel.setBackground(panelBackground);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // Mirrors the panel for right-to-left languages, so title and counter swap sides.
            content.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(
                    Locale.forLanguageTag(ImitoLanguage.selected(activity))));
            content.setPadding(dp(14f), dp(10f), dp(14f), dp(6f));
            content.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            panel.addView(content);
            addView(panel);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            title = text(18, 0xFFEBD39D);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setAccessibilityHeading(true);
            line.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            counter = text(13, 0xFFCAD1D2);
            counter.setPaddingRelative(dp(8f), 0, 0, 0);
            line.addView(counter);
            content.addView(line);
            description = text(15, 0xFFF4F2EC);
            description.setPadding(0, dp(5f), 0, dp(5f));
            content.addView(description);
            LinearLayout actions = new LinearLayout(activity);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(actions);
            // Forced left-to-right so Back always stays on the left and Next on the right whatever
            // the language.
            actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            back = button(actions, label("Back"), view -> move(-1));
            // A weighted Space between two equally weighted buttons splits the row into three
            // equal columns.
            actions.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
            next = button(actions, label("Next"), view -> move(1));
            // Repositions on every frame, so the hole follows anchors that move, such as while the
            // files dialog scrolls.
            getViewTreeObserver().addOnPreDrawListener(() -> {
                locate();
                return true;
            });
        }

        private TextView text(int size, int color) {
            TextView text = new TextView(activity);
            ImitoLanguage.font(text);
            text.setTextSize(size);
            text.setTextColor(color);
            text.setGravity(Gravity.START);
            return text;
        }

        private Button button(LinearLayout parent, String label, View.OnClickListener action) {
            Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            ImitoLanguage.font(button);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(dp(48f));
            button.setPadding(dp(2f), 0, dp(2f), 0);
            button.setTextSize(14);
            button.setTextColor(0xFFEBD39D);
            button.setText(label);
            button.setOnClickListener(action);
            parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return button;
        }

        void present(View target, String heading, String body) {
            anchor = target;
            title.setText(heading);
            description.setText(body);
            // For index 2 of 15 steps the counter reads "3 / 15", with digits formatted for the
            // selected language.
            counter.setText(String.format(Locale.forLanguageTag(ImitoLanguage.selected(activity)),
                    "%d / %d", index + 1, steps.size()));
            // INVISIBLE rather than GONE keeps the row layout, so Next stays in place on the first
            // step.
            back.setVisibility(index == 0 ? INVISIBLE : VISIBLE);
            next.setText(label(index == steps.size() - 1 ? "Done" : "Next"));
            panel.scrollTo(0, 0);
            setAccessibilityPaneTitle(heading);
            announceForAccessibility(heading + ". " + body);
            // The panel height changes with the text, so it must be measured again before locate()
            // uses it.
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(screenWidth, screenHeight);
            // In landscape the panel takes about half the width but at least 224dp; at density 2.5
            // on 1600x720 the cap is 875, half is (1600-90)/2 = 755, and 755 is used.
            int maximumPanelWidth = Math.min(dp(350f), screenWidth - dp(20f));
            int panelWidth = screenWidth > screenHeight ?
                    Math.min(maximumPanelWidth, Math.max(dp(224f), (screenWidth - dp(36f)) / 2)) :
                    maximumPanelWidth;
            // The height is capped at the screen minus 20dp so long text scrolls; Math.max(1, ...)
            // keeps the specs positive on tiny screens.
            panel.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, panelWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, screenHeight - dp(20f)), MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Laid out at the origin; the real position is applied as a translation in locate().
            panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
            locate();
        }

        // Shrinks the highlight to the drawn part of the anchor: padding-free area or the text lines.
        private void trimToArtwork() {
            // The settings button is trimmed to its padding-free area only.
            if (anchor.getId() == R.id.BTImitoSettings) {
                visible.intersect(anchor.getPaddingLeft(), anchor.getPaddingTop(),
                        anchor.getWidth() - anchor.getPaddingRight(),
                        anchor.getHeight() - anchor.getPaddingBottom());
                return;
            }
            // Only these text anchors are trimmed to their lines; any other anchor keeps its full
            // visible rect.
            if (anchor.getId() != R.id.BTImitoDistribution && anchor.getId() != R.id.ImitoSceneSubtitle &&
                    anchor.getId() != R.id.BTClientSelect) {
                return;
            }
            TextView text = (TextView) anchor;
            Layout layout = text.getLayout();
            if (layout == null || layout.getLineCount() == 0) return;
            // Starting left at the layout width and right at 0, the loop yields the union of all
            // line extents.
            float left = layout.getWidth();
            float right = 0;
            for (int line = 0; line < layout.getLineCount(); line++) {
                left = Math.min(left, layout.getLineLeft(line));
                right = Math.max(right, layout.getLineRight(line));
            }
            // Converts layout coordinates into view coordinates by adding padding and removing any
            // text scroll.
            int offsetX = text.getCompoundPaddingLeft() - text.getScrollX();
            int offsetY = text.getTotalPaddingTop() - text.getScrollY();
            visible.intersect((int) Math.floor(left) + offsetX, offsetY,
                    (int) Math.ceil(right) + offsetX, offsetY + layout.getHeight());
        }

        // Places the panel on the side of the highlight with the most free space.
        private void locate() {
            // Runs from a pre-draw listener too, so it must wait until the first layout has given
            // this view a size.
            if (getWidth() == 0 || getHeight() == 0) return;
            previousHole.set(hole);
            hole.setEmpty();
            // getLocalVisibleRect() is false when the anchor is not on screen, leaving the hole
            // empty.
            if (anchor != null && anchor.getLocalVisibleRect(visible)) {
                trimToArtwork();
                anchor.getLocationOnScreen(location);
                getLocationOnScreen(origin);
                // The anchor lives in another window, so its rect is moved into this view's
                // coordinates through both screen locations.
                visible.offset(location[0] - origin[0], location[1] - origin[1]);
                hole.set(visible);
                // Grows the hole by 3dp on each side so the outline does not touch the control.
                hole.inset(-dp(3f), -dp(3f));
                int screenMargin = dp(2f);
                // Keeps the hole 2dp inside the edges and empties it when it lies fully off
                // screen.
                if (!hole.intersect(screenMargin, screenMargin, getWidth() - screenMargin,
                        getHeight() - screenMargin)) hole.setEmpty();
            }
            int margin = dp(10f);
            int width = panel.getMeasuredWidth();
            int height = panel.getMeasuredHeight();
            // Default placement centers the panel on the hole, kept inside the margins.
            float x = clamp(hole.centerX() - width / 2f, margin, getWidth() - margin - width);
            float y = clamp(hole.centerY() - height / 2f, margin, getHeight() - margin - height);
            // Free space left on each side after placing the panel there; the largest wins, and
            // ties prefer below, then above, right, then left.
            float below = getHeight() - hole.bottom - height - margin * 2;
            float above = hole.top - height - margin * 2;
            float right = getWidth() - hole.right - width - margin * 2;
            float left = hole.left - width - margin * 2;
            float largest = Math.max(Math.max(below, above), Math.max(right, left));
            if (largest == below) y = hole.bottom + margin;
            else if (largest == above) y = hole.top - height - margin;
            else if (largest == right) x = hole.right + margin;
            else x = hole.left - width - margin;
            // Without an anchor the panel is simply centered.
            if (anchor == null) {
                x = (getWidth() - width) / 2f;
                y = (getHeight() - height) / 2f;
            }
            WindowInsets bounds = getRootWindowInsets();
            Insets cutout = bounds == null ? Insets.NONE :
                    bounds.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
            // Display cutout insets keep the panel clear of a notch even while the system bars are
            // hidden.
            x = clamp(x, cutout.left + margin, getWidth() - cutout.right - margin - width);
            y = clamp(y, cutout.top + margin, getHeight() - cutout.bottom - margin - height);
            panel.setTranslationX(x);
            panel.setTranslationY(y);
            // locate() runs before every frame, so invalidating only on change avoids redrawing
            // continuously.
            if (!hole.equals(previousHole)) invalidate();
        }

        private float clamp(float value, float minimum, float maximum) {
            return Math.max(minimum, Math.min(value, maximum));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mask.reset();
            // With even-odd filling the hole is covered twice and stays unfilled, leaving the
            // control undimmed; an empty hole dims the whole screen.
            mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            mask.addRoundRect(hole, dp(8f), dp(8f), Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB5000000);
            canvas.drawPath(mask, paint);
            // Outlines the hole with the same corner radius as the cut-out.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2f));
            paint.setColor(0xFFE0BF79);
            canvas.drawRoundRect(hole, dp(8f), dp(8f), paint);
        }
    }
}
