package fr.syrelia.machineengine.api.registry;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;

import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Handed to reloadable providers per reload, binding the owning addon and a registry access.
 */
@ApiStatus.NonExtendable
public interface ReloadContext<T extends Keyed> {

    /**
     * @return the owning addon
     */
    @NotNull
    AddonId addon();

    /**
     * @return a registry access for reads
     */
    @NotNull
    RegistryAccess registries();

    /**
     * Accepts an entry.
     *
     * @return the stored value
     */
    @NotNull
    <V extends T> V register(@NotNull V value);

    /**
     * Emits a diagnostic.
     *
     * @param diagnostic the diagnostic to emit
     */
    void report(@NotNull Diagnostic diagnostic);
}
