/*
 * Groups the slots created for one storage definition into a combined handler, keeping an
 * immutable copy of the slot list for callers that need individual slots. lockedSlots scans that
 * list on each call and counts slots currently holding lock data.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.transfer.storage.CombinedResourceHandler;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/// A storage definition combined with its slots.
public final class MachineStorage extends CombinedResourceHandler {
    private final StorageDefinition definition;
    private final List<MachineSlot> slots;

    MachineStorage(@NotNull StorageDefinition definition, @NotNull List<MachineSlot> slots) {
        super(slots);
        this.definition = definition;
        this.slots = List.copyOf(slots);
    }

    public @NotNull StorageDefinition definition() { return definition; }

    public @NotNull List<MachineSlot> slots() { return slots; }

    public int lockedSlots() {
        return (int) slots.stream().filter(slot -> slot.lockedData() != null).count();
    }
}
