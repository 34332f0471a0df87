// Stand-in for Bukkit's Plugin (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin loaded by the server.
 */
public interface Plugin {

    /**
     * @return the folder holding the plugin's files
     */
    @NotNull File getDataFolder();

    @NotNull Logger getLogger();

    @NotNull ComponentLogger getComponentLogger();

    @NotNull Server getServer();

    /**
     * @return the name in the plugin's {@code plugin.yml}
     */
    @NotNull String getName();

    @NotNull PluginMeta getPluginMeta();

    boolean isEnabled();

    /**
     * @return a file bundled with the plugin, or null when it has none by that path
     */
    @Nullable InputStream getResource(@NotNull String filename);

    /**
     * Copies a bundled file into the data folder, at the same path.
     *
     * @param replace whether an existing file is overwritten (else it is kept, with a warning)
     * @throws IllegalArgumentException when the plugin bundles no such file
     */
    void saveResource(@NotNull String resourcePath, boolean replace);

    /**
     * @return where the plugin registers lifecycle handlers, such as its commands
     */
    @NotNull LifecycleEventManager<Plugin> getLifecycleManager();
}
