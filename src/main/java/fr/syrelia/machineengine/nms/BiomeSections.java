package fr.syrelia.machineengine.nms;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes the per-section biome data of the chunks-biomes packet.
 */
public final class BiomeSections {
    private BiomeSections() {
    }

    /** Writes the section (64 biome ids, y-major) in the client wire format into {@code out}. */
    public static void write(@NotNull ByteArrayOutputStream out, int @NotNull [] ids,
                             int clientSize, boolean lengthPrefix) {
        // Distinct ids in first-seen order; a cell's linear palette index is its id's position in
        // this array.
        int[] palette = Arrays.stream(ids).distinct().toArray();
        if (palette.length == 1) {
            out.write(0); // single-value container, the palette carries the id
            writeVarInt(out, palette[0]);
            if (lengthPrefix) {
                writeVarInt(out, 0); // empty data array
            }
            return;
        }
        // Two distinct ids need 1 bit, 5 to 8 need 3, and 9 or more exceed the linear limit and
        // switch to direct ids.
        int bits = ceilLog2(palette.length);
        boolean linear = bits <= 3;
        if (!linear) { // direct palette, the real id is the index
            bits = ceilLog2(clientSize);
        }
        out.write(bits);
        if (linear) {
            writeVarInt(out, palette.length);
            for (int id : palette) {
                writeVarInt(out, id);
            }
        }
        // Entries never straddle a long: 3 bits gives 21 per long, so 64 cells take 4 longs with
        // the top bit unused.
        int perLong = 64 / bits; // a section is 64 cells
        long[] longs = new long[(64 + perLong - 1) / perLong];
        for (int i = 0; i < 64; i++) {
            long value = ids[i];
            if (linear) {
                for (int p = 0; p < palette.length; p++) {
                    if (palette[p] == ids[i]) {
                        value = p;
                        break;
                    }
                }
            }
            longs[i / perLong] |= value << (i % perLong) * bits;
        }
        if (lengthPrefix) {
            writeVarInt(out, longs.length);
        }
        for (long l : longs) {
            // Each long goes out big-endian, high byte first.
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (l >>> shift) & 0xFF);
            }
        }
    }

    private static int ceilLog2(int value) {
        // Bits needed to index value entries: 5 gives 32 - 29 = 3, 8 gives 3, 9 gives 4.
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Low 7 bits first with 0x80 as the continuation flag; the unsigned shift makes negative
        // values end after five bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
