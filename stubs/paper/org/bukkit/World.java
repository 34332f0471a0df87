// Stand-in for Bukkit's World (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;

/**
 * A loaded world.
 */
public interface World {

    @NotNull String getName();

    @NotNull NamespacedKey getKey();

    /**
     * @return the entities of the class within the radius of the location
     */
    <T extends Entity> @NotNull Collection<T> getNearbyEntitiesByType(@NotNull Class<? extends T> type,
            @NotNull Location location, double radius);

    /**
     * @return the block at the coordinates
     */
    @NotNull Block getBlockAt(int x, int y, int z);

    /**
     * Drops the stack at the location, with a small random offset.
     *
     * @return the dropped item entity
     */
    @NotNull Item dropItemNaturally(@NotNull Location location, @NotNull ItemStack item);

    /**
     * @return the chunk at the chunk coordinates, loaded first when it is not
     */
    @NotNull Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    @NotNull UUID getUID();

    long getSeed();

    /**
     * @return the chunks loaded now
     */
    @NotNull Chunk @NotNull [] getLoadedChunks();

    /**
     * Sends the chunk again to the players who see it.
     *
     * @return whether it was sent
     */
    boolean refreshChunk(int x, int z);

    /**
     * @return the lowest block y, inclusive
     */
    int getMinHeight();

    /**
     * @return the highest block y, exclusive
     */
    int getMaxHeight();

    /**
     * @return the ticks the world has run
     */
    long getGameTime();

    /**
     * @return the y of the highest block that is not air at the column
     */
    int getHighestBlockYAt(int x, int z);

    boolean isDayTime();

    @NotNull Environment getEnvironment();

    boolean hasStorm();

    /**
     * @return the entities inside the box
     */
    @NotNull Collection<Entity> getNearbyEntities(@NotNull BoundingBox box);

    void playSound(@NotNull Sound sound, double x, double y, double z);

    <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count, T data);

    /**
     * The kind of a world.
     */
    enum Environment {
        NORMAL
    }
}
