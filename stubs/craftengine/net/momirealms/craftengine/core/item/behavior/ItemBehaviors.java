// Stand-in for CraftEngine's ItemBehaviors (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.behavior;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.World;
import net.momirealms.craftengine.core.world.context.InteractEntityContext;
import net.momirealms.craftengine.core.world.context.UseOnContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The item behavior types, by the {@code type} that configuration names.
 */
public final class ItemBehaviors {

    private static final Map<Key, ItemBehaviorFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private ItemBehaviors() {
    }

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
                return first(behavior -> behavior.useOnBlock(context));
            }

            @Override
            public InteractionResult use(World world, @Nullable Player player, InteractionHand hand) {
                return first(behavior -> behavior.use(world, player, hand));
            }

            @Override
            public InteractionResult useOnEntity(InteractEntityContext context) {
                return first(behavior -> behavior.useOnEntity(context));
            }

            @Override
            public <T> void let(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
                behaviors.forEach(behavior -> behavior.let(type, action));
            }

            private InteractionResult first(Function<ItemBehavior, InteractionResult> hook) {
                for (ItemBehavior behavior : behaviors) {
                    InteractionResult result = hook.apply(behavior);
                    if (result != InteractionResult.PASS) {
                        return result;
                    }
                }
                return InteractionResult.PASS;
            }
        };
    }
}
