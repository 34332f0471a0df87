// Stand-in for Bukkit's BlockDispenseEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a dispenser is about to dispense an item; cancelling it keeps the item in.
 */
public class BlockDispenseEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack item;
    private boolean cancelled;

    public BlockDispenseEvent(@NotNull Block block, @NotNull ItemStack item) {
        super(block);
        this.item = item;
    }

    /**
     * @return the item dispensed
     */
    public @NotNull ItemStack getItem() {
        return item;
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
