// Stand-in for Bukkit's Dispenser (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

/**
 * The state of a dispenser.
 */
public interface Dispenser extends Container {
}
