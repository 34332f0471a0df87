// Stand-in for Bukkit's BlockFromToEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a fluid flows from a block into its neighbour; cancelling it stops the flow.
 */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final BlockFace face;
    private boolean cancelled;

    public BlockFromToEvent(@NotNull Block block, @NotNull BlockFace face) {
        super(block);
        this.face = face;
    }

    /**
     * @return the direction of the flow
     */
    public @NotNull BlockFace getFace() {
        return face;
    }

    /**
     * @return the block the fluid flows into
     */
    public @NotNull Block getToBlock() {
        return block.getRelative(face);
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
