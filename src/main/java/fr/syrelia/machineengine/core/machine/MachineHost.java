package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.machine.MachineEnvironment;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldFluid;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Bridge between the machine runtime and the host server.
public interface MachineHost {
    /// Game time for the dimension.
    long gameTime(@NotNull Key dimension);

    /// Whether the calling thread may mutate state at the position.
    boolean isOwnedByCurrentThread(@NotNull WorldPosition position);

    /// The machine at a position, or null.
    @Nullable MachineInstanceImpl machineAt(@NotNull WorldPosition position);

    /// Schedule a machine's next wake at the given tick.
    void scheduleWake(@NotNull MachineInstanceImpl machine, long tick);

    /// Report that a machine's state needs saving.
    void markDirty(@NotNull MachineInstanceImpl machine);

    /// A machine's activity state changed.
    void activityChanged(@NotNull MachineInstanceImpl machine);

    /// Environment of the block at a position.
    default @NotNull MachineEnvironment environment(@NotNull WorldPosition position) {
        // Hosts that do not override this report no environment rather than null, so callers never
        // null-check the result.
        return MachineEnvironment.NONE;
    }

    /// A storage exposed by the world at a position and side, or null.
    default @Nullable ResourceHandler worldHandlerAt(@NotNull WorldPosition position, @NotNull Direction side) {
        // Null means no world storage on that side; this is also what every host that does not
        // override this returns.
        return null;
    }

    /// The fluid at a block position, or null.
    default @Nullable WorldFluid worldFluidAt(@NotNull WorldPosition position) {
        // By default no world fluid is ever reported, so fluid-pumping logic finds nothing.
        return null;
    }

    /// Remove the fluid at a position, returning true when it was taken.
    default boolean takeWorldFluid(@NotNull WorldPosition position) {
        // The default never takes fluid, so callers must treat false as "nothing happened" and
        // keep their own state unchanged.
        return false;
    }

    /// The block at a position, or null when unknown.
    default @Nullable Key blockAt(@NotNull WorldPosition position) {
        // Null is "unknown", not "air"; callers should not treat it as an empty block.
        return null;
    }

    /// Place a fluid at a position, returning true when it was placed.
    default boolean placeWorldFluid(@NotNull WorldPosition position, @NotNull Key fluid) {
        return false;
    }

    /// Place a block at a position, returning true when it was placed.
    default boolean placeWorldBlock(@NotNull WorldPosition position, @NotNull Key block) {
        return false;
    }

    /// Hardness of the block at a position, or negative when it cannot be broken.
    default float worldBlockHardness(@NotNull WorldPosition position) {
        // The default of -1 marks every block as unbreakable, in line with breakWorldBlock
        // returning false.
        return -1.0f;
    }

    /// Break the block at a position, returning true when it was broken.
    default boolean breakWorldBlock(@NotNull WorldPosition position) {
        return false;
    }

    /// Collect dropped items near a position as resources.
    default @NotNull List<ResourceStack> collectWorldItems(@NotNull WorldPosition position) {
        // Returns an empty immutable list by default, never null.
        return List.of();
    }

    /// Update a block-state property at a position.
    default void setBlockProperty(@NotNull WorldPosition position, @NotNull String property, @NotNull String value) {
    }

    /// Redstone power arriving at a block.
    default int redstonePower(@NotNull WorldPosition position) {
        // Hosts without redstone support report 0, so machines read as unpowered.
        return 0;
    }

    /// Play a sound at a position.
    default void playSound(@NotNull WorldPosition position, @NotNull Key sound, float volume, float pitch) {
    }

    /// Show a particle line between two positions.
    default void particleLine(@NotNull WorldPosition from, @NotNull WorldPosition to, int color) {
    }

    /// A machine's ports changed.
    default void portsChanged(@NotNull MachineInstanceImpl machine) {
    }

    /// A machine's active state changed.
    default void activeChanged(@NotNull MachineInstanceImpl machine) {
    }

    /// A machine's contents changed.
    default void contentsChanged(@NotNull MachineInstanceImpl machine) {
    }

    /// Options for the block at a position.
    default @NotNull BlockOptions options(@NotNull WorldPosition position) {
        // Never null; hosts without per-block options fall back to the empty set.
        return BlockOptions.EMPTY;
    }

    /// Run a task on the thread owning the position.
    void post(@NotNull WorldPosition position, @NotNull Runnable task);

    /// Drop stacks into the world at a position.
    void dropResources(@NotNull WorldPosition position, @NotNull List<ResourceStack> stacks);
}
