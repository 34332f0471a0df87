package fr.syrelia.machineengine.core.machine.handoff;

import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import org.jetbrains.annotations.NotNull;

/**
 * The route of a transfer — strict {@code equals} and {@code hashCode}.
 * The side is an EXPLICIT field, never deduced from a position.
 */
public record Route(@NotNull WorldPosition target, @NotNull Direction side) {
}
