// Stand-in for CraftEngine's CraftEngineReloadEvent (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * CraftEngine loaded its blocks and items (at start and on each reload).
 */
public final class CraftEngineReloadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
