package fr.syrelia.machineengine.api.process;

/**
 * Observable state of a running process.
 */
public enum ProcessStatus {

    /** No active process. */
    IDLE,

    /** Working. */
    RUNNING,

    /** A per-tick cost could not be paid. */
    WAITING_FOR_COST,

    /** The finished outputs do not fit the output storage yet. */
    OUTPUT_BLOCKED,

    /** Completed. */
    COMPLETED,

    /** Cancelled; returning resources. */
    RETURNING
}
