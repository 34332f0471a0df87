// Stand-in for CraftEngine's LevelChunkWithLightListener (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.plugin.network.listener.game;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.world.SectionPos;
import net.momirealms.craftengine.core.world.chunk.PalettedContainer;

import org.jetbrains.annotations.NotNull;

/**
 * Rewrites the chunks sent to clients: the stand-in server hands it the biomes of each section it sends.
 */
public final class LevelChunkWithLightListener {

    private static final List<BiomeRemapper> REMAPPERS = new CopyOnWriteArrayList<>();

    /**
     * Changes the biomes of the sections sent to a player.
     */
    public interface BiomeRemapper {

        /**
         * @return whether the biomes were changed
         */
        boolean remap(Player player, SectionPos pos, PalettedContainer<Integer> biomes);
    }

    public static void addBiomeRemapper(@NotNull BiomeRemapper remapper) {
        REMAPPERS.add(remapper);
    }

    /**
     * Runs a section sent to the player through the remappers.
     *
     * @param biomes the section's 64 biome ids, {@code y << 4 | z << 2 | x}; written in place
     */
    public static void remap(@NotNull Player player, @NotNull SectionPos pos, int @NotNull [] biomes) {
        PalettedContainer<Integer> container = (x, y, z, biome) -> biomes[y << 4 | z << 2 | x] = biome;
        REMAPPERS.forEach(remapper -> remapper.remap(player, pos, container));
    }
}
