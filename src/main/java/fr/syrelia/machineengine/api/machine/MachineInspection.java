/*
 * Carries a read-only diagnostic snapshot of a machine: identity, scheduler state, last wake and
 * error, storage views by id, the current process, upgrades, escrowed stacks, locked slots and
 * unrecognised data entries. Nullable fields are stored as given; only the collections go through
 * the compact constructor.
 */
package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.upgrade.InstalledUpgrade;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A diagnostic snapshot of one machine, as returned by {@link MachineInstance#inspect()}.
 *
 * <p>The collections are copied and unmodifiable.
 */
public record MachineInspection(
        @NotNull Key type,
        @NotNull WorldPosition position,
        @NotNull Direction facing,
        boolean placeholder,
        @NotNull SchedulerState state,
        @Nullable WakeReason lastWakeReason,
        @Nullable MachineError lastError,
        /** Storage id mapped to its views. */
        @NotNull Map<String, List<StorageView>> storages,
        @Nullable ProcessView process,
        @NotNull List<InstalledUpgrade> upgrades,
        @NotNull List<ResourceStack> escrow,
        @NotNull Map<String, Integer> lockedSlots,
        @NotNull List<String> unknownData) {

    /**
     * Map.copyOf and List.copyOf throw NullPointerException for a null collection, element, key or
     * value, and the copied maps iterate in unspecified order, so storages and lockedSlots should
     * not be read as ordered.
     */
    public MachineInspection {
        storages = Map.copyOf(storages);
        upgrades = List.copyOf(upgrades);
        escrow = List.copyOf(escrow);
        lockedSlots = Map.copyOf(lockedSlots);
        unknownData = List.copyOf(unknownData);
    }
}
