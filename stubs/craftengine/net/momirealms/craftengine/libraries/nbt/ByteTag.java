// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import org.jetbrains.annotations.NotNull;

/**
 * A byte tag, used for booleans (1 or 0).
 */
public final class ByteTag extends NumericTag {

    static final byte ID = 1;

    private ByteTag(byte value) {
        super(ID, value);
    }

    public static @NotNull ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public boolean booleanValue() {
        return getAsLong() != 0;
    }
}
