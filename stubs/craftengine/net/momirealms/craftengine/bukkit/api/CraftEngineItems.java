// Stand-in for CraftEngine's CraftEngineItems (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api;

import java.util.Map;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.item.BukkitItemManager;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The custom items.
 */
public final class CraftEngineItems {

    public static @Nullable BukkitItemDefinition byId(@NotNull Key id) {
        return BukkitItemManager.instance().byId(id);
    }

    public static @NotNull Map<Key, BukkitItemDefinition> loadedItems() {
        return BukkitItemManager.instance().loadedItems();
    }

    /**
     * @return the custom item id of the stack, or null for a vanilla stack
     */
    public static @Nullable Key getCustomItemId(@NotNull ItemStack stack) {
        return new BukkitItem(stack).customId();
    }
}
