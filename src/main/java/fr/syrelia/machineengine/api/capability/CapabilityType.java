package fr.syrelia.machineengine.api.capability;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a capability by its {@link Key} together with the Java type of its
 * live instance.
 *
 * @param <T> the live, stateful instance the engine hands out
 */
public final class CapabilityType<T> implements Keyed {

    private final Key key;
    private final Class<T> type;

    private CapabilityType(Key key, Class<T> type) {
        this.key = key;
        this.type = type;
    }

    /**
     * Identifies a capability.
     *
     * @param key  the capability's key
     * @param type the class of its live instance
     * @param <T>  the live type
     * @return the constant
     */
    public static <T> @NotNull CapabilityType<T> of(@NotNull Key key, @NotNull Class<T> type) {
        // Both are checked here, so key(), type() and toString() never meet a null.
        return new CapabilityType<>(Objects.requireNonNull(key), Objects.requireNonNull(type));
    }

    @Override
    public @NotNull Key key() {
        return key;
    }

    /**
     * @return the class of this capability's live instance
     */
    public @NotNull Class<T> type() {
        return type;
    }

    @Override
    public String toString() {
        // Shows only the key, so two constants that share a key but not a type print the same.
        return "CapabilityType[" + key.asString() + "]";
    }
}
