package fr.syrelia.machineengine.api.resource;

import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * How two amounts of the same category combine in an inventory when their variants differ, for
 * example in the temperature of two fluids.
 *
 * The policy is declared once for the category.
 */
public interface MergePolicy {

    /**
     * The default policy: amounts combine only when their variants are exactly equal.
     */
    MergePolicy STRICT = new MergePolicy() {

        // Record equality: the same ResourceType instance (identity, since ResourceType has no
        // equals) and component maps with equal content.
        @Override
        public boolean canMerge(@NotNull ResourceVariant existing, @NotNull ResourceVariant incoming) {
            return existing.equals(incoming);
        }

        @NotNull
        @Override
        public ResourceVariant merge(@NotNull ResourceVariant existing, long existingAmount,
                                     @NotNull ResourceVariant incoming, long incomingAmount) {
            // The variants are equal, so either one would do; the amounts are not used.
            return existing;
        }

        @Override
        public String toString() {
            return "MergePolicy.STRICT";
        }
    };

    /**
     * May these two variants merge in the same storage line?
     *
     * The answer must be true for equal variants, and the relation must be symmetric.
     *
     * @param existing  the resident variant.
     * @param incoming  the arriving variant.
     * @return whether the two variants can share one storage line.
     */
    boolean canMerge(@NotNull ResourceVariant existing, @NotNull ResourceVariant incoming);

    /**
     * Produce the resident variant of a merged line. Swapping the arguments should yield the same
     * variant.
     *
     * @param existing  the resident variant.
     * @param existingAmount the resident amount.
     * @param incoming  the arriving variant.
     * @param incomingAmount the arriving amount.
     * @return the variant of the merged line.
     */
    @NotNull
    ResourceVariant merge(@NotNull ResourceVariant existing, long existingAmount,
                          @NotNull ResourceVariant incoming, long incomingAmount);

    /**
     * A policy that merges variants of the same type that differ at most in one numeric component,
     * and carries the weighted average of that component when both sides have it (otherwise the
     * resident variant is kept). The average is rounded down.
     *
     * @param component the averaged component.
     * @return the merge policy.
     */
    @NotNull
    static MergePolicy weightedAverage(@NotNull ResourceComponentType<Long> component) {
        // A null component fails here, at creation, instead of at the first merge.
        Objects.requireNonNull(component);
        return new MergePolicy() {

            @Override
            public boolean canMerge(@NotNull ResourceVariant existing, @NotNull ResourceVariant incoming) {
                // The component must be present on both sides or on neither, and every other
                // component must match. A variant without the component never merges with one that
                // has it.
                return existing.type() == incoming.type()
                    && existing.components().has(component) == incoming.components().has(component)
                    && existing.components().without(component).equals(incoming.components().without(component));
            }

            @NotNull
            @Override
            public ResourceVariant merge(@NotNull ResourceVariant existing, long existingAmount,
                                         @NotNull ResourceVariant incoming, long incomingAmount) {
                final Long left = existing.components().get(component);
                final Long right = incoming.components().get(component);
                // There is nothing to average when a side lacks the value or both sides agree. A
                // zero total would divide by zero.
                if (left == null || right == null || left.equals(right) || existingAmount + incomingAmount == 0L) {
                    return existing;
                }
                // BigInteger, because a value times an amount can overflow a long.
                final BigInteger weighted = BigInteger.valueOf(left)
                    .multiply(BigInteger.valueOf(existingAmount))
                    .add(BigInteger.valueOf(right).multiply(BigInteger.valueOf(incomingAmount)));
                // Example: 10×1 + 20×2 = 50 over 3 gives 16 with remainder 2, so 16. Values -5 and
                // 0 at amounts 1 and 1 give -2 with remainder -1, which is floored to -3.
                final var divRem = weighted.divideAndRemainder(BigInteger.valueOf(existingAmount)
                    .add(BigInteger.valueOf(incomingAmount)));
                // Division truncates toward zero: correct to the floor when the remainder is negative
                final BigInteger average = divRem[1].signum() < 0
                    ? divRem[0].subtract(BigInteger.ONE) : divRem[0];
                // longValueExact throws ArithmeticException when the result does not fit. With
                // non-negative amounts the floored average lies between left and right, so it
                // fits.
                return existing.with(component, average.longValueExact());
            }

            @Override
            public String toString() {
                return "MergePolicy.weightedAverage(" + component.key().asString() + ")";
            }
        };
    }
}
