// Stand-in for Paper's lifecycle events (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import org.jetbrains.annotations.NotNull;

/**
 * Where an owner (a plugin) registers its lifecycle handlers.
 *
 * @param <O> the owner
 */
public interface LifecycleEventManager<O> {

    /**
     * Runs the handler each time the server fires an event of the type (commands: at start and on reload).
     */
    <E extends LifecycleEvent> void registerEventHandler(@NotNull LifecycleEventType<? super O, ? extends E> eventType,
            @NotNull LifecycleEventHandler<? super E> handler);
}
