package fr.syrelia.machineengine.api.transfer;

import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Type-driven resource capability exposed by storages and machines.
 *
 * <p>Handlers deliberately expose a <em>flat view</em> of one or more stacks. {@link #views()} is
 * neither an editable collection nor an iterator; implementations must return a fresh immutable
 * snapshot in deterministic scan order.</p>
 *
 * <p>Durable movement goes through {@link Transfers}, while simulation reuses {@link #insert}
 * inside an aborted nested transaction instead of walking a duplicate capacity path.</p>
 */
public interface ResourceHandler {

    /**
     * Inserts a variant inside the supplied transaction.
     *
     * @param variant variant to insert
     * @param maxAmount maximum amount requested
     * @param tx caller transaction context
     * @return amount actually accepted
     * @throws NullPointerException if an argument is null
     * @throws IllegalArgumentException if {@code maxAmount} is negative
     * @throws fr.syrelia.machineengine.api.error.TransactionException if {@code tx} is closed
     */
    public long insert(@NotNull ResourceVariant variant, long maxAmount,
                       @NotNull TransactionContext tx);

    /**
     * Extracts a variant inside the supplied transaction.
     *
     * @param variant variant to extract
     * @param maxAmount maximum amount requested
     * @param tx caller transaction context
     * @return amount actually extracted
     * @throws NullPointerException if an argument is null
     * @throws IllegalArgumentException if {@code maxAmount} is negative
     * @throws fr.syrelia.machineengine.api.error.TransactionException if {@code tx} is closed
     */
    public long extract(@NotNull ResourceVariant variant, long maxAmount,
                        @NotNull TransactionContext tx);

    /**
     * Returns a deterministic scan-order snapshot of storage views.
     *
     * <p>The returned list is immutable and bounded by the storage itself; callers receive a fresh
     * snapshot and cannot mutate implementation state through it.</p>
     *
     * @return storage views, never null
     */
    public @NotNull List<StorageView> views();

    /**
     * Whether this handler accepts insertion.
     *
     * @return {@code true} by default
     */
    public default boolean supportsInsertion() {
        // Transfers.move checks this flag before scanning views or inserting.
        return true;
    }

    /**
     * Whether this handler allows extraction.
     *
     * @return {@code true} by default
     */
    public default boolean supportsExtraction() {
        // Transfers.move checks this flag before scanning views or extracting.
        return true;
    }

    /**
     * Derived convenience method that never exposes the storage structure.
     *
     * @param variant variant to count
     * @return saturated total amount of that variant
     * @throws NullPointerException if {@code variant} is null
     */
    public default long amountOf(final @NotNull ResourceVariant variant) {
        // Only views whose variant equals the argument are summed. Empty slots with a null variant
        // never match.
        long total = 0;
        for (StorageView view : this.views()) {
            // The argument is the receiver because view.variant() may be null.
            if (variant.equals(view.variant())) {
                // Saturates instead of wrapping when many views together exceed a long.
                total = saturatedAdd(total, view.amount());
            }
        }
        return total;
    }

    private static long saturatedAdd(final long a, final long b) {
        final long sum = a + b;
        // Overflow happened when the sum's sign differs from both operands. For example, MAX_VALUE
        // + 1 wraps to MIN_VALUE, both XORs are negative, and the result is MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }
}
