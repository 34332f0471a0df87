/*
 * Cancellable Bukkit event describing a request to put a fluid type into a world block, together
 * with the cause of the request.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Requested fluid placement in the world. */
public final class WorldFluidPlaceEvent extends Event implements Cancellable {
    /**
     * Names where a placement comes from; WorldFluids.place without a cause passes API.
     */
    public enum Cause { BUCKET, SPREAD, MACHINE, COMMAND, API }

    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block; private final FluidType fluid; private final Cause cause; private boolean cancelled;

    public WorldFluidPlaceEvent(@NotNull Block block, @NotNull FluidType fluid, @NotNull Cause cause) {
        // Async when built off the main thread, so placements from worker threads can be fired;
        // listeners then cannot assume they run on the main thread.
        super(!Bukkit.isPrimaryThread());
        this.block = block; this.fluid = fluid; this.cause = cause;
    }

    public @NotNull Block getBlock() { return block; }
    public @NotNull FluidType getFluid() { return fluid; }
    public @NotNull Cause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    /**
     * Cancelling only sets the flag; a placement is refused only where the caller checks it.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
