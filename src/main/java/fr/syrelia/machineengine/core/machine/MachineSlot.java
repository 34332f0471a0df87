/*
 * Wraps a single-variant storage whose capacity is read from a supplier on each query, so a slot's
 * size can follow its machine. Inserts and extracts report to a listener only once the transaction
 * commits. A lock empties the slot, keeps an attached data value and exposes a single empty view
 * until unlocked.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.transfer.storage.SingleVariantStorage;

import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// One storage segment with a supplied capacity. A locked slot is emptied and refuses all transfers.
public final class MachineSlot extends SingleVariantStorage {
    private final LongSupplier capacity;
    private final Listener listener;
    private @Nullable DataValue lockedData;

    MachineSlot(long capacity, @NotNull Predicate<ResourceVariant> filter, @NotNull Listener listener) {
        this(() -> capacity, filter, listener);
    }

    MachineSlot(@NotNull LongSupplier capacity, @NotNull Predicate<ResourceVariant> filter, @NotNull Listener listener) {
        // The builder receives Long.MAX_VALUE, while capacity() below is overridden to return the
        // supplier's current value.
        super(SingleVariantStorage.builder(Long.MAX_VALUE).filter(filter));
        this.capacity = capacity;
        this.listener = listener;
    }

    @Override
    public long capacity() {
        return capacity.getAsLong();
    }

    @Override
    public long insert(@NotNull ResourceVariant variant, long maximum, @NotNull TransactionContext transaction) {
        if (lockedData != null) return 0L;
        long inserted = super.insert(variant, maximum, transaction);
        // The callback is deferred to commit, so an aborted transaction reports nothing: 5 units
        // inserted and then rolled back produce no listener call, though the amount is captured
        // now.
        if (inserted > 0L) transaction.onCommit(() -> listener.inserted(variant, inserted));
        return inserted;
    }

    @Override
    public long extract(@NotNull ResourceVariant variant, long maximum, @NotNull TransactionContext transaction) {
        if (lockedData != null) return 0L;
        long extracted = super.extract(variant, maximum, transaction);
        if (extracted > 0L) transaction.onCommit(() -> listener.extracted(variant, extracted));
        return extracted;
    }

    @Override
    public @NotNull List<StorageView> views() {
        // While locked, callers see one empty view sized to the current capacity instead of the
        // base storage's views.
        return lockedData == null
                ? super.views()
                : List.of(new StorageView(null, 0L, capacity()));
    }

    public @Nullable DataValue lockedData() {
        return lockedData;
    }

    void lock(@NotNull DataValue data) {
        // Contents are cleared before the lock is set, and because this goes through load rather
        // than extract, the listener is not told about the discarded resource.
        load(null, 0L);
        lockedData = data;
    }

    void unlock() {
        lockedData = null;
    }

    interface Listener {
        void inserted(@NotNull ResourceVariant variant, long moved);

        void extracted(@NotNull ResourceVariant variant, long moved);
    }
}
