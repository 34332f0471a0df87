// Stand-in for Paper's PlayerChunkLoadEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.world.ChunkEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a chunk was sent to a player.
 */
public class PlayerChunkLoadEvent extends ChunkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    public PlayerChunkLoadEvent(@NotNull Chunk chunk, @NotNull Player player) {
        super(chunk);
        this.player = player;
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
