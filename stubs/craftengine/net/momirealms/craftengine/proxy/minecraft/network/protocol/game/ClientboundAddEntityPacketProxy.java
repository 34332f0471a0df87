// Stand-in for CraftEngine's ClientboundAddEntityPacketProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.network.protocol.game;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the packet that spawns an entity on a client.
 */
public final class ClientboundAddEntityPacketProxy {

    public static final ClientboundAddEntityPacketProxy INSTANCE = new ClientboundAddEntityPacketProxy();

    /**
     * The packet.
     */
    public record Packet(int id, UUID uuid, double x, double y, double z, float pitch, float yaw, Object type, int data,
            Object velocity, double headYaw) {

        @Override
        public String toString() {
            return "spawn #" + id + " " + type + " at " + x + " " + y + " " + z + " yaw " + yaw + " pitch " + pitch;
        }
    }

    private ClientboundAddEntityPacketProxy() {
    }

    public @NotNull Object newInstance(int id, @NotNull UUID uuid, double x, double y, double z, float pitch, float yaw,
            @NotNull Object type, int data, @NotNull Object velocity, double headYaw) {
        return new Packet(id, uuid, x, y, z, pitch, yaw, type, data, velocity, headYaw);
    }
}
