// Stand-in for CraftEngine's CraftEngine (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin;

import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.block.BlockManager;

import org.jetbrains.annotations.NotNull;

/**
 * The running CraftEngine.
 */
public interface CraftEngine {

    static @NotNull CraftEngine instance() {
        return BukkitCraftEngine.instance();
    }

    @NotNull BlockManager blockManager();

    @NotNull Platform platform();
}
