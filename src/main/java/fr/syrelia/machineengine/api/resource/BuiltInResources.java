package fr.syrelia.machineengine.api.resource;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.fluid.WorldMode;

import java.util.Objects;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The engine's three built-in resources, whose shape (display units, scale, bucket size, colors) is
 * configurable: {@code energy}, {@code fluid/water} and {@code fluid/lava}.
 *
 * <p>They are built the first time something asks for them, and the configuration in force at that
 * moment wins: changing a unit needs a server restart. {@link #install} fails loudly instead of
 * silently keeping the old units around.
 */
@ApiStatus.Internal
public final class BuiltInResources {

    /**
     * The frozen definitions built from one configuration: the categories and their three types.
     *
     * This is an immutable snapshot of the engine's three built-in resources, and of the bucket size
     * used to build it. Values are read through the accessor methods ({@link #energyCategory()},
     * {@link #water()}, {@link #bucket()}, ...).
     */
    public record Built(
        @NotNull ResourceCategory energyCategory,
        @NotNull ResourceType energy,
        @NotNull ResourceCategory fluidCategory,
        @NotNull FluidType water,
        @NotNull FluidType lava,
        long bucket
    ) {

        /** Does another build use exactly the same units, scales, colors and bucket size? */
        boolean sameSettings(@NotNull Built other) {
            // The energy type is built without a color in create, so only the two fluid colors are
            // compared. Merge policies are not compared either, because create always leaves them
            // at STRICT.
            return same(this.energyCategory, other.energyCategory)
                && same(this.fluidCategory, other.fluidCategory)
                && this.bucket == other.bucket
                && Objects.equals(this.water.color(), other.water.color())
                && Objects.equals(this.lava.color(), other.lava.color());
        }

        /**
         * Only unit and scale are compared, because every build uses the same key constants.
         */
        private static boolean same(@NotNull ResourceCategory left, @NotNull ResourceCategory right) {
            return left.unit().equals(right.unit()) && left.scale() == right.scale();
        }

        /**
         * Get the built-in energy category.
         *
         * @return the energy category.
         */
        @NotNull
        public ResourceCategory energyCategory() {
            return this.energyCategory;
        }

        /**
         * Get the built-in energy resource type.
         *
         * @return the energy resource type.
         */
        @NotNull
        public ResourceType energy() {
            return this.energy;
        }

        /**
         * Get the built-in fluid category.
         *
         * @return the fluid category.
         */
        @NotNull
        public ResourceCategory fluidCategory() {
            return this.fluidCategory;
        }

        /**
         * Get the built-in water fluid type.
         *
         * @return the water fluid type.
         */
        @NotNull
        public FluidType water() {
            return this.water;
        }

        /**
         * Get the built-in lava fluid type.
         *
         * @return the lava fluid type.
         */
        @NotNull
        public FluidType lava() {
            return this.lava;
        }
    }

    /**
     * Volatile so that the unlocked read in get sees a snapshot that was fully built and published
     * under the class lock.
     */
    @Nullable
    private static volatile Built built;

    private BuiltInResources() {
    }

    /**
     * Build a definitions snapshot from the given configuration.
     *
     * @param config the configuration to use (never null).
     * @return the frozen definitions snapshot.
     */
    @NotNull
    public static Built create(@NotNull ConfigValues config) {
        // Builder.scale throws IllegalArgumentException outside 0..18. The SCALE config keys use
        // the same bounds.
        final var energy = ResourceCategory.builder(Energy.KEY)
            .unit(config.get(Energy.UNIT))
            .scale(config.get(Energy.SCALE))
            .build();
        final var fluid = ResourceCategory.builder(Fluids.CATEGORY_KEY)
            .unit(config.get(Fluids.UNIT))
            .scale(config.get(Fluids.SCALE))
            .build();
        // Each call builds fresh instances and leaves the stored snapshot untouched, so install
        // can build one just to compare it.
        return new Built(energy, ResourceType.of(Energy.KEY, energy),
            fluid,
            FluidType.builder(Fluids.WATER_KEY).category(fluid).color(config.get(Fluids.WATER_COLOR)).world(WorldMode.VANILLA).build(),
            FluidType.builder(Fluids.LAVA_KEY).category(fluid).color(config.get(Fluids.LAVA_COLOR)).world(WorldMode.VANILLA).build(),
            config.get(Fluids.BUCKET));
    }

    /**
     * Install the built-in resources of the given configuration.
     *
     * @param config the configuration to use (never null).
     * @return the built definitions.
     * @throws IllegalStateException if they were already built with other units or bucket size
     */
    @NotNull
    public static synchronized Built install(@NotNull ConfigValues config) {
        // Built before the check, so an invalid configuration fails here even when a snapshot
        // already exists.
        final var wanted = create(config);
        final var current = built;
        if (current == null) {
            built = wanted;
            return wanted;
        }
        // Different settings throw instead of replacing the snapshot. Types already handed out are
        // compared by identity, for example in Fluids.isFluid and Fluids.worldFluid.
        if (!current.sameSettings(wanted)) {
            throw new IllegalStateException("MachineEngine's resources were already built with other units or bucket size; "
                + "restart the server to apply config.yml's resources section");
        }
        // Returns the stored snapshot rather than wanted, so every caller keeps the same
        // instances.
        return current;
    }

    /**
     * Get the built-in resources, building them with the live configuration if they were not yet.
     *
     * @return the built definitions.
     */
    @NotNull
    public static Built get() {
        // Fast path: once built, no lock is taken.
        var current = built;
        if (current != null) {
            return current;
        }
        // This is the same monitor as the synchronized install, so get and install never store two
        // snapshots.
        synchronized (BuiltInResources.class) {
            // Checked again under the lock, because another thread may have built or installed the
            // snapshot in the meantime.
            if (built == null) {
                built = create(MachineEngine.config());
            }
            return Objects.requireNonNull(built);
        }
    }
}
