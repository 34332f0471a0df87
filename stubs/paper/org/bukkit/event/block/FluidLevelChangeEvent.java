// Stand-in for Bukkit's FluidLevelChangeEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a fluid block changes its level, or dries out; cancelling it keeps the block as it was.
 */
public class FluidLevelChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final BlockData newData;
    private boolean cancelled;

    public FluidLevelChangeEvent(@NotNull Block block, @NotNull BlockData newData) {
        super(block);
        this.newData = newData;
    }

    /**
     * @return the state the block changes to
     */
    public @NotNull BlockData getNewData() {
        return newData;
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
