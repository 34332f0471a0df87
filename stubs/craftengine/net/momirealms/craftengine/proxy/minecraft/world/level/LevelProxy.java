// Stand-in for CraftEngine's LevelProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.world.level;

import org.bukkit.World;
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
     * Tells the comparators next to the block that its signal changed. The stand-in world has no comparator
     * logic, so there is nothing to tell.
     */
    public void updateNeighbourForOutputSignal(@NotNull Object level, @NotNull Object pos, @NotNull Object block) {
    }
}
