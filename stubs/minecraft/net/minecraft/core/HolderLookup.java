// Stand-in for Minecraft's HolderLookup (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

/**
 * Lookups of registry entries.
 */
public interface HolderLookup {

    /** Gives access to every registry; {@link RegistryAccess} is one. */
    interface Provider {
    }
}
