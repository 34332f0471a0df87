// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player's 36 slots, the first 9 the hotbar, one of which is held.
 */
public final class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {

    private int heldSlot;

    public CraftInventoryPlayer(@NotNull HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 36);
    }

    /**
     * @throws IllegalArgumentException when the slot is not 0 to 8
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    @Override
    public @NotNull ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    /**
     * @return air: nothing in the stand-in puts items in the off hand
     */
    @Override
    public @NotNull ItemStack getItemInOffHand() {
        return new ItemStack(Material.AIR);
    }

    @Override
    public @NotNull ItemStack getItem(@NotNull EquipmentSlot slot) {
        return getItemInMainHand();
    }

    @Override
    public void setItemInMainHand(@Nullable ItemStack item) {
        setItem(heldSlot, item);
    }
}
