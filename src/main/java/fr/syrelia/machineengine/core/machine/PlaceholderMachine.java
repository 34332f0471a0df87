/*
 * Stands in for a saved machine whose type could not be resolved, keeping its position, saved data
 * and the load error. Saving returns the stored data map as given and ignores the game time, so
 * the same data can be read again on a later load. No live instance is exposed, and inspection
 * builds a disabled report from the stored facing and error.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.machine.SchedulerState;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// A loaded entry for a machine whose type is unavailable. It keeps the saved data unchanged.
public final class PlaceholderMachine implements LoadedMachine {
    private final WorldPosition position;
    private final Key type;
    private final DataMap data;
    private final MachineError reason;

    PlaceholderMachine(@NotNull WorldPosition position, @NotNull Key type, @NotNull DataMap data,
                       @NotNull MachineError reason) {
        this.position = position;
        this.type = type;
        this.data = data;
        this.reason = reason;
    }

    @Override
    public @NotNull WorldPosition position() { return position; }

    /**
     * Null tells callers that no live machine instance exists at this position.
     */
    @Override
    public @Nullable MachineInstanceImpl instance() { return null; }

    /// The machine type that could not be found.
    public @NotNull Key missingType() { return type; }

    /// Why the machine could not be created.
    public @NotNull MachineError reason() { return reason; }

    @Override
    public @NotNull DataMap save(long gameTime) { return data; }

    @Override
    public @NotNull MachineInspection inspect() {
        // The facing is read from the saved facing string through MachineCodec; a missing or
        // unparsable value falls back to NORTH.
        Direction facing = data.getString("facing")
                .flatMap(MachineCodec::parseDirection)
                .orElse(Direction.NORTH);
        // Reports a DISABLED scheduler state and the load error, with empty maps and lists and
        // null for the remaining optional fields.
        return new MachineInspection(
                type,
                position,
                facing,
                true,
                SchedulerState.DISABLED,
                null,
                reason,
                Map.of(),
                null,
                List.of(),
                List.of(),
                Map.of(),
                List.of());
    }

    @Override
    public String toString() {
        return "PlaceholderMachine[" + type.asString() + " at " + position + ']';
    }
}
