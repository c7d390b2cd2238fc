/*
 * Explains how to support the project and opens its donation page in a browser. Without a browser
 * a short notice is shown instead.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class ProjectDonate {
    /** Placeholder address of the project's donation page. */
    static final String PAGE = "https://repository.example/wow-imito/donate";

    private ProjectDonate() {
    }

    public static void show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PublicTheme.dialog(activity).setTitle("Support WoW Imito")
                .setMessage("WoW Imito is free. If it helps you, you can support its "
                        + "development with a donation.")
                .setPositiveButton("Donate", (dialog, which) -> open(activity))
                .setNegativeButton("Close", null).show();
    }

    private static void open(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(activity, ImitoLanguage.label(activity, "No browser is available."),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
