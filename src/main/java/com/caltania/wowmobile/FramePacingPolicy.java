/*
 * Turns frame-cap settings into a Plan: plan picks a logical cap from the single-player,
 * configured and persisted strings, lets the eco and `mangohud` flags replace it, then derives the
 * numeric limit and the cap handed to the game. Every string cap passes through valid, so
 * non-numeric input becomes "0". dxvkLimit maps a zero or out-of-range cap to -1.
 */
package com.caltania.wowmobile;

public final class FramePacingPolicy {
    private static String valid(String cap) {
        // Accepts only one to four ASCII digits, so null, "-5", "12000" or "60fps" all become "0".
        // This keeps limit within 0..9999.
        return cap != null && cap.matches("[0-9]{1,4}") ? cap : "0";
    }

    public static int limit(String cap) {
        return Integer.parseInt(valid(cap));
    }

    public static int dxvkLimit(int logicalCap) {
        int cap = checkedLimit(logicalCap);
        return cap == 0 ? -1 : cap;
    }

    public static final class Plan {
        public final String logicalCap;
        public final String gameCap;
        public final String previousEcoCap;
        public final int limit;

        Plan(String logicalCap, String gameCap, String previousEcoCap,
             int limit) {
            this.logicalCap = logicalCap;
            this.gameCap = gameCap;
            this.previousEcoCap = previousEcoCap;
            this.limit = limit;
        }
    }

    public static Plan plan(String singlePlayer, String configured,
                            String persisted, boolean useEco, String ecoCap,
                            boolean mangohud, int ecoTargetFps, boolean noGameLimit,
                            int currentSession) {
        // When singlePlayer equals configured, the persisted value wins; e.g. ("0", "0", "60")
        // picks "60", but before any session with eco off the check below resets that exact case
        // to "0".
        String logical = singlePlayer != null && singlePlayer.equals(configured)
                ? persisted : singlePlayer;
        logical = valid(logical);
        if (currentSession < 1 && !useEco && "0".equals(singlePlayer)
                && "0".equals(configured) && "60".equals(persisted)) {
            logical = "0";
        }
        String previousEco = valid(ecoCap);
        // With `mangohud`, the non-eco cap (or the stored eco cap when eco is on) is kept as
        // previousEco, and the logical cap becomes ecoLimit(ecoTargetFps). For example, cap "144"
        // with target 45 gives previousEco "144" and limit 40.
        if (mangohud) {
            if (useEco) {
                logical = previousEco;
            }
            previousEco = logical;
            logical = Integer.toString(ecoLimit(ecoTargetFps));
        } else if (useEco) {
            logical = previousEco;
        }
        int limit = limit(logical);
        String gameCap = noGameLimit ? "0" : Integer.toString(limit);
        return new Plan(logical, gameCap, previousEco, limit);
    }

    public static int checkedLimit(int parsedCap) {
        return parsedCap < 0 || parsedCap > 9_999 ? 0 : parsedCap;
    }

    public static int ecoLimit(int target) {
        return target == 30 || target == 40 || target == 50 || target == 60
                ? target : 40;
    }
}
