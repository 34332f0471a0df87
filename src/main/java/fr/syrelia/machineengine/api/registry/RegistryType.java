package fr.syrelia.machineengine.api.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Typed registry identity, carrying the value class and the lifecycle kind.
 *
 * @param key       the registry identity
 * @param valueType the entry class
 * @param kind      the lifecycle kind
 */
public record RegistryType<T extends Keyed>(
        @NotNull Key key,
        @NotNull Class<? super T> valueType,
        @NotNull Kind kind) implements Keyed {

    /**
     * @param key the registry identity
     * @param valueType the entry class
     * @return the registry identity
     */
    @NotNull
    public static <T extends Keyed> RegistryType<T> createStatic(@NotNull Key key,
                                                                 @NotNull Class<? super T> valueType) {
        // Class<? super T> lets raw class literals stand in for generic entry types. Static
        // registries report false from isReloadable().
        return new RegistryType<>(key, valueType, Kind.STATIC);
    }

    /**
     * @param key the registry identity
     * @param valueType the entry class
     * @return the registry identity
     */
    @NotNull
    public static <T extends Keyed> RegistryType<T> createReloadable(@NotNull Key key,
                                                                     @NotNull Class<? super T> valueType) {
        // Only this factory produces Kind.RELOADABLE.
        return new RegistryType<>(key, valueType, Kind.RELOADABLE);
    }

    /**
     * @return whether the registry reloads
     */
    public boolean isReloadable() {
        // Two types with the same key and class but a different kind are unequal, because record
        // equality compares every component.
        return this.kind == Kind.RELOADABLE;
    }

    /**
     * @return the key as a string
     */
    @Override
    @NotNull
    public String toString() {
        // This replaces the record's default rendering, so error messages and
        // RegistryKey.toString() show only the key.
        return this.key.asString();
    }

    /**
     * The lifecycle kind.
     */
    public enum Kind {
        STATIC,
        RELOADABLE
    }
}
