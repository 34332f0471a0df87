// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A byte array tag.
 */
public final class ByteArrayTag implements Tag {

    static final byte ID = 7;

    private final byte[] value;

    public ByteArrayTag(byte @NotNull [] value) {
        this.value = value;
    }

    public byte @NotNull [] getAsByteArray() {
        return value;
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Override
    public @NotNull Tag copy() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}
