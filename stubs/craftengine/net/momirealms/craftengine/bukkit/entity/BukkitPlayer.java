// Stand-in for CraftEngine's BukkitPlayer (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.entity;

import java.util.List;
import java.util.stream.Collectors;

import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.world.BlockPos;

import org.bukkit.craftbukkit.CraftServer;
import org.jetbrains.annotations.NotNull;

/**
 * A Bukkit player seen by CraftEngine. The stand-in client prints the packets it is sent as
 * {@code [display <player>] ...}.
 */
public record BukkitPlayer(@NotNull org.bukkit.entity.Player player) implements Player {

    @Override
    public @NotNull Object platformPlayer() {
        return player;
    }

    @Override
    public @NotNull Object platformEntity() {
        return player;
    }

    @Override
    public boolean isSecondaryUseActive() {
        return player.isSneaking();
    }

    @Override
    public void sendPacket(@NotNull Object packet, boolean immediately) {
        sendPackets(List.of(packet), immediately);
    }

    @Override
    public void sendPackets(@NotNull List<Object> packets, boolean immediately) {
        CraftServer.print("[display " + player.getName() + "] "
                + packets.stream().map(String::valueOf).collect(Collectors.joining("; ")));
    }

    /**
     * @return whether the block's chunk is loaded in the player's world
     */
    @Override
    public boolean isDynamicBlockEntityVisible(@NotNull BlockPos pos) {
        return player.getWorld().isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
    }
}
