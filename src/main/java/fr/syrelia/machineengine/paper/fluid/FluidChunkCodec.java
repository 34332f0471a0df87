package fr.syrelia.machineengine.paper.fluid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes a chunk's fluid overrides.
 *
 * <p>Keys are interned: each distinct key is written once and every entry refers to it by
 * index. The format carries a version byte so data from a newer build is refused.</p>
 */
public final class FluidChunkCodec {

    /**
     * Written as one byte, so only 0..255 fit; decode refuses anything above this value.
     */
    public static final int VERSION = 1;

    private FluidChunkCodec() {}

    /** A newer format version than this build understands: refuse rather than corrupt. */
    public static final class NewerFormatException extends Exception {

        NewerFormatException(int version) {
            super("fluid data format " + version + " is newer than " + VERSION);
        }
    }

    /** @return the compact encoding of the overrides */
    public static byte @NotNull [] encode(@NotNull Map<Long, Key> blocks) {
        // Insertion order makes indices 0, 1, 2... follow the order keySet later writes the names
        // in.
        Map<Key, Integer> indices = new LinkedHashMap<>();
        for (Key key : blocks.values()) {
            indices.putIfAbsent(key, indices.size());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Layout: version byte, key count, keys as UTF, entry count, then per entry a long
            // position and an int key index (12 bytes).
            out.writeByte(VERSION);
            out.writeInt(indices.size());
            for (Key key : indices.keySet()) {
                // writeUTF fails on text over 65535 encoded bytes, which surfaces as
                // UncheckedIOException.
                out.writeUTF(key.asString());
            }
            out.writeInt(blocks.size());
            for (var entry : blocks.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeInt(indices.get(entry.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @param data the encoded bytes
     * @return packed position → fluid key
     * @throws NewerFormatException if the data was written by a newer build
     * @throws IOException          if the data is malformed
     */
    public static @NotNull Map<Long, Key> decode(byte @NotNull [] data) throws IOException, NewerFormatException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // A newer version gets its own exception so callers can keep the data; any other
            // mismatch is treated as malformed.
            if (version > VERSION) {
                throw new NewerFormatException(version);
            }
            if (version != VERSION) {
                throw new IOException("unknown fluid data format " + version);
            }
            int keyCount = in.readInt();
            // Every UTF string needs at least its 2-byte length prefix, so more keys than bytes is
            // impossible. This bound also caps the list allocation.
            if (keyCount < 0 || keyCount > data.length) {
                throw new IOException("bad key count " + keyCount);
            }
            List<Key> keys = new ArrayList<>(keyCount);
            for (int i = 0; i < keyCount; i++) {
                String text = in.readUTF();
                try {
                    keys.add(Key.key(text));
                } catch (RuntimeException e) {
                    throw new IOException("bad fluid key " + text, e);
                }
            }
            int count = in.readInt();
            // Each entry takes 12 bytes, so 120 bytes of data can hold at most 10 entries; this
            // caps the map allocation.
            if (count < 0 || count > data.length / 12) {
                throw new IOException("bad entry count " + count);
            }
            Map<Long, Key> blocks = new HashMap<>(count * 2);
            for (int i = 0; i < count; i++) {
                long position = in.readLong();
                int index = in.readInt();
                if (index < 0 || index >= keys.size()) {
                    throw new IOException("bad key index " + index);
                }
                // Truncated input ends in EOFException, an IOException. A repeated position keeps
                // the last key read.
                blocks.put(position, keys.get(index));
            }
            return blocks;
        }
    }
}
