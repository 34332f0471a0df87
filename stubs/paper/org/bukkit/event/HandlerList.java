// Stand-in for Bukkit's HandlerList (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.jetbrains.annotations.NotNull;

/**
 * The listeners of one event class, by priority. Each event class holds its own list.
 */
public class HandlerList {

    /** Every list made, so a listener can be removed from all of them at once. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            byPriority.put(priority, new ArrayList<>());
        }
        ALL.add(this);
    }

    public synchronized void register(@NotNull RegisteredListener listener) {
        byPriority.get(listener.getPriority()).add(listener);
    }

    /**
     * Removes every handler of the listener from every list.
     */
    public static void unregisterAll(@NotNull Listener listener) {
        unregisterAll(registered -> registered.getListener() == listener);
    }

    /**
     * Removes every handler the plugin registered from every list.
     */
    public static void unregisterAll(@NotNull Plugin plugin) {
        unregisterAll(registered -> registered.getPlugin() == plugin);
    }

    private static void unregisterAll(Predicate<RegisteredListener> which) {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.byPriority.values().forEach(listeners -> listeners.removeIf(which));
            }
        }
    }

    /**
     * @return the listeners, lowest priority first
     */
    public synchronized @NotNull RegisteredListener[] getRegisteredListeners() {
        return byPriority.values().stream().flatMap(List::stream).toArray(RegisteredListener[]::new);
    }
}
