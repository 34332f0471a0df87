// Stand-in for Minecraft's ServerGamePacketListenerImpl (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.CraftServer;

/**
 * A player's connection; the stand-in prints every packet it is sent as {@code [packet <player>] <packet>}.
 */
public final class ServerGamePacketListenerImpl {

    private final String player;

    public ServerGamePacketListenerImpl(String player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        CraftServer.print("[packet " + player + "] " + packet);
    }
}
