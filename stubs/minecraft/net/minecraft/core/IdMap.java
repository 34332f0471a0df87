// Stand-in for Minecraft's IdMap (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

/**
 * Numbers values from 0 to {@code size() - 1}.
 */
public interface IdMap<T> extends Iterable<T> {

    int getId(T value);

    /** The value of an id, or null when no value has it. */
    @Nullable T byId(int id);

    int size();
}
