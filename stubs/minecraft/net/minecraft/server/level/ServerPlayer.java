// Stand-in for Minecraft's ServerPlayer (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * A player on the server; the stand-in keeps its connection.
 */
public final class ServerPlayer {

    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(String name) {
        connection = new ServerGamePacketListenerImpl(name);
    }
}
