package fr.syrelia.machineengine.api.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The write surface for one registry.
 */
@ApiStatus.NonExtendable
public interface WritableRegistry<T extends Keyed> {

    /**
     * @return the registry type this writer edits
     */
    @NotNull
    RegistryType<T> type();

    /**
     * @return the stored instance
     */
    @NotNull
    <V extends T> V register(@NotNull V value);

    /**
     * @param key the key to look up
     * @return whether an entry exists for the key
     */
    boolean contains(@NotNull Key key);

    /**
     * Points an alias id at the current key.
     *
     * @param from the alias key
     * @param to the target key
     */
    void alias(@NotNull Key from, @NotNull Key to);
}
