// Stand-in for Bukkit's Chunk (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;

/**
 * A 16 by 16 column of blocks of a world.
 */
public interface Chunk extends PersistentDataHolder {

    int getX();

    int getZ();

    @NotNull World getWorld();

    /**
     * @return the entities in the chunk
     */
    @NotNull Entity @NotNull [] getEntities();

    /**
     * @return the players the chunk is sent to
     */
    @NotNull Collection<Player> getPlayersSeeingChunk();
}
