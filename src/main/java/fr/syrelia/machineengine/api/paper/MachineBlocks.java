package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.network.TransportSideMode;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block presentation of machines, implemented by the Paper adapter and hooked by behaviors.
 */
public interface MachineBlocks
{
    /**
     * Replaces the block at the position with a catalog block.
     *
     * @param position the position of the block to replace
     * @param blockId the id of the catalog item representing the block
     * @param facing the orientation given to the new block, or {@code null}
     * @return {@code true} if the block was replaced
     */
    boolean replaceBlock(@NotNull WorldPosition position, @NotNull Key blockId, @Nullable Direction facing);

    /**
     * {@link #replaceBlock(WorldPosition, Key, Direction) Replaces} the block without giving an orientation.
     *
     * @param position the position of the block to replace
     * @param blockId the id of the catalog item representing the block
     * @return {@code true} if the block was replaced
     */
    default boolean replaceBlock(@NotNull WorldPosition position, @NotNull Key blockId)
    {
        // A null facing lets the implementation choose the orientation.
        return replaceBlock(position, blockId, null);
    }

    /**
     * Cycles the transport mode of one side of the machine at the position.
     *
     * @param position the position of the transport
     * @param side the side to cycle
     * @return the new state of the side, or {@code null} if no transport is present at that position
     */
    @Nullable
    TransportSideMode cycleTransportSide(@NotNull WorldPosition position, @NotNull Direction side);

    /**
     * @return the presentation service of the running server, or {@code null} when no adapter provides them
     */
    @Nullable
    static MachineBlocks current()
    {
        // Null until the adapter registers itself, and again after it clears itself. Callers must
        // check for null.
        return Holder.current;
    }

    /**
     * Reserved to the adapter.
     *
     * @param blocks the presentation service
     */
    @ApiStatus.Internal
    static void setCurrent(@Nullable MachineBlocks blocks)
    {
        // Passing null clears the service.
        Holder.current = blocks;
    }

    /**
     * Static holder.
     */
    @ApiStatus.Internal
    final class Holder
    {
        /**
         * Interface fields are implicitly final, so the mutable service lives in this nested
         * class. volatile makes a value set on one thread visible on others.
         */
        private static volatile @Nullable MachineBlocks current;

        private Holder()
        {
        }
    }

}
