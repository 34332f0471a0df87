/*
 * Holds one value that takes part in a transaction: set records a snapshot before replacing it,
 * and an abort restores the earlier value from that snapshot. load replaces the value outside any
 * transaction and takes no snapshot.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.transfer.SnapshotParticipant;
import fr.syrelia.machineengine.api.transfer.TransactionContext;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// One mutable value restored if the enclosing transaction aborts; runs a callback on final commit.
final class TransactionalValue<T> extends SnapshotParticipant<Optional<T>> {
    private @Nullable T value;
    private final Runnable onCommit;

    TransactionalValue(@Nullable T initial, @NotNull Runnable onCommit) {
        value = initial;
        this.onCommit = onCommit;
    }

    @Nullable
    T get() { return value; }

    void set(@Nullable T replacement, @NotNull TransactionContext transaction) {
        updateSnapshots(transaction);
        value = replacement;
    }

    void load(@Nullable T replacement) {
        value = replacement;
    }

    @Override
    protected @NotNull Optional<T> createSnapshot() {
        // The value is wrapped in Optional because the snapshot type is non-null while the value
        // may be null; on restore, an empty Optional maps back to null.
        return Optional.ofNullable(value);
    }

    @Override
    protected void readSnapshot(@NotNull Optional<T> snapshot) {
        value = snapshot.orElse(null);
    }

    @Override
    protected void onFinalCommit() {
        onCommit.run();
    }
}
