/*
 * Loads the caltania native library and calls prepareEventSync once, caching the answer for all
 * later calls. Double-checked locking on the volatile Boolean makes concurrent first callers run
 * the probe only once, and a load or link failure is cached as false.
 */
package com.caltania.wowmobile;

/// Caches the result of a native event-sync probe.
///
/// A missing native library or a failed probe reports event sync as
/// unavailable.
public final class WrathRTSyncPolicy {
  private static volatile Boolean available;

  private WrathRTSyncPolicy() {}

  public static boolean enabled() {
    Boolean cached = available;
    if (cached != null) {
      return cached;
    }
    synchronized (WrathRTSyncPolicy.class) {
      if (available == null) {
        boolean result = false;
        try {
          System.loadLibrary("caltania");
          result = prepareEventSync();
        } catch (LinkageError | SecurityException failed) {
          result = false;
        }
        available = result;
      }
      return available;
    }
  }

  private static native boolean prepareEventSync();
}
