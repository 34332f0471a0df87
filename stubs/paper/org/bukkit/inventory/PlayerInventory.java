// Stand-in for Bukkit's PlayerInventory (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inventory of a human entity.
 */
public interface PlayerInventory extends Inventory {

    /**
     * @return the stack in the selected hotbar slot
     */
    @NotNull ItemStack getItemInMainHand();

    /**
     * @return the stack in the off hand
     */
    @NotNull ItemStack getItemInOffHand();

    /**
     * @return the stack in the hand or slot
     */
    @NotNull ItemStack getItem(@NotNull EquipmentSlot slot);

    void setItemInMainHand(@Nullable ItemStack item);
}
