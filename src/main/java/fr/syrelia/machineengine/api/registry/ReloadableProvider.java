package fr.syrelia.machineengine.api.registry;

import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Registers into a reloadable registry, once per reload.
 */
@FunctionalInterface
public interface ReloadableProvider<T extends Keyed> {

    /**
     * @param context the reload context
     */
    void provide(@NotNull ReloadContext<T> context);
}
