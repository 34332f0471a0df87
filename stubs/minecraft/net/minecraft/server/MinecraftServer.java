// Stand-in for Minecraft's MinecraftServer (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/**
 * The server; the stand-in holds the registries, with a few vanilla biomes.
 */
public final class MinecraftServer {

    private static final MinecraftServer SERVER = new MinecraftServer();

    private final RegistryAccess registries;

    private MinecraftServer() {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        // Sky, fog, water and water fog colors of vanilla's biomes.
        biomes.register(Identifier.parse("plains"), new Biome(0x78A7FF, 0xC0D8FF, 0x3F76E4, 0x050533));
        biomes.register(Identifier.parse("ocean"), new Biome(0x7BA4FF, 0xC0D8FF, 0x3F76E4, 0x050533));
        biomes.register(Identifier.parse("river"), new Biome(0x7BA4FF, 0xC0D8FF, 0x3F76E4, 0x050533));
        biomes.register(Identifier.parse("swamp"), new Biome(0x78A7FF, 0xC0D8FF, 0x617B64, 0x232317));
        biomes.register(Identifier.parse("warm_ocean"), new Biome(0x7BA4FF, 0xC0D8FF, 0x43D5EE, 0x041F33));
        this.registries = new RegistryAccess(List.of(biomes));
    }

    public static MinecraftServer getServer() {
        return SERVER;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}
