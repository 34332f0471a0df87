/*
 * Rewrites the biome quarts of a chunk section as it goes to a player, so fluid cells show their
 * key biomes. remap returns false without touching the container when stopped, when the base is
 * negative, when the player is not a Bukkit player, or when FluidCells has not marked the section.
 * Otherwise it asks FluidCells.key for all 64 quarts and writes each nonzero entry. The result
 * tells whether any quart changed.
 */
package fr.syrelia.machineengine.paper.fluid.client;

import java.util.function.IntSupplier;

import net.momirealms.craftengine.bukkit.plugin.network.listener.game.LevelChunkWithLightListener;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.world.SectionPos;
import net.momirealms.craftengine.core.world.chunk.PalettedContainer;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;

/**
 * Replaces the biome quarts of marked chunk sections, writing every one of the
 * section's 4x4x4 quarts that has a fluid key.
 */
public final class FluidBiomeRemapper implements LevelChunkWithLightListener.BiomeRemapper {

    private final FluidCells cells;
    private final IntSupplier base;
    /**
     * volatile, so a stop call on one thread is seen by remap running on another.
     */
    private volatile boolean active = true;

    public FluidBiomeRemapper(@NotNull FluidCells cells, @NotNull IntSupplier base) {
        this.cells = cells;
        this.base = base;
    }

    public void stop() {
        this.active = false;
    }

    @Override
    public boolean remap(Player player, SectionPos pos, PalettedContainer<Integer> biomes) {
        if (!this.active) {
            return false;
        }
        // Read once, so all 64 writes in this call use the same base.
        int base = this.base.getAsInt();
        if (base < 0 || !(player.platformPlayer() instanceof org.bukkit.entity.Player bukkitPlayer)) {
            return false;
        }
        World world = bukkitPlayer.getWorld();
        if (!this.cells.hasSection(world.getUID(), pos.x(), pos.y(), pos.z())) {
            return false;
        }
        boolean changed = false;
        for (int cx = 0; cx < 4; cx++) {
            for (int cy = 0; cy < 4; cy++) {
                for (int cz = 0; cz < 4; cz++) {
                    // The section coordinate times 4 plus the offset gives the quart cell, e.g.
                    // section x=-1 and cx=2 give -2.
                    int entry = this.cells.key(world.getUID(), Cells.pack(
                            (pos.x() << 2) + cx, (pos.y() << 2) + cy, (pos.z() << 2) + cz));
                    if (entry != 0) {
                        // Entries are 1-based and 0 means none, so entry 1 lands on base itself,
                        // e.g. base 40 and entry 3 give 42.
                        biomes.set(cx, cy, cz, base + entry - 1);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
