/*
 * Serializes a DataValue tree to bytes and back. write deflates a stream holding a version byte
 * and then the root map. Each value is written as a one-byte kind tag followed by its payload:
 * counts as four-byte ints, strings in modified UTF-8, and numbers and booleans in
 * DataOutputStream's fixed widths. read inflates the same layout and rebuilds the tree
 * recursively. It rejects an unknown version, a non-map root, unknown tags, counts outside 0 to
 * 16777216, and nesting beyond MAX_DEPTH. The private write and read must stay symmetric.
 */
package fr.syrelia.machineengine.api.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A deflate-compressed binary encoding of a {@link DataValue} tree. Booleans
 * are written as booleans and raw bytes as raw bytes.
 */
public final class DataBinary {
    /**
     * Stored as the first byte inside the compressed stream. read refuses any other value, so
     * changing it makes earlier data unreadable.
     */
    private static final int VERSION = 1;
    /**
     * The root is read at depth 0 and each child one level deeper, so values down to depth 64 are
     * read; this keeps recursion bounded on corrupt input.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * These tags are persisted, so renumbering them breaks existing data.
     */
    private static final byte MAP = 0, LIST = 1, STRING = 2, LONG = 3, DOUBLE = 4, BOOL = 5, BYTES = 6;

    private DataBinary() {}

    /** Encodes a map into its compressed binary form. */
    public static byte @NotNull [] write(@NotNull DataMap map) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeByte(VERSION);
            write(out, map);
        } catch (IOException e) {
            // A byte array cannot fail
            throw new UncheckedIOException(e);
        }
        // Taken only after the try block closes the streams, because closing finishes the deflater
        // and writes its last bytes.
        return bytes.toByteArray();
    }

    /** Decodes the compressed binary form back into a map. */
    public static @NotNull DataMap read(byte @NotNull [] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            int version = in.readUnsignedByte();
            if (version != VERSION) {
                throw new IOException("Unsupported data version " + version);
            }
            if (!(read(in, 0) instanceof DataMap map)) {
                throw new IOException("Root is not a map");
            }
            return map;
        }
    }

    /**
     * This switch has no default branch, so it compiles only while its cases cover every DataValue
     * kind. A new kind needs a case here and in read.
     */
    private static void write(DataOutputStream out, DataValue value) throws IOException {
        switch (value) {
            case DataMap map -> {
                out.writeByte(MAP);
                out.writeInt(map.size());
                for (var entry : map.entries().entrySet()) {
                    // A string whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw,
                    // and the public write rethrows that unchecked.
                    out.writeUTF(entry.getKey());
                    write(out, entry.getValue());
                }
            }
            case DataValue.DataList list -> {
                out.writeByte(LIST);
                out.writeInt(list.values().size());
                for (DataValue element : list.values()) {
                    write(out, element);
                }
            }
            case DataValue.DataString string -> {
                out.writeByte(STRING);
                out.writeUTF(string.value());
            }
            case DataValue.DataLong number -> {
                out.writeByte(LONG);
                out.writeLong(number.value());
            }
            case DataValue.DataDouble number -> {
                out.writeByte(DOUBLE);
                out.writeDouble(number.value());
            }
            case DataValue.DataBool bool -> {
                out.writeByte(BOOL);
                out.writeBoolean(bool.value());
            }
            case DataValue.DataBytes raw -> {
                byte[] content = raw.value();
                out.writeByte(BYTES);
                out.writeInt(content.length);
                out.write(content);
            }
        }
    }

    private static DataValue read(DataInputStream in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Data nested too deeply");
        }
        byte kind = in.readByte();
        return switch (kind) {
            case MAP -> {
                int size = size(in);
                Map<String, DataValue> entries = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    entries.put(key, read(in, depth + 1));
                }
                yield DataMap.of(entries);
            }
            case LIST -> {
                int size = size(in);
                // Capacity is capped at 1024 so a large corrupt count does not preallocate; the
                // list grows only as elements are actually read.
                List<DataValue> values = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++) {
                    values.add(read(in, depth + 1));
                }
                yield DataValue.list(values);
            }
            case STRING -> DataValue.of(in.readUTF());
            case LONG -> DataValue.of(in.readLong());
            case DOUBLE -> DataValue.of(in.readDouble());
            case BOOL -> DataValue.of(in.readBoolean());
            case BYTES -> new DataValue.DataBytes(in.readNBytes(size(in)));
            default -> throw new IOException("Unknown value kind " + kind);
        };
    }

    /** A collection size, guarded against corrupt streams. */
    private static int size(DataInputStream in) throws IOException {
        int size = in.readInt();
        // 16777216 is 2 to the 24th. A negative or larger count stops the read before the count is
        // used.
        if (size < 0 || size > 16_777_216) {
            throw new IOException("Invalid size " + size);
        }
        return size;
    }
}
