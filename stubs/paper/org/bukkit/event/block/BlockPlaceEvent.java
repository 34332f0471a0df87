// Stand-in for Bukkit's BlockPlaceEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player has placed a block; cancelling it takes the block back.
 */
public class BlockPlaceEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block placed;
    private boolean cancelled;

    public BlockPlaceEvent(@NotNull Block placed) {
        this.placed = placed;
    }

    public @NotNull Block getBlockPlaced() {
        return placed;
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
