// Stand-in for CraftEngine's CustomBlockBreakEvent (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A player breaks a custom block; cancelling it keeps the block.
 */
public final class CustomBlockBreakEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Location location;
    private boolean cancelled;

    public CustomBlockBreakEvent(@NotNull Player player, @NotNull Location location) {
        this.player = player;
        this.location = location;
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    public @NotNull Location location() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
