// Stand-in for Bukkit's InventoryView (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

/**
 * What a player has open: an inventory above their own.
 */
public record InventoryView(@NotNull Inventory getTopInventory) {
}
