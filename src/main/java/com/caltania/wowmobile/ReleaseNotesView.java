/*
 * Shows a short Markdown-like text under a title, scrollable: "## " and "# " lines become
 * headings, "- " lines become bullets, "**text**" turns bold, and blank lines separate
 * paragraphs. Used for the release notes and the pages of the controller guide.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ReleaseNotesView extends ScrollView {
    public ReleaseNotesView(Context context, String text, String title) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(16));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (title != null && !title.isEmpty()) {
            TextView heading = line(context, title, 20, true);
            heading.setAccessibilityHeading(true);
            content.addView(heading);
        }
        StringBuilder paragraph = new StringBuilder();
        for (String line : (text == null ? "" : text).split("\\r?\\n", -1)) {
            boolean heading = line.startsWith("## ") || line.startsWith("# ");
            boolean bullet = line.startsWith("- ");
            if (heading || bullet || line.trim().isEmpty()) {
                flush(context, content, paragraph);
            }
            if (heading) {
                TextView view = line(context, line.substring(line.indexOf(' ') + 1), 18, true);
                view.setPadding(0, dp(12), 0, dp(4));
                view.setAccessibilityHeading(true);
                content.addView(view);
            } else if (bullet) {
                TextView view = line(context, "•  " + line.substring(2), 15, false);
                view.setPadding(dp(8), dp(2), 0, dp(2));
                content.addView(view);
            } else if (!line.trim().isEmpty()) {
                if (paragraph.length() > 0) paragraph.append(' ');
                paragraph.append(line.trim());
            }
        }
        flush(context, content, paragraph);
    }

    private void flush(Context context, LinearLayout content, StringBuilder paragraph) {
        if (paragraph.length() == 0) return;
        TextView view = line(context, paragraph.toString(), 15, false);
        view.setPadding(0, dp(4), 0, dp(4));
        content.addView(view);
        paragraph.setLength(0);
    }

    private TextView line(Context context, String text, int size, boolean heading) {
        TextView view = new TextView(context);
        view.setText(bold(text));
        view.setTextSize(size);
        view.setTextColor(heading ? 0xffefcf82 : 0xffe8e0cf);
        if (heading) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * Removes each "**" pair and makes the text between them bold; an unpaired "**" stays as it
     * is.
     */
    static CharSequence bold(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int index = 0;
        while (true) {
            int open = text.indexOf("**", index);
            int close = open < 0 ? -1 : text.indexOf("**", open + 2);
            if (close < 0) {
                out.append(text, index, text.length());
                return out;
            }
            out.append(text, index, open);
            int start = out.length();
            out.append(text, open + 2, close);
            out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = close + 2;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
