// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A text tag.
 */
public record StringTag(@NotNull String value) implements Tag {

    static final byte ID = 8;

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public @NotNull Tag copy() {
        return this;
    }

    @Override
    public @NotNull String getAsString() {
        return value;
    }
}
