// Stand-in for Bukkit's PluginDescriptionFile (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

/**
 * A plugin's {@code plugin.yml}: name, version, main class, dependencies and permission defaults.
 */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /**
     * Reads a {@code plugin.yml}.
     */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(@NotNull InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.depend = (List<String>) yaml.getOrDefault("depend", List.of());
        this.softDepend = (List<String>) yaml.getOrDefault("softdepend", List.of());
        Map<String, Object> permissions = (Map<String, Object>) yaml.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, value) -> {
            Object fallback = value instanceof Map<?, ?> section ? section.get("default") : null;
            if (fallback != null) permissionDefaults.put(permission, String.valueOf(fallback));
        });
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    /**
     * @return the plugin's class, a {@code JavaPlugin}
     */
    public @NotNull String getMain() {
        return main;
    }

    /**
     * @return the plugins that must be enabled before this one
     */
    public @NotNull List<String> getDepend() {
        return depend;
    }

    /**
     * @return the plugins enabled before this one when present
     */
    public @NotNull List<String> getSoftDepend() {
        return softDepend;
    }

    /**
     * @return each declared permission's {@code default}: {@code true}, {@code false}, {@code op} or {@code not op}
     */
    public @NotNull Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
