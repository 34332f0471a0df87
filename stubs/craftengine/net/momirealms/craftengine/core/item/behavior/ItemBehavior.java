// Stand-in for CraftEngine's ItemBehavior (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.behavior;

import java.util.function.Consumer;

import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.world.context.UseOnContext;

import org.jetbrains.annotations.NotNull;

/**
 * What a custom item does when used. Every hook passes by default.
 */
public abstract class ItemBehavior {

    /**
     * A right click with the item on a block.
     */
    public InteractionResult useOnBlock(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Hands this behavior to the action when it is of the type.
     */
    public <T> void let(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
        if (type.isInstance(this)) {
            action.accept(type.cast(this));
        }
    }
}
