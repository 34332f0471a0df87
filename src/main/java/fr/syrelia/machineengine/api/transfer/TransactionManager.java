package fr.syrelia.machineengine.api.transfer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root factory for reversible resource moves.
 */
@ApiStatus.NonExtendable
public interface TransactionManager {

    /**
     * Opens a top-level transaction.
     *
     * @return an open outer transaction
     * @throws fr.syrelia.machineengine.api.error.TransactionException if another transaction on this manager is still open
     */
    public @NotNull Transaction openOuter();

    /**
     * @return {@code true} when a top-level transaction owned by this manager is open
     */
    public boolean isOpen();

    /**
     * @return current active transaction context, or {@code null} when no transaction is open
     */
    public @Nullable TransactionContext current();
}
