// Stand-in for Bukkit's Event (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Something that happened on the server, handed to the listeners of its {@link HandlerList}.
 */
public abstract class Event {

    private final boolean async;

    /**
     * A synchronous event, fired on the main thread.
     */
    protected Event() {
        this(false);
    }

    /**
     * @param isAsync whether the event is fired off the main thread
     */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    /**
     * Hands the event to its listeners.
     *
     * @return false when a listener cancelled it
     */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /**
     * @return the listeners of this event's class
     */
    public abstract @NotNull HandlerList getHandlers();
}
