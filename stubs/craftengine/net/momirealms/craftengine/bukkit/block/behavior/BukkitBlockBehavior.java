// Stand-in for CraftEngine's BukkitBlockBehavior (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.block.behavior;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.behavior.BlockBehavior;

import org.jetbrains.annotations.NotNull;

/**
 * A behavior of one custom block on a Bukkit server.
 */
public abstract class BukkitBlockBehavior extends BlockBehavior {

    private final BlockDefinition block;

    protected BukkitBlockBehavior(@NotNull BlockDefinition block) {
        this.block = block;
    }

    public @NotNull BlockDefinition block() {
        return block;
    }
}
