// Stand-in for Bukkit's ChunkEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

/**
 * An event about one chunk.
 */
public abstract class ChunkEvent extends Event {

    private final Chunk chunk;

    protected ChunkEvent(@NotNull Chunk chunk) {
        this.chunk = chunk;
    }

    public @NotNull Chunk getChunk() {
        return chunk;
    }

    public @NotNull World getWorld() {
        return chunk.getWorld();
    }
}
