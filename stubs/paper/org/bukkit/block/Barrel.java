// Stand-in for Bukkit's Barrel (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

public interface Barrel extends Container {
}
