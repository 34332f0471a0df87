// Stand-in for CraftEngine's ItemProcessors (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.processor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The item processor types, by the key that configuration names.
 */
public final class ItemProcessors {

    private static final Map<Key, ItemProcessorFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    public static void register(@NotNull Key type, @NotNull ItemProcessorFactory<?> factory) {
        FACTORIES.put(type, factory);
    }

    public static @Nullable ItemProcessorFactory<?> factory(@NotNull Key type) {
        return FACTORIES.get(type);
    }
}
