// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Named tags. Written with its keys sorted, so equal compounds give equal bytes.
 */
public final class CompoundTag implements Tag {

    static final byte ID = 10;

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(@NotNull String key, @NotNull Tag tag) {
        tags.put(key, tag);
    }

    public @Nullable Tag get(@NotNull String key) {
        return tags.get(key);
    }

    public @Nullable Tag remove(@NotNull String key) {
        return tags.remove(key);
    }

    public int size() {
        return tags.size();
    }

    public @NotNull Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public @NotNull CompoundTag deepClone() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public @NotNull Tag copy() {
        return deepClone();
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : new TreeMap<>(tags).entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    static @NotNull CompoundTag read(@NotNull DataInput in) throws IOException {
        CompoundTag compound = new CompoundTag();
        // This stub reads back only the tag types its Tag.read handles: byte, long, float, double,
        // byte array, string, list and compound. Any other type id, such as an int tag, throws
        // IOException, although the binary NBT format also defines short, int, int array and long
        // array tags.
        for (byte id = in.readByte(); id != 0; id = in.readByte()) {
            String key = in.readUTF();
            compound.put(key, Tag.read(id, in));
        }
        return compound;
    }

    public byte @NotNull [] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the compound written by {@link #toBytes()}
     */
    public static @NotNull CompoundTag fromBytes(byte @NotNull [] bytes) throws IOException {
        return read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
