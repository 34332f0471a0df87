package fr.syrelia.machineengine.api.resource.fluid;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The physical feel of a fluid: how it moves entities and how it spreads.
 *
 * @param infiniteSource whether enclosed basins may regenerate sources
 * @param mixedSource    which mixed-source behavior the fluid takes part in
 */
public record FluidPhysics(@NotNull Viscosity viscosity, @NotNull Spread spread, boolean infiniteSource,
                           @NotNull MixedSource mixedSource) {

    /** Water's feel as defaults. */
    public static final FluidPhysics WATER = new FluidPhysics(Viscosity.WATER, Spread.WATER, true, MixedSource.NONE);

    /**
     * Only nulls are rejected here; Viscosity and Spread check their own ranges.
     */
    public FluidPhysics {
        viscosity = java.util.Objects.requireNonNull(viscosity);
        spread = java.util.Objects.requireNonNull(spread);
        mixedSource = java.util.Objects.requireNonNull(mixedSource);
    }

    public enum MixedSource {
        NONE,
        WATER
    }

}
