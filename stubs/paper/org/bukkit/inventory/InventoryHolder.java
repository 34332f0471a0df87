// Stand-in for Bukkit's InventoryHolder (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

/**
 * Something that owns an inventory, such as an open menu.
 */
public interface InventoryHolder {

    @NotNull Inventory getInventory();
}
