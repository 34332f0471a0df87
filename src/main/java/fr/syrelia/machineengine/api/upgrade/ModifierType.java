package fr.syrelia.machineengine.api.upgrade;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A modifiable machine parameter: process duration, the per-resource process cost, transfer rate... A modifier
 * type is an {@link Keyed open key}, so new ones can be declared freely.
 * <p>
 * Each modifier type declares how far its result can be pushed (process duration floors at one tick, transfer
 * rate at zero, ...): {@link Modifiers#apply} clamps to it, so no upgrade stack can drive a value out of range.
 * </p>
 *
 * @see Modifier
 * @see Modifiers
 */
public final class ModifierType implements Keyed {

    /**
     * ModifierType does not override equals, so each instance is its own type, and Modifiers
     * matches types by identity.
     */
    private final Key key;

    private final long min;

    private final long max;

    /**
     * Two calls to of() with the same key create two types that never see each other's modifiers.
     */
    private ModifierType(Key key, long min, long max) {
        this.key = key;
        this.min = min;
        this.max = max;
    }

    /**
     * Creates a new modifier type cropping its results to <code>[min, max]</code>; use {@link Long#MAX_VALUE}
     * for a higher bound meaning "no upper limit".
     *
     * @param key the identifying key
     * @param min the lowest reachable result
     * @param max the highest reachable result
     */
    public static @NotNull ModifierType of(@NotNull Key key, long min, long max) {
        // min equal to max is allowed and pins every result to that single value.
        if (min > max) {
            throw new IllegalArgumentException("min " + min + " > max " + max);
        }
        return new ModifierType(Objects.requireNonNull(key), min, max);
    }

    /**
     * Returns a modifier type capped at [0, {@link Long#MAX_VALUE}].
     */
    public static @NotNull ModifierType nonNegative(@NotNull Key key) {
        return of(key, 0L, Long.MAX_VALUE);
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * Returns the lowest reachable result.
     */
    public long min() {
        return this.min;
    }

    /**
     * Returns the highest reachable result.
     */
    public long max() {
        return this.max;
    }

    @Override
    public String toString() {
        return "ModifierType[" + this.key.asString() + "]";
    }

}
