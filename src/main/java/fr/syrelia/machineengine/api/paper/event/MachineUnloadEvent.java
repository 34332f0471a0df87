/*
 * Bukkit event fired when a machine instance is unloaded. Like the load event it carries only the
 * machine, and listeners register through its static handler list.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A machine instance was unloaded. */
public final class MachineUnloadEvent extends MachineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public MachineUnloadEvent(@NotNull MachineInstance machine) { super(machine); }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
