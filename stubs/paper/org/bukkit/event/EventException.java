// Stand-in for Bukkit's EventException (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

/**
 * Wraps what a listener threw while handling an event.
 */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
