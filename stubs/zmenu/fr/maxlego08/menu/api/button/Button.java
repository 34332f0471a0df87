// Stand-in for zMenu's Button (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.button;

import fr.maxlego08.menu.api.MenuItemStack;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.utils.Placeholders;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One button of an inventory: the slots it fills and the item it shows there. A button without a
 * {@code type:} is this plain one: shown to everyone, and clicking it does nothing.
 */
public class Button {

    private List<Integer> slots = List.of();
    private @Nullable MenuItemStack itemStack;

    /**
     * Sets the slots and item read from the button's section; called by the inventory loader.
     */
    public void setup(@NotNull List<Integer> slots, @Nullable MenuItemStack itemStack) {
        this.slots = List.copyOf(slots);
        this.itemStack = itemStack;
    }

    public @NotNull List<Integer> getSlots() {
        return slots;
    }

    public @Nullable MenuItemStack getItemStack() {
        return itemStack;
    }

    /**
     * @return whether the button is shown to the player
     */
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        return true;
    }

    /**
     * @return whether a click on the button reaches {@link #onClick}
     */
    public boolean isClickable() {
        return false;
    }

    public boolean isDraggable() {
        return false;
    }

    /**
     * @return the item shown in the button's slots, or null for none
     */
    public @Nullable ItemStack getCustomItemStack(@NotNull Player player, boolean useCache, @NotNull Placeholders placeholders) {
        return itemStack == null ? null : itemStack.build(player);
    }

    /**
     * A click on one of the button's slots.
     */
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
    }

    /**
     * Any click while the inventory is open, on the menu or on the player's own inventory.
     */
    public void onInventoryClick(@NotNull InventoryClickEvent event, @NotNull Player player, @NotNull InventoryEngine inventoryEngine) {
    }
}
