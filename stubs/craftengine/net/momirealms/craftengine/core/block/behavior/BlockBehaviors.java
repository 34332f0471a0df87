// Stand-in for CraftEngine's BlockBehaviors (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.behavior;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block behavior types, by the {@code type} that configuration names.
 */
public final class BlockBehaviors {

    private static final Map<Key, BlockBehaviorFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    public static void register(@NotNull Key type, @NotNull BlockBehaviorFactory<?> factory) {
        FACTORIES.put(type, factory);
    }

    public static @Nullable BlockBehaviorFactory<?> factory(@NotNull Key type) {
        return FACTORIES.get(type);
    }
}
