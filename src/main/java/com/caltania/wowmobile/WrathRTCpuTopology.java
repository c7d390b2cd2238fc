/*
 * Reads each processor's capacity from sysfs and counts the ones close to the largest. Any
 * unreadable or out-of-range value makes the whole result 0 rather than a partial count.
 */
package com.caltania.wowmobile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Detects performance cores from Linux CPU-capacity metadata. */
public final class WrathRTCpuTopology {
    public static int readPerformanceCores(int processors) {
        if (processors < 1 || processors > 64) return 0;
        long[] capacities = new long[processors];
        for (int cpu = 0; cpu < processors; cpu++) {
            try {
                Path capacity = Paths.get(
                        "/sys/devices/system/cpu/cpu" + cpu + "/cpu_capacity");
                capacities[cpu] = Long.parseLong(
                        new String(Files.readAllBytes(capacity), StandardCharsets.US_ASCII).trim());
            } catch (Exception unavailable) {
                return 0;
            }
        }
        return performanceCores(capacities);
    }

    public static int performanceCores(long[] capacities) {
        if (capacities == null || capacities.length == 0 || capacities.length > 64) return 0;
        long maximum = 0L;
        for (long capacity : capacities) {
            // The upper bound also keeps capacity * 5 far from overflow.
            if (capacity <= 0L || capacity > 1_048_576L) return 0;
            maximum = Math.max(maximum, capacity);
        }
        int count = 0;
        for (long capacity : capacities) {
            // A core counts when its capacity is at least four fifths of the maximum. With {1024,
            // 1024, 512, 512}, 5120 >= 4096 holds for the first two but 2560 < 4096 fails for the
            // others, giving 2.
            if (capacity * 5L >= maximum * 4L) count++;
        }
        return count;
    }
}
