/*
 * Bukkit event reporting that fluid was taken out of a world block, with the fluid type and the
 * cause. Listeners can observe it but have no cancel flag to stop it.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fluid removal from the world. This event is not cancellable. */
public final class WorldFluidRemoveEvent extends Event {
    /**
     * Includes DRIED and REPLACED, which the place event's causes lack; WorldFluids.take without a
     * cause passes API.
     */
    public enum Cause { BUCKET, DRIED, REPLACED, MACHINE, COMMAND, API }

    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block; private final FluidType fluid; private final Cause cause;

    public WorldFluidRemoveEvent(@NotNull Block block, @NotNull FluidType fluid, @NotNull Cause cause) {
        super(!Bukkit.isPrimaryThread());
        this.block = block; this.fluid = fluid; this.cause = cause;
    }

    public @NotNull Block getBlock() { return block; }
    public @NotNull FluidType getFluid() { return fluid; }
    public @NotNull Cause getCause() { return cause; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
