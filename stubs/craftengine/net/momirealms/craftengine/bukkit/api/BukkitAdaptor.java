// Stand-in for CraftEngine's BukkitAdaptor (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.world.World;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Turns Bukkit objects into CraftEngine's.
 */
public final class BukkitAdaptor {

    /**
     * @return the stack seen as a CraftEngine item, writing to the same stack
     */
    public static @NotNull BukkitItem adapt(@NotNull ItemStack stack) {
        return new BukkitItem(stack);
    }

    public static @NotNull World adapt(@NotNull org.bukkit.World world) {
        return BukkitCraftEngine.instance().world(world);
    }
}
