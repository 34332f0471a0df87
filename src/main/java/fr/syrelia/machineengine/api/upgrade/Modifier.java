package fr.syrelia.machineengine.api.upgrade;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * One modifier a {@link UpgradeType} contributes: each modifier acts on a {@link ModifierType} through an
 * {@link Operation} and a raw amount. One upgrade can contribute several modifiers.
 *
 * @param type      the modifier type targeted by this modifier
 * @param operation how the amount is applied
 * @param value     the raw amount of the modifier: an absolute value for {@link Operation#ADD ADD}, or a
 *                  thousandth ratio (an "amount per mille") for the multiply operations; a negative value
 *                  decreases the result
 *
 * @see Operation
 * @see Modifiers
 */
public record Modifier(@NotNull ModifierType type, @NotNull Operation operation, long value) {

    /**
     * The value is not range-checked. For the multiply operations, -1000 gives a factor of zero,
     * and anything below -1000 makes the result negative before it is clamped.
     */
    public Modifier {
        Objects.requireNonNull(type);
        Objects.requireNonNull(operation);
    }

    /**
     * Creates a new modifier adding an absolute amount to the base value.
     */
    public static @NotNull Modifier add(@NotNull ModifierType type, long amount) {
        return new Modifier(type, Operation.ADD, amount);
    }

    /**
     * Creates a new modifier adding a thousandth ratio of the <em>base</em> value, all the ratios of the
     * same stack being summed before the single multiplication.
     */
    public static @NotNull Modifier addMultipliedBase(@NotNull ModifierType type, long permille) {
        // Per mille: 250 adds 25%. This is applied to the base plus all ADD amounts of the same
        // type.
        return new Modifier(type, Operation.ADD_MULTIPLIED_BASE, permille);
    }

    /**
     * Creates a new modifier multiplying by a thousandth ratio the <em>whole total</em> produced so far,
     * applied on top of every other modifier of the stack, in stack order.
     */
    public static @NotNull Modifier multiplyTotal(@NotNull ModifierType type, long permille) {
        // For example, -500 halves the total, 1000 doubles it and 0 leaves it unchanged. The
        // division rounds down after each such step.
        return new Modifier(type, Operation.MULTIPLY_TOTAL, permille);
    }

    @Override
    public @NotNull ModifierType type() {
        return this.type;
    }

    @Override
    public @NotNull Operation operation() {
        return this.operation;
    }

    /**
     * How a {@link Modifier}'s amount is applied when {@linkplain Modifiers#apply folding} a stack:
     * <code>(base + additions) x (1 + a1/1000 + a2/1000 ...)</code>, then multiplied by each total ratio.
     */
    public enum Operation {

        /**
         * Adds the absolute <code>amount</code> to the base.
         */
        ADD,

        /**
         * Adds <code>amount / 1000 * base</code>; all the ADD_MULTIPLIED_BASE of a stack are summed
         * before being applied so they compound additively.
         */
        ADD_MULTIPLIED_BASE,

        /**
         * Multiplies the whole total produced so far by <code>(1 + amount / 1000)</code>, in stack order.
         */
        MULTIPLY_TOTAL,

    }

}
