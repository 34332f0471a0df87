package fr.syrelia.machineengine.core.registry;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.registry.RegistrationException;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A writable, identity-preserving registry.
 *
 * <p>Used for static registries, and as the work copy of a reloadable registry. Entries and aliases are
 * registered and removed per addon; duplicates are rejected whatever the source, and after
 * {@code #freeze()} any modification fails.</p>
 */
public final class SimpleRegistry<T extends Keyed> implements Registry<T>
{
    /**
     * Invariant: entries, owners and values hold the same entries, and aliases and aliasOwners
     * share their keys. A null valueList means the cached list is stale.
     */
    private final RegistryType<T>          type;
    private       Map<Key, T>              entries    = new LinkedHashMap<>();
    private       Map<Key, AddonId>        owners     = new LinkedHashMap<>();
    /** Identity set of the values: a set of the values themselves would use equals/hashCode. */
    private       Map<T, Boolean>          values     = new IdentityHashMap<>();
    /** Alias key → target key. An alias is not an entry: it is resolved in {@link #get(Key)} only. */
    private       Map<Key, Key>            aliases    = new LinkedHashMap<>();
    private       Map<Key, AddonId>        aliasOwners = new LinkedHashMap<>();
    /** Cached unmodifiable list of the values, reset on every change. */
    private       List<T>                  valueList;
    private       boolean                  frozen;

    public SimpleRegistry(@NotNull RegistryType<T> type)
    {
        this.type = type;
    }

    @Override
    @NotNull
    public RegistryType<T> type()
    {
        return this.type;
    }

    /** Registers {@code value} under {@code value.key()}, on behalf of {@code owner}. */
    @NotNull
    public <V extends T> V register(@NotNull AddonId owner, @NotNull V value)
    {
        final Key key = value.key();
        if (this.frozen)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.REGISTRY_FROZEN,
                                    "Registry " + this.type + " is frozen; " + key.asString() + " cannot be registered")
                            .source(owner).subject(key).build());
        }
        // Generics are erased, so a value passed in through a raw or unchecked call is caught only
        // by this runtime check.
        if (!this.type.valueType().isInstance(value))
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.WRONG_VALUE_TYPE,
                                    key.asString() + " is a " + value.getClass().getName()
                                            + ", but registry " + this.type + " holds " + this.type.valueType().getName())
                            .source(owner).subject(key).build());
        }
        /* An alias and an entry cannot share a key, in either direction: a lookup would be ambiguous. */
        final AddonId aliasOwner = this.aliasOwners.get(key);
        if (aliasOwner != null)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY,
                                    key.asString() + " is an alias in " + this.type + " (to "
                                            + this.aliases.get(key).asString() + ", by " + aliasOwner
                                            + "); it cannot also be an entry")
                            .source(owner).subject(key).with("registry", this.type.toString()).build());
        }
        // Registering the same key again is rejected even when the owner and the value are the
        // same.
        final AddonId existing = this.owners.get(key);
        if (existing != null)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY,
                                    key.asString() + " is already registered in " + this.type + " by " + existing)
                            .source(owner).subject(key).with("registry", this.type.toString())
                            .with("first", existing.name()).with("second", owner.name()).build());
        }
        this.entries.put(key, value);
        this.owners.put(key, owner);
        // This is an identity map, so two distinct but equal values are both tracked and
        // containsValue() answers only for the exact instance registered.
        this.values.put(value, Boolean.TRUE);
        this.valueList = null;
        return value;
    }

    /**
     * Declares {@code from} as an alias of {@code to}, on behalf of {@code owner}.
     *
     * <p>The entry {@code to} needs not to exist yet: it is resolved at the lookup ({@link #get(Key)}).
     * An alias cannot shadow nor be shadowed by an entry. {@link #keys()} holds entries only.</p>
     */
    public void alias(@NotNull AddonId owner, @NotNull Key from, @NotNull Key to)
    {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        // Only a direct self-reference is refused. An alias to another alias is accepted, but
        // get() follows one hop only, so it resolves to empty.
        if (from.equals(to))
        {
            throw new IllegalArgumentException("an alias cannot point to itself: " + from.asString());
        }
        // This runs after the self-alias test, so a self alias throws IllegalArgumentException
        // even when the registry is frozen.
        if (this.frozen)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.REGISTRY_FROZEN,
                                    "Registry " + this.type + " is frozen; the alias " + from.asString() + " cannot be added")
                            .source(owner).subject(from).build());
        }
        final AddonId entryOwner = this.owners.get(from);
        if (entryOwner != null)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY,
                                    from.asString() + " is an entry of " + this.type + " (by " + entryOwner
                                            + "); it cannot also be an alias")
                            .source(owner).subject(from).with("registry", this.type.toString()).build());
        }
        final AddonId existing = this.aliasOwners.get(from);
        if (existing != null)
        {
            throw new RegistrationException(
                    Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY,
                                    from.asString() + " is already an alias in " + this.type + " (to "
                                            + this.aliases.get(from).asString() + ", by " + existing + ")")
                            .source(owner).subject(from).with("registry", this.type.toString()).build());
        }
        this.aliases.put(from, to);
        this.aliasOwners.put(from, owner);
    }

    /** Removes all entries and aliases whose owner is in {@code addons}. Fails once frozen. */
    public void removeOwnedBy(@NotNull Set<AddonId> addons)
    {
        if (this.frozen)
        {
            throw new IllegalStateException("Registry " + this.type + " is frozen");
        }
        // removeIf drops the owner mapping, and entries and values are cleared in the same pass so
        // the three maps stay in step.
        this.owners.entrySet().removeIf(entry ->
        {
            if (!addons.contains(entry.getValue()))
            {
                return false;
            }
            final T removed = this.entries.remove(entry.getKey());
            this.values.remove(removed);
            return true;
        });
        this.aliasOwners.entrySet().removeIf(entry ->
        {
            if (!addons.contains(entry.getValue()))
            {
                return false;
            }
            this.aliases.remove(entry.getKey());
            return true;
        });
        this.valueList = null;
    }

    /** Freezes the registry: modifications are now rejected. */
    public void freeze()
    {
        // Repeated calls are harmless: a second call keeps the existing copies and list.
        // SnapshotRegistry.swap() relies on this for an already frozen snapshot.
        if (this.frozen)
        {
            return;
        }
        // Unmodifiable copies: nothing holding the previous maps can change the frozen registry.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(this.entries));
        this.owners = Collections.unmodifiableMap(new LinkedHashMap<>(this.owners));
        // The copy stays an IdentityHashMap, so containsValue() keeps comparing by identity after
        // freezing.
        this.values = Collections.unmodifiableMap(new IdentityHashMap<>(this.values));
        this.aliases = Collections.unmodifiableMap(new LinkedHashMap<>(this.aliases));
        this.aliasOwners = Collections.unmodifiableMap(new LinkedHashMap<>(this.aliasOwners));
        // The list is filled here so values() never writes the cache on a frozen registry, which
        // SnapshotRegistry shares between readers.
        this.valueList = List.copyOf(this.entries.values());
        this.frozen = true;
    }

    @Override
    @NotNull
    public Optional<T> get(@NotNull Key id)
    {
        // An entry is looked up before an alias: register() and alias() forbid a key to be both.
        T entry = this.entries.get(id);
        // Aliases resolve one hop only: an alias whose target is missing, or is itself an alias,
        // yields empty.
        if (entry == null)
        {
            final Key target = this.aliases.get(id);
            if (target != null)
            {
                entry = this.entries.get(target);
            }
        }
        return Optional.ofNullable(entry);
    }

    @Override
    public boolean contains(@NotNull Key id)
    {
        // Unlike keys() and size(), this returns true for an alias whose target exists.
        return this.get(id).isPresent();
    }

    @Override
    public boolean containsValue(@NotNull T value)
    {
        return this.values.containsKey(value);
    }

    @Override
    @NotNull
    public Optional<AddonId> owner(@NotNull Key id)
    {
        final AddonId owner = this.owners.get(id);
        // For an alias, the owner returned is the alias's owner, not the owner of the target
        // entry.
        return Optional.ofNullable(owner != null ? owner : this.aliasOwners.get(id));
    }

    /** Aliases currently declared, {@code alias} → {@code target}. */
    @Override
    @NotNull
    public Map<Key, Key> aliases()
    {
        // This is a live view until freeze(), so later alias() or removeOwnedBy() calls show
        // through it.
        return Collections.unmodifiableMap(this.aliases);
    }

    @Override
    @NotNull
    public Set<Key> keys()
    {
        return Collections.unmodifiableSet(this.entries.keySet());
    }

    @Override
    @NotNull
    public List<T> values()
    {
        // The field is read once into a local so the check and the return use the same value. The
        // List.copyOf result is immutable and stays valid until the next change resets the field.
        List<T> list = this.valueList;
        if (list == null)
        {
            list = List.copyOf(this.entries.values());
            this.valueList = list;
        }
        return list;
    }

    @Override
    public int size()
    {
        return this.entries.size();
    }

    @Override
    public String toString()
    {
        return "Registry[" + this.type + ", " + this.entries.size() + " entries" + (this.frozen ? ", frozen" : "") + "]";
    }
}
