package fr.syrelia.machineengine.api.transfer;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Utilities for the transfer paths that are easy to get subtly wrong.
 */
public final class Transfers {

    private Transfers() {
    }

    /**
     * Moves up to {@code maxAmount} through nested transactions, one view at a time. Each part
     * is committed only after its target accepted it, so a partial target never rejects the whole
     * move.
     *
     * @param source source handler
     * @param target target handler
     * @param filter variant filter
     * @param maxAmount requested amount
     * @param tx caller transaction context
     * @return complete, partial, or rejected aggregate result; every committed part remains moved
     * @throws NullPointerException if an argument is null
     * @throws IllegalArgumentException if {@code maxAmount} is negative
     * @throws fr.syrelia.machineengine.api.error.TransactionException if {@code tx} is closed
     */
    public static @NotNull TransferResult move(final @NotNull ResourceHandler source,
                                               final @NotNull ResourceHandler target,
                                               final @NotNull Predicate<ResourceVariant> filter,
                                               final long maxAmount,
                                               final @NotNull TransactionContext tx) {
        requireNonNegative(maxAmount);
        // A zero request returns COMPLETE without reading views or opening any transaction.
        if (maxAmount == 0) {
            return TransferResult.of(0, 0, null);
        }
        // Capability flags are checked before any view is read. When both fail, the reason names
        // the source.
        if (!source.supportsExtraction() || !target.supportsInsertion()) {
            return TransferResult.of(maxAmount, 0, new MachineError.TransferRejected(
                    !source.supportsExtraction()
                            ? "source does not allow extraction"
                            : "target does not allow insertion", null));
        }
        long moved = 0;
        for (StorageView view : source.views()) {
            // moved never exceeds maxAmount because wanted is capped at the remainder, so equality
            // marks a filled request.
            if (moved == maxAmount) {
                break;
            }
            final ResourceVariant variant = view.variant();
            // isEmpty is tested first, so the filter never receives a null variant.
            if (view.isEmpty() || !filter.test(variant)) {
                continue;
            }

            // For example, maxAmount 100, moved 70 and a view holding 50 give wanted 30.
            final long wanted = Math.min(maxAmount - moved, view.amount());
            // Probes the target first so the source is not touched for a view the target would
            // refuse entirely.
            final long accepted = simulateInsert(target, variant, wanted, tx);
            if (accepted == 0) {
                continue;
            }
            // Each view gets its own nested transaction, and closing without commit aborts it.
            // This undoes an extraction whose insertion fell short without disturbing earlier
            // parts.
            try (Transaction part = tx.openNested()) {
                final long extracted = source.extract(variant, accepted, part);
                final long inserted = extracted == 0 ? 0 : target.insert(variant, extracted, part);
                // Commits only when every extracted unit was inserted. A short insert rolls back
                // both sides for this view and the loop moves on.
                if (inserted == extracted && inserted > 0) {
                    part.commit();
                    moved += inserted;
                }
            }
        }
        return TransferResult.of(maxAmount, moved, new MachineError.TransferRejected(
                "the target accepted less than requested", null));
    }

    /**
     * Simulates an insertion inside an aborted nested transaction.
     *
     * @param target target handler
     * @param variant variant to insert
     * @param maxAmount amount to test
     * @param tx caller transaction context
     * @return amount the handler would accept
     * @throws NullPointerException if {@code target} or {@code variant} is null
     * @throws IllegalArgumentException if {@code maxAmount} is negative
     * @throws fr.syrelia.machineengine.api.error.TransactionException if {@code tx} is closed
     */
    public static long simulateInsert(final @NotNull ResourceHandler target,
                                      final @NotNull ResourceVariant variant,
                                      final long maxAmount,
                                      final @NotNull TransactionContext tx) {
        // Closing without commit aborts the nested transaction, so the insert's effects are rolled
        // back and only the accepted amount survives.
        try (Transaction simulation = tx.openNested()) {
            return target.insert(variant, maxAmount, simulation);
        }
    }

    static void requireNonNegative(final long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + amount);
        }
    }
}
