// Stand-in for Bukkit's JavaPlugin (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class of a plugin's main class. The server makes it with the no-argument constructor,
 * hands it its place with {@link #init}, then calls {@link #onLoad}, {@link #onEnable} and at last
 * {@link #onDisable}.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private String resources;
    private LifecycleEventManager<Plugin> lifecycle;
    private Logger logger;
    private boolean enabled;

    /**
     * Called by the server before anything else.
     *
     * @param dataFolder {@code plugins/<name>/}
     * @param resources the URL text of the class path entry holding the plugin's {@code plugin.yml}, ending in {@code /}
     */
    public final void init(@NotNull Server server, @NotNull PluginDescriptionFile description, @NotNull File dataFolder,
            @NotNull String resources, @NotNull LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.lifecycle = lifecycle;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Enables or disables the plugin, calling {@link #onEnable} or {@link #onDisable} on a change;
     * called by the plugin manager.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final @NotNull String getName() {
        return description.getName();
    }

    @Override
    public final @NotNull PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final @NotNull File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final @NotNull Logger getLogger() {
        return logger;
    }

    @Override
    public final @NotNull ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(description.getName());
    }

    @Override
    public final @NotNull Server getServer() {
        return server;
    }

    @Override
    public final @NotNull LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public final @Nullable InputStream getResource(@NotNull String filename) {
        try {
            return URI.create(resources + filename).toURL().openStream();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public final void saveResource(@NotNull String resourcePath, boolean replace) {
        Path target = dataFolder.toPath().resolve(resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (Files.exists(target) && !replace) {
                logger.warning("Could not save " + target.getFileName() + " to " + target + " because "
                        + target.getFileName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + target.getFileName() + " to " + target, e);
        }
    }
}
