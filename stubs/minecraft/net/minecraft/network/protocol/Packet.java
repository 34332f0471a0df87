// Stand-in for Minecraft's Packet (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.network.protocol;

/**
 * A packet; {@code T} is the side that handles it.
 */
public interface Packet<T> {
}
