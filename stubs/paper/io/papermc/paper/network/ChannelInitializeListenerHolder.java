// Stand-in for Paper's ChannelInitializeListenerHolder (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The channel initialize listeners, by key. The stand-in server opens no network channels, so
 * they are kept and never run.
 */
public final class ChannelInitializeListenerHolder {

    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    private ChannelInitializeListenerHolder() {
    }

    public static boolean hasListener(@NotNull Key key) {
        return LISTENERS.containsKey(key);
    }

    public static void addListener(@NotNull Key key, @NotNull ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(@NotNull Key key) {
        LISTENERS.remove(key);
    }
}
