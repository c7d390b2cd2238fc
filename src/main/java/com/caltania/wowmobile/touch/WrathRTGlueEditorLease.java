/*
 * Checks each sampled screen id against one armed id. A match resets absence, and any other
 * non-zero id expires the lease at once. Id 0 counts as absence, which expires the lease only
 * after lasting three samples and 1800 ms. Expiry and clear both disarm it.
 */
package com.caltania.wowmobile.touch;

/**
 * Tracks whether an armed glue-editor screen is still present. The lease expires as soon as a
 * different screen is reported, or after sustained absence of any screen.
 */
public final class WrathRTGlueEditorLease {
  private static final int REQUIRED_ABSENCE_SAMPLES = 3;
  private static final long REQUIRED_ABSENCE_MILLIS = 1_800L;

  /**
   * Zero means disarmed, and expired then always returns false.
   */
  private int expectedScreen;
  private int absentSamples;
  private long absentSince = -1L;
  private long lastSampleAt;

  /** Arms the lease for the given screen at the given sample time. */
  public void arm(int expectedScreen, long nowFrameClockMillis) {
    this.expectedScreen = expectedScreen;
    lastSampleAt = nowFrameClockMillis;
    absentSamples = 0;
    absentSince = -1L;
  }

  public void clear() {
    arm(0, 0L);
  }

  /**
   * Records one new sample and reports whether the lease has expired. Samples not newer than the
   * last one are ignored. Presence of the expected screen resets the absence count.
   */
  public boolean expired(int screen, long nowFrameClockMillis) {
    if (expectedScreen == 0 || nowFrameClockMillis <= lastSampleAt) return false;
    lastSampleAt = nowFrameClockMillis;
    if (screen == expectedScreen) {
      absentSamples = 0;
      absentSince = -1L;
      return false;
    }
    if (screen != 0) {
      clear();
      return true;
    }
    // Example: armed at 0, absent samples at 100, 700 and 1900 expire on the third, since 1900 -
    // 100 = 1800.
    if (absentSince < 0L) absentSince = nowFrameClockMillis;
    absentSamples++;
    if (absentSamples >= REQUIRED_ABSENCE_SAMPLES
        && nowFrameClockMillis - absentSince >= REQUIRED_ABSENCE_MILLIS) {
      clear();
      return true;
    }
    return false;
  }
}
