// Stand-in for CraftEngine's ItemBehaviors (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.behavior;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.context.UseOnContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The item behavior types, by the {@code type} that configuration names.
 */
public final class ItemBehaviors {

    private static final Map<Key, ItemBehaviorFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    public static void register(@NotNull Key type, @NotNull ItemBehaviorFactory<?> factory) {
        FACTORIES.put(type, factory);
    }

    public static @Nullable ItemBehaviorFactory<?> factory(@NotNull Key type) {
        return FACTORIES.get(type);
    }

    /**
     * @return the one behavior, or one that asks each in turn until one does not pass
     */
    public static @NotNull ItemBehavior of(@NotNull List<ItemBehavior> behaviors) {
        return behaviors.size() == 1 ? behaviors.getFirst() : new ItemBehavior() {
            @Override
            public InteractionResult useOnBlock(UseOnContext context) {
                for (ItemBehavior behavior : behaviors) {
                    InteractionResult result = behavior.useOnBlock(context);
                    if (result != InteractionResult.PASS) {
                        return result;
                    }
                }
                return InteractionResult.PASS;
            }

            @Override
            public <T> void let(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
                behaviors.forEach(behavior -> behavior.let(type, action));
            }
        };
    }
}
