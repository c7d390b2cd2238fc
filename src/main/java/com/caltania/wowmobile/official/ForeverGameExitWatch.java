/*
 * windowUnmapped opens a 60000 ms checking window that windowMapped cancels. sample returns true
 * once, when running has stayed FALSE for at least 1500 ms inside that window.
 */
package com.caltania.wowmobile.official;

// Confirms that the game process is gone for a while after its window was unmapped.
public final class ForeverGameExitWatch {
    private long deadline = -1L;
    private long absentSince = -1L;

    public synchronized void windowUnmapped(long now) {
        deadline = now + 60000L;
        absentSince = -1L;
    }

    public synchronized void windowMapped() {
        deadline = -1L;
        absentSince = -1L;
    }

    public synchronized boolean needsCheck(long now) {
        return deadline >= 0L && now <= deadline;
    }

    public boolean sample(long now, Boolean running) {
        synchronized (this) {
            if (!needsCheck(now)) return false;
            // A null flag counts as running and resets the absence timer.
            if (!Boolean.FALSE.equals(running)) {
                absentSince = -1L;
                return false;
            }
            if (absentSince < 0L) absentSince = now;
            if (now - absentSince < 1500L) return false;
            deadline = -1L;
            return true;
        }
    }
}
