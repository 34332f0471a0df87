// Stand-in for Bukkit's Container (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * The state of a block holding an inventory.
 */
public interface Container extends BlockState {

    @NotNull Inventory getInventory();
}
