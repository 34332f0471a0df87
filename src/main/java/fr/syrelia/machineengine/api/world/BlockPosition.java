package fr.syrelia.machineengine.api.world;

import org.jetbrains.annotations.NotNull;

/**
 * Coordinates of a block within a world, platform independent.
 *
 * @param x block X coordinate
 * @param y block Y coordinate
 * @param z block Z coordinate
 */
public record BlockPosition(int x, int y, int z) {

    /**
     * Returns the adjacent position in the given direction.
     *
     * @param direction direction
     * @return neighbor position
     */
    public @NotNull BlockPosition relative(final @NotNull Direction direction) {
        // Plain int addition with no range check, so coordinates wrap at the int limits.
        return new BlockPosition(this.x + direction.dx(), this.y + direction.dy(), this.z + direction.dz());
    }

    /**
     * X coordinate of the chunk containing this block.
     *
     * @return chunk X coordinate
     */
    public int chunkX() {
        // The arithmetic shift floors toward negative infinity for 16-block chunks. For example,
        // 15 gives 0, 16 gives 1 and -1 gives -1, whereas division would put -1 in chunk 0.
        return this.x >> 4;
    }

    /**
     * Z coordinate of the chunk containing this block.
     *
     * @return chunk Z coordinate
     */
    public int chunkZ() {
        return this.z >> 4;
    }

    @Override
    public @NotNull String toString() {
        // Space-separated, for example "10 64 -3".
        return this.x + " " + this.y + " " + this.z;
    }
}
