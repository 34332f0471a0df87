// Stand-in for Bukkit's AsyncPlayerPreLoginEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A player is logging in, before they exist on the server; fired off the main thread, and a
 * listener may refuse the login.
 */
public class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(@NotNull String name, @NotNull UUID uniqueId) {
        super(true);
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull UUID getUniqueId() {
        return uniqueId;
    }

    public @NotNull Result getLoginResult() {
        return result;
    }

    /**
     * @return the message a refused player is shown
     */
    public @NotNull Component kickMessage() {
        return message;
    }

    /**
     * Refuses the login with the message.
     */
    public void disallow(@NotNull Result result, @NotNull Component message) {
        this.result = result;
        this.message = message;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Whether the login goes on, and why not.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }
}
