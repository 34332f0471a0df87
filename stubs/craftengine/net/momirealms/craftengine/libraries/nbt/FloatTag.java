// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

/**
 * A float tag.
 */
public final class FloatTag extends NumericTag {

    static final byte ID = 5;

    public FloatTag(float value) {
        super(ID, value);
    }
}
