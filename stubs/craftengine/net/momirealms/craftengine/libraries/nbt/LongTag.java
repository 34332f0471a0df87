// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A long tag.
 */
public final class LongTag extends NumericTag {

    static final byte ID = 4;

    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static @NotNull LongTag valueOf(long value) {
        return new LongTag(value);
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
        out.writeLong(value);
    }
}
