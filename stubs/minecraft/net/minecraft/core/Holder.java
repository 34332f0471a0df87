// Stand-in for Minecraft's Holder (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

/**
 * Holds a registry entry.
 */
public interface Holder<T> {

    T value();

    /** A holder of a value outside any registry, or of one registry entry. */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
