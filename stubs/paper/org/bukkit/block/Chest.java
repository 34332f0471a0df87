// Stand-in for Bukkit's Chest (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

/**
 * The state of a chest.
 */
public interface Chest extends Container {
}
