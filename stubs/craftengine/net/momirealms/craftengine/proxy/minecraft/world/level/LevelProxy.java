// Stand-in for CraftEngine's LevelProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.world.level;

import java.util.List;

import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.world.BlockPos;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches the game's worlds (in the stand-in world, Bukkit worlds).
 */
public final class LevelProxy {

    public static final LevelProxy INSTANCE = new LevelProxy();

    private LevelProxy() {
    }

    public @Nullable World getWorld(@NotNull Object level) {
        return level instanceof World world ? world : null;
    }

    /**
     * Tells the comparators next to the block that its signal changed: in the stand-in world a comparator beside
     * the custom block there sets the redstone dust beyond it to the block's signal.
     */
    public void updateNeighbourForOutputSignal(@NotNull Object level, @NotNull Object pos, @NotNull Object block) {
        World world = (World) level;
        BlockPos at = (BlockPos) pos;
        ImmutableBlockState state = BukkitAdaptor.adapt(world).storageWorld().getBlockStateAtIfLoaded(at);
        int signal = 0;
        for (BlockBehavior behavior : state == null ? List.<BlockBehavior>of() : state.owner().value().behaviors()) {
            Object[] args = {state, world, at};
            if (behavior.hasAnalogOutputSignal(state, args)) {
                signal = Math.max(signal, behavior.getAnalogOutputSignal(state, args));
            }
        }
        for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Block dust = world.getBlockAt(at.x() + 2 * side[0], at.y(), at.z() + 2 * side[1]);
            if (world.getBlockAt(at.x() + side[0], at.y(), at.z() + side[1]).getType() == Material.COMPARATOR
                    && dust.getType() == Material.REDSTONE_WIRE) {
                dust.setBlockData(Bukkit.createBlockData("minecraft:redstone_wire[power=" + signal + "]"));
            }
        }
    }
}
