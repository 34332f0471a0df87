// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.command;

import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.jetbrains.annotations.NotNull;

/**
 * The console: what it is sent is printed as {@code [console] text}; it has every permission.
 */
public final class CraftConsoleCommandSender implements ConsoleCommandSender {

    @Override
    public @NotNull String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(@NotNull String name) {
        return true;
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        CraftServer.print("[console] ", message, Locale.US);
    }
}
