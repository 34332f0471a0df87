// Stand-in for Minecraft's Registries (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The keys of the registries.
 */
public final class Registries {

    public static final ResourceKey<Registry<Biome>> BIOME =
            ResourceKey.createRegistryKey(Identifier.parse("worldgen/biome"));
}
