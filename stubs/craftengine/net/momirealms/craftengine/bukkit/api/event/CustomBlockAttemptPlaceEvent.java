// Stand-in for CraftEngine's CustomBlockAttemptPlaceEvent (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.ImmutableBlockState;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A player is about to place a custom block; cancelling it leaves the world as it is.
 */
public final class CustomBlockAttemptPlaceEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Location location;
    private final ImmutableBlockState state;
    private boolean cancelled;

    public CustomBlockAttemptPlaceEvent(@NotNull Player player, @NotNull Location location, @NotNull ImmutableBlockState state) {
        this.player = player;
        this.location = location;
        this.state = state;
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    public @NotNull Location location() {
        return location;
    }

    public @NotNull ImmutableBlockState blockState() {
        return state;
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
