package fr.syrelia.machineengine.api.upgrade;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Folds the modifiers of a stack onto a base value:
 * (base + add) x (1 + multiplied base / 1000) x (1 + multiply total / 1000)...
 * <p>
 * All the arithmetics are exact {@link BigInteger} operations rounded downward at the end of each
 * multiplication, never floating-point, so even an extreme stack on an unbounded modifier cropped to
 * {@link Long#MAX_VALUE} does not overflow.
 * </p>
 *
 * @see Modifier
 */
public final class Modifiers {

    private static final BigInteger THOUSAND = BigInteger.valueOf(1000L);

    private Modifiers() { }

    /**
     * Applies the modifiers targeting <code>type</code> onto the <code>base</code> value: the absolute
     * <code>ADD</code> amounts first; the <code>ADD_MULTIPLIED_BASE</code> ratios summed then
     * multiplying that value once; and each <code>MULTIPLY_TOTAL</code> ratio multiplying the value
     * produced so far, in stack order. All the multiplications round downward.
     *
     * @param type      the modifier type targeted
     * @param base      the machine's own (upgrade-free) value
     * @param modifiers all the modifiers in effect, modifiers targeting another type being ignored
     *
     * @return the resulting value clamped between the lowest and the highest values reachable by
     * <code>type</code>
     */
    public static long apply(@NotNull ModifierType type, long base, @NotNull Iterable<Modifier> modifiers) {
        // The modifiers are iterated twice, so the Iterable must give the same elements on each
        // pass.
        BigInteger value = BigInteger.valueOf(base);
        BigInteger multipliedBase = BigInteger.ZERO;
        for (Modifier modifier : modifiers) {
            // Matching is by identity, so a modifier must hold the very same ModifierType instance
            // as the one passed in.
            if (modifier.type() != type) {
                continue;
            }
            switch (modifier.operation()) {
                case ADD -> value = value.add(BigInteger.valueOf(modifier.value()));
                case ADD_MULTIPLIED_BASE -> multipliedBase = multipliedBase.add(BigInteger.valueOf(modifier.value()));
                default -> { }
            }
        }
        // Example: base 100, ADD 20, and ADD_MULTIPLIED_BASE 500 and 250 give 120 × 1750 / 1000 =
        // 210. With no ADD_MULTIPLIED_BASE, the factor is 1000/1000 and the value is unchanged.
        value = floorDiv(value.multiply(THOUSAND.add(multipliedBase)), THOUSAND);
        for (Modifier modifier : modifiers) {
            if (modifier.type() == type && modifier.operation() == Modifier.Operation.MULTIPLY_TOTAL) {
                value = floorDiv(value.multiply(THOUSAND.add(BigInteger.valueOf(modifier.value()))), THOUSAND);
            }
        }
        BigInteger min = BigInteger.valueOf(type.min());
        BigInteger max = BigInteger.valueOf(type.max());
        // Clamping to the type's bounds, which are longs, keeps longValueExact from throwing.
        return value.max(min).min(max).longValueExact();
    }

    /**
     * Divides, rounding toward negative infinity.
     */
    private static BigInteger floorDiv(BigInteger dividend, BigInteger divisor) {
        BigInteger[] result = dividend.divideAndRemainder(divisor);
        // BigInteger division truncates toward zero, so -1500 / 1000 gives -1 with remainder -500,
        // and this adjusts the result to -2. The divisor is always positive here.
        return result[1].signum() < 0 ? result[0].subtract(BigInteger.ONE) : result[0];
    }

}
