package fr.syrelia.machineengine.api.machine;

import org.jetbrains.annotations.NotNull;

/**
 * How many missed ticks a machine may simulate.
 */
public record CatchUpPolicy(long maxTicks) {

    /** No catch-up. */
    public static final CatchUpPolicy NONE = new CatchUpPolicy(0);

    public CatchUpPolicy {
        // Zero is valid and means no catch-up, as NONE and catchesUp() use it. Only negatives are
        // rejected.
        if (maxTicks < 0) {
            throw new IllegalArgumentException("maxTicks must not be negative");
        }
    }

    /** Simulates at most {@code maxTicks} missed ticks. */
    public static @NotNull CatchUpPolicy bounded(long maxTicks) {
        return new CatchUpPolicy(maxTicks);
    }

    /** Whether any catch-up is performed at all. */
    public boolean catchesUp() {
        return maxTicks > 0;
    }
}
