package fr.syrelia.machineengine.api.world;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * A fluid present in a block, as seen by the world.
 *
 * @param fluid  fluid id
 * @param source true for a source block, false for a flowing fluid
 */
public record WorldFluid(@NotNull Key fluid, boolean source) {

    /**
     * Returns the component unchanged, exactly as the generated accessor would.
     */
    @Override
    public @NotNull Key fluid() {
        return this.fluid;
    }
}
