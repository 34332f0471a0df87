package fr.syrelia.machineengine.libs.paperdispatch.manager;

import fr.syrelia.machineengine.libs.paperdispatch.command.BaseCommand;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps a plugin's commands and registers them whenever Paper builds its command tree.
 *
 * @param <P> the plugin owning the commands
 */
public final class CommandManager<P extends Plugin> {

    private final P plugin;
    private final List<BaseCommand<? super P>> commands = new ArrayList<>();

    public CommandManager(@NotNull P plugin) {
        this.plugin = plugin;
    }

    public void trackCommand(@NotNull BaseCommand<? super P> command) {
        commands.add(command);
    }

    /**
     * Hands the tracked commands to Paper: each build of the command tree (at start and on reload)
     * registers the commands tracked at that time. Called once, after the commands are tracked.
     */
    public void flushRegistrations() {
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> commands.forEach(command -> command.register(event.registrar())));
    }

    /**
     * Drops the tracked commands, so the next build of the command tree leaves them out.
     */
    public void unregisterAll(@NotNull P plugin) {
        commands.clear();
    }
}
