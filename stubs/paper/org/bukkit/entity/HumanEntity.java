// Stand-in for Bukkit's HumanEntity (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.entity;

import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A human entity, with its own inventory.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    @NotNull PlayerInventory getInventory();

    /**
     * @return the view open now: a menu or container above the player's inventory, or their own inventory alone
     */
    @NotNull InventoryView getOpenInventory();

    /**
     * Opens the inventory above the player's own, closing the view open before (firing its {@link InventoryCloseEvent}).
     *
     * @return the view opened
     */
    @Nullable InventoryView openInventory(@NotNull Inventory inventory);

    /**
     * Closes the open view, firing its {@link InventoryCloseEvent}; the player is back to their own inventory.
     */
    void closeInventory();

    /**
     * @return the stack on the cursor, AIR when there is none
     */
    @NotNull ItemStack getItemOnCursor();

    /**
     * Puts a stack on the cursor; null empties it.
     */
    void setItemOnCursor(@Nullable ItemStack item);
}
