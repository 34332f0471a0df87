package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Binds a {@link CapabilityType} to a factory that produces a capability from the machine context,
 * optionally restricted to a set of relative sides.
 */
public record CapabilityBinding<T>(
        @NotNull CapabilityType<T> type,
        @NotNull Set<RelativeSide> sides,
        @NotNull Function<MachineContext, ? extends T> factory) {

    public CapabilityBinding {
        Objects.requireNonNull(type);
        Objects.requireNonNull(factory);
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so the empty
        // case is handled first. Otherwise duplicates collapse and the stored set is unmodifiable
        // and detached from the caller's set.
        sides = sides.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(sides));
    }

    /** Binds a capability with an empty side set. */
    public static <T> @NotNull CapabilityBinding<T> of(@NotNull CapabilityType<T> type, @NotNull Function<MachineContext, ? extends T> factory) {
        return new CapabilityBinding<>(type, Set.of(), factory);
    }
}
