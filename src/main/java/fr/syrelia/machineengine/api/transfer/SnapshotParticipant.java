package fr.syrelia.machineengine.api.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Stack-aware helper for participants needing restore-on-abort semantics.
 *
 * <p>The participant snapshots whenever an attempted mutation first reaches a nesting level.
 * Parent and outer levels inherit missing snapshots, so an abort restores the state that
 * was visible before that level first changed it. Snapshot allocation covers only levels actually
 * touched. A committed nested level hands its snapshot to the parent unless the parent already
 * holds an earlier one.</p>
 *
 * @param <S> mutable snapshot representation
 */
public abstract class SnapshotParticipant<S> {

    /**
     * The index is the nesting depth. A null entry means that level has no snapshot yet.
     */
    private final List<S> snapshots = new ArrayList<>();

    /**
     * Captures the current logical state. Called lazily before the first touched mutation.
     *
     * @return non-null snapshot
     */
    protected abstract @NotNull S createSnapshot();

    /**
     * Restores a previously captured state after an abort.
     *
     * @param snapshot non-null snapshot returned by {@link #createSnapshot()}
     */
    protected abstract void readSnapshot(@NotNull S snapshot);

    /**
     * Final outer commit hook, for releasing backup resources or exposing staged state.
     * The default implementation is a no-op.
     */
    protected void onFinalCommit() {
    }

    /**
     * Call before mutating participant state.
     *
     * @param tx current transaction context
     * @throws NullPointerException if {@code tx} or {@code createSnapshot()} is null
     */
    public final void updateSnapshots(final @NotNull TransactionContext tx) {
        final int depth = tx.nestingDepth();
        // Pads with nulls so the first mutation at a deep level can set its slot directly.
        while (this.snapshots.size() <= depth) {
            this.snapshots.add(null);
        }
        // Only the first mutation per level snapshots, keeping the oldest state, and the close
        // callback is registered once per level.
        if (this.snapshots.get(depth) == null) {
            this.snapshots.set(depth, Objects.requireNonNull(this.createSnapshot(),
                    "createSnapshot() returned null"));
            tx.addCloseCallback(this::onClose);
        }
    }

    private void onClose(final TransactionContext tx, final TransactionContext.Outcome outcome) {
        final int depth = tx.nestingDepth();
        // The slot is cleared before restoring or handing over, so a later transaction at this
        // depth starts with no snapshot.
        final S snapshot = this.snapshots.set(depth, null);
        // An abort restores this level's state and hands nothing to the parent.
        if (outcome.wasAborted()) {
            this.readSnapshot(snapshot);
            return;
        }

        final TransactionContext parent = tx.parent();
        if (parent != null) {
            // A parent that already holds an earlier snapshot keeps it, and the newer child
            // snapshot is dropped. A callback is added to the parent only when it adopts the
            // snapshot, so it never runs twice.
            if (this.snapshots.get(depth - 1) == null) {
                this.snapshots.set(depth - 1, snapshot);
                parent.addCloseCallback(this::onClose);
            }
        } else {
            // Outermost commit: onFinalCommit is deferred through onCommit so it runs after the
            // whole transaction has committed.
            tx.onCommit(this::onFinalCommit);
        }
    }
}
