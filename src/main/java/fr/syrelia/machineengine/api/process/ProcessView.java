package fr.syrelia.machineengine.api.process;

import fr.syrelia.machineengine.api.resource.ResourceStack;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable snapshot of a running process.
 *
 * @param recipe      the executing recipe
 * @param status      current status
 * @param progress    accumulated progress
 * @param duration    total required progress
 * @param inFlight    the in-flight units
 * @param outputs     the planned outputs
 * @param costPerTick the recipe's per-tick cost
 */
public record ProcessView(@NotNull Key recipe,
                          @NotNull ProcessStatus status,
                          long progress,
                          long duration,
                          @NotNull List<ResourceStack> inFlight,
                          @NotNull List<ResourceStack> outputs,
                          @NotNull List<ResourceStack> costPerTick) {

    /** Defensive-copies the unit lists so the snapshot stays immutable. */
    public ProcessView {
        // List.copyOf also rejects null lists and null elements, so a snapshot never holds nulls.
        inFlight = List.copyOf(inFlight);
        outputs = List.copyOf(outputs);
        costPerTick = List.copyOf(costPerTick);
    }

    /** @return the progress still missing */
    public long remaining() {
        // Clamped at zero. Progress 120 against duration 100 gives 0, not -20.
        return Math.max(0L, duration - progress);
    }
}
