// Stand-in for Bukkit's Block (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

/**
 * A block position in a loaded world.
 */
public interface Block {

    @NotNull Material getType();

    /**
     * Replaces the block with the default state of the material.
     */
    void setType(@NotNull Material type);

    /**
     * @return the state of the block
     */
    @NotNull BlockData getBlockData();

    /**
     * Replaces the block with the state.
     */
    void setBlockData(@NotNull BlockData data);

    /**
     * Replaces the block with the state; {@code applyPhysics} false keeps the neighbours from
     * reacting.
     */
    void setBlockData(@NotNull BlockData data, boolean applyPhysics);

    /**
     * @return the neighbouring block on that face
     */
    @NotNull Block getRelative(@NotNull BlockFace face);

    /**
     * @param useSnapshot false for the live state, whose changes act on the block at once
     * @return the block's state, with its inventory when it is a container
     */
    @NotNull BlockState getState(boolean useSnapshot);

    @NotNull World getWorld();

    int getX();

    int getY();

    int getZ();

    /**
     * @return the location of the block's corner
     */
    @NotNull Location getLocation();

    /**
     * Sets the material, with or without updating the neighbours.
     */
    void setType(@NotNull Material type, boolean applyPhysics);

    /**
     * @return the sky light reaching the block, 0 to 15
     */
    byte getLightFromSky();

    /**
     * @return the temperature of the block's biome
     */
    double getTemperature();

    boolean isLiquid();

    /**
     * Breaks the block, dropping it as an item.
     *
     * @return false when there was nothing to break
     */
    boolean breakNaturally();

    /**
     * @return the redstone power reaching the block, 0 to 15
     */
    int getBlockPower();
}
