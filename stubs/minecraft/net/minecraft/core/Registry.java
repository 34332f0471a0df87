// Stand-in for Minecraft's Registry (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The entries of one kind, numbered in the order they were registered; the numbers are the
 * ids the client knows them by.
 */
public final class Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
    private final Map<Identifier, T> byLocation = new LinkedHashMap<>();
    private final List<T> values = new ArrayList<>();
    private final List<Holder<T>> holders = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry under the next id. */
    public void register(Identifier location, T value) {
        entries.put(ResourceKey.create(key, location), value);
        byLocation.put(location, value);
        values.add(value);
        holders.add(Holder.direct(value));
    }

    /** The entry at a location, or null (name before 26.x). */
    public @Nullable T get(ResourceLocation location) {
        return byLocation.get(location);
    }

    /** The entry at a location, or null (26.x name). */
    public @Nullable T getValue(Identifier location) {
        return byLocation.get(location);
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return Collections.unmodifiableMap(entries).entrySet();
    }

    /** The id of an entry, -1 when it is not registered. */
    public int getId(T value) {
        return values.indexOf(value);
    }

    /** The registered entries' holders, numbered like the entries. */
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override
            public int getId(Holder<T> holder) {
                return holders.indexOf(holder);
            }

            @Override
            public @Nullable Holder<T> byId(int id) {
                return id >= 0 && id < holders.size() ? holders.get(id) : null;
            }

            @Override
            public int size() {
                return holders.size();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return holders.iterator();
            }
        };
    }

    /** The holder of a registered entry. */
    public Holder<T> wrapAsHolder(T value) {
        return holders.get(values.indexOf(value));
    }
}
