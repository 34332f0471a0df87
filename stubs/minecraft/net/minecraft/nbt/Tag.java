// Stand-in for Minecraft's Tag (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.nbt;

/**
 * An NBT value.
 */
public interface Tag {

    /** A copy that shares nothing that can change with this tag. */
    Tag copy();
}
