// Stand-in for Minecraft's LevelChunkSection (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * A 16-block-high slice of a chunk; the stand-in keeps its biomes only.
 */
public final class LevelChunkSection {

    private final PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainerRO<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
