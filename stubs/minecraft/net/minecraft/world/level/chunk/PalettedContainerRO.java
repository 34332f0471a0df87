// Stand-in for Minecraft's PalettedContainerRO (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

/**
 * Read access to the values of a section's cells.
 */
public interface PalettedContainerRO<T> {

    /** The value of the cell at {@code x, y, z}, each 0 to 3 for biomes. */
    T get(int x, int y, int z);
}
