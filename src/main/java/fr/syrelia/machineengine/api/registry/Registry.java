package fr.syrelia.machineengine.api.registry;

import fr.syrelia.machineengine.api.addon.AddonId;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Read view of one registry. Absence from {@link #get} is {@link Optional}, never null.
 */
@ApiStatus.NonExtendable
public interface Registry<T extends Keyed> extends Iterable<T> {

    /**
     * @return the registry type this view reads
     */
    @NotNull
    RegistryType<T> type();

    /**
     * @param id the key to look up
     * @return the entry, or empty (never null)
     */
    @NotNull
    Optional<T> get(@NotNull Key id);

    /**
     * @param id the key to look up
     * @return the entry
     * @throws NoSuchElementException when absent
     */
    @NotNull
    default T getOrThrow(@NotNull Key id) {
        // The message uses RegistryType.toString(), which is the registry key string, so it names
        // both the missing key and the registry.
        return this.get(id).orElseThrow(() ->
                new NoSuchElementException("No entry " + id.asString() + " in registry " + this.type()));
    }

    /**
     * @param key the key to look up
     * @return whether an entry exists for the key
     */
    boolean contains(@NotNull Key key);

    /**
     * @param value the entry instance
     * @return whether this instance is registered
     */
    boolean containsValue(@NotNull T value);

    /**
     * @param id the key to look up
     * @return the owning addon
     */
    @NotNull
    Optional<AddonId> owner(@NotNull Key id);

    /**
     * @return the registered keys
     */
    @NotNull
    Set<Key> keys();

    /**
     * @return alias-to-current-key mappings; empty by default
     */
    @NotNull
    default Map<Key, Key> aliases() {
        // Registries that never alias inherit an empty map.
        return Map.of();
    }

    /**
     * @return the entries
     */
    @NotNull
    List<T> values();

    /**
     * @return the entries as a stream
     */
    @NotNull
    default Stream<T> stream() {
        // stream(), size() and iterator() all derive from values(), so they follow its order and
        // contents. An implementation overriding values() keeps all three consistent.
        return this.values().stream();
    }

    /**
     * @return the number of entries
     */
    default int size() {
        // Counts values(), not keys(). The two only agree if the implementation keeps them in
        // step.
        return this.values().size();
    }

    /**
     * @return the iterator over the entries
     */
    @Override
    @NotNull
    default Iterator<T> iterator() {
        return this.values().iterator();
    }
}
