// Stand-in for Bukkit's Hopper (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

/**
 * The state of a hopper.
 */
public interface Hopper extends Container {
}
