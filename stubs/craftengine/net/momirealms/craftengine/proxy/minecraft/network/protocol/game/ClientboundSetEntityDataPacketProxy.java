// Stand-in for CraftEngine's ClientboundSetEntityDataPacketProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.network.protocol.game;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the packet that sets entity data fields on a client: in the stand-in world, the text the client prints.
 */
public final class ClientboundSetEntityDataPacketProxy {

    public static final ClientboundSetEntityDataPacketProxy INSTANCE = new ClientboundSetEntityDataPacketProxy();

    private ClientboundSetEntityDataPacketProxy() {
    }

    public @NotNull Object newInstance(int id, @NotNull List<Object> data) {
        return "data #" + id + " " + data;
    }
}
