package fr.syrelia.machineengine.api.resource.convert;

import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rule converting inputs of one resource type into outputs of another.
 *
 * <p>Converters are pure, deterministic functions over input state.</p>
 */
public final class ResourceConverter implements Keyed {

    private final Key key;
    private final ResourceType from;
    private final ResourceType to;
    private final Conversion conversion;

    /**
     * Private so that every instance goes through of(), which null-checks all four fields.
     */
    private ResourceConverter(final Key key, final ResourceType from, final ResourceType to,
                              final Conversion conversion) {
        this.key = key;
        this.from = from;
        this.to = to;
        this.conversion = conversion;
    }

    /**
     * Creates a converter from an explicit conversion function.
     *
     * @param key an implementer-owned key
     * @param from source resource type
     * @param to target resource type
     * @param conversion pure conversion function
     * @return the converter
     * @throws NullPointerException if any argument is null
     */
    public static @NotNull ResourceConverter of(final @NotNull Key key,
                                                final @NotNull ResourceType from,
                                                final @NotNull ResourceType to,
                                                final @NotNull Conversion conversion) {
        return new ResourceConverter(
                Objects.requireNonNull(key),
                Objects.requireNonNull(from),
                Objects.requireNonNull(to),
                Objects.requireNonNull(conversion)
        );
    }

    /**
     * Creates a fixed-ratio converter: {@code inputAmount} of {@code from} produces
     * {@code outputAmount} of {@code to}. Only whole cycles are converted and the leftover
     * input remains available (no waste, no fractions).
     *
     * @param key an implementer-owned key
     * @param from source resource type
     * @param inputAmount quantity of {@code from} consumed per cycle, greater than zero
     * @param to target resource type
     * @param outputAmount quantity of {@code to} produced per cycle, greater than zero
     * @return the converter
     * @throws NullPointerException if {@code key}, {@code from}, or {@code to} is null
     * @throws IllegalArgumentException if either amount is not positive
     */
    public static @NotNull ResourceConverter ratio(final @NotNull Key key,
                                                   final @NotNull ResourceType from,
                                                   final long inputAmount,
                                                   final @NotNull ResourceType to,
                                                   final long outputAmount) {
        // Both amounts must be positive: inputAmount is a divisor below and outputAmount a divisor
        // in the overflow cap, and a zero amount would give cycles that consume or produce
        // nothing.
        if (inputAmount <= 0 || outputAmount <= 0) {
            throw new IllegalArgumentException("Conversion amounts must be positive");
        }
        return of(key, from, to, (input, available) -> {
            // Only whole cycles count. For example, inputAmount 3 with 10 available gives 3 units,
            // consuming 9 and leaving 1 untouched.
            long units = available / inputAmount;
            // Fewer than inputAmount available means nothing fits. This returns null rather than a
            // zero-consumption result, which convert() would reject.
            if (units == 0) {
                return null;
            }
            // Caps units so that units * outputAmount cannot overflow a long. units * inputAmount
            // stays at most available, so that product cannot overflow either.
            units = Math.min(units, Long.MAX_VALUE / outputAmount);
            return new ConversionResult(units * inputAmount, to.stack(units * outputAmount));
        });
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * @return the consumed resource type
     */
    public @NotNull ResourceType from() {
        return this.from;
    }

    /**
     * @return the produced resource type
     */
    public @NotNull ResourceType to() {
        return this.to;
    }

    /**
     * Attempts to convert the supplied amount of the {@linkplain #from() source resource}.
     *
     * @param input source variant
     * @param available available source amount
     * @return successful result, or {@code null} when no conversion fits
     * @throws NullPointerException if {@code input} is null
     * @throws IllegalArgumentException if {@code input.type()} is not {@link #from()}
     * @throws IllegalStateException if the conversion violates its contract
     */
    public @Nullable ConversionResult convert(final @NotNull ResourceVariant input,
                                              final long available) {
        // Types are compared by reference, so an equal but distinct ResourceType instance is
        // rejected.
        if (input.type() != this.from) {
            throw new IllegalArgumentException(this.key.asString() + " converts "
                    + this.from.key().asString() + ", not " + input.type().key().asString());
        }
        // Non-positive amounts stop here, so a Conversion only ever sees a positive available
        // amount, as its contract states.
        if (available <= 0) {
            return null;
        }

        final ConversionResult result = this.conversion.convert(input, available);
        // A non-null result must consume between 1 and available inclusive and produce the
        // declared target type. A null result passes through unchanged.
        if (result != null && (result.consumed() <= 0 || result.consumed() > available
                || result.output().type() != this.to)) {
            throw new IllegalStateException(this.key.asString()
                    + " returned an invalid conversion: " + result);
        }
        return result;
    }

    @Override
    public String toString() {
        return "ResourceConverter[" + this.key.asString() + ": "
                + this.from.key().asString() + " -> " + this.to.key().asString() + "]";
    }

    /** Pure conversion implementation. */
    @FunctionalInterface
    public interface Conversion {

        /**
         * @param input source variant
         * @param available positive available source amount
         * @return conversion result, or {@code null} when the input does not fit
         */
        @Nullable ConversionResult convert(@NotNull ResourceVariant input, long available);
    }

    /**
     * Result of a successful conversion.
     *
     * @param consumed source amount consumed
     * @param output produced stack
     */
    public record ConversionResult(long consumed, @NotNull ResourceStack output) {
    }
}
