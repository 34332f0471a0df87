// Stand-in for CraftEngine's SleepingBlockEntityTicker (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.entity.tick;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntityController;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;

import org.jetbrains.annotations.NotNull;

/**
 * A ticker that can be put to sleep: asleep, its ticks are skipped. It starts awake.
 */
public final class SleepingBlockEntityTicker<T extends BlockEntityController> implements BlockEntityTicker<T> {

    private final BlockEntityTicker<T> ticker;
    private volatile boolean asleep;

    public SleepingBlockEntityTicker(@NotNull BlockEntityTicker<T> ticker) {
        this.ticker = ticker;
    }

    public void sleep() {
        asleep = true;
    }

    public void wakeUp() {
        asleep = false;
    }

    @Override
    public void tick(CEWorld world, BlockPos pos, ImmutableBlockState state, T controller) {
        if (!asleep) {
            ticker.tick(world, pos, state, controller);
        }
    }
}
