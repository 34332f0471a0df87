package fr.syrelia.machineengine.api.resource.fluid;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

/**
 * One per-tick effect an entity gets while in a fluid.
 */
@FunctionalInterface
public interface FluidEffect {

    void tick(@NotNull Entity entity, @NotNull FluidType fluid, int deepEyeTicks);

    /**
     * This is a no-op by default, so effects that keep no state between ticks need only implement
     * tick.
     */
    default void leave(@NotNull Entity entity, @NotNull FluidType fluid) {
    }

}
