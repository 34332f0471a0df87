package fr.syrelia.machineengine.api.resource.fluid;

import fr.syrelia.machineengine.api.resource.ResourceType;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * What happens when this fluid meets another resource at a block: the
 * incoming fluid either flows on or stops.
 */
@FunctionalInterface
public interface FluidReaction {

    /**
     * This shared reaction ignores its arguments and always stops. FluidMixing also returns it
     * when no rule matches.
     */
    FluidReaction STOP = (at, incoming, present) -> Outcome.STOP;

    @NotNull Outcome react(@NotNull Block at, @NotNull FluidType incoming, @NotNull ResourceType present);

    enum Outcome {
        FLOW,
        STOP,
    }

}
