package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.config.BlockOptions;

import java.util.Map;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Shared {@code options:}/{@code storages:}/{@code ports:} reading and typo reporting for block
 * properties.
 */
final class BlockConfigOptions {

    private BlockConfigOptions() {}

    /**
     * Reads one block's options, emitting {@link BlockOptions#of}'s typo warnings against its id.
     *
     * @param block the block whose id the warnings name
     * @param section its configuration
     */
    static @NotNull BlockOptions read(@NotNull BlockDefinition block, @NotNull ConfigSection section) {
        return BlockOptions.of(String.valueOf(block.id()),
                values(section, "options"), values(section, "storages"), values(section, "ports"),
                BlockConfigOptions::warn);
    }

    private static Map<String, Object> values(ConfigSection section, String key) {
        // A missing key gives null rather than an empty map.
        var child = section.keySet().contains(key) ? section.getSection(key) : null;
        return child == null ? null : child.values();
    }

    static void warn(String message) {
        // Warnings go to the active host's logger when one exists. Otherwise they go to the server
        // logger with a prefix.
        var current = CraftEngineMachineHost.current();
        if (current != null) {
            current.logger().warning(message);
        } else {
            Bukkit.getLogger().warning("[MachineEngine] " + message);
        }
    }
}
