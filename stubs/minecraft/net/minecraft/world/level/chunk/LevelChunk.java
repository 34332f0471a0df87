// Stand-in for Minecraft's LevelChunk (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

/**
 * A loaded chunk; every section starts out in one biome.
 */
public final class LevelChunk extends ChunkAccess {

    public LevelChunk(int sectionCount, Registry<Biome> biomes, Holder<Biome> biome) {
        super(new LevelChunkSection[sectionCount]);
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(biome, Strategy.createForBiomes(biomes.asHolderIdMap())));
        }
    }
}
