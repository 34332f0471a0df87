// Stand-in for Bukkit's InventoryCloseEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.NotNull;

/**
 * A player's open inventory view closed: closed by them or a plugin, replaced by another, or left on quitting.
 */
public class InventoryCloseEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView view;

    public InventoryCloseEvent(@NotNull InventoryView view) {
        this.view = view;
    }

    /**
     * @return the top inventory of the view that closed
     */
    public @NotNull Inventory getInventory() {
        return view.getTopInventory();
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
