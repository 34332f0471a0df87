package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.upgrade.InstalledUpgrade;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single placed machine.
 */
@ApiStatus.NonExtendable
public interface MachineInstance {

    /**
     * The shared blueprint. When it has upgrade slots, its actions and lists include the default
     * "upgrade" and "upgrades" entries unless the type declared its own.
     */
    @NotNull MachineType type();

    @NotNull WorldPosition position();

    /**
     * An absolute direction. capability(...) below also takes an absolute Direction, while
     * MachineContext.neighbor takes a RelativeSide.
     */
    @NotNull Direction facing();

    @NotNull SchedulerState schedulerState();

    /** The reason of the last wake, or {@code null}. */
    @Nullable WakeReason lastWakeReason();

    /** The most recent error, or {@code null}. */
    @Nullable MachineError lastError();

    boolean isActive();

    /** Resolves a capability of {@code type} on {@code side}, which may be {@code null}. */
    <T> @NotNull Optional<T> capability(@NotNull CapabilityType<T> type, @Nullable Direction side);

    // --- upgrades -------------------------------------------------------------------------

    @NotNull List<InstalledUpgrade> upgrades();

    /** Installs up to {@code count} of {@code type}. */
    @NotNull Result<InstalledUpgrade> installUpgrade(@NotNull UpgradeType type, int count);

    /** How many more of {@code type} could be installed. */
    @NotNull Result<Integer> upgradeRoom(@NotNull UpgradeType type);

    /** Removes up to {@code count} of {@code type}, returning the amount removed. */
    int removeUpgrade(@NotNull UpgradeType type, int count);

    // --- actions --------------------------------------------------------------------------

    /** Runs the action {@code id} for {@code click}. */
    @NotNull MachineAction.Outcome runAction(@NotNull String id, @NotNull MachineAction.Click click);

    /** Reads the list {@code id}. */
    @NotNull List<Map<String, String>> list(@NotNull String id);

    /** Wakes the machine for {@code reason}. */
    void wake(@NotNull WakeReason reason);

    /** Snapshots the machine for diagnostics. */
    @NotNull MachineInspection inspect();

    /** The machine's context. */
    @NotNull MachineContext context();
}
