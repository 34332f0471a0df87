package fr.syrelia.machineengine.api.registry;

import java.util.Collection;
import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Access to registries by type or by key.
 *
 * @see Registry
 * @see ReloadableRegistry
 */
@ApiStatus.NonExtendable
public interface RegistryAccess {

    /**
     * @param type the registry type
     * @return the registry view
     */
    @NotNull
    <T extends Keyed> Registry<T> registry(@NotNull RegistryType<T> type);

    /**
     * Looks up a registry by its key.
     *
     * @param id the registry identity to look up
     * @return the registry view, or an empty {@link Optional} when no registry has that key
     */
    @NotNull
    Optional<Registry<?>> find(@NotNull Key id);

    /**
     * @return every registry type this access can resolve
     */
    @NotNull
    Collection<RegistryType<?>> types();
}
