// Stand-in for Minecraft's ServerGamePacketListenerImpl (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;

import org.bukkit.craftbukkit.CraftServer;

/**
 * A player's connection; the stand-in keeps every packet it is sent and prints it as
 * {@code [packet <player>] <packet>}.
 */
public final class ServerGamePacketListenerImpl {

    private final String player;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(String player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        CraftServer.print("[packet " + player + "] " + packet);
    }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> sent() {
        return sent;
    }
}
