// Stand-in for Minecraft's RegistrySynchronization (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * How registries are sent to clients.
 */
public final class RegistrySynchronization {

    /**
     * One registry entry as sent: its id and, unless the client knows it already, its data.
     */
    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
