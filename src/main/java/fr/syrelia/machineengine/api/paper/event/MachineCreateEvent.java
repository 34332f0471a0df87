/*
 * Bukkit event fired when a machine is created, carrying the machine through MachineEvent.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A machine was created. */
public final class MachineCreateEvent extends MachineEvent {

    /**
     * Shared by getHandlerList and getHandlers, so listeners registered for this class receive its
     * calls.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public MachineCreateEvent(@NotNull MachineInstance machine) {
        super(machine);
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }
}
