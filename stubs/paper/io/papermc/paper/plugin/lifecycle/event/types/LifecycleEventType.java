// Stand-in for Paper's lifecycle events (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/**
 * A kind of lifecycle event, named by the constants of {@link LifecycleEvents}.
 *
 * @param <O> who may register handlers for it
 * @param <E> the event handed to them
 */
public interface LifecycleEventType<O, E extends LifecycleEvent> {
}
