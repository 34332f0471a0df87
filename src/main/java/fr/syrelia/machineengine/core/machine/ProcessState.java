/*
 * Immutable snapshot of one running recipe: its status, progress out of duration, resources held
 * in flight, expected outputs, per-tick cost and binding. The compact constructor copies the list
 * fields, and each change produces a new record through one of the two with methods. view converts
 * the record to the public view type and leaves out the binding.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.process.ProcessStatus;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.resource.ResourceStack;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/// The state of a machine's current process.
record ProcessState(@NotNull Key recipe, @NotNull ProcessStatus status, long progress, long duration,
                    @NotNull List<ResourceStack> inFlight, @NotNull List<ResourceStack> outputs,
                    @NotNull List<ResourceStack> costPerTick, @NotNull ProcessBinding binding) {
    ProcessState {
        // List.copyOf also rejects null elements, so every list passed in must be null-free.
        inFlight = List.copyOf(inFlight);
        outputs = List.copyOf(outputs);
        costPerTick = List.copyOf(costPerTick);
    }

    ProcessState with(ProcessStatus status, long progress) {
        return new ProcessState(recipe, status, progress, duration, inFlight, outputs, costPerTick, binding);
    }

    ProcessState withInFlight(ProcessStatus status, List<ResourceStack> inFlight) {
        return new ProcessState(recipe, status, progress, duration, inFlight, outputs, costPerTick, binding);
    }

    ProcessView view() {
        return new ProcessView(recipe, status, progress, duration, inFlight, outputs, costPerTick);
    }
}
