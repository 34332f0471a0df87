// Stand-in for CraftEngine's CraftEngineBlocks (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api;

import java.util.Map;

import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Places, finds and removes custom blocks. The stand-in world plays no sounds or effects.
 */
public final class CraftEngineBlocks {

    public static @NotNull Map<Key, BlockDefinition> loadedBlocks() {
        return BukkitCraftEngine.instance().blockManager().loadedBlocks();
    }

    public static @Nullable BlockDefinition byId(@NotNull Key id) {
        return BukkitCraftEngine.instance().blockManager().byId(id);
    }

    /**
     * Places the state over whatever stands there, updating the neighbours.
     */
    public static boolean place(@NotNull Location location, @NotNull ImmutableBlockState state, boolean playSound) {
        BukkitCraftEngine.instance().world(location.getWorld())
                .place(new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ()), state, null, true);
        return true;
    }

    /**
     * Places the default state of the block.
     *
     * @return false when no block has the id
     */
    public static boolean place(@NotNull Location location, @NotNull Key id, boolean playSound) {
        BlockDefinition block = byId(id);
        return block != null && place(location, block.defaultState(), playSound);
    }

    /**
     * Removes the custom block without drops, updating the neighbours.
     *
     * @return false when the block is not a custom one
     */
    public static boolean remove(@NotNull Block block) {
        return remove(block, null, true, false, false);
    }

    /**
     * @param applyPhysics whether to update the neighbours
     * @return false when the block is not a custom one
     */
    public static boolean remove(@NotNull Block block, @Nullable Player player, boolean applyPhysics, boolean dropLoot,
            boolean playEffects) {
        return BukkitCraftEngine.instance().world(block.getWorld())
                .remove(new BlockPos(block.getX(), block.getY(), block.getZ()), applyPhysics, dropLoot);
    }

    public static @Nullable ImmutableBlockState getCustomBlockState(@NotNull Block block) {
        return BukkitCraftEngine.instance().world(block.getWorld())
                .getBlockStateAtIfLoaded(new BlockPos(block.getX(), block.getY(), block.getZ()));
    }

    public static boolean isCustomBlock(@NotNull Block block) {
        return getCustomBlockState(block) != null;
    }
}
