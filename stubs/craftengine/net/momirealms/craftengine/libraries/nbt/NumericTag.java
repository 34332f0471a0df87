// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A number tag: its type id and its value, written as the value's type.
 */
public abstract class NumericTag implements Tag {

    private final byte id;
    private final Number value;

    NumericTag(byte id, @NotNull Number value) {
        this.id = id;
        this.value = value;
    }

    public @NotNull Number getAsNumber() {
        return value;
    }

    public long getAsLong() {
        return value.longValue();
    }

    public float getAsFloat() {
        return value.floatValue();
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        switch (value) {
            case Byte number -> out.writeByte(number);
            case Long number -> out.writeLong(number);
            case Float number -> out.writeFloat(number);
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public @NotNull Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
