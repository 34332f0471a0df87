package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.paper.MachineBlocks;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.LoadedMachine;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up loaded machines by position; one instance is published process-wide through setCurrent.
 */
public interface MachineLocator extends MachineBlocks {

    @Nullable
    LoadedMachine machine(@NotNull WorldPosition position);

    @NotNull
    Collection<LoadedMachine> loadedMachines();

    /**
     * Tells whether the calling thread owns the region that holds the position.
     */
    boolean isOwnedByCurrentThread(@NotNull WorldPosition position);

    /**
     * Deletes the kept data of missing content at {@code position}.
     *
     * @return a description of what was purged, or {@code null} when there was nothing to purge
     */
    @Nullable
    String purge(@NotNull WorldPosition position);

    /** Wakes every loaded machine with {@code reason}. */
    void wakeAll(@NotNull WakeReason reason);

    @Nullable
    static MachineLocator current() {
        return Holder.current;
    }

    /**
     * Also publishes the locator as the MachineBlocks instance, so both lookups return the same
     * object; null clears both.
     */
    static void setCurrent(@Nullable MachineLocator locator) {
        Holder.current = locator;
        MachineBlocks.setCurrent(locator);
    }

    final class Holder {
        @Nullable
        private static volatile MachineLocator current;

        private Holder() {
        }
    }
}
