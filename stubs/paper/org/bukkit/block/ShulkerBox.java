// Stand-in for Bukkit's ShulkerBox (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

public interface ShulkerBox extends Container {
}
