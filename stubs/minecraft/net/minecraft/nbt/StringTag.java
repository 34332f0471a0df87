// Stand-in for Minecraft's StringTag (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.nbt;

/**
 * An NBT string.
 */
public record StringTag(String value) implements Tag {

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
