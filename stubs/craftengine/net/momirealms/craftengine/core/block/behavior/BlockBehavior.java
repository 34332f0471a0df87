// Stand-in for CraftEngine's BlockBehavior (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.behavior;

import java.util.function.Consumer;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.world.context.UseOnContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a custom block does. Every hook does nothing by default.
 *
 * <p>The hooks taking {@code (Object thisBlock, Object[] args)} get the game's own arguments. In the stand-in
 * world: {@code neighborChanged} gets {@code {state, world, pos, changedPos}}, {@code stepOn}
 * {@code {world, pos, state, entity}}, and the signal and container hooks {@code {state, world, pos}}; a world is
 * the Bukkit world and a position a {@link net.momirealms.craftengine.core.world.BlockPos}.
 */
public abstract class BlockBehavior {

    /**
     * A right click on the block with what is in the hand (perhaps nothing).
     *
     * @return {@link InteractionResult#TRY_EMPTY_HAND} (the default) to go on with {@link #useWithoutItem}
     */
    public InteractionResult useOnBlock(UseOnContext context, ImmutableBlockState state) {
        return InteractionResult.TRY_EMPTY_HAND;
    }

    /**
     * A right click on the block, once the item in the hand did nothing.
     */
    public InteractionResult useWithoutItem(UseOnContext context, ImmutableBlockState state) {
        return InteractionResult.PASS;
    }

    /**
     * A block next to this one changed.
     */
    public void neighborChanged(Object thisBlock, Object[] args) {
    }

    /**
     * An entity stepped on the block.
     */
    public void stepOn(Object thisBlock, Object[] args) {
    }

    public boolean hasAnalogOutputSignal(Object thisBlock, Object[] args) {
        return false;
    }

    /**
     * @return the signal a comparator reads from the block, 0 to 15
     */
    public int getAnalogOutputSignal(Object thisBlock, Object[] args) {
        return 0;
    }

    /**
     * @return this behavior when it is of the type, else null
     */
    public <T> @Nullable T getFirst(@NotNull Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    /**
     * Hands this behavior to the action when it is of the type.
     */
    public <T> void let(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
        T found = getFirst(type);
        if (found != null) {
            action.accept(found);
        }
    }
}
