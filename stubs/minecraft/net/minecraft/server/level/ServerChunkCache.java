// Stand-in for Minecraft's ServerChunkCache (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * The chunks of a level; a chunk is there while the world has it loaded.
 */
public final class ServerChunkCache {

    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, without loading it. */
    public @Nullable LevelChunk getChunkNow(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        if (!level.getWorld().isChunkLoaded(x, z)) {
            chunks.remove(pos);
            return null;
        }
        return chunks.computeIfAbsent(pos, ignored -> {
            Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
            int sections = (level.getWorld().getMaxHeight() - level.getWorld().getMinHeight()) >> 4;
            return new LevelChunk(sections, biomes, biomes.wrapAsHolder(biomes.getValue(Identifier.parse("plains"))));
        });
    }
}
