package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.world.WorldPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A machine as it exists inside the engine: either a live {@link MachineInstanceImpl} or a
 * {@link PlaceholderMachine}.
 */
public sealed interface LoadedMachine permits MachineInstanceImpl, PlaceholderMachine {
    /**
     * Placeholders also have a position, save and inspect, so callers need not branch on
     * instance() for these.
     */
    @NotNull WorldPosition position();

    /** The live machine, or {@code null} for a placeholder. */
    @Nullable MachineInstanceImpl instance();

    /** Encode this machine to the document it should be saved as. */
    @NotNull DataMap save(long gameTime);

    /** The API view of this machine. */
    @NotNull MachineInspection inspect();
}
