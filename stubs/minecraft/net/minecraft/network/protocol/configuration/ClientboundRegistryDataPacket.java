// Stand-in for Minecraft's ClientboundRegistryDataPacket (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.network.protocol.configuration;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization.PackedRegistryEntry;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;

/**
 * Sends the entries of one registry to a joining client; their order gives their ids.
 */
public record ClientboundRegistryDataPacket(ResourceKey<? extends Registry<?>> registry,
                                            List<PackedRegistryEntry> entries) implements Packet<Object> {
}
