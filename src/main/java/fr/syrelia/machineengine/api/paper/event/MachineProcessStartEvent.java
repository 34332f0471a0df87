/*
 * Bukkit event fired when a process starts on a machine, with the machine and the process view
 * passed up to MachineProcessEvent.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.process.ProcessView;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A process was started on a machine. */
public final class MachineProcessStartEvent extends MachineProcessEvent {
    /**
     * Kept apart from the completion event's list, so each event is listened to on its own and a
     * start listener never sees completions.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    public MachineProcessStartEvent(@NotNull MachineInstance machine, @NotNull ProcessView process) { super(machine, process); }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
