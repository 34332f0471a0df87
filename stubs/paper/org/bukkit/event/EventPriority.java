// Stand-in for Bukkit's EventPriority (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

/**
 * The order listeners are called in, first to last; MONITOR only watches the outcome.
 */
public enum EventPriority {
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
