// Stand-in for Paper's CommandSourceStack (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Who runs a command, and where.
 */
public interface CommandSourceStack {

    /**
     * @return where the command runs (relative coordinates start there)
     */
    @NotNull Location getLocation();

    /**
     * @return who sent the command
     */
    @NotNull CommandSender getSender();

    /**
     * @return the entity the command runs as, or null (the console)
     */
    @Nullable Entity getExecutor();
}
