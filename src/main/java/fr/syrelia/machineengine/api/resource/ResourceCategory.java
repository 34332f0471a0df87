package fr.syrelia.machineengine.api.resource;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A class of interchangeable quantities ("energy", "fluid", ...), with its display unit, decimal
 * scale and merge policy.
 *
 * Thread-safety: immutable, safe to share.
 */
public final class ResourceCategory implements Keyed {

    /**
     * No equals override, so two categories are equal only when they are the same instance.
     */
    private final Key key;
    private final String unit;
    private final int scale;
    private final MergePolicy mergePolicy;

    /**
     * The builder's fields are copied, so later builder changes do not affect a built category.
     */
    private ResourceCategory(@NotNull Builder builder) {
        this.key = builder.key;
        this.unit = builder.unit;
        this.scale = builder.scale;
        this.mergePolicy = builder.mergePolicy;
    }

    /**
     * Start building a category.
     *
     * @param key the category key.
     * @return the builder.
     */
    @NotNull
    public static Builder builder(@NotNull Key key) {
        return new Builder(key);
    }

    @NotNull
    @Override
    public Key key() {
        return this.key;
    }

    /**
     * Get the display unit of the category ("J", "mB", ...).
     *
     * @return the unit, never null.
     */
    @NotNull
    public String unit() {
        return this.unit;
    }

    /**
     * Get the decimal scale used when displaying amounts.
     *
     * @return the scale, within {@code 0..18}.
     */
    public int scale() {
        return this.scale;
    }

    /**
     * Get the policy used when two amounts of different variants meet.
     *
     * @return the merge policy.
     */
    @NotNull
    public MergePolicy mergePolicy() {
        return this.mergePolicy;
    }

    @Override
    public String toString() {
        return "ResourceCategory[" + this.key.asString() + "]";
    }

    /**
     * A mutable category builder.
     *
     * Thread-safety: not thread-safe.
     */
    public static final class Builder {

        private final Key key;
        /**
         * Defaults when a setter is not called: an empty unit, scale 0 and the STRICT policy.
         */
        private String unit = "";
        private int scale;
        private MergePolicy mergePolicy = MergePolicy.STRICT;

        private Builder(@NotNull Key key) {
            // The key is required here because the builder has no setter for it.
            this.key = Objects.requireNonNull(key);
        }

        /**
         * Set the display unit of the category ("J", "mB", ...).
         *
         * @param unit the unit, never null.
         * @return this builder.
         */
        @NotNull
        public Builder unit(@NotNull String unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Set the decimal scale used when displaying amounts.
         *
         * @param scale the scale, within {@code 0..18}.
         * @return this builder.
         * @throws IllegalArgumentException if the scale is out of {@code 0..18}.
         */
        @NotNull
        public Builder scale(int scale) {
            // The range is inclusive. For example, -1 or 19 throws before the field changes, so
            // the builder keeps its previous scale.
            if (scale < 0 || scale > 18) {
                throw new IllegalArgumentException("scale must be within 0..18 but is " + scale);
            }

            this.scale = scale;
            return this;
        }

        /**
         * Set the policy used when two amounts of different variants meet.
         *
         * @param mergePolicy the merge policy, never null.
         * @return this builder.
         */
        @NotNull
        public Builder mergePolicy(@NotNull MergePolicy mergePolicy) {
            this.mergePolicy = Objects.requireNonNull(mergePolicy);
            return this;
        }

        /**
         * Build the immutable category.
         *
         * @return the category.
         */
        @NotNull
        public ResourceCategory build() {
            // Each call creates a new instance, so building twice yields two categories that are
            // not equal.
            return new ResourceCategory(this);
        }
    }
}
