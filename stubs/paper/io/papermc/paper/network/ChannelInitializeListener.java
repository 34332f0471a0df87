// Stand-in for Paper's ChannelInitializeListener (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.network;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;

/**
 * Runs on every new connection's netty channel once the server has set it up.
 */
@FunctionalInterface
public interface ChannelInitializeListener {

    void afterInitChannel(@NotNull Channel channel);
}
