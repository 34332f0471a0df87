// Stand-in for Minecraft's Strategy (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

/**
 * How a paletted container numbers its values and when it switches palettes (1.21.5 and later;
 * before, {@link PalettedContainer.Strategy} with the id map given apart).
 */
public final class Strategy<T> {

    private final IdMap<T> ids;
    private final int maxLinearBits;

    private Strategy(IdMap<T> ids, int maxLinearBits) {
        this.ids = ids;
        this.maxLinearBits = maxLinearBits;
    }

    /** Biomes: 64 cells, a list palette up to 3 bits, the ids themselves beyond. */
    public static <T> Strategy<T> createForBiomes(IdMap<T> ids) {
        return new Strategy<>(ids, 3);
    }

    IdMap<T> ids() {
        return ids;
    }

    int maxLinearBits() {
        return maxLinearBits;
    }
}
