// Stand-in for Bukkit's ChunkLoadEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a chunk is loaded.
 */
public class ChunkLoadEvent extends ChunkEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public ChunkLoadEvent(@NotNull Chunk chunk) {
        super(chunk);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
