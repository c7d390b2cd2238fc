/*
 * Builds AlertDialogs whose title, message, button and item texts pass through ImitoLanguage
 * before reaching the platform builder, and whose button bar is rebuilt once the dialog is on
 * screen. The Builder's create() waits for the decor view's first attach, applies
 * ImitoLanguage.fonts to the whole tree, then posts arrangeButtons so it runs after the platform
 * has filled its own button panel. arrangeButtons takes the labelled buttons out of that panel,
 * restyles them and puts a DialogFooter in the panel's slot, keeping its index, id and layout
 * params. On every measure pass DialogFooter decides whether three buttons share one row or the
 * neutral one moves to a row of its own.
 */
package com.caltania.wowmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.wowimito.R;

/** Keeps native dialogs aligned with the public launcher palette and font. */
public final class PublicTheme {

    /**
     * AlertDialog.Builder variant that applies the launcher font, colours and
     * translations to titles, messages, buttons and items.
     */
    public static AlertDialog.Builder dialog(Context context) {
        // Returned under the platform builder type, so callers chain the overrides below without
        // knowing the subclass; setters not overridden here, such as setMultiChoiceItems, pass
        // their text through unchanged.
        return new Builder(context);
    }

    private static final class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            super(context, R.style.WowPublicDialog);
        }

        @Override public AlertDialog.Builder setTitle(CharSequence title) {
            // The text is converted once, and the same value feeds both the custom view and the
            // plain title, so the two cannot differ.
            title = ImitoLanguage.text(getContext(), title);
            TextView view = new TextView(getContext());
            text(view);
            view.setText(title);
            view.setTextColor(0xFFEFCF82);
            view.setTextSize(23);
            view.setGravity(Gravity.CENTER);
            view.setAccessibilityHeading(true);
            // 16 dp in pixels, truncated by the cast: at density 1.75 this is 28 px on every side.
            final int pad = (int) (16 * getContext().getResources()
                    .getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setShadowLayer(2, 0, 1, 0xFF000000);
            // The builder still records the plain title; the custom view set next is what the
            // dialog draws.
            super.setTitle(title);
            return super.setCustomTitle(view);
        }

        @Override public AlertDialog.Builder setTitle(int title) {
            // getText keeps any styling in the resource, and reusing the CharSequence overload
            // gives ids the same handling as text.
            return setTitle(getContext().getText(title));
        }

        @Override public AlertDialog.Builder setMessage(CharSequence message) {
            // Conversion runs first so highlight searches the final text; a null message becomes
            // an empty string inside highlight.
            return super.setMessage(highlight(ImitoLanguage.text(getContext(), message)));
        }

        @Override public AlertDialog.Builder setMessage(int message) {
            return setMessage(getContext().getText(message));
        }

        @Override public AlertDialog.Builder setView(View view) {
            // Fonts go on the supplied view here; create() applies them again to the whole decor
            // view once it is attached.
            ImitoLanguage.fonts(view);
            return super.setView(view);
        }

        @Override public AlertDialog.Builder setPositiveButton(
                CharSequence text, DialogInterface.OnClickListener listener) {
            // The button setters convert only the label and pass the listener on untouched; a
            // label that comes back empty is later left out of the footer by arrangeButtons.
            return super.setPositiveButton(
                    ImitoLanguage.text(getContext(), text), listener);
        }

        @Override public AlertDialog.Builder setNegativeButton(
                CharSequence text, DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(
                    ImitoLanguage.text(getContext(), text), listener);
        }

        @Override public AlertDialog.Builder setNeutralButton(
                CharSequence text, DialogInterface.OnClickListener listener) {
            return super.setNeutralButton(
                    ImitoLanguage.text(getContext(), text), listener);
        }

        @Override public AlertDialog.Builder setItems(
                CharSequence[] items, DialogInterface.OnClickListener listener) {
            // The listener still receives an index, so callers' index handling holds only while
            // the converted array keeps the input's order and length.
            return super.setItems(ImitoLanguage.items(getContext(), items), listener);
        }

        @Override public AlertDialog.Builder setSingleChoiceItems(
                CharSequence[] items, int checked,
                DialogInterface.OnClickListener listener) {
            // checked indexes the converted array, so it keeps its meaning under the same order
            // and length rule.
            return super.setSingleChoiceItems(
                    ImitoLanguage.items(getContext(), items), checked, listener);
        }

        @Override public AlertDialog create() {
            final AlertDialog dialog = super.create();
            // The listener is attached before show(), so it fires on the dialog's first attach.
            dialog.getWindow().getDecorView()
                    .addOnAttachStateChangeListener(
                            new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {
                            ImitoLanguage.fonts(view);
                            // Posting defers the rebuild until after the current layout pass, when
                            // the platform buttons sit in their panel; the isShowing check skips
                            // it if the dialog was dismissed before the post ran.
                            view.post(() -> {
                                if (dialog.isShowing()) arrangeButtons(dialog);
                            });
                            // Self-removal limits the font pass and the rebuild to the first
                            // attach.
                            view.removeOnAttachStateChangeListener(this);
                        }
                        @Override public void onViewDetachedFromWindow(View view) {
                        }
                    });
            return dialog;
        }
    }

    /**
     * Footer that keeps the dialog buttons on one row, and moves the neutral
     * button onto its own row when three buttons don't fit the width.
     */
    private static final class DialogFooter extends LinearLayout {
        /**
         * Labelled buttons in negative, neutral, positive order; the list's size of 1 to 3 picks
         * the layout.
         */
        private final List<Button> buttons;
        private final Button negative;
        private final Button neutral;
        private final Button positive;
        private final float density;
        /**
         * Null until the first measure, then the last wrap decision, so children are rebuilt only
         * when that decision changes.
         */
        private Boolean separate;

        DialogFooter(Context context, List<Button> buttons,
                Button negative, Button neutral, Button positive) {
            super(context);
            this.buttons = buttons;
            this.negative = negative;
            this.neutral = neutral;
            this.positive = positive;
            density = getResources().getDisplayMetrics().density;
            setOrientation(VERTICAL);
        }

        /**
         * Rounds rather than truncates: 12 dp at density 2.625 is 31.5, giving 32 px.
         */
        private int dp(int value) { return Math.round(value * density); }

        private float desired(Button button) {
            float text = button.getPaint().measureText(
                    button.getText().toString());
            // A button's one-line width is its label width plus horizontal padding, never below 88
            // dp: a 100 px label with 24 px padding per side at density 2 gives max(176, 148) =
            // 176.
            return Math.max(dp(88), text + button.getPaddingLeft()
                    + button.getPaddingRight());
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            final int width = MeasureSpec.getSize(widthSpec)
                    - getPaddingLeft() - getPaddingRight();
            // A 12 dp gap sits between each pair of buttons, so three buttons at density 2 start
            // from 48 px before their widths are added.
            float needed = dp(12) * (buttons.size() - 1);
            for (Button button : buttons) needed += desired(button);
            // Only a three-button footer can wrap; one or two buttons always stay on one row, even
            // when they overflow.
            final boolean wrap = buttons.size() == 3 && needed > width;
            // An unchanged decision keeps the current children, which avoids detaching and
            // re-adding the buttons on every layout pass.
            if (separate != null && separate == wrap) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            separate = wrap;
            // Each button is detached from its current parent, the old row or this footer, because
            // removeAllViews would leave buttons inside the old row and addView throws for a child
            // that still has a parent.
            for (Button button : buttons) {
                if (button.getParent() instanceof ViewGroup) {
                    ((ViewGroup) button.getParent()).removeView(button);
                }
            }
            removeAllViews();
            // When wrapped, the neutral button spans the full width on a row above the other two.
            if (wrap) {
                addView(neutral, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            final LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // Forced left-to-right so negative, neutral, positive keep that order even under a
            // right-to-left locale.
            row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            // A lone negative button sits at the left; every other case is centred.
            row.setGravity(buttons.size() == 1 && buttons.get(0) == negative
                    ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
            for (Button button : buttons) {
                if (wrap && button == neutral) continue;
                // On one three-button row, weights equal desired widths, so the row is shared in
                // proportion: widths 176, 200 and 224 get 176/600, 200/600 and 224/600 of the
                // space left after margins. Two buttons, including the pair left after wrapping,
                // share it equally.
                final float weight = buttons.size() == 3 && !wrap
                        ? desired(button) : 1f;
                LayoutParams params = new LayoutParams(
                        buttons.size() == 1 ?
                                ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        buttons.size() == 1 ? 0f : weight);
                // A single button keeps its natural width but no less than 144 dp.
                if (buttons.size() == 1) button.setMinWidth(dp(144));
                // The 12 dp gap goes only between buttons, never before the first.
                if (row.getChildCount() > 0) {
                    params.leftMargin = dp(12);
                }
                row.addView(button, params);
            }
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (wrap) params.topMargin = dp(12);
            addView(row, params);
            // 140 dp fits two rows and 78 dp one; this replaces the height arrangeButtons set,
            // which assumed two rows for any three buttons.
            setMinimumHeight(dp(wrap ? 140 : 78));
            super.onMeasure(widthSpec, heightSpec);
        }
    }


    /**
     * Keeps dialog text unchanged while colouring notices, paths, control
     * labels and caution phrases.
     */
    public static CharSequence highlight(CharSequence message) {
        if (message == null) return "";
        // SpannableString copies both the characters and any spans already on message, so styling
        // from resources survives.
        final SpannableString spanned = new SpannableString(message);
        final String text = message.toString();

        // First occurrence of each notice: coloured and bold.
        final String[] notices = {"FROM A PC", "FROM A LINK"};
        for (String notice : notices) {
            // Search is case-sensitive and marks only the first occurrence of each notice.
            final int start = text.indexOf(notice);
            if (start < 0) continue;
            spanned.setSpan(new ForegroundColorSpan(0xFFEFCF82), start,
                    start + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    start, start + notice.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Every occurrence of versions, paths and control labels.
        final String[] labels = {
                "3.3.5a (12340)", "3.3.5a", "Game files", "Choose folder",
                "Download ZIP", "Set realm", "PLAY",
                "Internal storage/WoW-Imito/Client", "Storage", "SD card",
                "Wow.exe", "Data", "2 GiB", "20 GiB",
                "640 x 360", "800 x 450"};
        for (String needle : labels) {
            int start = text.indexOf(needle);
            while (start >= 0) {
                spanned.setSpan(new ForegroundColorSpan(0xFFEFCF82), start,
                        start + needle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes past the end of each match, so overlapping occurrences are
                // skipped; where "3.3.5a (12340)" appears, its "3.3.5a" part also matches and gets
                // a second span of the same colour.
                start = text.indexOf(needle, start + needle.length());
            }
        }
        // First occurrence of each caution phrase.
        final String[] cautions = {
                "no second archive", "not copied", "background",
                "complete, unpacked client"};
        for (String needle : cautions) {
            final int start = text.indexOf(needle);
            if (start >= 0) {
                // Caution phrases use a colour of their own and, like notices, only their first
                // occurrence is marked.
                spanned.setSpan(new ForegroundColorSpan(0xFF70C9CB), start,
                        start + needle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }

    public static void text(TextView view) {
        // The bundled face is set first and ImitoLanguage.font runs after it, so any typeface that
        // call sets takes effect; the text colour comes last.
        view.setTypeface(view.getResources().getFont(R.font.wow_friz));
        ImitoLanguage.font(view);
        view.setTextColor(0xFFE3DBC7);
    }

    private static void arrangeButtons(AlertDialog dialog) {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // This list order becomes the left-to-right order of the new footer.
        final List<Button> source = Arrays.asList(
                negative, neutral, positive);
        final ArrayList<Button> candidates = new ArrayList<>();
        for (Button button : source) {
            // getButton may return null, and buttons without a label are left out, so they vanish
            // along with the old panel.
            if (button != null && button.getText() != null
                    && button.getText().length() > 0) {
                candidates.add(button);
            }
        }
        if (candidates.isEmpty()) return;
        // The first button's parent is taken as the platform panel; unless it and its parent are
        // ViewGroups and every labelled button shares it, the layout is not the expected one and
        // nothing changes.
        final View existing = (View) candidates.get(0).getParent();
        if (!(existing instanceof ViewGroup)
                || !(existing.getParent() instanceof ViewGroup)) return;
        boolean ready = true;
        for (Button button : candidates) {
            if (button.getParent() != existing) {
                ready = false;
                break;
            }
        }
        if (!ready) return;

        final ViewGroup panel = (ViewGroup) existing;
        final ViewGroup panelParent = (ViewGroup) panel.getParent();
        // The panel's index and layout params are reused so the footer takes exactly its slot in
        // the parent.
        final int index = panelParent.indexOfChild(panel);
        final ViewGroup.LayoutParams params = panel.getLayoutParams();
        final Context context = dialog.getContext();
        final float density = context.getResources()
                .getDisplayMetrics().density;
        // top (12 dp) also serves as each button's horizontal padding below.
        final int side = Math.round(16 * density);
        final int top = Math.round(12 * density);
        final LinearLayout footer = new DialogFooter(
                context, candidates, negative, neutral, positive);
        // Copying the panel's id lets lookups by that id find the footer instead.
        footer.setId(panel.getId());
        footer.setPadding(side, top, side, side);
        footer.setMinimumHeight(Math.round((candidates.size() == 3
                ? 140 : 78) * density));
        for (Button button : candidates) {
            panel.removeView(button);
            final int pad = Math.round(10 * density);
            button.setAllCaps(false);
            button.setTextSize(15);
            button.setMaxLines(2);
            button.setMinHeight(Math.round(50 * density));
            // Both minimums are cleared because View's minimum width and TextView's minimum width
            // are tracked separately.
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            button.setPadding(top, pad, top, pad);
            // The positive button keeps its theme background and text colour; the others get a
            // translucent, outlined shape with a ripple.
            if (button != positive) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0x332B3440);
                shape.setCornerRadius(Math.round(3 * density));
                // The stroke is at least 1 px, even at densities below 1.
                shape.setStroke(Math.max(1, Math.round(density)), 0xFF756A4F);
                ColorStateList ripple =
                        ColorStateList.valueOf(0x33D5B56B);
                // The insets keep the outline 3 dp in from the sides and 4 dp in from the top and
                // bottom, so neighbouring outlines do not touch.
                button.setBackground(new InsetDrawable(
                        new RippleDrawable(ripple, shape, null),
                        Math.round(3 * density), Math.round(4 * density),
                        Math.round(3 * density), Math.round(4 * density)));
                button.setTextColor(0xFFD4C6A5);
            }
            ImitoLanguage.font(button);
        }

        // Removing and re-adding at the same index keeps the footer's place among the panel's
        // former siblings.
        panelParent.removeViewAt(index);
        panelParent.addView(footer, index, params);
    }

}
