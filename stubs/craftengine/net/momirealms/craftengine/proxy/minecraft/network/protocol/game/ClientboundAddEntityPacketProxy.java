// Stand-in for CraftEngine's ClientboundAddEntityPacketProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.network.protocol.game;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the packet that spawns an entity on a client: in the stand-in world, the text the client prints.
 */
public final class ClientboundAddEntityPacketProxy {

    public static final ClientboundAddEntityPacketProxy INSTANCE = new ClientboundAddEntityPacketProxy();

    private ClientboundAddEntityPacketProxy() {
    }

    public @NotNull Object newInstance(int id, @NotNull UUID uuid, double x, double y, double z, float pitch, float yaw,
            @NotNull Object type, int data, @NotNull Object velocity, double headYaw) {
        return "spawn #" + id + " " + type + " at " + x + " " + y + " " + z + " yaw " + yaw + " pitch " + pitch;
    }
}
