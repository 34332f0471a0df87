// Stand-in for DataFixerUpper's DynamicOps (Minecraft's serialization library), written from MachineEngine's callers; not the real library.
package com.mojang.serialization;

import java.util.Map;

/**
 * Builds values of one data format, such as NBT tags.
 *
 * @param <T> the type of the format's values
 */
public interface DynamicOps<T> {

    T createInt(int value);

    /** A map of named values, in the given order. */
    T createMap(Map<String, T> entries);
}
