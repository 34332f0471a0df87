// Stand-in for Bukkit's PluginManager (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's plugins, and its event bus: listeners go in the {@link HandlerList} of each event class.
 */
public final class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    /**
     * Adds a loaded (not yet enabled) plugin; called by the server.
     */
    public void addPlugin(@NotNull JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /**
     * @return the loaded plugin with this name, enabled or not, or null
     */
    public @Nullable Plugin getPlugin(@NotNull String name) {
        return plugins.get(name);
    }

    /**
     * @return the loaded plugins, in load order
     */
    public @NotNull List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /**
     * Calls the plugin's onEnable, then fires {@link PluginEnableEvent}. A plugin that throws is disabled.
     */
    public void enablePlugin(@NotNull Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * Calls the plugin's onDisable, then drops its tasks and listeners.
     */
    public void disablePlugin(@NotNull Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /**
     * Registers each {@link EventHandler} method of the listener (one event parameter) in its event's handler list.
     */
    public void registerEvents(@NotNull Listener listener, @NotNull Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlers(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /**
     * Hands the event to the listeners of enabled plugins, in priority order; what a listener throws is logged.
     */
    public void callEvent(@NotNull Event event) {
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (!registered.getPlugin().isEnabled()) continue;
            try {
                registered.callEvent(event);
            } catch (EventException | RuntimeException e) {
                registered.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + registered.getPlugin().getName(),
                        e instanceof EventException ? e.getCause() : e);
            }
        }
    }

    /**
     * The handler list of the event class: its static {@code getHandlerList()}, or a superclass's.
     */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Method method = at.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // Look in the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList()");
    }
}
