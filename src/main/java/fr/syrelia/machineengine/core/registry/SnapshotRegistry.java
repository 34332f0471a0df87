package fr.syrelia.machineengine.core.registry;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadableRegistry;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A reloadable registry: readable as a snapshot, the snapshot is swapped atomically on reload.
 *
 * <p>Reading never blocks: the snapshot read is one volatile load. Readers that need a stable view across
 * several lookups read {@link #snapshot()} once and hold it.</p>
 */
public final class SnapshotRegistry<T extends Keyed> implements ReloadableRegistry<T>
{
    private final RegistryType<T>       type;
    /**
     * The snapshot and its generation travel in one record, so a single volatile read always gives
     * a matching pair.
     */
    private volatile State<T>           state;

    public SnapshotRegistry(@NotNull RegistryType<T> type)
    {
        this.type = type;
        // The registry starts from a frozen empty registry at generation 0, so readers never see a
        // null state.
        final SimpleRegistry<T> empty = new SimpleRegistry<>(type);
        empty.freeze();
        this.state = new State<>(empty, 0L);
    }

    /**
     * Swaps the snapshot: {@code snapshot} becomes the only one visible, nothing observes an intermediate state.
     * Freezes {@code snapshot} if it is not already.
     */
    public void swap(@NotNull SimpleRegistry<T> snapshot)
    {
        // Types are compared by identity, so an equal but distinct RegistryType instance is
        // rejected.
        if (snapshot.type() != this.type)
        {
            throw new IllegalArgumentException("Snapshot of " + snapshot.type() + " for " + this.type);
        }
        // The snapshot is frozen before publication, so once visible it cannot change, even
        // through the caller's reference.
        snapshot.freeze();
        // Each swap raises the generation by one, so the first swap gives generation 1.
        this.state = new State<>(snapshot, this.state.generation + 1L);
    }

    /** The current snapshot, frozen. */
    @NotNull
    public SimpleRegistry<T> snapshot()
    {
        return this.state.snapshot;
    }

    @Override
    public long generation()
    {
        return this.state.generation;
    }

    @Override
    @NotNull
    public RegistryType<T> type()
    {
        return this.type;
    }

    @Override
    @NotNull
    public Optional<T> get(@NotNull Key id)
    {
        return this.state.snapshot.get(id);
    }

    @Override
    public boolean contains(@NotNull Key id)
    {
        return this.state.snapshot.contains(id);
    }

    @Override
    public boolean containsValue(@NotNull T value)
    {
        return this.state.snapshot.containsValue(value);
    }

    @Override
    @NotNull
    public Optional<AddonId> owner(@NotNull Key id)
    {
        return this.state.snapshot.owner(id);
    }

    @Override
    @NotNull
    public Set<Key> keys()
    {
        return this.state.snapshot.keys();
    }

    @Override
    @NotNull
    public List<T> values()
    {
        return this.state.snapshot.values();
    }

    @Override
    public String toString()
    {
        // State is read once, so the printed size and generation belong to the same snapshot.
        final State<T> current = this.state;
        return "ReloadableRegistry[" + this.type + ", " + current.snapshot.size() + " entries, generation " + current.generation + "]";
    }

    private record State<T extends Keyed>(SimpleRegistry<T> snapshot, long generation)
    {
    }
}
