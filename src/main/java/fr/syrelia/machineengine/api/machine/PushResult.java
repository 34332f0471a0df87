package fr.syrelia.machineengine.api.machine;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of asking a machine to accept a resource.
 *
 * @param kind outcome kind
 * @param moved amount accepted
 */
public record PushResult(@NotNull Kind kind, long moved) {

    /**
     * Outcome kind.
     */
    public enum Kind {
        /** The machine accepted the resources. */
        DELIVERED,
        /** The machine took ownership of the resources. */
        HANDOFF,
        /** The machine will not accept anything now. */
        BUSY,
        /** No machine is present at the target. */
        NO_TARGET
    }

    /** No machine at the target, nothing moved. */
    public static final @NotNull PushResult NO_TARGET = new PushResult(Kind.NO_TARGET, 0L);

    /** A declined delivery carrying no amount. */
    public static final @NotNull PushResult BUSY = new PushResult(Kind.BUSY, 0L);

}
