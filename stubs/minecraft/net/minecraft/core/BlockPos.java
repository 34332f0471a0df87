// Stand-in for Minecraft's BlockPos (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

/**
 * A block position; the stand-in only packs positions.
 */
public final class BlockPos {

    /** 26 bits of x at the top, then 26 bits of z, then 12 bits of y. */
    public static long asLong(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
