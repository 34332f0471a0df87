// Stand-in for Bukkit's ServicePriority (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

/**
 * How much a service provider is preferred over others of the same service.
 */
public enum ServicePriority {
    Normal
}
