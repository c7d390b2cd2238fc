/*
 * Hook for an instrumented benchmark build. This build carries no benchmark instrumentation:
 * enabled() is false, so dialogs and recovery bookkeeping run as usual, and the attach, prepare
 * and runtime hooks leave the launcher, the client folder and the container unchanged.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.Context;

import com.caltania.container.Container;

/** Benchmark mode hooks; inactive in this build. */
public final class BenchmarkSupport {
    private BenchmarkSupport() {}

    public static boolean enabled() {
        return false;
    }

    public static void attach(Activity activity) {
    }

    public static void prepare(Context context, GameFolder folder) {
    }

    public static void runtime(Context context, Container container) {
    }
}
