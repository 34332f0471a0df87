// Stand-in for Bukkit's Listener (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

/**
 * Marks an object holding event handlers.
 */
public interface Listener {
}
