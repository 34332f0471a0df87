// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A chunk of a world, by its chunk coordinates; equal when they are.
 */
public record CraftChunk(@NotNull CraftWorld getWorld, int getX, int getZ) implements Chunk {

    /** How many chunks around them players are sent. */
    private static final int VIEW_DISTANCE = 10;

    /**
     * @return the chunk's data, kept by the world across loads
     */
    @Override
    public @NotNull CraftPersistentDataContainer getPersistentDataContainer() {
        return getWorld.chunkData(getX, getZ);
    }

    @Override
    public @NotNull Entity @NotNull [] getEntities() {
        return getWorld.entities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == getX
                        && entity.getLocation().getBlockZ() >> 4 == getZ)
                .toArray(Entity[]::new);
    }

    /**
     * @return the players of the world within the view distance of the chunk
     */
    @Override
    public @NotNull Collection<Player> getPlayersSeeingChunk() {
        List<Player> seeing = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (player.getWorld() == getWorld && Math.abs((at.getBlockX() >> 4) - getX) <= VIEW_DISTANCE
                    && Math.abs((at.getBlockZ() >> 4) - getZ) <= VIEW_DISTANCE) {
                seeing.add(player);
            }
        }
        return seeing;
    }
}
