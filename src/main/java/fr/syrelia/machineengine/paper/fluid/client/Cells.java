package fr.syrelia.machineengine.paper.fluid.client;

/**
 * Packs block, cell and section positions into longs, and chunk positions into chunk keys.
 *
 * <p>Positions use the same bits as Minecraft's block positions: 26 bits of x, 26 bits of z
 * and 12 bits of y, so a packed cell can be handed to the server as it is.
 */
public final class Cells {

    private Cells() {
    }

    /** For example, {@code pack(1, 2, 3)} is {@code 1 << 38 | 3 << 12 | 2}. */
    public static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int x(long packed) {
        // The arithmetic shift gives negative x back its sign.
        return (int) (packed >> 38);
    }

    public static int y(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int z(long packed) {
        return (int) (packed << 26 >> 38);
    }

    /** The key of a chunk: x in the low 32 bits, z in the high 32 bits. */
    public static long chunk(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
    }

    public static int chunkX(long chunk) {
        return (int) chunk;
    }

    public static int chunkZ(long chunk) {
        return (int) (chunk >> 32);
    }
}
