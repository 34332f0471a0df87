// Stand-in for Bukkit's PlayerDeathEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A player has died.
 */
public class PlayerDeathEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    public PlayerDeathEvent(@NotNull Player player) {
        this.player = player;
    }

    /**
     * @return the player who died
     */
    public @NotNull Player getEntity() {
        return player;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
