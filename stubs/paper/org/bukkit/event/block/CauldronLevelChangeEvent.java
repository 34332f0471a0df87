// Stand-in for Bukkit's CauldronLevelChangeEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when a cauldron's content changes; cancelling it keeps the cauldron as it was.
 */
public class CauldronLevelChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final @Nullable Entity entity;
    private final ChangeReason reason;
    private final BlockState newState;
    private boolean cancelled;

    public CauldronLevelChangeEvent(@NotNull Block block, @Nullable Entity entity, @NotNull ChangeReason reason,
            @NotNull BlockState newState) {
        super(block);
        this.entity = entity;
        this.reason = reason;
        this.newState = newState;
    }

    /**
     * @return the entity that changed the cauldron, or null
     */
    public @Nullable Entity getEntity() {
        return entity;
    }

    public @NotNull ChangeReason getReason() {
        return reason;
    }

    /**
     * @return the state the cauldron changes to
     */
    public @NotNull BlockState getNewState() {
        return newState;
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

    /**
     * Why the cauldron changed.
     */
    public enum ChangeReason {
        /** A bucket was poured into it. */
        BUCKET_EMPTY
    }
}
