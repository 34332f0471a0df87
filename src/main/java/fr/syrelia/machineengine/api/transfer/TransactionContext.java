package fr.syrelia.machineengine.api.transfer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type-erased capability passed to {@link ResourceHandler} operations.
 *
 * <p>{@link #openNested()} returns a {@link Transaction} rather than a mutable base type, so nested
 * participants can roll back while their parent keeps working. Participant snapshots must be
 * stack-aware: changing a resource type twice within the same nesting level must preserve the
 * oldest snapshot for that level. Commit callbacks run only after the top-level transaction commits.</p>
 */
@ApiStatus.NonExtendable
public interface TransactionContext {

    /**
     * Zero for the outer transaction and incremented by each nested child.
     *
     * @return non-negative nesting depth
     */
    public int nestingDepth();

    /**
     * @return parent context, or {@code null} for the outer transaction
     */
    public @Nullable TransactionContext parent();

    /**
     * Opens a nested transaction that remains open until it is committed, aborted or closed.
     *
     * @return a non-null nested transaction
     * @throws fr.syrelia.machineengine.api.error.TransactionException if this context is closed
     */
    public @NotNull Transaction openNested();

    /**
     * Registers a participant-snapshot callback invoked when this level closes.
     *
     * @param callback non-null callback invoked during commit or abort
     * @throws NullPointerException if {@code callback} is null
     * @throws fr.syrelia.machineengine.api.error.TransactionException if this transaction is closed
     */
    public void addCloseCallback(@NotNull CloseCallback callback);

    /**
     * Runs a deferred commit side effect after the complete top-level transaction commits.
     * Callbacks are discarded if any nested or outer transaction aborts.
     *
     * @param callback non-null commit-only action
     * @throws NullPointerException if {@code callback} is null
     * @throws fr.syrelia.machineengine.api.error.TransactionException if this transaction is closed
     */
    public void onCommit(@NotNull Runnable callback);

    /** Closure outcome passed to participant callbacks. */
    public static enum Outcome {
        /** Participant changes are retained. */
        COMMITTED,
        /** Participant changes must be rolled back. */
        ABORTED;

        /**
         * @return {@code true} when participant changes must be rolled back
         */
        public boolean wasAborted() {
            // With just two constants, anything not ABORTED is COMMITTED. SnapshotParticipant
            // relies on this to either restore its snapshot or hand it upward.
            return this == ABORTED;
        }
    }

    /** Reversible participant callback registered with a transaction context. */
    @FunctionalInterface
    public static interface CloseCallback {

        /**
         * Commits or rolls back participant state for one transaction level.
         *
         * @param tx transaction context whose level is closing
         * @param outcome commit or abort result
         */
        void onClose(@NotNull TransactionContext tx, @NotNull Outcome outcome);
    }
}
