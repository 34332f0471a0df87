/*
 * Base for process events on a machine, adding the process view to the machine state held by
 * MachineEvent.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.process.ProcessView;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/** Base event for machine processes. */
public abstract class MachineProcessEvent extends MachineEvent {
    private final ProcessView process;
    protected MachineProcessEvent(@NotNull MachineInstance machine, @NotNull ProcessView process) {
        super(machine);
        this.process=process;
    }
    public @NotNull ProcessView getProcess() {
        return process;
    }
    public @NotNull Key getRecipe() {
        // Reads the recipe key from the process view on each call instead of storing its own copy.
        return process.recipe();
    }
}
