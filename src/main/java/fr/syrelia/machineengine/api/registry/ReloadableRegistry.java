package fr.syrelia.machineengine.api.registry;

import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;

/**
 * A registry whose contents are replaced at reload.
 */
@ApiStatus.NonExtendable
public interface ReloadableRegistry<T extends Keyed> extends Registry<T> {

    /**
     * @return the current generation counter
     */
    long generation();
}
