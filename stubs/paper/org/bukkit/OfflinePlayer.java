// Stand-in for Bukkit's OfflinePlayer (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player known to the server, online or not.
 */
public interface OfflinePlayer {

    @NotNull UUID getUniqueId();

    /**
     * @return the player's last known name, or null when the server never saw it
     */
    @Nullable String getName();
}
