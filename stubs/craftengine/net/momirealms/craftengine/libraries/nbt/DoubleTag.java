// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A double tag.
 */
public final class DoubleTag extends NumericTag {

    static final byte ID = 6;

    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    public double value() {
        return value;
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
        out.writeDouble(value);
    }
}
