package fr.syrelia.machineengine.api.platform;

import fr.syrelia.machineengine.api.resource.fluid.Viscosity;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongToIntFunction;

import net.kyori.adventure.key.Key;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal API: callers outside this project should not depend on the interface.
 */
@ApiStatus.Internal
public interface WorldFluidNms {

    /**
     * voidBiomeId is optional and may be null. Each KeyBiome carries its colors as 0xRRGGBB, and
     * status receives text as install runs.
     */
    void install(@NotNull Key worldId, @NotNull List<KeyBiome> biomes, @Nullable Integer voidBiomeId,
                 @NotNull IntConsumer tintAssigner, @NotNull Consumer<String> status);

    void uninstall();

    /**
     * Sends chunk-section biome data to the given players.
     *
     * <p>Returns whether delivery was attempted.</p>
     */
    boolean sendBiomes(
        @NotNull Collection<? extends Player> players,
        @NotNull World world,
        int chunkX,
        int chunkZ,
        @NotNull LongToIntFunction biomesBySection,
        int yshift
    );

    /**
     * Checks that one fluid biome reaches the biome writer intact and
     * returns a status text.
     */
    @NotNull
    String checkBiomeWriter(int biomeId);

    /**
     * Sets the viscosity applied to a player; {@code null} clears it.
     */
    void viscosity(@NotNull Player player, @Nullable Viscosity viscosity);

    /**
     * A fluid biome entry.
     *
     * @param id         the biome registry key (fluid id)
     * @param waterColor water tint {@code 0xRRGGBB}
     * @param fogColor   fog color {@code 0xRRGGBB}
     */
    record KeyBiome(@NotNull Key id, int waterColor, int fogColor) {
    }

}
