package fr.syrelia.machineengine.api.transfer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Mutable top-level or nested reversible transaction.
 */
@ApiStatus.NonExtendable
public interface Transaction extends TransactionContext, AutoCloseable {

    /**
     * Commits participant changes. A committed nested transaction remains tentative until its
     * parent commits.
     *
     * @throws fr.syrelia.machineengine.api.error.TransactionException if this transaction is already closed
     */
    public void commit();

    /**
     * Aborts and restores participants without running commit callbacks.
     *
     * @throws fr.syrelia.machineengine.api.error.TransactionException if this transaction is already closed
     */
    public void abort();

    /**
     * @return {@code false} once committed, aborted or closed
     */
    boolean isOpen();

    /**
     * Closes as an abort when {@link #commit()} was not reached.
     */
    @Override
    public void close();
}
