// Stand-in for CraftBukkit's inventory (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inventory of a fixed number of slots, kept in an array.
 */
public class CraftInventory implements Inventory {

    private final @Nullable InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;

    public CraftInventory(@Nullable InventoryHolder holder, @NotNull InventoryType type, int size) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public @NotNull InventoryType getType() {
        return type;
    }

    @Override
    public @Nullable ItemStack getItem(int index) {
        return items[index];
    }

    /**
     * The given stack itself is stored, not a copy as in Bukkit, so later changes to it change the
     * slot; getItem and getContents also hand out the stored stacks.
     */
    @Override
    public void setItem(int index, @Nullable ItemStack item) {
        // An empty stack is kept as an empty slot.
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public int first(@NotNull Material material) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot].getType() == material) return slot;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) return slot;
        }
        return -1;
    }

    @Override
    public @NotNull HashMap<Integer, ItemStack> addItem(@NotNull ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int amount = add[i].getAmount();
            // Matching stacks are topped up first, then empty slots take full stacks.
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(add[i]) && there.getAmount() < there.getMaxStackSize()) {
                    int moved = Math.min(amount, there.getMaxStackSize() - there.getAmount());
                    items[slot] = there.asQuantity(there.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                if (items[slot] == null) {
                    int moved = Math.min(amount, add[i].getMaxStackSize());
                    items[slot] = add[i].asQuantity(moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                left.put(i, add[i].asQuantity(amount));
            }
        }
        return left;
    }

    @Override
    public @Nullable ItemStack @NotNull [] getContents() {
        return items.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public @Nullable InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public @Nullable ItemStack @NotNull [] getStorageContents() {
        return getContents();
    }

    /**
     * Entries past the inventory's size are ignored here, whereas Bukkit throws
     * IllegalArgumentException for a longer array.
     */
    @Override
    public void setStorageContents(@Nullable ItemStack @NotNull [] contents) {
        for (int slot = 0; slot < items.length; slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    /**
     * Always 64 in this stub, whereas a Bukkit inventory reports 64 only by default, since
     * setMaxStackSize can change it.
     */
    @Override
    public int getMaxStackSize() {
        return 64;
    }
}
