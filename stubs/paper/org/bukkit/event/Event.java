// Stand-in for Bukkit's Event (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Something that happened on the server, handed to the listeners of its {@link HandlerList}.
 */
public abstract class Event {

    /**
     * A synchronous event, fired on the main thread.
     */
    protected Event() {
    }

    /**
     * @param isAsync whether the event is fired off the main thread; the stand-in server does not check it
     */
    protected Event(boolean isAsync) {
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

    /**
     * @return the listeners of this event's class
     */
    public abstract @NotNull HandlerList getHandlers();
}
