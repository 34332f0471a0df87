package fr.syrelia.machineengine.api.machine;

import java.util.Set;

/**
 * Scheduler-owned idle reason and wake membership.
 */
public enum SchedulerState {

    /** Currently being serviced. */
    ACTIVE,
    /** Already queued for service. */
    SCHEDULED,
    /** Waiting for input. */
    WAITING,
    /** Waiting for output or another downstream condition. */
    BLOCKED,
    /** Dormant until any wake reason arrives. */
    SLEEPING,
    /** Not woken by any reason. */
    DISABLED;

    /**
     * These reasons wake every state that can be woken at all.
     */
    private static final Set<WakeReason> ALWAYS = Set.of(
            WakeReason.TIMER,
            WakeReason.CONFIG_CHANGED,
            WakeReason.UPGRADE_CHANGED,
            WakeReason.RECIPES_RELOADED,
            WakeReason.CHUNK_LOADED,
            WakeReason.ADMIN
    );

    private static final Set<WakeReason> INPUT = Set.of(
            WakeReason.RESOURCE_INSERTED,
            WakeReason.INPUT_CHANGED,
            WakeReason.NEIGHBOR_CHANGED
    );

    private static final Set<WakeReason> OUTPUT = Set.of(
            WakeReason.RESOURCE_EXTRACTED,
            WakeReason.OUTPUT_AVAILABLE,
            WakeReason.NEIGHBOR_CHANGED,
            WakeReason.NETWORK_CHANGED
    );

    /**
     * Returns whether this state should service the supplied reason.
     * <p>
     * Active and disabled states remain excluded even for external reasons.
     * </p>
     *
     * @param reason wake reason
     * @return scheduler membership match
     */
    public boolean wakesOn(WakeReason reason) {
        // SLEEPING wakes on every reason. SCHEDULED wakes on the common set plus external reasons,
        // WAITING also on input reasons, and BLOCKED also on output reasons. NEIGHBOR_CHANGED is
        // in both lists, so it wakes both WAITING and BLOCKED.
        return switch (this) {
            case SCHEDULED -> ALWAYS.contains(reason) || reason.isExternal();
            case WAITING -> ALWAYS.contains(reason) || reason.isExternal() || INPUT.contains(reason);
            case BLOCKED -> ALWAYS.contains(reason) || reason.isExternal() || OUTPUT.contains(reason);
            case SLEEPING -> true;
            case ACTIVE, DISABLED -> false;
        };
    }

}
