package fr.syrelia.machineengine.api.transfer;

import fr.syrelia.machineengine.api.error.MachineError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregate result of a stack-type move.
 *
 * @param status aggregate outcome
 * @param requested amount requested
 * @param moved amount committed
 * @param reason failure reason, or {@code null} for a complete transfer
 */
public record TransferResult(@NotNull TransferResult.Status status,
                             long requested,
                             long moved,
                             @Nullable MachineError reason) {

    /** Aggregate transfer outcome. */
    public static enum Status {
        /** The complete amount was moved. */
        COMPLETE,
        /** Some, but not all, of the amount was moved. */
        PARTIAL,
        /** No amount was moved. */
        REJECTED
    }

    /**
     * Creates an aggregate transfer result.
     *
     * @param requested amount requested
     * @param moved amount committed
     * @param reason optional failure reason
     * @return an aggregate result
     */
    public static @NotNull TransferResult of(final long requested, final long moved,
                                             final @Nullable MachineError reason) {
        // Equality is tested first, so requested 0 with moved 0 is COMPLETE, not REJECTED. For
        // example, requested 10 with moved 4 is PARTIAL, and moved 0 is REJECTED.
        final Status status = moved == requested ? Status.COMPLETE : moved > 0 ? Status.PARTIAL : Status.REJECTED;
        // The reason is dropped on COMPLETE, so callers may pass a reason unconditionally, as
        // Transfers.move does.
        return new TransferResult(status, requested, moved,
                status == Status.COMPLETE ? null : reason);
    }

    /**
     * @return aggregate status
     */
    public @NotNull Status status() {
        return this.status;
    }

    /**
     * @return failure reason, or {@code null} for a complete transfer
     */
    public @Nullable MachineError reason() {
        return this.reason;
    }
}
