// Stand-in for Minecraft's IntTag (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.nbt;

/**
 * An NBT int.
 */
public record IntTag(int value) implements Tag {

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
