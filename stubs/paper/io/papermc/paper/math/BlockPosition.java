// Stand-in for Paper's BlockPosition (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.math;

/**
 * The coordinates of a block, with no world.
 */
public record BlockPosition(int blockX, int blockY, int blockZ) {
}
