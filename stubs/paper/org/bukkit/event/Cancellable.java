// Stand-in for Bukkit's Cancellable (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

/**
 * An event whose action can be cancelled by its listeners.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
