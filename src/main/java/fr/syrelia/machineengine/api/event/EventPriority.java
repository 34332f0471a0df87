package fr.syrelia.machineengine.api.event;

/**
 * Listener priority, declared on subscribe, from {@link #FIRST} to {@link #LAST}.
 */
public enum EventPriority {
    /** Observes the event first. */
    FIRST,
    /** Runs early. */
    EARLY,
    /** The default priority. */
    NORMAL,
    /** Runs late. */
    LATE,
    /** Observes the event last. */
    LAST
}
