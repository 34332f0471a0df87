package fr.syrelia.machineengine.core.transfer;

import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.transfer.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference {@link TransactionManager}: a {@link ThreadLocal} stack of open transactions, created by
 * an explicit outer transaction ({@link #openOuter()}).
 *
 * <p>Routing identifies the opener by thread with no context argument, so it requires every opener
 * and in-scope operation to run on the owning thread.
 */
public final class CoreTransactionManager implements TransactionManager {

    /** One stack of open transactions per thread. */
    private final ThreadLocal<List<TransactionImpl>> stacks =
            ThreadLocal.withInitial(ArrayList::new);

    private final Logger logger;

    public CoreTransactionManager(@NotNull Logger logger) {
        this.logger = logger;
    }

    @Override
    public @NotNull Transaction openOuter() {
        var stack = this.stacks.get();
        if (!stack.isEmpty()) {
            // An outer transaction is already open on this thread: further ones must be nested in it.
            throw new IllegalStateException("A transaction is already open on thread "
                    + Thread.currentThread().getName()
                    + "; open a nested transaction from it instead");
        }
        // The outer transaction has no parent and depth 0. It shares this thread's list, so every
        // nested transaction opened from it pushes onto and pops from the same stack.
        var transaction = new TransactionImpl(stack, null, 0);
        stack.add(transaction);
        return transaction;
    }

    @Override
    public boolean isOpen() {
        return !this.stacks.get().isEmpty();
    }

    @Override
    public @Nullable TransactionContext current() {
        var stack = this.stacks.get();
        // The current context is always the innermost open transaction, the last one pushed.
        return stack.isEmpty() ? null : stack.getLast();
    }

    private final class TransactionImpl implements Transaction {

        private final List<TransactionImpl> stack;
        /** The thread this transaction was opened on; only it may use the transaction. */
        private final Thread owner = Thread.currentThread();
        private final @Nullable TransactionImpl parent;
        private final int depth;

        /** Close participants, closed in LIFO order (innermost participant first). */
        private final List<TransactionContext.CloseCallback> closeCallbacks = new ArrayList<>();
        /** Externalizing actions, run on commit or promoted to the parent on nested commit. */
        private List<Runnable> commitActions = new ArrayList<>();

        private boolean open = true;

        private TransactionImpl(List<TransactionImpl> stack, @Nullable TransactionImpl parent, int depth) {
            this.stack = stack;
            this.parent = parent;
            this.depth = depth;
        }

        @Override
        public int nestingDepth() {
            checkUsable();
            return this.depth;
        }

        @Override
        public @Nullable TransactionContext parent() {
            checkUsable();
            return this.parent;
        }

        @Override
        public @NotNull Transaction openNested() {
            checkInnermost("open a nested transaction");
            // A nested transaction sits one level deeper than its opener. The first one under an
            // outer transaction has depth 1.
            var nested = new TransactionImpl(this.stack, this, this.depth + 1);
            this.stack.add(nested);
            return nested;
        }

        @Override
        public void addCloseCallback(@NotNull TransactionContext.CloseCallback callback) {
            checkUsable();
            this.closeCallbacks.add(callback);
        }

        @Override
        public void onCommit(@NotNull Runnable action) {
            checkUsable();
            this.commitActions.add(action);
        }

        @Override
        public void commit() {
            close(TransactionContext.Outcome.COMMITTED);
        }

        @Override
        public void abort() {
            close(TransactionContext.Outcome.ABORTED);
        }

        @Override
        public boolean isOpen() {
            return this.open;
        }

        @Override
        public void close() {
            // Calling close() after commit or abort does nothing. Otherwise it aborts, which still
            // enforces the owner-thread and innermost checks, so it throws if a nested transaction
            // is still open.
            if (this.open) {
                abort();
            }
        }

        private void close(TransactionContext.Outcome outcome) {
            checkInnermost(outcome == TransactionContext.Outcome.COMMITTED ? "commit" : "abort");
            // Every callback runs even if an earlier one throws. The first exception is kept and
            // later ones are attached to it as suppressed.
            RuntimeException failure = null;
            // Innermost participant first, so inner state is finalized before outer closers read it.
            for (var i = this.closeCallbacks.size() - 1; i >= 0; i--) {
                try {
                    this.closeCallbacks.get(i).onClose(this, outcome);
                } catch (RuntimeException e) {
                    if (failure == null) {
                        failure = e;
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
            // These three steps run even when callbacks failed, so the stack stays consistent
            // before the failure is rethrown.
            this.closeCallbacks.clear();
            this.open = false;
            this.stack.removeLast();

            // The action list is handed off exactly once. The closed transaction keeps an
            // immutable empty list.
            var actions = this.commitActions;
            this.commitActions = List.of();
            if (outcome == TransactionContext.Outcome.COMMITTED) {
                if (this.parent != null) {
                    // Promoted to the enclosing transaction: it runs only if that one commits too.
                    this.parent.commitActions.addAll(actions);
                } else {
                    // Actions run in registration order, after this transaction has left the
                    // stack. A failing action is logged and does not stop the others.
                    for (var action : actions) {
                        try {
                            action.run();
                        } catch (RuntimeException e) {
                            CoreTransactionManager.this.logger.log(
                                    Level.SEVERE, "A transaction commit action failed", e);
                        }
                    }
                }
            }
            // A close-callback failure is rethrown only after the commit actions ran or were
            // promoted.
            if (failure != null) {
                throw failure;
            }
        }

        private void checkUsable() {
            // The thread check comes first, so use from a foreign thread is reported even on a
            // closed transaction.
            if (Thread.currentThread() != this.owner) {
                throw new IllegalStateException("Transaction opened on thread " + this.owner.getName()
                        + " used from thread " + Thread.currentThread().getName());
            }
            if (!this.open) {
                throw new IllegalStateException("Transaction is closed");
            }
        }

        private void checkInnermost(String operation) {
            checkUsable();
            // Acting on a transaction while a child is still open would pop the wrong entry from
            // the shared stack.
            if (this.stack.getLast() != this) {
                throw new IllegalStateException(
                        "Cannot " + operation + ": a nested transaction is still open");
            }
        }

        @Override
        public String toString() {
            return "Transaction[depth=" + this.depth + (this.open ? ", open" : ", closed") + "]";
        }
    }
}
