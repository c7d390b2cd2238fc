/*
 * List dialog of the report screens. Each row shows a label and, when details are given, a smaller
 * line under it; all row texts go through ImitoLanguage, the title, message and Cancel button
 * through the supplied (themed) builder. A menu (choice false) draws its highlighted row in the
 * accent colour; a choice list (choice true) draws a radio mark in front of every row, filled for
 * the highlighted one, where -1 highlights none. Tapping a row closes the dialog and passes the
 * row index to onPick.
 */
package com.caltania.wowmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

import pub.wowimito.R;

public final class GameReportDialogs {
    private GameReportDialogs() {}

    static void show(AlertDialog.Builder builder, String title, String message, String[] labels,
                     String[] details, boolean choice, int highlighted, IntConsumer onPick) {
        Context context = builder.getContext();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(padding * 2, 0, padding * 2, 0);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        AlertDialog dialog = builder.setTitle(title).setMessage(message).setView(scroll)
                .setNegativeButton("Cancel", null).create();
        for (int index = 0; index < labels.length; index++) {
            final int picked = index;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.imito_settings_row);
            row.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
            row.setClickable(true);
            TextView label = new TextView(context);
            String mark = !choice ? "" : index == highlighted ? "\u25C9  " : "\u25CB  ";
            label.setText(mark + ImitoLanguage.text(context, labels[index]));
            label.setTextSize(18);
            label.setTextColor(!choice && index == highlighted ? 0xFFEFCF82 : 0xFFE3DBC7);
            row.addView(label);
            if (details != null && index < details.length && details[index] != null) {
                TextView detail = new TextView(context);
                detail.setText(ImitoLanguage.text(context, details[index]));
                detail.setTextSize(14);
                detail.setTextColor(0xFFAFBEC9);
                row.addView(detail);
            }
            row.setOnClickListener(view -> {
                dialog.dismiss();
                onPick.accept(picked);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding / 2;
            rows.addView(row, params);
        }
        ImitoLanguage.fonts(rows);
        dialog.show();
    }
}
