package fr.syrelia.machineengine.core.registry;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.registry.RegistrationException;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A set of registries.
 *
 * <p>Knows, for every registry: its type and the addon that created it. Creating a registry is allowed
 * only until {@link #freezeStatic()} is called.</p>
 */
public final class RegistrySet implements RegistryAccess
{
    /**
     * The three maps share the registry key and are kept in step: create() adds to all three and
     * removeOwnedBy() removes from all three. Their order is creation order, which types()
     * exposes.
     */
    private final Map<Key, Registry<?>>       registries = new LinkedHashMap<>();
    private final Map<Key, RegistryType<?>>   types      = new LinkedHashMap<>();
    private final Map<Key, AddonId>           creators   = new LinkedHashMap<>();
    private       boolean                     frozen;

    /** Creates the registry {@code type}. Only allowed as long as registries are not frozen. */
    public <T extends Keyed> void create(@NotNull AddonId creator, @NotNull RegistryType<T> type)
    {
        // This check comes first, so after freezeStatic() even a duplicate reports REGISTRY_FROZEN
        // rather than DUPLICATE_KEY.
        if (frozen)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.REGISTRY_FROZEN,
                                    "Registries are frozen; " + type + " cannot be created")
                            .source(creator).subject(type.key()).build());
        }
        // Duplicates are found by key alone, so a second type with the same key but another
        // definition is rejected too.
        final AddonId existing = creators.get(type.key());
        if (existing != null)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY, "Registry " + type + " was already created by " + existing)
                            .source(creator).subject(type.key()).build());
        }
        // A reloadable type gets a SnapshotRegistry, which freezeStatic() and removeOwnedBy()
        // skip. Any other type gets a SimpleRegistry that stays writable until freezing.
        final Registry<T> registry = type.isReloadable() ? new SnapshotRegistry<>(type) : new SimpleRegistry<>(type);
        registries.put(type.key(), registry);
        types.put(type.key(), type);
        creators.put(type.key(), creator);
    }

    /**
     * Removes all registries created by one of {@code addons}, then the entries and aliases owned by
     * {@code addons} from the remaining static registries.
     */
    public void removeOwnedBy(@NotNull Set<AddonId> addons)
    {
        if (addons.isEmpty())
        {
            return;
        }
        // Keys are collected first and removed afterwards, because removing from creators inside
        // its own forEach would throw ConcurrentModificationException.
        final List<Key> removed = new ArrayList<>();
        creators.forEach((key, creator) ->
        {
            if (addons.contains(creator))
            {
                removed.add(key);
            }
        });
        removed.forEach(key ->
        {
            registries.remove(key);
            types.remove(key);
            creators.remove(key);
        });
        // Only static registries are purged. Once freezeStatic() has run,
        // SimpleRegistry.removeOwnedBy throws IllegalStateException, so this belongs before
        // freezing.
        for (final Registry<?> registry : registries.values())
        {
            if (registry instanceof final SimpleRegistry<?> simple)
            {
                simple.removeOwnedBy(addons);
            }
        }
    }

    /** Freezes the static registries; no registry can be created afterwards. */
    public void freezeStatic()
    {
        for (final Registry<?> registry : registries.values())
        {
            if (registry instanceof final SimpleRegistry<?> simple)
            {
                simple.freeze();
            }
        }
        frozen = true;
    }

    /** The registry {@code type}, writable, if it is static. */
    @NotNull
    public <T extends Keyed> SimpleRegistry<T> staticRegistry(@NotNull RegistryType<T> type)
    {
        // Going through registry() means an unknown key or a different definition throws there,
        // before the kind is checked. The cast holds because the definitions matched.
        if (this.registry(type) instanceof final SimpleRegistry<?> simple)
        {
            return (SimpleRegistry<T>) simple;
        }
        throw new IllegalArgumentException(type + " is not a static registry");
    }

    /** The registry {@code type}, if it is reloadable. */
    @NotNull
    public <T extends Keyed> SnapshotRegistry<T> reloadableRegistry(@NotNull RegistryType<T> type)
    {
        if (this.registry(type) instanceof final SnapshotRegistry<?> snapshot)
        {
            return (SnapshotRegistry<T>) snapshot;
        }
        throw new IllegalArgumentException(type + " is not a reloadable registry");
    }

    /** Whether the registry {@code type} exists. */
    public boolean exists(@NotNull RegistryType<?> type)
    {
        // This compares by key only, so a type with the same key but another definition reports
        // true, while registry() would reject it.
        return this.types.get(type.key()) != null;
    }

    /** The addon that created the registry {@code type}, if it exists. */
    @NotNull
    public Optional<AddonId> creator(@NotNull RegistryType<?> type)
    {
        return Optional.ofNullable(this.creators.get(type.key()));
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> registry(@NotNull RegistryType<T> type)
    {
        final RegistryType<?> known = this.types.get(type.key());
        if (known == null)
        {
            throw new IllegalArgumentException("No registry " + type);
        }
        // A type with the same key but another definition is refused here, otherwise the unchecked
        // cast below would return a registry of the wrong value type.
        if (!known.equals(type))
        {
            throw new IllegalArgumentException("Registry " + type + " exists with a different definition: " + known);
        }
        return (Registry<T>) this.registries.get(type.key());
    }

    @Override
    @NotNull
    public Optional<Registry<?>> find(@NotNull Key registryKey)
    {
        return Optional.ofNullable(this.registries.get(registryKey));
    }

    @Override
    @NotNull
    public Collection<RegistryType<?>> types()
    {
        return Collections.unmodifiableCollection(this.types.values());
    }

    /** A {@link RegistryAccess} in which each type of {@code snapshots} resolves to its snapshot; other types are seen normally. */
    @NotNull
    public RegistryAccess withSnapshots(@NotNull Map<RegistryType<?>, ? extends Registry<?>> snapshots)
    {
        // This is an overlay and this set is left unchanged. registry() matches the type by equals
        // and find() by key only; types() stays the same.
        final RegistrySet self = this;
        return new RegistryAccess()
        {
            @Override
            @NotNull
            @SuppressWarnings("unchecked")
            public <U extends Keyed> Registry<U> registry(@NotNull RegistryType<U> requested)
            {
                // The cast holds because each snapshot is put under its own type.
                return snapshots.containsKey(requested) ? (Registry<U>) snapshots.get(requested) : self.registry(requested);
            }

            @Override
            @NotNull
            public Optional<Registry<?>> find(@NotNull Key registryKey)
            {
                return snapshots.keySet().stream().filter(type -> type.key().equals(registryKey)).findFirst()
                        .<Registry<?>>map(snapshots::get).or(() -> self.find(registryKey));
            }

            @Override
            @NotNull
            public Collection<RegistryType<?>> types()
            {
                return self.types();
            }
        };
    }
}
