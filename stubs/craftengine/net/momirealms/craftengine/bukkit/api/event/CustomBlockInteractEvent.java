// Stand-in for CraftEngine's CustomBlockInteractEvent (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A player clicks a custom block; cancelling it stops the click there.
 */
public final class CustomBlockInteractEvent extends Event implements Cancellable {

    public enum Action {
        LEFT_CLICK,
        RIGHT_CLICK
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Block block;
    private final InteractionHand hand;
    private final Action action;
    private final BlockFace face;
    private boolean cancelled;

    public CustomBlockInteractEvent(@NotNull Player player, @NotNull Block block,
            @NotNull InteractionHand hand, @NotNull Action action, @NotNull BlockFace face) {
        this.player = player;
        this.block = block;
        this.hand = hand;
        this.action = action;
        this.face = face;
    }

    public @NotNull Player player() {
        return player;
    }

    public @NotNull Block bukkitBlock() {
        return block;
    }

    public @NotNull InteractionHand hand() {
        return hand;
    }

    public @NotNull Action action() {
        return action;
    }

    public @NotNull BlockFace clickedFace() {
        return face;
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
