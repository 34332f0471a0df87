/*
 * Cancellable Bukkit event fired when a player interacts with a machine.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A player interacted with a machine. */
public final class PlayerMachineInteractEvent extends MachineEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * The cancel flag starts false and only listeners change it; cancelling has an effect only if
     * the caller reads isCancelled after firing.
     */
    private final Player player; private boolean cancelled;
    /**
     * The player is kept here, apart from the machine state that MachineEvent stores.
     */
    public PlayerMachineInteractEvent(@NotNull Player player, @NotNull MachineInstance machine) { super(machine); this.player=player; }
    public @NotNull Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled=cancel; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
