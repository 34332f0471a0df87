// Stand-in for Paper's ChannelInitializeListenerHolder (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.network;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The channel initialize listeners, by key. The stand-in server runs them on the channel it
 * makes for each joining player.
 */
public final class ChannelInitializeListenerHolder {

    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    public static boolean hasListener(@NotNull Key key) {
        return LISTENERS.containsKey(key);
    }

    public static void addListener(@NotNull Key key, @NotNull ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(@NotNull Key key) {
        LISTENERS.remove(key);
    }

    /**
     * Runs every listener on a new connection's channel (the stand-in server's call).
     */
    public static void initialize(@NotNull Channel channel) {
        LISTENERS.values().forEach(listener -> listener.afterInitChannel(channel));
    }
}
