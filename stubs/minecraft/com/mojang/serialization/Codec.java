// Stand-in for DataFixerUpper's Codec (Minecraft's serialization library), written from MachineEngine's callers; not the real library.
package com.mojang.serialization;

/**
 * An encoder of one type; the stand-in only encodes.
 */
public interface Codec<A> extends Encoder<A> {
}
