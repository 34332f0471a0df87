// Stand-in for Paper's lifecycle events (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Handles one lifecycle event.
 */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {

    void run(@NotNull E event);
}
