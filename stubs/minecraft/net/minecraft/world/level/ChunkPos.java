// Stand-in for Minecraft's ChunkPos (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level;

/**
 * The position of a chunk.
 */
public record ChunkPos(int x, int z) {
}
