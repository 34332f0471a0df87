// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import org.jetbrains.annotations.NotNull;

/**
 * A long tag.
 */
public final class LongTag extends NumericTag {

    static final byte ID = 4;

    private LongTag(long value) {
        super(ID, value);
    }

    public static @NotNull LongTag valueOf(long value) {
        return new LongTag(value);
    }
}
