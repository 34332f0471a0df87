// Stand-in for CraftEngine's PalettedContainer (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world.chunk;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A cube of values, such as the 4x4x4 biome quarts of a chunk section.
 */
public final class PalettedContainer<T> {

    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, @NotNull T fill) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, fill);
    }

    @SuppressWarnings("unchecked")
    public @NotNull T get(int x, int y, int z) {
        return (T) values[(y * size + z) * size + x];
    }

    public void set(int x, int y, int z, @NotNull T value) {
        values[(y * size + z) * size + x] = value;
    }
}
