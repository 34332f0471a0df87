// Stand-in for CraftEngine's Direction (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.util;

/**
 * A side of a block.
 */
public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
