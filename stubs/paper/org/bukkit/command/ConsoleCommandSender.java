// Stand-in for Bukkit's ConsoleCommandSender (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.command;

/**
 * The server console; it has every permission.
 */
public interface ConsoleCommandSender extends CommandSender {
}
