// Stand-in for Paper's lifecycle events (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

import org.jetbrains.annotations.NotNull;

/**
 * A lifecycle event that hands its handlers a registrar, fired at start and again on each reload.
 *
 * @param <R> the registrar
 */
public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {

    @NotNull R registrar();
}
