/*
 * Bukkit events fired when an entity enters or leaves a fluid type. The sealed base holds the
 * entity and the fluid and sets the async flag. Each of the two final subclasses keeps its own
 * static handler list, which Bukkit finds through the static getHandlerList method, so listeners
 * register for Enter or for Leave, not for the base.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Entity entered or left a fluid type. */
public sealed abstract class EntityFluidEvent extends Event permits EntityFluidEvent.Enter, EntityFluidEvent.Leave {
    private final Entity entity;
    private final FluidType fluid;

    private EntityFluidEvent(@NotNull Entity entity, @NotNull FluidType fluid) {
        // Marks the event asynchronous whenever it is built off the server's main thread, as
        // Bukkit requires when events are called from other threads.
        super(!Bukkit.isPrimaryThread());
        this.entity = entity;
        this.fluid = fluid;
    }

    public @NotNull Entity getEntity() { return entity; }
    public @NotNull FluidType getFluid() { return fluid; }

    public static final class Enter extends EntityFluidEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        public Enter(@NotNull Entity entity, @NotNull FluidType fluid) { super(entity, fluid); }
        public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
        @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    }

    public static final class Leave extends EntityFluidEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        public Leave(@NotNull Entity entity, @NotNull FluidType fluid) { super(entity, fluid); }
        public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
        @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    }
}
