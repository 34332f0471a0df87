// Stand-in for Bukkit's HandlerList (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** The listeners in call order; null after a change until the next read bakes it again. */
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            byPriority.put(priority, new ArrayList<>());
        }
        ALL.add(this);
    }

    public synchronized void register(@NotNull RegisteredListener listener) {
        byPriority.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(@NotNull RegisteredListener listener) {
        if (byPriority.get(listener.getPriority()).remove(listener)) {
            baked = null;
        }
    }

    /**
     * Removes every handler of the listener from this list.
     */
    public synchronized void unregister(@NotNull Listener listener) {
        for (List<RegisteredListener> listeners : byPriority.values()) {
            if (listeners.removeIf(registered -> registered.getListener() == listener)) {
                baked = null;
            }
        }
    }

    /**
     * Removes every handler of the listener from every list.
     */
    public static void unregisterAll(@NotNull Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    /**
     * Removes every handler the plugin registered from every list.
     */
    public static void unregisterAll(@NotNull Plugin plugin) {
        for (HandlerList list : ALL) {
            synchronized (list) {
                for (List<RegisteredListener> listeners : list.byPriority.values()) {
                    if (listeners.removeIf(registered -> registered.getPlugin() == plugin)) {
                        list.baked = null;
                    }
                }
            }
        }
    }

    /**
     * @return the listeners, lowest priority first
     */
    public @NotNull RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] listeners = baked;
        if (listeners == null) {
            synchronized (this) {
                List<RegisteredListener> all = new ArrayList<>();
                byPriority.values().forEach(all::addAll);
                listeners = all.toArray(new RegisteredListener[0]);
                baked = listeners;
            }
        }
        return listeners;
    }
}
