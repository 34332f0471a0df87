// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import org.jetbrains.annotations.NotNull;

/**
 * A console word of the stand-in server (such as {@code place} or {@code click}) handled by a
 * stand-in plugin; see {@link CraftServer#registerConsoleVerb}.
 */
@FunctionalInterface
public interface ConsoleVerb {

    /**
     * @param args the words after the verb
     * @return true when handled, false to leave the line to the server's own handling
     */
    boolean handle(@NotNull String @NotNull [] args);
}
