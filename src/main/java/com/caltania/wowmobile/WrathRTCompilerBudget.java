/*
 * This class is pure arithmetic over processor, performance-core and memory figures, and it holds
 * no state.
 */
package com.caltania.wowmobile;

/** Splits processor capacity into compiler worker and thread budgets. */
public final class WrathRTCompilerBudget {
    /**
     * Example: 8 processors give (8 - 1) / 2 = 3 host workers and 8 - 1 - 3 = 4 guest workers, and
     * each count is at least 1.
     */
    public static int hostWorkers(int processors) {
        return Math.max(1, (processors - 1) / 2);
    }

    public static int guestWorkers(int processors) {
        return Math.max(1, processors - 1 - hostWorkers(processors));
    }

    /**
     * Example: 8 processors, 4 performance cores and 8 GiB give 4 threads. Below 5,500 MiB the cap
     * is 2, and it is also 2 when no performance-core count is known.
     */
    public static int threads(int processors, int performanceCores, long memoryBytes) {
        int logical = Math.max(1, processors);
        int minimumHeadroom = 2;
        int remainingCores = Math.max(1, logical - minimumHeadroom);
        int maximum = memoryBytes > 0L && memoryBytes >= 5_500L * 1_024L * 1_024L ? 4 : 2;
        return Math.max(1,
                Math.min(maximum, Math.min(performanceCores > 0
                        ? Math.min(logical, performanceCores) : Math.min(2, logical), remainingCores)));
    }
}
