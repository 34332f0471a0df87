/*
 * Maps a block position to the quart cell whose biome it shows. It shifts each coordinate by 2,
 * splits it into a 4-block cell index and a fraction, and scores the eight surrounding corner
 * cells. Each score is a squared distance pushed off by a jitter that is mixed from the seed and
 * the corner through next and scaled by fiddle. The lowest score wins. Callers pass zoomSeed's
 * result as cell's seed.
 */
package fr.syrelia.machineengine.paper.fluid.client;

import com.google.common.hash.Hashing;

/**
 * Resolves which biome cell a block reads through the biome zoom.
 */
public final class BiomeZoom {

    private BiomeZoom() {
    }

    /** The seed the cell hashing keys off, for a given world seed. */
    public static long zoomSeed(long worldSeed) {
        return Hashing.sha256().hashLong(worldSeed).asLong();
    }

    /**
     * The packed cell a block resolves to after the zoom picks the nearest of
     * the eight jittered corners around it.
     */
    public static long cell(long seed, int blockX, int blockY, int blockZ) {
        // Example: block 5 gives x=3, qx=0, fx=0.75. Block 0 gives x=-2, qx=-1 (the arithmetic
        // shift floors), x&3=2, fx=0.5.
        int x = blockX - 2;
        int y = blockY - 2;
        int z = blockZ - 2;
        int qx = x >> 2;
        int qy = y >> 2;
        int qz = z >> 2;
        double fx = (x & 3) / 4.0D;
        double fy = (y & 3) / 4.0D;
        double fz = (z & 3) / 4.0D;
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;

        // Bits 4, 2 and 1 of i pick the low or high corner on x, y and z. The strict comparison
        // keeps the lowest index on ties.
        for (int i = 0; i < 8; i++) {
            boolean lx = (i & 4) == 0;
            boolean ly = (i & 2) == 0;
            boolean lz = (i & 1) == 0;
            double distance = fiddledDistance(seed,
                    lx ? qx : qx + 1, ly ? qy : qy + 1, lz ? qz : qz + 1,
                    lx ? fx : fx - 1.0D, ly ? fy : fy - 1.0D, lz ? fz : fz - 1.0D);
            if (bestDistance > distance) {
                best = i;
                bestDistance = distance;
            }
        }

        return Cells.pack(
                (best & 4) == 0 ? qx : qx + 1,
                (best & 2) == 0 ? qy : qy + 1,
                (best & 1) == 0 ? qz : qz + 1);
    }

    private static double fiddledDistance(long seed, int x, int y, int z, double dx, double dy, double dz) {
        // The corner coordinates are mixed in twice in x, y, z order, and the seed is mixed in
        // again between the three jitters.
        long s = next(seed, x);
        s = next(s, y);
        s = next(s, z);
        s = next(s, x);
        s = next(s, y);
        s = next(s, z);
        double jx = fiddle(s);
        s = next(s, seed);
        double jy = fiddle(s);
        s = next(s, seed);
        double jz = fiddle(s);
        return square(dz + jz) + square(dy + jy) + square(dx + jx);
    }

    private static double fiddle(long s) {
        // floorMod keeps negative shifted values in 0..1023, so d is in [0, 1) and the jitter is
        // in [-0.45, 0.45).
        double d = Math.floorMod(s >> 24, 1024) / 1024.0D;
        return (d - 0.5D) * 0.9D;
    }

    private static long next(long value, long add) {
        value *= value * 6364136223846793005L + 1442695040888963407L;
        return value + add;
    }

    private static double square(double d) {
        return d * d;
    }
}
