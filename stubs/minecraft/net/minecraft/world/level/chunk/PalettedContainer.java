// Stand-in for Minecraft's PalettedContainer (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

import org.bukkit.Bukkit;

/**
 * The 4×4×4 biome cells of a section, readable from the wire format: a bits byte; for 0 bits
 * the single value's id, for up to the strategy's linear bits a list of ids, beyond that the
 * ids themselves at {@code ceil(log2(ids))} bits; then the packed longs, entries never
 * straddling a long. On servers before 1.21.5 the longs come after their count.
 */
public final class PalettedContainer<T> implements PalettedContainerRO<T> {

    private final IdMap<T> ids;
    private final int maxLinearBits;
    private final Object[] values = new Object[64];

    /** Before 1.21.5: the id map and the strategy apart. */
    public PalettedContainer(IdMap<T> ids, T value, Strategy strategy) {
        this(ids, strategy.maxLinearBits, value);
    }

    /** 1.21.5 and later: the strategy holds the id map. */
    public PalettedContainer(T value, net.minecraft.world.level.chunk.Strategy<T> strategy) {
        this(strategy.ids(), strategy.maxLinearBits(), value);
    }

    private PalettedContainer(IdMap<T> ids, int maxLinearBits, T value) {
        this.ids = ids;
        this.maxLinearBits = maxLinearBits;
        Arrays.fill(values, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[(y << 2 | z) << 2 | x];
    }

    /**
     * Replaces every cell with the section read from the buffer.
     *
     * @throws RuntimeException when the data is not a section of known ids
     */
    public void read(FriendlyByteBuf buf) {
        int bits = buf.readByte();
        int[] palette = null;
        if (bits == 0) {
            palette = new int[]{buf.readVarInt()};
        } else if (bits <= maxLinearBits) {
            palette = new int[buf.readVarInt()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = buf.readVarInt();
            }
        } else {
            // The ids themselves, at the width the id map needs whatever the byte said.
            bits = 32 - Integer.numberOfLeadingZeros(ids.size() - 1);
        }
        int perLong = bits == 0 ? 64 : 64 / bits;
        long[] data = new long[bits == 0 ? 0 : (64 + perLong - 1) / perLong];
        if (lengthPrefix() && buf.readVarInt() != data.length) {
            throw new IllegalStateException("Invalid length given for storage");
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = buf.readLong();
        }
        for (int i = 0; i < 64; i++) {
            int raw = bits == 0 ? 0 : (int) (data[i / perLong] >>> (i % perLong) * bits & (1L << bits) - 1);
            T value = ids.byId(palette != null ? palette[raw] : raw);
            if (value == null) {
                throw new IllegalStateException("Unknown id in section: " + raw);
            }
            values[i] = value;
        }
    }

    /** Whether the running server's version is before 1.21.5, whose longs come after their count. */
    private static boolean lengthPrefix() {
        int[] version = new int[3];
        String[] parts = Bukkit.getMinecraftVersion().split("\\.");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*", "");
            version[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return Arrays.compare(version, new int[]{1, 21, 5}) < 0;
    }

    /**
     * The biome strategy as it was before 1.21.5.
     */
    public static final class Strategy {

        /** Biomes: a list palette up to 3 bits, the ids themselves beyond. */
        public static final Strategy SECTION_BIOMES = new Strategy(3);

        private final int maxLinearBits;

        private Strategy(int maxLinearBits) {
            this.maxLinearBits = maxLinearBits;
        }
    }
}
