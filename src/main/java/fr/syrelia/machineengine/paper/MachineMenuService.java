package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.paper.MachineMenus;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.LoadedMachine;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menu service is published process-wide through setCurrent, alongside its MachineMenus view.
 */
public interface MachineMenuService extends MachineMenus {

    boolean open(@NotNull Player player, @NotNull LoadedMachine machine);

    /** Opens the named {@code menu} of {@code machine}; {@code false} by default. */
    default boolean open(@NotNull Player player, @NotNull LoadedMachine machine, @NotNull String menu) {
        return false;
    }

    @Override
    default boolean open(@NotNull Player player, @NotNull WorldPosition position) {
        // Position lookups go through the current locator; the result is false when no locator is
        // set or no machine is loaded there.
        LoadedMachine machine = machineAt(position);
        return machine != null && open(player, machine);
    }

    @Override
    default boolean open(@NotNull Player player, @NotNull WorldPosition position, @NotNull String menu) {
        LoadedMachine machine = machineAt(position);
        // A missing machine returns false without calling the named-menu overload.
        return machine != null && open(player, machine, menu);
    }

    @Nullable
    private static LoadedMachine machineAt(WorldPosition position) {
        // Returns null when no locator has been published.
        MachineLocator locator = MachineLocator.current();
        return locator == null ? null : locator.machine(position);
    }

    /** Opens the player's own settings menu; {@code false} by default. */
    default boolean openPlayerSettings(@NotNull Player player) {
        return false;
    }

    @Nullable
    static MachineMenuService current() {
        return Holder.current;
    }

    static void setCurrent(@Nullable MachineMenuService service) {
        // Also publishes the service as the MachineMenus instance; null clears both.
        Holder.current = service;
        MachineMenus.setCurrent(service);
    }

    /**
     * Must be implemented; there is no default.
     */
    void reload();

    /** Called when the machine at {@code position} is gone. Default no-op. */
    default void machineGone(@NotNull WorldPosition position) {
    }

    /** Called when state at {@code position} changed. Default no-op. */
    default void machineChanged(@NotNull WorldPosition position) {
    }

    final class Holder {
        @Nullable
        private static volatile MachineMenuService current;

        private Holder() {
        }
    }
}
