// Stand-in for Bukkit's RegisteredListener (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * One handler of a listener, registered in a {@link org.bukkit.event.HandlerList}.
 */
public class RegisteredListener {

    private final Listener listener;
    private final EventExecutor executor;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(@NotNull Listener listener, @NotNull EventExecutor executor,
            @NotNull EventPriority priority, @NotNull Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.executor = executor;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public @NotNull Listener getListener() {
        return listener;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    public @NotNull EventPriority getPriority() {
        return priority;
    }

    /**
     * Hands the event to the handler, unless it is cancelled and the handler ignores cancelled events.
     */
    public void callEvent(@NotNull Event event) throws EventException {
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return;
        }
        executor.execute(listener, event);
    }
}
