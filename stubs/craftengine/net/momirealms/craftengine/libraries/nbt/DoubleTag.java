// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

/**
 * A double tag.
 */
public final class DoubleTag extends NumericTag {

    static final byte ID = 6;

    public DoubleTag(double value) {
        super(ID, value);
    }

    public double value() {
        return getAsNumber().doubleValue();
    }
}
