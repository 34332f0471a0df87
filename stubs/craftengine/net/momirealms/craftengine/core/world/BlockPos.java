// Stand-in for CraftEngine's BlockPos (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

/**
 * The coordinates of a block.
 */
public record BlockPos(int x, int y, int z) {
}
