package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.Optional;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * OtherMachines provides access to other machines' storage and wake requests.
 */
@ApiStatus.NonExtendable
public interface OtherMachines {

    /**
     * Returns a neighboring machine's exposed storage.
     *
     * @param pos target machine position
     * @param storageId exposed storage identifier
     * @return storage handler, or empty when unavailable
     */
    @NotNull
    Optional<ResourceHandler> storage(@NotNull WorldPosition pos, @NotNull String storageId);

    /**
     * Requests that a neighboring machine re-evaluates.
     *
     * @param pos target machine position
     */
    void wake(@NotNull WorldPosition pos);

}
