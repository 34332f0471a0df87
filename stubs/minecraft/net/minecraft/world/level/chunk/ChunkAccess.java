// Stand-in for Minecraft's ChunkAccess (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

/**
 * A chunk, loaded or being generated.
 */
public abstract class ChunkAccess {

    /** Bottom to top. */
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(LevelChunkSection[] sections) {
        this.sections = sections;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
