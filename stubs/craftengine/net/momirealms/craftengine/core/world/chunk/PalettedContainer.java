// Stand-in for CraftEngine's PalettedContainer (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world.chunk;

import org.jetbrains.annotations.NotNull;

/**
 * A cube of values, such as the 4x4x4 biome quarts of a chunk section.
 */
public interface PalettedContainer<T> {

    void set(int x, int y, int z, @NotNull T value);
}
