// Stand-in for Bukkit's Inventory (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container of item stacks.
 */
public interface Inventory {

    /**
     * @return the number of slots
     */
    int getSize();

    @NotNull InventoryType getType();

    /**
     * @return the stack in the slot, or null when it is empty
     */
    @Nullable ItemStack getItem(int index);

    /**
     * Puts a stack in the slot; null empties it.
     */
    void setItem(int index, @Nullable ItemStack item);

    /**
     * @return the first slot holding the material, or -1
     */
    int first(@NotNull Material material);

    /**
     * @return the first empty slot, or -1
     */
    int firstEmpty();

    /**
     * Adds the stacks, topping up matching stacks first, then filling empty slots.
     *
     * @return what did not fit, by the index of the argument it came from
     */
    @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... items);

    /**
     * @return a copy of every slot, null where a slot is empty
     */
    @Nullable ItemStack @NotNull [] getContents();

    /**
     * Empties every slot.
     */
    void clear();

    /**
     * @return what the inventory belongs to, or null
     */
    @Nullable InventoryHolder getHolder();

    /**
     * @return the slots that hold items (all of them for block inventories)
     */
    @Nullable ItemStack @NotNull [] getStorageContents();

    void setStorageContents(@Nullable ItemStack @NotNull [] items);

    /**
     * @return the most items one slot takes
     */
    int getMaxStackSize();
}
