// Stand-in for Bukkit's CommandSender (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.jetbrains.annotations.NotNull;

/**
 * Whoever runs a command: a player or the console.
 */
public interface CommandSender extends Audience {

    @NotNull String getName();

    /**
     * @return whether the sender has the permission, set or by its default
     */
    boolean hasPermission(@NotNull String name);
}
