// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * One NBT value. Tags are written in the binary NBT layout: a type id, then the payload.
 */
public interface Tag {

    byte getId();

    /**
     * Writes the payload (without the type id).
     */
    void write(@NotNull DataOutput out) throws IOException;

    /**
     * @return a copy that shares no mutable part with this tag
     */
    @NotNull Tag copy();

    default @NotNull String getAsString() {
        return toString();
    }

    /**
     * Reads the payload of a tag of the given type id.
     */
    static @NotNull Tag read(byte id, @NotNull DataInput in) throws IOException {
        return switch (id) {
            case ByteTag.ID -> ByteTag.valueOf(in.readByte() != 0);
            case LongTag.ID -> LongTag.valueOf(in.readLong());
            case FloatTag.ID -> new FloatTag(in.readFloat());
            case DoubleTag.ID -> new DoubleTag(in.readDouble());
            case ByteArrayTag.ID -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield new ByteArrayTag(bytes);
            }
            case StringTag.ID -> new StringTag(in.readUTF());
            case ListTag.ID -> ListTag.read(in);
            case CompoundTag.ID -> CompoundTag.read(in);
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
