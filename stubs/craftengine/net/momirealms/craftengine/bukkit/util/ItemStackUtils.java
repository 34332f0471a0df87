// Stand-in for CraftEngine's ItemStackUtils (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.util;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.core.item.Item;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves stacks between their Bukkit, game and CraftEngine forms (in the stand-in world the game holds Bukkit
 * stacks).
 */
public final class ItemStackUtils {

    /**
     * @return the Bukkit stack of a game stack or of a CraftEngine item
     */
    public static @Nullable ItemStack getBukkitStack(@Nullable Object item) {
        return item instanceof Item wrapped ? (ItemStack) wrapped.platformItem() : (ItemStack) item;
    }

    /**
     * @return the game stack of a Bukkit stack
     */
    public static @NotNull Object unwrap(@NotNull ItemStack stack) {
        return stack;
    }

    /**
     * @return the game stack as a CraftEngine item
     */
    public static @NotNull Item wrap(@NotNull Object minecraftItem) {
        return new BukkitItem((ItemStack) minecraftItem);
    }
}
