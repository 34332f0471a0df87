// Stand-in for CraftEngine's SectionPos (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

/**
 * The coordinates of a 16x16x16 chunk section.
 */
public record SectionPos(int x, int y, int z) {
}
