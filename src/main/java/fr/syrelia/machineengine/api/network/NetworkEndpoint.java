package fr.syrelia.machineengine.api.network;

import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import org.jetbrains.annotations.NotNull;

/**
 * One connected endpoint seen from a network's {@link NetworkBehavior}.
 *
 * @param machine the world position of the machine owning the face
 * @param side the face of that machine in contact with the transport
 * @param handler the framework {@link ResourceHandler} exposed on that face
 * @param container whether the exposed inventory is a container: slot filling is discrete, so a tick with no
 *        movement does not mean the node is idle
 */
public record NetworkEndpoint(@NotNull WorldPosition machine, @NotNull Direction side,
    @NotNull ResourceHandler handler, boolean container) {

    /**
     * @param machine the world position of the machine owning the face
     * @param side the face of that machine in contact with the transport
     * @param handler the framework {@link ResourceHandler} exposed on that face
     */
    public NetworkEndpoint(@NotNull WorldPosition machine, @NotNull Direction side,
        @NotNull ResourceHandler handler)
    {
        // The short form marks the endpoint as not a container. The throttled behavior may then
        // report 0 for it on idle ticks.
        this(machine, side, handler, false);
    }

}
