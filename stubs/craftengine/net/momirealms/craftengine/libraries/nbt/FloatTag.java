// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A float tag.
 */
public final class FloatTag extends NumericTag {

    static final byte ID = 5;

    private final float value;

    public FloatTag(float value) {
        this.value = value;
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
        out.writeFloat(value);
    }
}
