// Stand-in for Bukkit's ServicesManager (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Services that plugins hand each other: one provider a service, the highest priority kept.
 */
public final class ServicesManager {

    private record Registration(Object provider, ServicePriority priority) {
    }

    private final Map<Class<?>, Registration> services = new ConcurrentHashMap<>();

    public <T> void register(@NotNull Class<T> service, @NotNull T provider, @NotNull Plugin plugin,
            @NotNull ServicePriority priority) {
        services.merge(service, new Registration(provider, priority),
                (old, added) -> added.priority().compareTo(old.priority()) >= 0 ? added : old);
    }

    /**
     * @return the provider of the service, or null when none is registered
     */
    public <T> @Nullable T load(@NotNull Class<T> service) {
        Registration registration = services.get(service);
        return registration == null ? null : service.cast(registration.provider());
    }
}
