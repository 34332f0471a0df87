/*
 * Bukkit event fired when a process on a machine completes, carrying the machine and the process
 * view through MachineProcessEvent.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.process.ProcessView;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A machine process completed. */
public final class MachineProcessCompleteEvent extends MachineProcessEvent {
    /**
     * Each concrete event class has its own list, so completion listeners do not receive start
     * events.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    public MachineProcessCompleteEvent(@NotNull MachineInstance machine, @NotNull ProcessView process) { super(machine, process); }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
