// Stand-in for Paper's PluginMeta (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.NotNull;

/**
 * What a plugin's {@code plugin.yml} says about it.
 */
public interface PluginMeta {

    @NotNull String getVersion();
}
