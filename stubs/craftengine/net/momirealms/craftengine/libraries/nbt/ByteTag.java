// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A byte tag, also used for booleans (1 or 0).
 */
public final class ByteTag extends NumericTag {

    static final byte ID = 1;

    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static @NotNull ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static @NotNull ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public boolean booleanValue() {
        return value != 0;
    }

    @Override
    public @NotNull Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        out.writeByte(value);
    }
}
