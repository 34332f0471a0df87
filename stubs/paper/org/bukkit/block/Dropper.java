// Stand-in for Bukkit's Dropper (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

public interface Dropper extends Container {
}
