/*
 * Bukkit event fired when a machine instance is loaded; all its state comes from MachineEvent, and
 * getHandlerList and getHandlers share its static handler list.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A machine instance was loaded. */
public final class MachineLoadEvent extends MachineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public MachineLoadEvent(@NotNull MachineInstance machine) { super(machine); }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
