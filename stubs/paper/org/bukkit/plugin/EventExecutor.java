// Stand-in for Bukkit's EventExecutor (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Calls one handler of a listener.
 */
@FunctionalInterface
public interface EventExecutor {

    void execute(@NotNull Listener listener, @NotNull Event event) throws EventException;
}
