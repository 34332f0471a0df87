// Stand-in for Bukkit's Waterlogged (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block.data;

/**
 * A block state that can hold water.
 */
public interface Waterlogged extends BlockData {

    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
