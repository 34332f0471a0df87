// Stand-in for Minecraft's ClientboundChunksBiomesPacket (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/**
 * Replaces the biomes of loaded chunks on the client.
 */
public record ClientboundChunksBiomesPacket(List<ChunkBiomeData> chunkBiomeData) implements Packet<Object> {

    /**
     * The biome sections of one chunk, bottom to top, in the wire format.
     */
    public record ChunkBiomeData(ChunkPos pos, byte[] buffer) {
    }
}
