/*
 * Tracks a game start through four forward-only stages and decides when a one-time slow-start
 * notice may appear. Callers pass the current time into each method, and the object's monitor
 * guards all state. Reaching stage 4 or calling finish freezes the end time, after which notices
 * are refused and choices are ignored.
 */
package com.caltania.wowmobile;

/** Thread-safe startup transition model. */
public final class StartupProgress {
  public enum NoticeChoice {
    NONE,
    WAIT,
    CANCEL
  }

  private static final long NOTICE_AFTER_MS = 60_000L;
  private static final int STAGE_COUNT = 4;

  private final long started;
  private long ended = -1;
  private int stage = 1;
  private long stageAt;
  private boolean noticeShown;
  private boolean compatibilityNoticeShown;
  private NoticeChoice noticeChoice = NoticeChoice.NONE;

  public StartupProgress(long now) {
    stageAt = now;
    started = now;
  }

  public synchronized void advance(int nextStage, long now) {
    // Stages only move forward within 1..4: from stage 1, advance(3) applies, then advance(2) is
    // ignored, and nothing changes once ended.
    if (ended >= 0 || nextStage <= stage || nextStage > STAGE_COUNT) return;
    stage = nextStage;
    stageAt = Math.max(started, now);
    if (nextStage == STAGE_COUNT) ended = stageAt;
  }

  public synchronized void finish(long now) {
    if (ended < 0) ended = Math.max(started, now);
  }

  public synchronized long remaining(long now) {
    // Counts down from 60 seconds: 15,000 ms after start gives 45,000, and a now before started
    // gives the full 60,000.
    return Math.max(0, NOTICE_AFTER_MS - Math.max(0, now - started));
  }

  /** Returns true when a notice may be shown; each kind of notice is claimed at most once. */
  public synchronized boolean claimNotice(long now, boolean enabled, boolean compatibility) {
    if (!enabled || ended >= 0 || noticeChoice == NoticeChoice.CANCEL) return false;
    // The ternary binds looser than ||, so a compatibility notice skips the wait, while a regular
    // one needs the full 60 seconds and is refused once any notice was shown.
    if (compatibility ? compatibilityNoticeShown : noticeShown || remaining(now) > 0) return false;
    noticeShown = true;
    if (compatibility) compatibilityNoticeShown = true;
    return true;
  }

  public synchronized void choose(NoticeChoice choice) {
    if (noticeShown && ended < 0 && noticeChoice != NoticeChoice.CANCEL) noticeChoice = choice;
  }

  public synchronized String stageLabel() {
    return switch (stage) {
      case 2 -> "Starting the game";
      case 3 -> "Waiting for the first game frame";
      case 4 -> "Game frame received";
      default -> "Preparing the game runtime";
    };
  }

  public synchronized long[] snapshot(long now) {
    long effectiveEnd = ended >= 0 ? ended : now;
    // Both durations stop growing once ended is set and are clamped to 0..86,400,000 ms, one day.
    return new long[] {2, stage, bounded(effectiveEnd - started), bounded(effectiveEnd - stageAt),
      noticeShown ? 1 : 0, noticeChoice.ordinal()};
  }

  private static long bounded(long value) {
    return Math.max(0, Math.min(24L * 60L * 60L * 1000L, value));
  }
}
