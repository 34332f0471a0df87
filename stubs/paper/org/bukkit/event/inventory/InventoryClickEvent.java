// Stand-in for Bukkit's InventoryClickEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player clicked a slot of an open inventory view.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final @Nullable Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /**
     * @param clickedInventory the inventory the slot belongs to, or null for a click outside the view
     * @param slot             the slot index in that inventory
     */
    public InventoryClickEvent(@Nullable Inventory clickedInventory, int slot, @NotNull ClickType click, @NotNull InventoryAction action) {
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
        this.action = action;
    }

    public @Nullable Inventory getClickedInventory() {
        return clickedInventory;
    }

    public @NotNull ClickType getClick() {
        return click;
    }

    public @NotNull InventoryAction getAction() {
        return action;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    /**
     * @return the stack in the clicked slot, or null
     */
    public @Nullable ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    /**
     * Puts a stack in the clicked slot; null empties it.
     */
    public void setCurrentItem(@Nullable ItemStack item) {
        if (clickedInventory != null) {
            clickedInventory.setItem(slot, item);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
