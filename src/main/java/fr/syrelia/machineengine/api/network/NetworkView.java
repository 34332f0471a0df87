package fr.syrelia.machineengine.api.network;

import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only view of a running network.
 *
 * @param type the network type
 * @param transports the positions of the machines forming the component ({@code transports()})
 * @param endpoints a label per exposed endpoint ({@code endpoints()})
 * @param ratePerTick the rate of the network, in engine units per tick
 * @param active whether the network is currently in transfer
 * @param movedLastTick the amount transferred last tick
 */
public record NetworkView(@NotNull NetworkType type, @NotNull Set<WorldPosition> transports,
    @NotNull List<String> endpoints, long ratePerTick, boolean active, long movedLastTick)
{

    /**
     * @param type the network type
     * @param transports the positions of the machines forming the component ({@code transports()})
     * @param endpoints a label per exposed endpoint ({@code endpoints()})
     * @param ratePerTick the rate of the network, in engine units per tick
     * @param active whether the network is currently in transfer
     * @param movedLastTick the amount transferred last tick
     */
    public NetworkView
    {
        // The record holds unmodifiable copies, so later changes to the caller's collections are
        // not seen. copyOf throws on a null collection or a null element.
        transports = Set.copyOf(transports);
        endpoints = List.copyOf(endpoints);
    }

}
