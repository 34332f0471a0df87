// Stand-in for Minecraft's ClientboundChunksBiomesPacket (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Replaces the biomes of loaded chunks on the client.
 */
public record ClientboundChunksBiomesPacket(List<ChunkBiomeData> chunkBiomeData) implements Packet<Object> {

    /**
     * The biome ids a client of the stand-in knows: 0 to 255, each standing for itself.
     */
    private static final IdMap<Integer> CLIENT_IDS = new IdMap<>() {
        @Override
        public int getId(Integer value) {
            return value;
        }

        @Override
        public Integer byId(int id) {
            return id >= 0 && id < size() ? id : null;
        }

        @Override
        public int size() {
            return 256;
        }

        @Override
        public Iterator<Integer> iterator() {
            return IntStream.range(0, size()).boxed().iterator();
        }
    };

    /**
     * The biome sections of one chunk, bottom to top, in the wire format.
     */
    public record ChunkBiomeData(ChunkPos pos, byte[] buffer) {
    }

    /**
     * Printed as {@code biomes of chunk <x> <z>: [<biome ids>]}: the distinct ids of its sections, read back as the
     * client reads them.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ChunkBiomeData chunk : chunkBiomeData) {
            List<PalettedContainer<Integer>> sections = new ArrayList<>();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(chunk.buffer()));
            while (buf.readableBytes() > 0) {
                PalettedContainer<Integer> section =
                        new PalettedContainer<>(CLIENT_IDS, 0, PalettedContainer.Strategy.SECTION_BIOMES);
                section.read(buf);
                sections.add(section);
            }
            text.append(text.isEmpty() ? "" : "; ").append("biomes of chunk ").append(chunk.pos().x()).append(' ')
                    .append(chunk.pos().z()).append(": ").append(ids(sections));
        }
        return text.toString();
    }

    /**
     * @return the distinct biome ids of the sections' cells, as printed ({@code [0, 5]}); the stand-in server prints
     *         the chunks it sends with it too
     */
    public static Set<Integer> ids(List<? extends PalettedContainerRO<Integer>> sections) {
        Set<Integer> ids = new TreeSet<>();
        for (PalettedContainerRO<Integer> section : sections) {
            for (int i = 0; i < 64; i++) {
                ids.add(section.get(i & 3, i >> 4, (i >> 2) & 3));
            }
        }
        return ids;
    }
}
