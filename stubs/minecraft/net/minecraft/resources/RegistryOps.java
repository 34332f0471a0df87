// Stand-in for Minecraft's RegistryOps (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.HolderLookup;

/**
 * A data format that also knows the registries, for values that refer to registry entries.
 */
public final class RegistryOps<T> implements DynamicOps<T> {

    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /** The stand-in's values never refer to registry entries, so the lookup is not kept. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }
}
