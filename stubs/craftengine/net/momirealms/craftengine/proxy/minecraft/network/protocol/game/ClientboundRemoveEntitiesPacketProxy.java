// Stand-in for CraftEngine's ClientboundRemoveEntitiesPacketProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntList;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the packet that removes entities from a client: in the stand-in world, the text the client prints.
 */
public final class ClientboundRemoveEntitiesPacketProxy {

    public static final ClientboundRemoveEntitiesPacketProxy INSTANCE = new ClientboundRemoveEntitiesPacketProxy();

    private ClientboundRemoveEntitiesPacketProxy() {
    }

    public @NotNull Object newInstance(@NotNull IntList ids) {
        return "remove " + ids;
    }
}
