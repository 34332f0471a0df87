package fr.syrelia.machineengine.api.registry;

import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Identity of one registry entry: its registry and its key.
 *
 * @param registry the registry the entry lives in
 * @param id       the entry key
 */
public record RegistryKey<T extends Keyed>(@NotNull RegistryType<T> registry, @NotNull Key id) {

    /**
     * @param registry the registry type
     * @param id the entry key
     * @return the identity
     */
    @NotNull
    public static <T extends Keyed> RegistryKey<T> of(@NotNull RegistryType<T> registry, @NotNull Key id) {
        // Two keys with equal registry and id are equal, because this is a record.
        return new RegistryKey<>(registry, id);
    }

    /**
     * Resolves the identity against the given access.
     *
     * @param access the registry access
     * @return the value, or empty when absent
     */
    @NotNull
    public Optional<T> resolve(@NotNull RegistryAccess access) {
        // Looked up on every call, not cached. After a reload of a reloadable registry, the same
        // key may resolve to a different value or to empty.
        return access.registry(this.registry).get(this.id);
    }

    /**
     * @return the identity, rendered as {@code <registry>/<id>}
     */
    @Override
    @NotNull
    public String toString() {
        // The registry part prints as its key string, giving, for example, "ns:recipe/ns:oven".
        return this.registry + "/" + this.id.asString();
    }
}
