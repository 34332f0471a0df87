package fr.syrelia.machineengine.api.world;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * A block position qualified by its world.
 *
 * @param world    world id, for instance {@code minecraft:overworld}
 * @param position position of the block within the world
 */
public record WorldPosition(@NotNull Key world, @NotNull BlockPosition position) {

    /**
     * Factory shortcut.
     *
     * @param world world id
     * @param x     block X coordinate
     * @param y     block Y coordinate
     * @param z     block Z coordinate
     * @return world position
     */
    public static @NotNull WorldPosition of(final @NotNull Key world, final int x, final int y, final int z) {
        // Builds the BlockPosition from the raw coordinates.
        return new WorldPosition(world, new BlockPosition(x, y, z));
    }

    /**
     * Returns the adjacent world position in the given direction.
     *
     * @param direction direction
     * @return neighbor position
     */
    public @NotNull WorldPosition relative(final @NotNull Direction direction) {
        // Only the coordinates move, so the neighbor is always in the same world.
        return new WorldPosition(this.world, this.position.relative(direction));
    }

    @Override
    public @NotNull String toString() {
        // For example "minecraft:overworld 10 64 -3": the key string, then the block coordinates.
        return this.world.asString() + " " + this.position;
    }
}
