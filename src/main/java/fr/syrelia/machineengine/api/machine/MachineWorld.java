package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.WorldFluid;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MachineWorld exposes raw world-adjacent operations needed by higher-level helpers.
 */
@ApiStatus.NonExtendable
public interface MachineWorld {

    /**
     * Returns one loaded block.
     *
     * @param pos block position
     * @return block key, or {@code null} when unavailable
     */
    @Nullable
    Key blockAt(@NotNull BlockPosition pos);

    /**
     * Returns one loaded fluid.
     *
     * @param pos block position
     * @return fluid identity, or {@code null} when unavailable
     */
    @Nullable
    WorldFluid fluidAt(@NotNull BlockPosition pos);

    /**
     * Returns one block's destroy hardness.
     *
     * @param pos loaded block position
     * @return block hardness
     */
    float blockHardness(@NotNull BlockPosition pos);

    /**
     * Returns strongest incoming redstone signal around this machine.
     *
     * @return signal strength
     */
    int redstonePower();

    /**
     * Places one source fluid.
     *
     * @param pos target block position
     * @param fluid fluid key
     * @return {@code true} if the fluid was placed
     */
    boolean placeFluid(@NotNull BlockPosition pos, @NotNull Key fluid);

    /**
     * Removes one source fluid.
     *
     * @param pos target block position
     * @return {@code true} if a source fluid was removed
     */
    boolean takeFluid(@NotNull BlockPosition pos);

    /**
     * Places one block.
     *
     * @param pos loaded block position
     * @param block block key
     * @return whether placement succeeded
     */
    boolean placeBlock(@NotNull BlockPosition pos, @NotNull Key block);

    /**
     * Breaks one block.
     *
     * @param pos loaded block position
     * @return whether breaking succeeded
     */
    boolean breakBlock(@NotNull BlockPosition pos);

    /**
     * Takes nearby dropped items as machine resources.
     *
     * @param center center position
     * @return collected resources
     */
    @NotNull
    List<ResourceStack> collectItems(@NotNull BlockPosition center);

    /**
     * Sets one property of this machine's block.
     *
     * @param name property name such as {@code active}
     * @param value textual value such as {@code true}
     */
    void setBlockProperty(@NotNull String name, @NotNull String value);

    /**
     * Plays a sound at the machine position.
     *
     * @param sound keyed sound
     * @param volume volume
     * @param pitch pitch
     */
    void playSound(@NotNull Key sound, float volume, float pitch);

    /**
     * Emits a particle line from this machine to a target.
     *
     * @param target target block
     * @param ticks visual duration in ticks
     */
    void particleLine(@NotNull BlockPosition target, int ticks);

}
