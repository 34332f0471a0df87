package fr.syrelia.machineengine.api.event;

/** Whether a listener runs before or after the event is processed. */
public enum EventPhase {
    /** Before processing. */
    PRE,
    /** After processing. */
    POST
}
