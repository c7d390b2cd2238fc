/*
 * Redirect-only activity: opens the main screen, reusing an existing instance through CLEAR_TOP
 * and SINGLE_TOP, then finishes itself.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards to {@link WowMobileActivity} and closes itself.
 */
public class GameInstallerActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WowMobileActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
