// Stand-in for Minecraft's RegistryAccess (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * The server's registries, by registry key.
 */
public final class RegistryAccess implements HolderLookup.Provider {

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess(List<Registry<?>> registries) {
        for (Registry<?> registry : registries) {
            this.registries.put(registry.key(), registry);
        }
    }

    /** Name before 1.21.2. */
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<E>> key) {
        return lookupOrThrow(key);
    }

    /**
     * @throws IllegalStateException when there is no such registry
     */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.location());
        }
        return (Registry<E>) registry;
    }

    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
        return RegistryOps.create(ops, this);
    }
}
