/*
 * Bukkit event fired when a machine instance is removed from the engine. It adds no state to
 * MachineEvent and cannot be cancelled, so listeners only observe the removal.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A machine instance was removed from the engine. */
public final class MachineRemoveEvent extends MachineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public MachineRemoveEvent(@NotNull MachineInstance machine) { super(machine); }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
