// Stand-in for DataFixerUpper's Encoder (Minecraft's serialization library), written from MachineEngine's callers; not the real library.
package com.mojang.serialization;

/**
 * Turns values into a data format.
 */
public interface Encoder<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
