package fr.syrelia.machineengine.api.transfer.storage;

import fr.syrelia.machineengine.api.resource.MergePolicy;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.SnapshotParticipant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The canonical {@link ResourceHandler} holding <em>one resource variant</em> in a bounded amount.
 * <p>
 * It is transactional: every change is recorded through {@link Snapshot}s first, so an enclosing transaction can
 * revert it. Insertion of a different variant follows the incoming variant's {@link MergePolicy}; when the policy
 * cannot merge, nothing is inserted.
 * </p>
 *
 * @see ResourceHandler
 */
public class SingleVariantStorage extends SnapshotParticipant<SingleVariantStorage.Snapshot>
            implements ResourceHandler {

    private final long capacity;
    private final Predicate<ResourceVariant> filter;
    private final boolean insertion;
    private final boolean extraction;
    private @Nullable ResourceVariant variant;
    private long amount;

    protected SingleVariantStorage(@NotNull Builder builder) {
        this.capacity = builder.capacity;
        this.filter = builder.filter;
        this.insertion = builder.insertion;
        this.extraction = builder.extraction;
    }

    /**
     * Starts building a storage of the given <code>capacity</code>, the maximum amount it can hold.
     */
    public static @NotNull Builder builder(long capacity) {
        return new Builder(capacity);
    }

    /**
     * Creates a universal, bidirectional storage of the given <code>capacity</code>.
     */
    public static @NotNull SingleVariantStorage of(long capacity) {
        return builder(capacity).build();
    }

    /**
     * Rejections return 0 without taking a snapshot, so a refused insert leaves nothing for the
     * transaction to revert.
     */
    @Override
    public long insert(@NotNull ResourceVariant incoming, long maxAmount, @NotNull TransactionContext transaction) {
        requireNonNegative(maxAmount);
        if (!this.insertion || maxAmount == 0L || !this.filter.test(incoming)) {
            return 0L;
        }
        ResourceVariant current = this.variant;
        // The merge policy comes from the incoming variant's category, not from the stored
        // variant's category.
        MergePolicy policy = incoming.category().mergePolicy();
        // Only a non-empty storage holding a different variant needs the merge check. An equal
        // variant simply adds to the amount.
        if (current != null && this.amount > 0L && !current.equals(incoming)) {
            // a different variant is only mergeable when its type and merge policy allow it; otherwise, reject.
            if (current.type() != incoming.type() || !policy.canMerge(current, incoming)) {
                return 0L;
            }
        }
        // The amount never exceeds capacity, so this is never negative. It is 0 once the storage
        // is full.
        long inserted = Math.min(maxAmount, capacity() - this.amount);
        if (inserted <= 0L) {
            return 0L;
        }
        // The snapshot must be taken before any field changes, so that a revert restores the state
        // as it was before this insert.
        updateSnapshots(transaction);
        if (current == null || this.amount == 0L) {
            this.variant = incoming;
        } else if (!current.equals(incoming)) {
            // Merge sees the amount before the insertion. For example, with 30 stored and 10
            // inserted, it is called with (current, 30, incoming, 10), and the amount becomes 40.
            this.variant = policy.merge(current, this.amount, incoming, inserted);
        }
        this.amount += inserted;
        return inserted;
    }

    @Override
    public long extract(@NotNull ResourceVariant requested, long maxAmount, @NotNull TransactionContext transaction) {
        requireNonNegative(maxAmount);
        // Only an exact match of the stored variant is extracted. Extraction from an empty storage
        // returns 0 and takes no snapshot.
        if (!this.extraction || maxAmount == 0L || this.amount == 0L || !requested.equals(this.variant)) {
            return 0L;
        }
        long extracted = Math.min(maxAmount, this.amount);
        updateSnapshots(transaction);
        this.amount -= extracted;
        // The variant is cleared at zero, so the next insert may bring any variant the filter
        // accepts.
        if (this.amount == 0L) {
            this.variant = null;
        }
        return extracted;
    }

    @Override
    public @NotNull List<StorageView> views() {
        return List.of(view());
    }

    /**
     * Returns the current content as a view.
     */
    public @NotNull StorageView view() {
        // The amount is passed by value, so the view keeps the content as it was at the time of
        // this call.
        return new StorageView(this.variant, this.amount, capacity());
    }

    @Override
    public boolean supportsInsertion() {
        return this.insertion;
    }

    @Override
    public boolean supportsExtraction() {
        return this.extraction;
    }

    /**
     * Returns the stored variant, or null when empty.
     */
    public @Nullable ResourceVariant variant() {
        return this.variant;
    }

    /**
     * Returns the stored amount, zero when empty.
     */
    public long amount() {
        return this.amount;
    }

    /**
     * Returns the maximum amount this storage can hold.
     */
    public long capacity() {
        return this.capacity;
    }

    /**
     * Returns <code>true</code> when nothing is stored.
     */
    public boolean isEmpty() {
        return this.amount == 0L;
    }

    /**
     * Replaces the content <em>without</em> any transaction, for (de)serialization and resync. Not for gameplay flow.
     */
    public void load(@Nullable ResourceVariant variant, long amount) {
        // No snapshot is recorded, so a transaction revert does not undo this. The filter and the
        // insertion flag are not applied.
        if (amount < 0 || amount > this.capacity) {
            throw new IllegalArgumentException("Amount " + amount + " is outside 0.." + this.capacity);
        }
        // The variant may be null only when the amount is 0. With an amount of 0, any given
        // variant is dropped.
        this.variant = amount == 0L ? null : Objects.requireNonNull(variant, "variant");
        this.amount = amount;
    }

    @Override
    protected @NotNull Snapshot createSnapshot() {
        return new Snapshot(this.variant, this.amount);
    }

    @Override
    protected void readSnapshot(@NotNull Snapshot snapshot) {
        this.variant = snapshot.variant();
        this.amount = snapshot.amount();
    }

    @Override
    public String toString() {
        return "SingleVariantStorage[" + (this.amount == 0L ? "empty" : this.amount + " " + this.variant)
                + "/" + this.capacity + "]";
    }

    private static void requireNonNegative(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + amount);
        }
    }

    /**
     * The immutable saved content of a {@link SingleVariantStorage}.
     *
     * @param variant the stored variant, or <code>null</code> for empty
     * @param amount  the stored amount
     */
    public record Snapshot(@Nullable ResourceVariant variant, long amount) {

        public @Nullable ResourceVariant variant() {
            return this.variant;
        }

    }

    /**
     * Builder for (optionally restricted) {@link SingleVariantStorage}s.
     */
    public static class Builder {

        private final long capacity;
        /**
         * By default every variant is accepted and both directions are enabled. Calling both
         * insertOnly and extractOnly disables both directions.
         */
        private Predicate<ResourceVariant> filter = variant -> true;
        private boolean insertion = true;
        private boolean extraction = true;

        protected Builder(long capacity) {
            // A positive capacity is required, so a built storage can always hold at least 1.
            if (capacity <= 0) {
                throw new IllegalArgumentException("Capacity must be positive: " + capacity);
            }
            this.capacity = capacity;
        }

        /**
         * Restricts the storable variants to those matching <code>filter</code>.
         */
        public @NotNull Builder filter(@NotNull Predicate<ResourceVariant> filter) {
            this.filter = Objects.requireNonNull(filter);
            return this;
        }

        /**
         * Disables extraction, making the storage insertion-only.
         */
        public @NotNull Builder insertOnly() {
            this.extraction = false;
            return this;
        }

        /**
         * Disables insertion, making the storage extraction-only.
         */
        public @NotNull Builder extractOnly() {
            this.insertion = false;
            return this;
        }

        public @NotNull SingleVariantStorage build() {
            return new SingleVariantStorage(this);
        }

    }

}
