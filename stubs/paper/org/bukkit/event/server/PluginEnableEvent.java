// Stand-in for Bukkit's PluginEnableEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once a plugin is enabled.
 */
public class PluginEnableEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Plugin plugin;

    public PluginEnableEvent(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    public @NotNull Plugin getPlugin() {
        return plugin;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
