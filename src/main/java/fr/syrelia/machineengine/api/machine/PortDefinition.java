package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PortDefinition is the validated immutable record of one declared port.
 *
 * @param id stable id
 * @param storage target storage id
 * @param direction transfer direction
 * @param sides permitted relative sides
 * @param filter admission predicate
 * @param ratePerTick per-operation rate limit, using {@link Long#MAX_VALUE} for unlimited
 * @param group optional compatibility group
 */
public record PortDefinition(@NotNull String id, @NotNull String storage,
                             @NotNull PortDirection direction, @NotNull Set<RelativeSide> sides,
                             @NotNull ResourcePredicate filter, long ratePerTick,
                             @Nullable String group) {

    /** Creates an immutable port definition. */
    public PortDefinition {
        Objects.requireNonNull(id);
        Objects.requireNonNull(storage);
        Objects.requireNonNull(direction);
        Objects.requireNonNull(filter);
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is handled first. The result is an unmodifiable copy, so later changes to the caller's
        // set do not reach the record. A null sides set or a null element throws.
        sides = sides.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(sides));
    }

    /**
     * Starts a definition.
     *
     * @param id stable port id
     * @param storage target storage id
     * @return builder
     */
    @NotNull
    public static Builder builder(@NotNull String id, @NotNull String storage) {
        return new Builder(id, storage);
    }

    /**
     * Definition builder.
     */
    public static final class Builder {

        private final String id;
        private final String storage;
        /**
         * The defaults give an open port: both directions, every side, any resource and no rate
         * limit.
         */
        private PortDirection direction = PortDirection.INPUT_OUTPUT;
        private Set<RelativeSide> sides = EnumSet.allOf(RelativeSide.class);
        private ResourcePredicate filter = ResourcePredicate.any();
        private long ratePerTick = Long.MAX_VALUE;
        private @Nullable String group;

        private Builder(String id, String storage) {
            this.id = Objects.requireNonNull(id);
            this.storage = Objects.requireNonNull(storage);
        }

        /**
         * Sets transfer direction.
         *
         * @param direction direction
         * @return builder
         */
        public @NotNull Builder direction(@NotNull PortDirection direction) {
            this.direction = Objects.requireNonNull(direction);
            return this;
        }

        /**
         * Sets relative sides.
         *
         * @param first first side
         * @param more additional sides
         * @return builder
         */
        public @NotNull Builder sides(@NotNull RelativeSide first, @NotNull RelativeSide... more) {
            // Duplicate sides collapse into one, and a null side throws. An empty sides set cannot
            // be made here, only through the record constructor.
            this.sides = EnumSet.of(first, more);
            return this;
        }

        /**
         * Sets admission predicate.
         *
         * @param filter predicate
         * @return builder
         */
        public @NotNull Builder filter(@NotNull ResourcePredicate filter) {
            this.filter = Objects.requireNonNull(filter);
            return this;
        }

        /**
         * Sets per-operation rate.
         *
         * @param ratePerTick per-operation rate
         * @return builder
         */
        public @NotNull Builder ratePerTick(long ratePerTick) {
            // The rate is not range-checked, so zero or a negative value is stored as given.
            this.ratePerTick = ratePerTick;
            return this;
        }

        /**
         * Sets compatibility group.
         *
         * @param group optional group
         * @return builder
         */
        public @NotNull Builder group(@Nullable String group) {
            this.group = group;
            return this;
        }

        /**
         * Builds the definition without validating machine-wide uniqueness.
         *
         * @return definition
         */
        public @NotNull PortDefinition build() {
            // Each call makes a new record, so one builder can produce several definitions. Id
            // clashes between ports are left to the caller.
            return new PortDefinition(id, storage, direction, sides, filter, ratePerTick, group);
        }

    }

}
