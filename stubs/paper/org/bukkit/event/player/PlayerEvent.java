// Stand-in for Bukkit's PlayerEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

/**
 * An event about one player.
 */
public abstract class PlayerEvent extends Event {

    protected final Player player;

    protected PlayerEvent(@NotNull Player player) {
        this.player = player;
    }

    public final @NotNull Player getPlayer() {
        return player;
    }
}
