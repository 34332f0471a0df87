// Stand-in for Bukkit's ServicesManager (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Services that plugins hand each other: one provider a service, the last registered kept (all have the same
 * priority).
 */
public final class ServicesManager {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin,
            @NotNull ServicePriority priority) {
        services.put(service, provider);
    }

    /**
     * @return the provider of the service, or null when none is registered
     */
    public <T> @Nullable T load(@NotNull Class<T> service) {
        return service.cast(services.get(service));
    }
}
