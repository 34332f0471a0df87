// Stand-in for zMenu's ButtonManager (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api;

import fr.maxlego08.menu.api.loader.ButtonLoader;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * The button loaders by {@code type:} name, as a service of the server's services manager.
 */
public interface ButtonManager {

    /**
     * Adds a loader; a loader of the same name is replaced.
     */
    void register(@NotNull ButtonLoader loader);

    /**
     * Removes every loader of the plugin.
     */
    void unregisters(@NotNull Plugin plugin);
}
