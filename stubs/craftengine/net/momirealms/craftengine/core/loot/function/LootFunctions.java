// Stand-in for CraftEngine's LootFunctions (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.loot.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The loot function types, by the {@code type} that configuration names.
 */
public final class LootFunctions {

    private static final Map<Key, LootFunctionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    public static void register(@NotNull Key type, @NotNull LootFunctionFactory<?> factory) {
        FACTORIES.put(type, factory);
    }

    public static @Nullable LootFunctionFactory<?> factory(@NotNull Key type) {
        return FACTORIES.get(type);
    }
}
