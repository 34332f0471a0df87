// Stand-in for Paper's lifecycle events (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.lifecycle.event;

/**
 * An event of the server's lifecycle, handed to the handlers registered for its type.
 */
public interface LifecycleEvent {
}
